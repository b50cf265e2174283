/*
 * Turns a layout id and its inflated root view into the matching generated binding, but only after
 * checking that the root's tag names the same layout. getLayoutId goes the other way, from a tag
 * to a layout id. Only activity_data_collection and activity_setting are known, and any other id
 * gives null or 0.
 */
package android.databinding;

import android.view.View;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.binding.HelpListBindingImpl;
import com.normezo.mdmedical.binding.SettingBindingImpl;

/**
 * Maps the app's data-binding layouts to their binding classes, as the data-binding compiler
 * makes it for DataBindingUtil: a layout's root carries the tag "layout/&lt;name&gt;_0".
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 19;

    public DataBinderMapper() {
    }

    /**
     * A known layout with a wrong or missing tag throws rather than returning null. A caller can
     * then tell a layout without binding (null) from a mismatched view, for example
     * activity_setting with tag "layout/activity_data_collection_0".
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        Object tag = view.getTag();
        if (layoutId == R.layout.activity_data_collection) {
            if ("layout/activity_data_collection_0".equals(tag)) {
                return new HelpListBindingImpl(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for activity_data_collection is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.activity_setting) {
            if ("layout/activity_setting_0".equals(tag)) {
                return new SettingBindingImpl(bindingComponent, view);
            }
            throw new IllegalArgumentException("The tag for activity_setting is invalid. Received: " + tag);
        }
        return null;
    }

    /**
     * This mapper has no multi-root layouts, so this form always returns null.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/activity_data_collection_0".equals(tag)) {
            return R.layout.activity_data_collection;
        }
        if ("layout/activity_setting_0".equals(tag)) {
            return R.layout.activity_setting;
        }
        // 0 means no binding layout matches the tag, and a null tag also gives 0.
        return 0;
    }

    /**
     * The ids follow BR: 0 is _all, 1 is handler and 4 is viewModel. Ids 2, 3 and any other give
     * null.
     */
    String convertBrIdToString(int id) {
        switch (id) {
            case 0:
                return "_all";
            case 1:
                return "handler";
            case 4:
                return "viewModel";
            default:
                return null;
        }
    }
}
