package com.normezo.mdmedical.ui;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.ScreenDisplay;

/**
 * The band's screen items (steps, mileage, calories, heart rate, battery), opened from the device
 * page. Each switch sets its bit of ScreenDisplay and writes the whole set to the band.
 */
public class ScreenDisplayActivity extends BaseActivity {
    private final ScreenDisplay display = new ScreenDisplay(ScreenDisplay.DEFAULT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        int[] labels = {R.string.screen_display_step, R.string.screen_display_mileage,
                R.string.screen_display_cal, R.string.screen_display_hr, R.string.screen_display_battery};
        for (int bit = 0; bit < labels.length; bit++) {
            final int item = bit;
            CheckBox box = new CheckBox(this);
            box.setText(labels[bit]);
            box.setChecked(display.isShow(bit));
            box.setOnCheckedChangeListener((button, checked) -> {
                display.setEnable(item, checked);
                DeviceManager.getInstance().setScreenDisplay(display.getValue());
            });
            list.addView(box);
        }
        setContentView(list);
    }
}
