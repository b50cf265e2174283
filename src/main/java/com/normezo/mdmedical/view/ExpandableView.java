/*
 * Builds a collapsible section: a title row whose click toggles the visibility of a child group,
 * and the group's content comes from a Builder. Builder.create and its add methods record an
 * ordered list of typed Items. setupBuilder then sets the title and turns each Item into a
 * TextView or an ImageView appended to the group. The view must be constructed, which inflates the
 * layout and finds the title and group, before setupBuilder is called.
 */
package com.normezo.mdmedical.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normezo.mdmedical.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandableView extends FrameLayout {
    /**
     * Starts false, so the first click sets the group VISIBLE whatever visibility the layout gave
     * it.
     */
    private boolean expanded = false;
    private TextView titleView;
    private ViewGroup groupView;
    private Context context;

    public ExpandableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.view_expandable, this);

        titleView = (TextView) findViewById(R.id.title);
        groupView = (ViewGroup) findViewById(R.id.group);
        // The click target is title_parent, not the title TextView; each click flips expanded and
        // switches the group between VISIBLE and GONE.
        findViewById(R.id.title_parent).setOnClickListener(v -> {
            expanded = ! expanded;
            groupView.setVisibility(expanded ? VISIBLE : GONE);
        });
    }

    /**
     * Scales dp by the display density; at density 2.0, 20dp gives 40f, and callers truncate the
     * result with an int cast.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The drawable is set as the background with wrap_content size, so the icon takes the
     * drawable's own size, centred horizontally with 20dp above and 10dp below.
     */
    private void addIcon(int resId) {
        ImageView iconView = new ImageView(context);
        iconView.setBackgroundResource(resId);
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParam.gravity = Gravity.CENTER_HORIZONTAL;
        iconParam.setMargins(0, (int) dpToPx(getContext(), 20), 0, (int) dpToPx(getContext(), 10));
        groupView.addView(iconView, iconParam);
    }

    private void addText(String content) {
        TextView textView = new TextView(context);
        textView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black60));
        // The float overload of setTextSize takes scaled pixels (sp).
        textView.setTextSize(12);
        textView.setText(content);
        groupView.addView(textView);
    }

    /**
     * Children are appended in builder order and the group is never cleared, so calling this twice
     * shows the content twice. Type 0 means text and type 1 an icon resource id; other types are
     * skipped, and a value whose class does not match its type throws ClassCastException on the
     * cast.
     */
    public void setupBuilder(Builder builder) {
        titleView.setText(builder.title);
        for (Item item : builder.items) {
            if (item.type == 0) {
                addText((String) item.value);
            } else if (item.type == 1) {
                addIcon((int) item.value);
            }
        }
    }

    /**
     * The type tag says how setupBuilder casts value; the outer class reads the private fields
     * directly.
     */
    public static class Item<T> {
        private int type;
        private T value;

        public Item(int type, T value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * The constructor is private, so create is the only way in; addIcon and addText return this
     * for chaining.
     */
    public static class Builder {
        private String title;
        private List<Item> items;

        private Builder(String title) {
            this.title = title;
            items = new ArrayList<>();
        }

        public static Builder create(String title) {
            return new Builder(title);
        }

        public Builder addIcon(int resId) {
            items.add(new Item<Integer>(1, resId));
            return this;
        }

        public Builder addText(String text) {
            items.add(new Item<String>(0, text));
            return this;
        }
    }
}
