package com.normezo.mdmedical.ui.customization.view.loopview;

/**
 * Told by a {@link LoopView} which item the wheel has stopped on.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int index, String item);
}
