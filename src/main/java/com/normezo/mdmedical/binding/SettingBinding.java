/*
 * Abstract binding contract for the settings layout. It holds the view references as final fields,
 * set once by the subclass constructor. It also keeps the presenter and view model, which the
 * subclass setters store and its binding pass and event callbacks read.
 */
package com.normezo.mdmedical.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normezo.mdmedical.models.SettingViewModel;
import com.normezo.mdmedical.ui.setting.SettingPresenter;

public abstract class SettingBinding extends ViewDataBinding {

    /**
     * Protected so the implementing subclass can read it when events arrive and when it binds;
     * null until the matching setter runs.
     */
    protected SettingPresenter handler;

    protected SettingViewModel viewModel;

    public final CheckBox filterCheck;

    public final FrameLayout filterLayout;

    public final TextView text;

    public final SeekBar highFreqSeekBar;

    public final SeekBar lowFreqSeekBar;

    public final View divider;

    public final FrameLayout typeLayout;

    public final CheckBox heartCheck;

    public final RelativeLayout rootLayout;

    /**
     * The parameters come in a different order from the field declarations, so callers must pass
     * views in this parameter order, as the subclass does from its mapped slots.
     */
    protected SettingBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, RelativeLayout rootLayout,FrameLayout filterLayout, CheckBox filterCheck, SeekBar highFreqSeekBar, SeekBar lowFreqSeekBar, View divider,TextView text,FrameLayout typeLayout,CheckBox heartCheck) {
        super(bindingComponent, root, localFieldCount);

        this.rootLayout = rootLayout;
        this.filterLayout = filterLayout;
        this.filterCheck = filterCheck;
        this.highFreqSeekBar = highFreqSeekBar;
        this.lowFreqSeekBar = lowFreqSeekBar;
        this.divider = divider;
        this.text = text;
        this.typeLayout = typeLayout;
        this.heartCheck = heartCheck;
    }

    public abstract void setViewModel(SettingViewModel viewModel);

    public abstract void setHandler(SettingPresenter handler);
}
