package com.normezo.mdmedical.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * A row of a {@link BaseRecyclerAdapter}: finds the row's views by id, keeping those it has found
 * when {@code cacheViews} is set.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final boolean cacheViews;

    public RecyclerViewHolder(View itemView, boolean cacheViews) {
        super(itemView);
        this.cacheViews = cacheViews;
    }

    public View getItemView() {
        return itemView;
    }

    public View findView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (cacheViews) {
                views.put(id, view);
            }
        }
        return view;
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    public void setVisibility(int id, int visibility) {
        findView(id).setVisibility(visibility);
    }
}
