/*
 * Holds a person's details, a list of float samples and an Android Context, all put together
 * through the nested Builder. Each Builder setter stores one value and returns the builder, so
 * calls can be chained. build then sets the name to "--" unless the personal-info flag is on, and
 * hands the builder to the UploadRequest constructor, which copies each field across. The getters
 * then read those fields back.
 */
package com.normezo.mdmedical.pdf;

import android.content.Context;

import java.util.List;

public class UploadRequest {
    private int age;
    private long startTime;
    private int height;
    private long duration;
    private int heartRate;
    private int weight;
    /**
     * This holds the same List object that was passed to setValues, because assignment does not
     * copy it. Later changes to that list show through getValues.
     */
    private List<Float> values;
    private int gender;
    private String name;
    private long sampleCount;
    private Context context;
    private boolean showPersonalInfo;

    public boolean getShowPersonalInfo() {
        return this.showPersonalInfo;
    }

    /**
     * The constructor copies each builder field. If the builder is changed after build, this
     * object keeps its own primitive values, but it shares the list and Context references.
     */
    public UploadRequest(Builder builder) {
        this.name = builder.name;
        this.gender =builder.gender;
        this.age = builder.age;
        this.height = builder.height;
        this.weight = builder.weight;
        this.startTime = builder.startTime;
        this.duration = builder.duration;
        this.heartRate = builder.heartRate;
        this.values = builder.values;
        this.sampleCount = builder.sampleCount;
        this.context = builder.context;
        this.showPersonalInfo = builder.showPersonalInfo;
    }

    public Context getContext() {
        return this.context;
    }

    public String getName() {
        return this.name;
    }

    public int getAge() {
        return this.age;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWeight() {
        return this.weight;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public List<Float> getValues() {
        return this.values;
    }

    public long getSampleCount() {
        return this.sampleCount;
    }

    public static class Builder {
        private int age;
        private int height;
        private int weight;
        private long startTime;
        private long duration;
        private int heartRate;
        private List<Float> values;
        private int gender;
        private String name;
        private long sampleCount;
        private Context context;
        private boolean showPersonalInfo;

        /**
         * The name is the only value given at construction. The other fields keep Java defaults
         * (0, false, null) unless a setter is called.
         */
        public Builder(String name) {
            this.name = name;
        }

        /**
         * Reads this builder's own showPersonalInfo flag rather than the argument's. build passes
         * itself, so both are the same object.
         */
        private void applyDefaults(Builder builder) {
            // The default flag is false, so a builder that never calls setShowPersonalInfo always
            // gets the name "--".
            if(!showPersonalInfo)
                builder.name = "--";
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Stores the argument as sampleCount, which getSampleCount later returns.
         */
        public Builder setSampleCount(long time) {
            this.sampleCount = time;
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

        public Builder setShowPersonalInfo(boolean showPersonalInfo) {
            this.showPersonalInfo = showPersonalInfo;
            return this;
        }

        /**
         * Unless setShowPersonalInfo(true) was called first, this permanently replaces the builder's name
         * with "--", so later builds keep "--" as well.
         */
        public UploadRequest build () {
            // This runs before construction, so the constructor copies the name after any
            // replacement.
            this.applyDefaults(this);
            return new UploadRequest(this);
        }

        public Builder setAge(int age) {
            this.age = age;
            return this;
        }

        public Builder setStartTime(long start) {
            this.startTime = start;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setWeight(int weight) {
            this.weight = weight;
            return this;
        }

        public Builder setHeartRate(int heartRate) {
            this.heartRate = heartRate;
            return this;
        }
    }
}
