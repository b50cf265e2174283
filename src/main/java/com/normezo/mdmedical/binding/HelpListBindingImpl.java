/*
 * Binds the help layout, which has no variables. It takes the root LinearLayout, the list and the
 * help text from the inflated view. Its dirty-flag cycle only sets and clears bits, because no
 * view here depends on bound data.
 */
package com.normezo.mdmedical.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normezo.mdmedical.R;

public class HelpListBindingImpl extends HelpListBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Views found by id go into slots 1 (list) and 2 (help text) of the three slots
        // mapBindings fills; slot 0 is the root cast below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.listView, 1);
        sViewsWithIds.put(R.id.help, 2);
    }

    /**
     * Starting at -1 sets every bit, so hasPendingBindings reports true until the first
     * executeBindings pass clears the flags.
     */
    private long mDirtyFlags = -1;

    private final LinearLayout mRoot;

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
                // 0x2 is assigned rather than ORed, and it is the only bit this class sets.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // This layout declares no variables, so every id is rejected with false.
        return false;
    }

    public HelpListBindingImpl(DataBindingComponent bindingComponent, View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds));
    }
    private HelpListBindingImpl(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0
            , (TextView) bindings[2]
            , (ExpandableListView) bindings[1]
            );


        mRoot = (LinearLayout) bindings[0];
        mRoot.setTag(null);

        setRootTag(view);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock so that hasPendingBindings turns false;
        // there are no views to update afterwards.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
