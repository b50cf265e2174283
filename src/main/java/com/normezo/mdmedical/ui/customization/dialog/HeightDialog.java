/*
 * Lets the user pick a height on a centimetre wheel, or on feet and inches wheels, with a
 * metric/imperial switch. The height field holds centimetres. initPickers fills all wheels from
 * minHeight and maxHeight and sets their starting positions. Moving one unit's wheels converts the
 * reading to centimetres, clamps it and moves the other unit's wheels to match, so both stay in
 * step. On dismiss, the listener gets the reading of the visible unit's wheels and the unit. min
 * and max are set after show in newInstance, and they must be stored before setupContent fills the
 * wheels.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;
import com.normezo.mdmedical.ui.customization.view.loopview.OnItemSelectedListener;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.UnitConverter;

import java.util.ArrayList;

/**
 * @Func 身高选择器
 */
public class HeightDialog extends BaseBottomDialog implements View.OnClickListener {

    public interface HeightListener {
        /**
         * height is in centimetres when unit is 0, and otherwise in feet with the inches as a
         * fraction, as currentHeight builds it.
         */
        void onHeightSet(HeightDialog dialog, float height, int unit);
    }

    private LoopView feetView;
    private LoopView inchesView;
    private LoopView cmView;
    private View feetLayout;

    private TextView metricView;
    private TextView imperialView;
    /**
     * Centimetres, used that way by initPickers and updateHeight.
     */
    private float height;

    private int minHeight, maxHeight;
    /**
     * 0 means metric; isMetric treats any other value as imperial.
     */
    private int unit;

    private HeightListener listener = null;
    private static final String TAG = "i";

    public HeightDialog() {
        super(R.layout.dialog_set_height);
    }

    public static HeightDialog newInstance(FragmentManager fm, HeightListener listener, float init, int unit, int min, int max) {
        HeightDialog fragment = new HeightDialog();
        fragment.setListener(listener);
        fragment.setHeight(init);
        fragment.setUnit(unit);
        fragment.show(fm, "");
        fragment.setMinHeight(min);
        fragment.setMaxHeight(max);
        return fragment;
    }

