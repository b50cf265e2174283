/*
 * Forwards a View click to a shared callback together with the position fixed at construction, so
 * one handler can serve many rows.
 */
package com.normezo.mdmedical.listener;

import android.view.View;

public final class ClickAdapter implements View.OnClickListener {

    final ClickCallback callback;

    final int position;

    public ClickAdapter(ClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }

    public interface ClickCallback {
        void onItemClick(int position, View view);
    }
}
