/*
 * Edits low and high cutoff frequencies with two seek bars, plus an on/off toggle and a
 * restore-default control, all reported to a listener. Each bar runs from 0 to 10000 and maps
 * linearly onto its own frequency range passed to newInstance, with progressToFreq and
 * freqToProgress converting in both directions. setupContent wires the views and then calls
 * onViewReady. setFilterValues needs those views and both ranges, so it can run only after setup,
 * for example from that callback. User drags are held so the low cutoff stays below the high one,
 * value changes are reported only while the toggle is selected, and releasing a bar reports
 * onRangeCommitted.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DisplayUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * @Func 滤波处理
 */
public class FilterDialog extends BaseBottomDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private final String tag = getClass().getSimpleName();

    /**
     * <p>Interface definition for callbacks to be invoked when the filter settings change.</p>
     */
    public interface FilterListener {
        /**
         * Called when a cutoff frequency changes while the filter is in use.
         */
        void onFilterValueChanged(FilterDialog dialog, FilterType type, float value);

        /**
         * Called when the filter used state have been selected.
         */
        void onFilterToggled(boolean state);

        /**
         * Called when commit low and high filter range edited.
         */
        void onRangeCommitted(FilterDialog dialog);

        /**
         * Called when the restore-default button is clicked.
         */
        void onRestoreDefault(FilterDialog dialog);

        /**
         * Called when FilterDialog view have initiated.
         */
        void onViewReady(FilterDialog dialog);
    }


    /**
     * Chooses which seek bar and which range a conversion uses; each bar also carries its type as
     * its view tag.
     */
    public enum FilterType {
        /**
         * filterType is to be low frequency filter
         */
        FILTER_LOW,
        FILTER_HIGH
    }

    private TextView useFilterView;
    private TextView restoreView;

    private SeekBar lowSeekBar, highSeekBar;
    private TextView lowFreqView, highFreqView;

    /**
     * Each pair is (minimum, maximum) in Hz: first maps to progress 0 and second to progress
     * 10000.
     */
    private Pair<Float, Float> lowRange, highRange;

    private FilterListener listener = null;

    public FilterDialog() {
        super(R.layout.dialog_set_filter);
    }

    private float progressToFreq(FilterType filterType, int progress) {
        float lowRangeValue = filterType == FilterType.FILTER_LOW ? lowRange.first : highRange.first;
        float highRangeValue = filterType == FilterType.FILTER_LOW ? lowRange.second : highRange.second;

        final float MaxProgress = 10000f;
        // Linear mapping: with range (0.5, 40) and progress 5000, this gives 0.5 + 0.5 × 39.5 =
        // 20.25 Hz.
        float freqValue = progress / MaxProgress * (highRangeValue - lowRangeValue) + lowRangeValue;
        AppLogger.logDebug(tag, "progressToFreqHz: type=" + filterType + ", progress=" + progress + ", freq=" + freqValue);
        return freqValue;
    }

    /**
     * <p>Converts realtime frequency value to the progress which Android widget SeekBar desired.</p>
     *
     * @param filterType Specify filter-type is FILTER_LOW or FILTER_HIGH
     * @param freqValue  Low- or high-cutoff frequency, measures in Hz.
     * @return the SeekBar progress, scaled to a maximum of 10000
     */
    private int freqToProgress(FilterType filterType, float freqValue) {
        float lowRangeValue = filterType == FilterType.FILTER_LOW ? lowRange.first : highRange.first;
        float highRangeValue = filterType == FilterType.FILTER_LOW ? lowRange.second : highRange.second;
        final float MaxProgress = 10000f;
        // Inverse of progressToFreq, truncated toward zero: with range (0.5, 40), 20.25 Hz gives
        // 5000.
        int progress = (int) (((freqValue - lowRangeValue) / (highRangeValue - lowRangeValue)) * MaxProgress);
        AppLogger.logDebug(tag, "freqHzToProgress: type=" + filterType + ", progress=" + progress + ", freq=" + freqValue);
        return progress;
    }

    /**
     * Serves as the progress drawable of both bars. The two parsed colours and the fixed sizes go
     * straight to DisplayUtils.createLayerDrawable.
     */
    public static LayerDrawable createProgressDrawable(Context context) {
        int filtered = Color.parseColor("#ffabab");
        int filterSkipped = Color.parseColor("#ebebeb");
        return DisplayUtils.createLayerDrawable(context, filterSkipped, filtered, 0, 3, 48, new ArrayList<>());
    }

    public static FilterDialog newInstance(FragmentManager fm, FilterListener listener, Pair<Float, Float> lowRange, Pair<Float, Float> highRange) {
        FilterDialog fragment = new FilterDialog();
        fragment.setListener(listener);
        fragment.show(fm, "");
        // setupContent does not read the ranges; they are first needed by the conversions in
        // setFilterValues and onProgressChanged.
        fragment.setRange(FilterType.FILTER_LOW, lowRange);
        fragment.setRange(FilterType.FILTER_HIGH, highRange);
        return fragment;
    }

    private void setRange(FilterType filterType, Pair<Float, Float> range) {
        if (filterType == FilterType.FILTER_LOW) {
            lowRange = range;
        } else {
            highRange = range;
        }
    }

    private void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * The toggle's selected state is the one enabled flag, and onClick and onProgressChanged read
     * it back.
     */
    private void setFilterEnabled(boolean enabled) {
        useFilterView.setSelected(enabled);
        useFilterView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                enabled ? R.drawable.bg_radio_button_default : R.drawable.bg_radio_button_disable, 0, 0, 0);
    }

    /**
     * Setting progress from code reaches onProgressChanged with fromUser false, so this fills the
     * bars and labels without any listener callback.
     */
    public void setFilterValues(float low, float high, boolean enable) {
        lowSeekBar.setProgress(freqToProgress(FilterType.FILTER_LOW, low));
        highSeekBar.setProgress(freqToProgress(FilterType.FILTER_HIGH, high));
        lowFreqView.setText(getString(R.string.title_low_cutoff_freq, low));
        highFreqView.setText(getString(R.string.title_high_cutoff_freq, high));
        setFilterEnabled(enable);
        highSeekBar.setEnabled(enable);
        lowSeekBar.setEnabled(enable);
    }

    @Override
    protected void setupContent(View view) {
        useFilterView = view.findViewById(R.id.tv_use_filter);
        restoreView = view.findViewById(R.id.tv_restore_default);
        lowSeekBar = view.findViewById(R.id.sb_low_freq);
        highSeekBar = view.findViewById(R.id.sb_high_freq);
        lowFreqView = view.findViewById(R.id.tv_low_freq);
        highFreqView = view.findViewById(R.id.tv_high_freq);

        lowSeekBar.setTag(FilterType.FILTER_LOW);
        highSeekBar.setTag(FilterType.FILTER_HIGH);
        useFilterView.setOnClickListener(this);
        restoreView.setOnClickListener(this);
        lowSeekBar.setOnSeekBarChangeListener(this);
        highSeekBar.setOnSeekBarChangeListener(this);

        // This maximum must match MaxProgress in both conversions; changing one without the other
        // skews every frequency.
        lowSeekBar.setMax(10000);
        highSeekBar.setMax(10000);
        lowSeekBar.setProgressDrawable(createProgressDrawable(getContext()));
        highSeekBar.setProgressDrawable(createProgressDrawable(getContext()));

        // Called last, so the callback can rely on every view and listener being wired.
        if (listener != null) {
            listener.onViewReady(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The dialog changes no values itself; restoring is left to the listener.
            case R.id.tv_restore_default: {
                if (listener != null) {
                    listener.onRestoreDefault(this);
                }
            }
            break;
            case R.id.tv_use_filter: {
                // Flips the toggle and both bars together and reports the new state, so the bars
                // are enabled only while the filter is on.
                boolean enabled = useFilterView.isSelected();
                setFilterEnabled(!enabled);
                highSeekBar.setEnabled(!enabled);
                lowSeekBar.setEnabled(!enabled);
                if (listener != null) {
                    listener.onFilterToggled(!enabled);
                }
            }
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Ignores changes made in code, including the corrections below, so they do not loop back
        // through this method.
        if (!b) return;

        FilterType filterType = (FilterType) seekBar.getTag();
        float lowFreqValue = progressToFreq(FilterType.FILTER_LOW, lowSeekBar.getProgress());
        float highFreqValue = progressToFreq(FilterType.FILTER_HIGH, highSeekBar.getProgress());
        // Both frequencies are computed from the current positions, and the move is treated as
        // crossing when low reaches or passes high.
        final boolean revised = lowFreqValue >= highFreqValue;
        if (filterType == FilterType.FILTER_LOW) {
            if (revised) {   // keep the low cutoff below the high cutoff
                lowSeekBar.setProgress(freqToProgress(FilterType.FILTER_LOW, highFreqValue));
                return;
            }
            // The label is floored to two decimals, so 20.256 shows as 20.25. The listener gets
            // the unrounded value, and only while the toggle is selected.
            lowFreqView.setText(getString(R.string.title_low_cutoff_freq,
                    new BigDecimal(lowFreqValue).setScale(2, BigDecimal.ROUND_FLOOR).floatValue()));
            if (listener != null && useFilterView.isSelected()) {
                listener.onFilterValueChanged(this, filterType, lowFreqValue);
            }
        } else {
            if (revised) {
                // A high bar dragged to or below the low cutoff is set back to the low frequency's
                // position, and that move is not reported.
                highSeekBar.setProgress(freqToProgress(FilterType.FILTER_HIGH, lowFreqValue));
                return;
            }
            highFreqView.setText(getString(R.string.title_high_cutoff_freq,
                    new BigDecimal(highFreqValue).setScale(2, BigDecimal.ROUND_FLOOR).floatValue()));
            if (listener != null && useFilterView.isSelected()) {
                listener.onFilterValueChanged(this, filterType, highFreqValue);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Fires on every release, whether or not the filter is on.
        if (listener != null) {
            listener.onRangeCommitted(this);
        }
    }
}
