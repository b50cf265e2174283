/*
 * Shows AreaCode items as full-width TextViews built in code, each with 16 dp padding and the text
 * "name  code". The list is kept by reference, and this adapter never changes it or calls notify.
 * Changes to that list therefore show only once its owner notifies the adapter.
 */
package com.normezo.mdmedical.ui.customization.view.area;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the areas, one row each with its name and dial code; a tap hands the area to the
 * {@link AreaSelectListener}.
 */
public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.AreaHolder> {

    public interface AreaSelectListener {
        void onAreaSelected(AreaCode area);
    }

    /**
     * May be null, and getItemCount then reports 0 rows.
     */
    private final List<AreaCode> areas;
    private AreaSelectListener areaSelectListener;

    public AreaAdapter(List<AreaCode> areas) {
        this.areas = areas;
    }

    public void setAreaSelectListener(AreaSelectListener areaSelectListener) {
        this.areaSelectListener = areaSelectListener;
    }

    public AreaCode getItem(int position) {
        return areas.get(position);
    }

    @Override
    public AreaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(parent.getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);
        // RecyclerView params with MATCH_PARENT make the whole row width tappable, not only the
        // text's own width.
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AreaHolder(text);
    }

    @Override
    public void onBindViewHolder(final AreaHolder holder, int position) {
        final AreaCode area = areas.get(position);
        // Two spaces separate the name from the dial code.
        holder.text.setText(area.getName() + "  " + area.getCode());
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, and while none is set taps do nothing.
                if (areaSelectListener != null) {
                    areaSelectListener.onAreaSelected(area);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return areas == null ? 0 : areas.size();
    }

    static class AreaHolder extends RecyclerView.ViewHolder {
        /**
         * The row's only view, which is also its itemView.
         */
        final TextView text;

        AreaHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
