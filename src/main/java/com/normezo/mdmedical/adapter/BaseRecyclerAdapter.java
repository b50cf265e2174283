/*
 * Keeps its own list of the items, so later changes to the list passed in don't show until
 * setItems is called. setItems and clear replace that list and redraw every row. Each bind sets a
 * fresh click listener that reports the bound item and the holder's current adapter position to
 * onItemClick.
 */
package com.normezo.mdmedical.adapter;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, each shown in a row inflated from one layout. Subclasses fill the row in
 * {@link #bindItem} and hear taps on a row in {@link #onItemClick}.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {

    private final int layoutRes;
    private final List<T> items = new ArrayList<>();

    public BaseRecyclerAdapter(@LayoutRes int layoutRes, List<T> data) {
        this.layoutRes = layoutRes;
        if (data != null) {
            items.addAll(data);
        }
    }

    public abstract void bindItem(RecyclerViewHolder holder, T item);

    public abstract void onItemClick(T item, int position);

    public RecyclerViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        // Holders are always made with caching on, so each id is looked up in a row only once per
        // holder.
        return new RecyclerViewHolder(view, true);
    }

    public T getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount()-1.
        return items.get(position);
    }

    public int indexOf(T item) {
        // Matches by equals and returns -1 when the item is absent.
        return items.indexOf(item);
    }

    /** Replaces the items with these. */
    public void setItems(List<T> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        final T item = items.get(position);
        bindItem(holder, item);
        // The listener is set on every bind because rows are recycled. It holds this bind's item,
        // but it reads the position at tap time, which can be NO_POSITION (-1) if the row has been
        // removed since.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
