/*
 * Settings screen that creates a SettingPresenter, binds its view model and handler to the layout,
 * and carries out the presenter's requests to move the seek bars, show or hide the divider, flip
 * the wear switch and show short messages.
 */
package com.normezo.mdmedical.ui.setting;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.binding.SettingBinding;
import com.normezo.mdmedical.ui.BaseActivity;

public class SettingActivity extends BaseActivity implements SettingContract.View2 {

    private SettingPresenter presenter;
    private SettingBinding binding;
    /**
     * A single Toast is kept and reused, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    Toast toast;

    public void attachPresenter(SettingContract.Presenter presenter) {
    }

    @Override
    public void showMessage(String message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }

        toast.show();
    }

    @Override
    public void setFilterHidden(boolean hidden) {
        // The presenter passes the filter checkbox state here, so a checked filter hides the
        // divider.
        binding.divider.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setLowProgress(int progress) {
        binding.lowFreqSeekBar.setProgress(progress);
    }

    @Override
    public void setHighProgress(int progress) {
        binding.highFreqSeekBar.setProgress(progress);
    }

    @Override
    public void toggleWearSwitch() {
        binding.heartCheck.toggle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is only created after this call, so the View2 callbacks that touch binding
        // must not run before setContentView below.
        presenter = new SettingPresenter(this, this);
        attachPresenter(presenter);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_setting);
        binding.setViewModel(presenter.getViewModel());
        binding.setHandler(presenter);
    }
}
