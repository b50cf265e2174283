/*
 * Lets the user pick one of three gain levels shown as radio-style text rows. newInstance stores
 * the current type and listener, and setupContent marks that type. Tapping a row marks it, reports
 * it to the listener and closes the dialog. highlightSelected gives every row the unselected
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
 * @Func 选择增益
 */
public class GainDialog extends BaseBottomDialog implements View.OnClickListener {

    /**
     * <p>Interface definition for a callback to be invoked when the gain value is selected.</p>
     */
    public interface GainListener {
        /**
         * Called when the gain value have been selected.
         */
        void onSelected(GainDialog dialog, GainType gainType);
    }

    /**
     * The order matches the three rows tv_five, tv_ten and tv_twenty that onClick maps to these
     * values.
     */
    public enum GainType {
        /**
         * gain type is X5
         */
        GAIN_FIVE,
        /**
         * gain type is X10
         */
        GAIN_TEN,
        /**
         * gain type is X20
         */
        GAIN_TWENTY
    }

    private TextView fiveView;
    private TextView tenView;
    private TextView twentyView;

    /**
     * The current choice; when null, no row gets the selected drawable.
     */
    private GainType gainType;

    private GainListener listener = null;

    public GainDialog() {
        super(R.layout.dialog_set_gain);
    }

    /**
     * Type and listener are stored before show, so they are ready when setupContent marks the row.
     */
    public static GainDialog newInstance(FragmentManager fm, GainType type, GainListener listener) {
        GainDialog fragment = new GainDialog();
        fragment.setGainType(type);
        fragment.setListener(listener);
        fragment.show(fm, "");
        return fragment;
    }

    /**
     * Clears the left drawables on all three rows; each caller then runs highlightSelected, which
     * sets them again.
     */
    private void clearIndicators() {
        fiveView.setCompoundDrawablesWithIntrinsicBounds
                (null, null, null, null);
        tenView.setCompoundDrawablesWithIntrinsicBounds
                (null, null, null, null);
        twentyView.setCompoundDrawablesWithIntrinsicBounds
                (null, null, null, null);
    }

    private void setGainType(GainType gainType) {
        this.gainType = gainType;
    }

    private void setListener(GainListener listener) {
        this.listener = listener;
    }

    /**
     * d is the selected drawable and p the unselected one. getActivity is used, so this is called
     * only while attached, from setup and clicks.
     */
    private void highlightSelected(GainType g) {
        Drawable d = ContextCompat.getDrawable(getActivity(), R.drawable.bg_radio_button_default);
        Drawable p = ContextCompat.getDrawable(getActivity(), R.drawable.bg_radio_button_disable);
        fiveView.setCompoundDrawablesWithIntrinsicBounds
                (p, null, null, null);
        tenView.setCompoundDrawablesWithIntrinsicBounds
                (p, null, null, null);
        twentyView.setCompoundDrawablesWithIntrinsicBounds
                (p, null, null, null);

        if (g == null) {
            return;
        }
        TextView t = null;
        switch (g) {
            case GAIN_FIVE:
                t = fiveView;
                break;
            case GAIN_TEN:
                t = tenView;
                break;
            case GAIN_TWENTY:
                t = twentyView;
                break;
        }
        t.setCompoundDrawablesWithIntrinsicBounds
                (d, null, null, null);

    }

    @Override
    protected void setupContent(View view) {

        fiveView = view.findViewById(R.id.tv_five);
        tenView = view.findViewById(R.id.tv_ten);
        twentyView = view.findViewById(R.id.tv_twenty);

        fiveView.setOnClickListener(this);
        tenView.setOnClickListener(this);
        twentyView.setOnClickListener(this);
        highlightSelected(gainType);
    }

    @Override
    public void onClick(View view) {
        // Only the three rows are registered here, so every click sets a type before it is
        // reported.
        switch (view.getId()) {
            case R.id.tv_five:
                gainType = GainType.GAIN_FIVE;
                clearIndicators();
                highlightSelected(gainType);
                break;
            case R.id.tv_ten:
                gainType = GainType.GAIN_TEN;
                clearIndicators();
                highlightSelected(gainType);
                break;
            case R.id.tv_twenty:
                gainType = GainType.GAIN_TWENTY;
                clearIndicators();
                highlightSelected(gainType);
                break;
        }
        if (listener != null) {
            listener.onSelected(this, gainType);
        }
        // Allows closing even after state has been saved, without the exception a plain dismiss
        // would raise.
        dismissAllowingStateLoss();
    }
}
