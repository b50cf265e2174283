/*
 * Binds the settings screen. It pushes a view model's filter flag, heart-type flag and two
 * frequency values into check boxes, a divider and two seek bars, shows each bar's progress as a
 * cutoff title, and forwards check, seek and reset events to the presenter. Every trigger (the
 * setters, observable changes, seek bar moves, full invalidation) only ORs a bit into mDirtyFlags
 * and requests a rebind. executeBindings later takes and clears those bits under the object lock
 * and refreshes only the views whose masks they hit. Listeners are attached only under the
 * full-invalidation bit.
 */
package com.normezo.mdmedical.binding;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ObservableFloat;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.SeekBarBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normezo.mdmedical.BR;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.listener.CheckedChangeAdapter;
import com.normezo.mdmedical.listener.ClickAdapter;
import com.normezo.mdmedical.listener.SeekBarAdapter;
import com.normezo.mdmedical.models.SettingViewModel;
import com.normezo.mdmedical.ui.setting.SettingPresenter;

public class SettingBindingImpl extends SettingBinding implements CheckedChangeAdapter.CheckedChangeCallback,
        ClickAdapter.ClickCallback, SeekBarAdapter.SeekBarCallback {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Views found by id fill slots 9 to 11 of the 12 slots mapBindings returns; slots 0 to 8
        // hold the other views, which the constructor casts by index.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.type, 9);
        sViewsWithIds.put(R.id.filter, 10);
        sViewsWithIds.put(R.id.text, 11);
    }

    /**
     * Created once in the constructor and attached during a full-invalidation pass; the number
     * each one is built with picks its case in onItemChecked, onItemProgress or onItemClick.
     */
    private final CompoundButton.OnCheckedChangeListener filterListener;
    private final CompoundButton.OnCheckedChangeListener heartListener;
    private final View.OnClickListener clickListener;
    private final SeekBarBindingAdapter.OnProgressChanged highSeekListener;
    private final SeekBarBindingAdapter.OnProgressChanged lowSeekListener;
    // Refreshes the high cutoff title when the high frequency seek bar moves
    private InverseBindingListener hFreqCallback = new InverseBindingListener() {
        @Override
        public void onChange() {
            synchronized (SettingBindingImpl.this) {
                // Bit 0x20 hits only the 0xa0 masks, so a moved high bar rewrites just its title
                // and leaves the view model branches alone.
                mDirtyFlags |= 0x20L;
            }
            requestRebind();
        }
    };
    // Refreshes the low cutoff title when the low frequency seek bar moves
    private InverseBindingListener lFreqCallback = new InverseBindingListener() {
        @Override
        public void onChange() {
            synchronized (SettingBindingImpl.this) {
                // Bit 0x40 likewise hits only the 0xc0 masks, refreshing the low title alone.
                mDirtyFlags |= 0x40L;
            }
            requestRebind();
        }
    };

    /**
     * Bits set here: 0x1 and 0x2 for low and high observable changes, 0x4 for a new handler, 0x10
     * for a new view model, 0x20 and 0x40 for the high and low bar moving, and 0x80 for full
     * invalidation. Starting at -1 sets every bit, so bindings are pending before the first pass.
     */
    private long mDirtyFlags = -1;

    private final TextView lowFreqText;
    private final TextView highFreqText;
    private final Button resetButton;

    public SettingBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 12, sIncludes, sViewsWithIds));
    }

    private SettingBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // localFieldCount 2 reserves observable slots 0 (low frequency) and 1 (high frequency),
        // the same ids used by updateRegistration and onFieldChange.
        super(bindingComponent, view, 2
                , (RelativeLayout) bindings[0]
                , (FrameLayout) bindings[10]
                , (CheckBox) bindings[2]
                , (SeekBar) bindings[6]
                , (SeekBar) bindings[4]
                , (View) bindings[8]
                , (TextView) bindings[11]
                , (FrameLayout) bindings[9]
                , (CheckBox) bindings[1]
        );
        rootLayout.setTag(null);
        filterCheck.setTag(null);
        highFreqSeekBar.setTag(null);
        lowFreqSeekBar.setTag(null);
        divider.setTag(null);
        this.lowFreqText = (TextView) bindings[3];
        this.lowFreqText.setTag(null);
        this.highFreqText = (TextView) bindings[5];
        this.highFreqText.setTag(null);
        this.resetButton = (Button) bindings[7];
        this.resetButton.setTag(null);
        heartCheck.setTag(null);
        setRootTag(view);
        // These numbers must match the switch cases below: 1 is heart, 2 is filter, 3 is the low
        // bar, 4 is the high bar, and 5 is reset, whose index onItemClick never checks.
        filterListener = new CheckedChangeAdapter(this, 2);
        heartListener = new CheckedChangeAdapter(this, 1);
        clickListener = new ClickAdapter(this, 5);
        highSeekListener = new SeekBarAdapter(this, 4);
        lowSeekListener = new SeekBarAdapter(this, 3);

        // Runs last so that every view and listener field is assigned before the first pass is
        // requested.
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigned rather than ORed. Every mask in executeBindings includes 0x80, so the next
            // pass refreshes all views and reattaches all listeners.
            mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    private boolean onChangeLFreq(ObservableFloat observable, int fieldId) {
        // Only fieldId 0, the observable's own value, marks the low frequency dirty; returning
        // true reports the change as handled so a rebind follows.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeHFreq(ObservableFloat observable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onItemClick(int index, View view) {
        // The handler is read at event time, so a handler set after binding takes effect with no
        // rebind; with no handler, the reset tap is dropped.
        SettingPresenter handler = this.handler;
        // handler != null
        boolean handlerJavaLangObjectNull = false;

        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {
            handler.resetDefaults();
        }
    }

    @Override
    public final void onItemChecked(int index, CompoundButton dialog, boolean which) {
        // Index 1 comes from the heart check box and 2 from the filter check box; which is the new
        // checked state, passed straight to the presenter.
        switch (index) {
            case 1: {
                SettingPresenter handler = this.handler;
                // handler != null
                boolean handlerJavaLangObjectNull = false;

                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {


                    handler.onWareCheckedChanged(which);
                }
                break;
            }
            case 2: {
                SettingPresenter handler = this.handler;
                // handler != null
                boolean handlerJavaLangObjectNull = false;

                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {


                    handler.onFilterCheckedChanged(which);
                }
                break;
            }
        }
    }

    @Override
    public final void onItemProgress(int index, SeekBar seekBar, int progress, boolean fromUser) {
        // Index 3 is the low bar and 4 the high bar. Progress set by executeBindings also reaches
        // these calls, with fromUser false, so the presenter sees programmatic changes too.
        switch (index) {
            case 3: {
                SettingPresenter handler = this.handler;
                // handler != null
                boolean handlerJavaLangObjectNull = false;

                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {


                    handler.onLowSeekBarChanged(progress, fromUser);
                }
                break;
            }
            case 4: {
                SettingPresenter handler = this.handler;
                // handler != null
                boolean handlerJavaLangObjectNull = false;

                handlerJavaLangObjectNull = (handler) != (null);
                if (handlerJavaLangObjectNull) {


                    handler.onHighSeekBarChanged(progress, fromUser);
                }
                break;
            }
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids for other variables return false, telling the caller this layout does not use them.
        if (BR.viewModel == variableId) {
            setViewModel((SettingViewModel) variable);
        } else if (BR.handler == variableId) {
            setHandler((SettingPresenter) variable);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void setViewModel(SettingViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // 0x10 falls inside the 0x90 to 0x93 masks, so a new view model refreshes both check
            // boxes, the divider, both bar positions and the observable registrations in the next
            // pass.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    public void setHandler(SettingPresenter handler) {
        this.handler = handler;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field ids are the slots given to updateRegistration: 0 for lFreq and 1 for
        // hFreq; any other id is ignored.
        switch (localFieldId) {
            case 0:
                return onChangeLFreq((ObservableFloat) object, fieldId);
            case 1:
                return onChangeHFreq((ObservableFloat) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the bits under the lock means a change that arrives during this pass
        // sets fresh bits and schedules another pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SettingPresenter handler = this.handler;
        SettingViewModel viewModel = this.viewModel;
        ObservableFloat viewModelLFreq = null;
        ObservableFloat viewModelHFreq = null;
        float viewModelLFreqToFloat = 0f;
        float viewModelHFreqToFloat = 0f;
        int viewModelHasFilterSomeInting = 0;
        boolean viewModelHasFilter = false;
        int viewModelLFreqIntValue = 0;
        boolean viewModelHeartType = false;
        int viewModelHFreqIntValue = 0;
        String highFreqTitle = null;
        String lowFreqTitle = null;
        // 0xa0 is full invalidation or a moved high bar. The title reads the bar's current
        // progress scaled by 0.01, not the view model, so progress 250 shows about 2.5.
        if ((dirtyFlags & 0xa0L) != 0) {
            float highFreqValue = highFreqSeekBar.getProgress() * 0.01f;
            highFreqTitle = highFreqText.getResources().getString(R.string.title_high_cutoff_freq, Float.valueOf(highFreqValue));
        }
        // 0xc0 is full invalidation or a moved low bar, handled the same way for the low title.
        if ((dirtyFlags & 0xc0L) != 0) {
            float lowFreqValue = lowFreqSeekBar.getProgress() * 0.01f;
            lowFreqTitle = lowFreqText.getResources().getString(R.string.title_low_cutoff_freq, Float.valueOf(lowFreqValue));
        }
        // 0x93 combines 0x80, the view model bit 0x10 and the two observable bits, so a bar move
        // alone skips all view model reads.
        if ((dirtyFlags & 0x93L) != 0) {


            if ((dirtyFlags & 0x90L) != 0) {

                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                // A null view model leaves both flags false, so both boxes end unchecked and the
                // divider stays visible.
                if (viewModelJavaLangObjectNull) {


                    viewModelHeartType = viewModel.heartType;
                    viewModelHasFilter = viewModel.hasFilter;
                }
                if ((dirtyFlags & 0x90L) != 0) {
                    if (viewModelHasFilter) {
                        dirtyFlags |= 0x200L;
                    } else {
                        dirtyFlags |= 0x100L;
                    }
                }


                // the divider is hidden while the filter is on
                viewModelHasFilterSomeInting = ((viewModelHasFilter) ? (8) : (0));
            }
            if ((dirtyFlags & 0x91L) != 0) {

                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModelLFreq = viewModel.lFreq;
                }
                // Puts whatever observable lFreq now holds into local slot 0, so later sets on it
                // come back through onFieldChange as bit 0x1; a null view model leaves nothing
                // observed there.
                updateRegistration(0, viewModelLFreq);


                if (viewModelLFreq != null) {
                    viewModelLFreqToFloat = viewModelLFreq.get();
                }


                // Bar progress is the frequency times 100, truncated: lFreq 1.5 gives progress
                // 150, and a null observable gives 0.
                viewModelLFreqIntValue = (int) (viewModelLFreqToFloat * 100.0f);
            }
            if ((dirtyFlags & 0x92L) != 0) {

                // viewModel != null
                boolean viewModelJavaLangObjectNull = false;


                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    viewModelHFreq = viewModel.hFreq;
                }
                // Same registration for hFreq in local slot 1, whose changes return as bit 0x2.
                updateRegistration(1, viewModelHFreq);


                if (viewModelHFreq != null) {
                    viewModelHFreqToFloat = viewModelHFreq.get();
                }


                viewModelHFreqIntValue = (int) (viewModelHFreqToFloat * 100.0f);
            }
        }
        if ((dirtyFlags & 0x90L) != 0) {

            CompoundButtonBindingAdapter.setChecked(this.filterCheck, viewModelHasFilter);
            this.divider.setVisibility(viewModelHasFilterSomeInting);
            CompoundButtonBindingAdapter.setChecked(this.heartCheck, viewModelHeartType);
        }
        // Listeners are attached only on full invalidation, not on every pass. They are set before
        // setProgress below, so a progress change made in this same pass already fires the bar
        // listeners and the title callbacks. Those callbacks mark 0x20 or 0x40 and redo the titles
        // built above from the old progress.
        if ((dirtyFlags & 0x80L) != 0) {

            CompoundButtonBindingAdapter.setListeners(this.filterCheck, filterListener, (InverseBindingListener) null);
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.highFreqSeekBar, (SeekBarBindingAdapter.OnStartTrackingTouch) null, (SeekBarBindingAdapter.OnStopTrackingTouch) null, highSeekListener, hFreqCallback);
            SeekBarBindingAdapter.setOnSeekBarChangeListener(this.lowFreqSeekBar, (SeekBarBindingAdapter.OnStartTrackingTouch) null, (SeekBarBindingAdapter.OnStopTrackingTouch) null, lowSeekListener, lFreqCallback);
            this.resetButton.setOnClickListener(clickListener);
            CompoundButtonBindingAdapter.setListeners(this.heartCheck, heartListener, (InverseBindingListener) null);
        }
        if ((dirtyFlags & 0x92L) != 0) {

            SeekBarBindingAdapter.setProgress(this.highFreqSeekBar, viewModelHFreqIntValue);
        }
        if ((dirtyFlags & 0x91L) != 0) {

            SeekBarBindingAdapter.setProgress(this.lowFreqSeekBar, viewModelLFreqIntValue);
        }
        if ((dirtyFlags & 0xc0L) != 0) {

            // Guarded by the same mask that computed the title, so the null default is never
            // written to the view.
            TextViewBindingAdapter.setText(this.lowFreqText, lowFreqTitle);
        }
        if ((dirtyFlags & 0xa0L) != 0) {

            TextViewBindingAdapter.setText(this.highFreqText, highFreqTitle);
        }
    }
}
