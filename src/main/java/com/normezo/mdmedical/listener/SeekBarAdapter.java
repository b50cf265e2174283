/*
 * Adapts data binding's SeekBarBindingAdapter.OnProgressChanged to a position-aware callback. Each
 * progress change is forwarded with the fixed position, the SeekBar, the new progress and whether
 * the user made the change.
 */
package com.normezo.mdmedical.listener;

import android.databinding.adapters.SeekBarBindingAdapter;
import android.widget.SeekBar;

public final class SeekBarAdapter implements SeekBarBindingAdapter.OnProgressChanged {

    final SeekBarCallback callback;

    final int position;

    public SeekBarAdapter(SeekBarCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        callback.onItemProgress(position, seekBar, progress, byUser);
    }

    public interface SeekBarCallback {
        void onItemProgress(int position, SeekBar view, int progress, boolean byUser);
    }
}
