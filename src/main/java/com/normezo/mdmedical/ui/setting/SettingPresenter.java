/*
 * Keeps the low and high filter cut-offs in step across a view model, the persisted Keeper2 values
 * and the screen's seek bars. getViewModel loads the stored values and must run before the seek
 * bar handlers or resetDefaults, which dereference viewModel and compare against the cached
 * lowValue and highValue. Chest-wear changes go to the DeviceManager singleton only while it
 * reports a connection.
 */
package com.normezo.mdmedical.ui.setting;

import android.content.Context;
import android.util.Log;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.models.SettingViewModel;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;

public class SettingPresenter implements SettingContract.Presenter {
    private static final String TAG = "SettingPresenter";
    private SettingViewModel viewModel;
    private SettingContract.View2 view;
    /**
     * Cached seek bar progress in hundredths. The shown frequency is this value times 0.01, so
     * 4000 reads as 40.0.
     */
    private int highValue;
    private int lowValue;
    private Context context;
    private DeviceManager bandManager;

    public SettingPresenter(Context context, SettingContract.View2 view) {
        this.view = view;
        this.context = context;
        bandManager = DeviceManager.getInstance();
    }

    public SettingViewModel getViewModel() {
        // The view model is built once, and later calls return the same instance without reloading
        // the cached cut-offs.
        if (viewModel == null) {
            viewModel = new SettingViewModel();
            viewModel.hasFilter = Keeper2.getFilter(TAG);
            viewModel.heartType = Keeper2.getChest();
            lowValue = Keeper2.getLowFreq(TAG);
            highValue = Keeper2.getHighFreq(TAG);
            viewModel.lFreq.set(Keeper2.getLowFreq(TAG) * 0.01f);
            viewModel.hFreq.set(Keeper2.getHighFreq(TAG) * 0.01f);
        }

        return viewModel;
    }

    public void onHighSeekBarChanged(int progress, boolean endTracking) {
        AppLogger.logDebug(TAG, "onHighSeekBarProgressChanged:" + progress);
        // the high cut-off must stay above the low one
        if (progress <= lowValue) {
            // Example: with lowValue 67, a drag to 50 sets highValue to 68 and moves the bar back
            // there.
            highValue = lowValue + 1;
            view.showMessage(context.getString(R.string.error_filter_setting));
            view.setHighProgress(highValue);
        } else {
            highValue = progress;
        }

        viewModel.hFreq.set(highValue * 0.01f);
        // Storage is written only when the drag ends; intermediate progress only updates the view
        // model.
        if(endTracking) {
            Keeper2.setHighFreq(highValue, TAG);
        }
    }

    public void onWareCheckedChanged(boolean checked) {
        Log.i(TAG, "onWareCheckedChanged: " + checked);
        if (bandManager.isConnected()) {
            bandManager.setChestMode(checked);
            Keeper2.setChest(checked);
        } else {
            // Without a connection nothing is sent or saved, and the switch is flipped back to
            // undo the change.
            view.toggleWearSwitch();
            view.showMessage(context.getString(R.string.band_disconnected));
        }
    }

    public void resetDefaults() {
        // Defaults 67 and 4000 show as 0.67 and 40.0 through the 0.01 scale, and both are saved
        // and pushed to the seek bars.
        lowValue = 67;
        Keeper2.setLowFreq(lowValue, TAG);
        viewModel.lFreq.set(lowValue * 0.01f);
        view.setLowProgress(lowValue);

        highValue = 4000;
        Keeper2.setHighFreq(highValue, TAG);
        viewModel.hFreq.set(highValue * 0.01f);
        view.setHighProgress(highValue);
    }

    public void onLowSeekBarChanged(int progress, boolean endTracing) {
        AppLogger.logDebug(TAG, "onLowSeekBarProgressChanged:" + progress);
        // Zero is raised to 1, so the low cut-off never reaches zero.
        if (progress == 0) {
            progress = 1;
        }

        // the low cut-off must stay below the high one
        if (progress >= highValue) {
            // Example: with highValue 4000, a drag to 4000 or beyond leaves lowValue at 3999.
            lowValue = highValue - 1;
            view.showMessage(context.getString(R.string.error_filter_setting));
            view.setLowProgress(lowValue);
        } else {
            lowValue = progress;
        }

        viewModel.lFreq.set(lowValue * 0.01f);
        if (endTracing)
            Keeper2.setLowFreq(lowValue, TAG);
    }

    public void onFilterCheckedChanged(boolean checked) {
        Log.i(TAG, "onFilterCheckedChanged: " + checked);
        Keeper2.setFilter(checked, TAG);
        view.setFilterHidden(checked);
    }
}
