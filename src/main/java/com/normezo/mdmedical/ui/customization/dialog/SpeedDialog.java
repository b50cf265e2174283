/*
 * Lets the user pick one of three speed levels shown as radio-style text rows. newInstance stores
 * the current type and listener, and setupContent marks that type. Tapping a row marks it, reports
 * it to the listener and closes the dialog. highlightSelected gives all rows the unselected
 * drawable and then gives the selected drawable to the chosen row.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.R;

/**
 * @Func 选择速度
 */
public class SpeedDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * <p>Interface definition for a callback to be invoked when the Speed value is selected.</p>
     */
    public interface SpeedListener {
        /**
         * Called when the Speed value have been selected.
         */
        void onSelected(SpeedDialog dialog, SpeedType speedType);
    }

    /**
     * The order matches the rows tv_first, tv_second and tv_third that onClick maps to these
     * values.
     */
    public enum SpeedType {
        /**
         * Speed type is first
         */
        SPEED_FIRST,
        /**
         * Speed type is second
         */
        SPEED_SECOND,
        /**
         * Speed type is third
         */
        SPEED_THIRD
    }

    private TextView firstView;
    private TextView secondView;
    private TextView thirdView;

    /**
     * The current choice; when null, no row is marked as selected.
     */
    private SpeedType speedType;

    private SpeedListener listener = null;

    public SpeedDialog() {
        super(R.layout.dialog_set_speed);
    }

    /**
     * Type and listener are stored before show, so they are ready when setupContent highlights the
     * row.
     */
    public static SpeedDialog newInstance(FragmentManager fm, SpeedType type, SpeedListener listener) {
        SpeedDialog fragment = new SpeedDialog();
        fragment.setSpeedType(type);
        fragment.setListener(listener);
        fragment.show(fm, "");
        return fragment;
    }

    /**
     * Clears the left drawables on all rows; each click handler then runs highlightSelected, which
     * sets them again.
     */
    private void clearIndicators() {
        firstView.setCompoundDrawablesWithIntrinsicBounds
                (null, null, null, null);
        secondView.setCompoundDrawablesWithIntrinsicBounds
                (null, null, null, null);
        thirdView.setCompoundDrawablesWithIntrinsicBounds
                (null, null, null, null);
    }

    private void setListener(SpeedListener listener) {
        this.listener = listener;
    }

    private void setSpeedType(SpeedType gainType) {
        this.speedType = gainType;
    }

    /**
     * d is the selected drawable and p the unselected one. getActivity is used, so this is called
     * only while attached, from setup and clicks. A null value leaves every row unselected.
     */
    private void highlightSelected(SpeedType g) {
        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.bg_radio_button_default);
        Drawable p = ContextCompat.getDrawable(getActivity(), R.drawable.bg_radio_button_disable);
        firstView.setCompoundDrawablesWithIntrinsicBounds
                (p, null, null, null);
        secondView.setCompoundDrawablesWithIntrinsicBounds
                (p, null, null, null);
        thirdView.setCompoundDrawablesWithIntrinsicBounds
                (p, null, null, null);

        if (g == null) {
            return;
        }
        TextView t = null;
        switch (g) {
            case SPEED_FIRST:
                t = firstView;
                break;
            case SPEED_SECOND:
                t = secondView;
                break;
            case SPEED_THIRD:
                t = thirdView;
                break;
        }
        t.setCompoundDrawablesWithIntrinsicBounds
                (d, null, null, null);

    }

    @Override
    protected void setupContent(View view) {

        firstView = view.findViewById(R.id.tv_first);
        secondView = view.findViewById(R.id.tv_second);
        thirdView = view.findViewById(R.id.tv_third);

        firstView.setOnClickListener(this);
        secondView.setOnClickListener(this);
        thirdView.setOnClickListener(this);
        highlightSelected(speedType);
    }

    @Override
    public void onClick(View view) {
        // Only the three rows register this listener, so every click sets a speed before it is
        // reported.
        switch (view.getId()) {
            case R.id.tv_first:
                speedType = SpeedType.SPEED_FIRST;
                clearIndicators();
                highlightSelected(speedType);
                break;
            case R.id.tv_second:
                speedType = SpeedType.SPEED_SECOND;
                clearIndicators();
                highlightSelected(speedType);
                break;
            case R.id.tv_third:
                speedType = SpeedType.SPEED_THIRD;
                clearIndicators();
                highlightSelected(speedType);
                break;
        }
        if (listener != null) {
            listener.onSelected(this, speedType);
        }
        // Closes even when state has already been saved, avoiding the exception a plain dismiss
        // would raise.
        dismissAllowingStateLoss();
    }
}
