/*
 * Abstract data-binding base for the help layout. It exposes the help text view and the expandable
 * list as final fields, which a subclass constructor fills once from the views it has mapped.
 */
package com.normezo.mdmedical.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

public abstract class HelpListBinding extends ViewDataBinding {

    public final TextView helpText;

    public final ExpandableListView listView;

    protected HelpListBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, TextView helpText, ExpandableListView listView) {
        super(bindingComponent, root, localFieldCount);

        this.helpText = helpText;
        this.listView = listView;
    }

}
