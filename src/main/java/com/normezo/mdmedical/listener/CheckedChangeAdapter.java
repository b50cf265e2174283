/*
 * Binds one shared callback to a single list position. A checked-state change on that item's
 * CompoundButton is forwarded with the fixed position, the view and the new state.
 */
package com.normezo.mdmedical.listener;

import android.widget.CompoundButton;

public final class CheckedChangeAdapter implements CompoundButton.OnCheckedChangeListener {

    final CheckedChangeCallback callback;

    final int position;

    /**
     * Both fields are final, so a different position needs a new adapter.
     */
    public CheckedChangeAdapter(CheckedChangeCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        callback.onItemChecked(position, buttonView, isChecked);
    }

    public interface CheckedChangeCallback {
        void onItemChecked(int position, CompoundButton view, boolean isChecked);
    }
}
