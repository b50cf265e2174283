package com.normezo.mdmedical.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters; its {@link ViewHolder} keeps a row's views found by id.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    public static class ViewHolder {
        private final SparseArray<View> views = new SparseArray<>();
        private final View convertView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        public View findView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = convertView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }
    }
}
