/*
 * Shows a settings-style row with a title, a subtitle and an optional end arrow, set from XML
 * attributes at construction. The setters change the title and subtitle text afterwards.
 */
package com.normezo.mdmedical.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.normezo.mdmedical.AppResources;
import com.normezo.mdmedical.R;

public class ItemView extends FrameLayout {

    private TextView titleView;
    private TextView subTitleView;
    private ImageView arrowView;

    public ItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads the attributes by index: title from index 2, subtitle from index 3 and the arrow
        // flag from index 1, which defaults to false, so the arrow stays hidden when the attribute
        // is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.ItemViewStyleable.ItemView, 0, defStyleAttr);
        String title = typedArray.getString(2);
        String subTitle = typedArray.getString(3);
        boolean arrowVisible = typedArray.getBoolean(1, false);
        // Recycled before inflation; the values were already copied into locals.
        typedArray.recycle();

        inflate(context, R.layout.view_item, this);
        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView) findViewById(R.id.sub_title);
        arrowView = (ImageView) findViewById(R.id.end_arrow);

        titleView.setText(title);
        subTitleView.setText(subTitle);
        arrowView.setVisibility(arrowVisible ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * "Value" here is written into the subtitle view.
     */
    public void setValue(String value) {
        subTitleView.setText(value);
    }
}