    /**
     * Inclusive list of decimal strings, for example (0, 2, 1) gives "0", "1", "2". It is empty
     * when from is greater than to.
     */
    private ArrayList<String> buildRange(int from, int to, int step) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = from; i <= to; i += step) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    /**
     * Imperial shows the feet and inches layout and hides the cm wheel; metric does the reverse.
     * The black circle background marks the active unit label.
     */
    private void updateUnitViews() {
        if (!isMetric(unit)) {
            feetLayout.setVisibility(View.VISIBLE);
            cmView.setVisibility(View.GONE);
            TextView me = metricView;
            me.setBackground(null);
            TextView im = imperialView;
            im.setBackgroundResource(R.drawable.bg_round_black_circle);
        } else {
            feetLayout.setVisibility(View.GONE);
            cmView.setVisibility(View.VISIBLE);
            TextView me = metricView;
            me.setBackgroundResource(R.drawable.bg_round_black_circle);
            TextView im = imperialView;
            im.setBackground(null);
        }
    }

    private void initPickers(Context context) {
        int feet = feetPart(height);
        int inches = inchesPart(height);

        // Despite their names, these hold whole inch totals and are divided by 12 below: bounds
        // converting to 39 and 98 inches give feet items "3" to "8".
        int minFeet = (int) UnitConverter.cmToInch(minHeight);
        int maxFeet = (int) UnitConverter.cmToInch(maxHeight);

        feetView.setItems(buildRange(minFeet / 12, maxFeet / 12, 1));
        // The starting index is the feet part of height, offset by the wheel's getRange().first
        // value parsed as an int.
        feetView.setInitPosition(feet - Integer.valueOf(feetView.getRange().first));

        inchesView.setItems(buildRange(0, 11, 1));
        inchesView.setInitPosition(inches);

        cmView.setItems(buildRange(minHeight, maxHeight, 1));
        // The height is truncated before offsetting: 170.6 with minHeight 100 gives position 70,
        // the item "170".
        cmView.setInitPosition((int) height - minHeight);
    }

    /**
     * Clamps height into [minHeight, maxHeight], so 260 with a maximum of 250 becomes 250. It then
     * moves only the wheels named by the flags, which leaves the wheel being scrolled where the
     * user put it.
     */
    private void updateHeight(boolean changeCm, boolean changeFeet) {
        float h = Math.max(Math.min(maxHeight, height), minHeight);
        AppLogger.logDebug(TAG, "changePosition by height=" + height + ", revisedHeight=" + h);
        height = h;
        if (changeFeet) {
            feetView.setCurrentPosition(feetPart(height) - Integer.valueOf(feetView.getRange().first));
            inchesView.setCurrentPosition(inchesPart(height));
            feetView.refresh();
            inchesView.refresh();
        }
        if (changeCm) {
            cmView.setCurrentPosition(ProfileDefaults.truncateToInt(height) - Integer.valueOf(cmView.getRange().first));
            cmView.refresh();
        }
    }

    /**
     * @return inches
     */
    private int inchesPart(float h) {
        // The total is rounded before splitting: 69.7 inches rounds to 70, giving 10 inches here
        // and 5 feet in feetPart. 71.6 rounds to 72, giving 6 feet 0 inches.
        return Math.round(UnitConverter.cmToInch(h)) % 12;
    }

    private int feetPart(float h) {
        return Math.round(UnitConverter.cmToInch(h)) / 12;
    }

    private boolean isMetric(int unit) {
        return unit == 0;
    }

    /**
     * @return CM if metric or else feet
     */
    private float currentHeight(int unit) {
        // Metric reads the cm item directly; imperial adds the inches to the feet after converting
        // them to cm and then to feet.
        if (isMetric(unit)) {
            return Float.valueOf(cmView.getSelectedItemText());
        } else {
            Float f = Float.valueOf(feetView.getSelectedItemText()), i = Float.valueOf(inchesView.getSelectedItemText());
            return f + UnitConverter.cmToFt(UnitConverter.inchToCm(i));
        }
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    @Override
    protected void setupContent(View view) {
        feetView = view.findViewById(R.id.loop_view_ft);
        inchesView = view.findViewById(R.id.loop_view_in);
        cmView = view.findViewById(R.id.loop_view_cm);
        feetLayout = view.findViewById(R.id.ft_view);

        metricView = view.findViewById(R.id.tv_metric);
        imperialView = view.findViewById(R.id.tv_imperial);

        initPickers(view.getContext());

        metricView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching unit only swaps the visible wheels, because both sets are already kept
                // in step.
                if (isMetric(unit)) {
                    return;
                }
                unit = 0;
                updateUnitViews();
            }
        });
        imperialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMetric(unit)) {
                    return;
                }
                unit = 1;
                updateUnitViews();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onHeightSet(HeightDialog.this, currentHeight(unit), unit);
                }
            }
        });
        OnItemSelectedListener cmListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, String value) {
                // The cm reading becomes the new height, and only the feet and inches wheels are
                // moved to match.
                height = UnitConverter.heightUnitToCm(currentHeight(unit), unit);
                HeightDialog.this.updateHeight(false, true);
            }
        };
        // Shared by the feet and inches wheels; it converts their combined reading to centimetres
        // and moves only the cm wheel.
        OnItemSelectedListener feltListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, String value) {
                height = UnitConverter.heightUnitToCm(currentHeight(unit), unit);
                HeightDialog.this.updateHeight(true, false);
            }
        };
        feetView.setListener(feltListener);
        inchesView.setListener(feltListener);
        cmView.setListener(cmListener);
        updateUnitViews();
    }

    @Override
    public void onClick(View v) {

    }

    public void setListener(HeightListener listener) {
        this.listener = listener;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    public void onDestroyView() {
        if (feetView != null) {
            feetView.stopScroll();
            feetView.release();
        }
        if (inchesView != null) {
            inchesView.stopScroll();
            inchesView.release();
        }
        if (cmView != null) {
            cmView.stopScroll();
            cmView.release();
        }
        super.onDestroyView();
    }
}
