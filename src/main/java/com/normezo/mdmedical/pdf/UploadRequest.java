package com.normezo.mdmedical.pdf;

import android.content.Context;

import java.util.List;

/**
 * Immutable-style request values that are set only through Builder.
 */
public class UploadRequest {
    private int count;
    private long startTime;
    private int index;
    private long endTime;
    private int flags;
    private int size;
    private List<Float> values;
    private int type;
    private String name;
    private long timestamp;
    private Context context;
    private boolean active;

    public boolean getActive() {
        return this.active;
    }

    /**
     * Fields are copied one by one from the builder. The values list is the same instance the
     * caller passed, not a copy.
     */
    public UploadRequest(Builder builder) {
        this.name = builder.name;
        this.type =builder.type;
        this.count = builder.count;
        this.index = builder.index;
        this.size = builder.size;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.flags = builder.flags;
        this.values = builder.values;
        this.timestamp = builder.timestamp;
        this.context = builder.context;
        this.active = builder.active;
    }

    public Context getContext() {
        return this.context;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public int getIndex() {
        return this.index;
    }

    public int getSize() {
        return this.size;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * This is the same list given to Builder.setValues, so changes made through either reference
     * are seen by both.
     */
    public List<Float> getValues() {
        return this.values;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public static class Builder {
        private int count;
        private int index;
        private int size;
        private long startTime;
        private long endTime;
        private int flags;
        private List<Float> values;
        private int type;
        private String name;
        private long timestamp;
        private Context context;
        private boolean active;

        public Builder(String name) {
            this.name = name;
        }

        /**
         * Reads this builder's own active flag rather than the argument's. build passes itself, so
         * both are the same object.
         */
        private void applyDefaults(Builder builder) {
            if(!active)
                builder.name = "--";
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setTimestamp(long time) {
            this.timestamp = time;
            return this;
        }

        public Builder setContext(Context mContext) {
            this.context = mContext;
            return this;
        }

        public Builder setValues(List<Float> values) {
            this.values = values;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * Unless setActive(true) was called first, this permanently replaces the builder's name
         * with "--", so later builds keep "--" as well.
         */
        public UploadRequest build () {
            this.applyDefaults(this);
            return new UploadRequest(this);
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setStartTime(long start) {
            this.startTime = start;
            return this;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }
    }
}
