/*
 * Inflates two of the app's data-binding layouts in a bare Robolectric activity and checks the
 * generated bindings. The setting layout is bound to a SettingPresenter's view model, with the
 * presenter as handler. Its views are compared with the model's initial state, and then a change
 * to the model is expected to reach the low-cutoff seek bar and its title. The help list layout
 * only has its generated view fields and its text checked.
 */
package com.normezo.mdmedical.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.models.SettingViewModel;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.setting.SettingContract;
import com.normezo.mdmedical.ui.setting.SettingPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBindingLayoutsTest {

    private final List<String> messages = new ArrayList<>();

    /**
     * View handed to the presenter: it keeps the messages shown and ignores the other calls.
     */
    private final SettingContract.View2 screen = new SettingContract.View2() {
        public void showMessage(String message) {
            messages.add(message);
        }
        public void setFilterHidden(boolean hidden) {
        }
        public void setLowProgress(int progress) {
        }
        public void setHighProgress(int progress) {
        }
        public void toggleWearSwitch() {
        }
    };

    @Test
    public void settingLayoutBindsItsModelAndFollowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Keeper2 receives the application before the presenter and its model are created.
        Keeper2.init(activity.getApplication());
        SettingBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.activity_setting, null, false);
        SettingPresenter presenter = new SettingPresenter(activity, screen);
        SettingViewModel model = presenter.getViewModel();
        binding.setViewModel(model);
        binding.setHandler(presenter);
        // Applies the bindings at once, not on a later frame, so the asserts below see the bound
        // values.
        binding.executePendingBindings();

        assertEquals(4000, binding.highFreqSeekBar.getProgress());
        assertTrue(binding.filterCheck.isChecked());
        assertEquals(View.GONE, binding.divider.getVisibility());

        model.lFreq.set(0.25f);
        binding.executePendingBindings();
        // A second pass applies any binding scheduled while the first one ran, so the seek bar and
        // the title both reflect the new value.
        binding.executePendingBindings();
        // 0.25 is expected as progress 25, so one progress step is a hundredth of the model's
        // unit.
        assertEquals(25, binding.lowFreqSeekBar.getProgress());
        // The title is the second child of the seek bar's parent; it is expected to hold the
        // string resource formatted with 0.25.
        TextView lowTitle = (TextView) ((ViewGroup) binding.lowFreqSeekBar.getParent()).getChildAt(1);
        assertEquals(activity.getString(R.string.title_low_cutoff_freq, 0.25f), lowTitle.getText().toString());
    }

    @Test
    public void helpListLayoutBindsItsViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HelpListBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.activity_data_collection, null, false);
        assertNotNull(binding.listView);
        assertEquals("Tap a recording to see its data", binding.helpText.getText().toString());
    }
}
