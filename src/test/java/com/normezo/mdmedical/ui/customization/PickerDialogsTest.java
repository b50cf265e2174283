/*
 * Robolectric tests for the app's dialog fragments. Each test shows a dialog through the
 * FragmentManager of a fresh FragmentActivity, idles the main looper so the dialog and its views
 * exist, then drives wheels, a seek bar or buttons. Results come back through each dialog's
 * callback into the shared picked list, which is compared via toString, so both values and
 * callback order are checked. drag simulates a finger gesture on a LoopView measured in whole
 * items, and view looks up children in the dialog's window.
 */
package com.normezo.mdmedical.ui.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.dialog.BirthdayDialog;
import com.normezo.mdmedical.ui.customization.dialog.FilterDialog;
import com.normezo.mdmedical.ui.customization.dialog.GainDialog;
import com.normezo.mdmedical.ui.customization.dialog.HeightDialog;
import com.normezo.mdmedical.ui.customization.dialog.LoadingDialog;
import com.normezo.mdmedical.ui.customization.dialog.MessageDialog;
import com.normezo.mdmedical.ui.customization.dialog.SpeedDialog;
import com.normezo.mdmedical.ui.customization.dialog.TimerDialog;
import com.normezo.mdmedical.ui.customization.dialog.WeightDialog;
import com.normezo.mdmedical.ui.customization.dialog.WheelSelectDialog;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

    private FragmentActivity activity;
    private FragmentManager fm;
    /**
     * Filled by dialog callbacks; JUnit builds a new instance per test, so each test starts with
     * an empty list.
     */
    private final List<Object> picked = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fm = activity.getSupportFragmentManager();
    }

    /**
     * Fragment transactions started by show and dismiss commit asynchronously on the main looper,
     * so the dialog views and any callbacks tied to dismiss exist only after this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDialog is null until the show transaction has run, so call this only after idle.
     */
    private static View view(DialogFragment dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    /** Drags the wheel by whole items: positive moves to later items. */
    private static void drag(LoopView wheel, int items) {
        // One item is taken as a fifth of the wheel height. Example: a 500 px wheel gives step
        // 100, and drag(wheel, 2) moves the finger from 250 through 150 to 50.
        float step = wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The finger moves up (y decreases) for positive counts, with one midway move 50 ms after
        // the down and the release 50 ms later.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y - items * step / 2, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y - items * step, 0));
    }

    @Test
    public void birthdayDialogHandsBackTheYearAndMonthPickedWhenClosed() {
        Calendar birth = Calendar.getInstance();
        birth.set(1990, Calendar.MAY, 1);
        // Calendar.MAY is 4, so the month wheel shows the 1-based "5" asserted below.
        BirthdayDialog dialog = BirthdayDialog.newInstance(fm, (d, year, month) -> picked.add(year + "-" + month), birth);
        idle();
        LoopView years = (LoopView) view(dialog, R.id.loop_view_year);
        LoopView months = (LoopView) view(dialog, R.id.loop_view_month);
        assertEquals("1990", years.getSelectedItemText());
        assertEquals("5", months.getSelectedItemText());

        // Two items from 1990 selects 1992. The month is set directly, with no gesture.
        drag(years, 2);
        months.setCurrentPosition(11);
        // The callback fires on dismiss, not on wheel changes, so picked stays empty until this
        // dismiss and the following idle.
        dialog.dismiss();
        idle();

        assertEquals("1992", years.getSelectedItemText());
        assertEquals("[1992-11]", picked.toString());
    }

    @Test
    public void birthdayInTheCurrentYearOffersOnlyThePastMonths() {
        Calendar now = Calendar.getInstance();
        BirthdayDialog dialog = BirthdayDialog.newInstance(fm, (d, year, month) -> picked.add(month), now);
        idle();
        LoopView months = (LoopView) view(dialog, R.id.loop_view_month);
        // The month wheel's upper bound equals the current 1-based month, so months later in the
        // current year cannot be picked.
        assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), months.getRange().second);
    }

    @Test
    public void timerDialogHandsBackTheHourAndMinuteShown() {
        TimerDialog dialog = TimerDialog.newInstance(fm, 22, 0, (d, hour, minute) -> picked.add(hour + ":" + minute));
        idle();
        ((LoopView) view(dialog, R.id.loop_view_minute)).setCurrentPosition(30);
        // Confirm reports 22:30 after minute position 30 was selected.
        view(dialog, R.id.iv_confirm).performClick();
        // The second dialog's reference is not kept, so the line below fetches it as the last
        // fragment the manager holds. Unchanged, it reports 7 and 0 without zero padding.
        TimerDialog.newInstance(fm, 7, 0, (d, hour, minute) -> picked.add(hour + ":" + minute));
        idle();
        view((DialogFragment) fm.getFragments().get(fm.getFragments().size() - 1), R.id.iv_confirm).performClick();
        assertEquals("[22:30, 7:0]", picked.toString());
    }

    @Test
    public void gainDialogHandsBackTheGainTappedAndCloses() {
        GainDialog dialog = GainDialog.newInstance(fm, GainDialog.GainType.GAIN_TEN, (d, gain) -> picked.add(gain));
        idle();
        // Tapping tv_twenty reports GAIN_TWENTY, and after the idle the dialog is no longer added,
        // so a gain tap also dismisses it.
        view(dialog, R.id.tv_twenty).performClick();
        idle();
        assertEquals("[GAIN_TWENTY]", picked.toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void speedDialogHandsBackTheSpeedTapped() {
        SpeedDialog dialog = SpeedDialog.newInstance(fm, SpeedDialog.SpeedType.SPEED_SECOND, (d, speed) -> picked.add(speed));
        idle();
        // No idle follows the tap, so the callback runs synchronously inside the click.
        view(dialog, R.id.tv_first).performClick();
        assertEquals("[SPEED_FIRST]", picked.toString());
    }

    @Test
    public void wheelSelectDialogHandsBackTheIndexOnConfirm() {
        // The assertion below shows the wheel starting on the female entry; one item further on,
        // confirm hands back index 1.
        WheelSelectDialog dialog = WheelSelectDialog.showFromArray(activity, fm, "Gender", R.array.genders, 0,
                (d, which) -> picked.add(which), 1);
        idle();
        LoopView wheel = (LoopView) view(dialog, R.id.wheel_select);
        assertEquals(activity.getString(R.string.female), wheel.getSelectedItemText());
        drag(wheel, 1);
        view(dialog, R.id.confirm).performClick();
        assertEquals("[1]", picked.toString());
    }

    @Test
    public void loopViewWrapsRoundAndTellsItsListener() {
        WheelSelectDialog dialog = WheelSelectDialog.showFromArray(activity, fm, "Gender", R.array.genders, 1,
                (d, which) -> picked.add(which), 2);
        idle();
        LoopView wheel = (LoopView) view(dialog, R.id.wheel_select);
        // This listener gets the item text whenever the wheel settles, during the drag itself,
        // before any dismiss.
        wheel.setListener((index, item) -> picked.add(item));
        drag(wheel, 1);
        // One item forward from the starting entry lands on index 0, so the wheel wraps from its
        // last item to its first.
        assertEquals(0, wheel.getSelectedItem());
        assertEquals("[" + activity.getString(R.string.female) + "]", picked.toString());
        dialog.dismiss();
        idle();
        // The dialog callback runs on dismiss after the wheel listener, so its index sits second
        // in picked.
        assertEquals(0, picked.get(1));
    }

    @Test
    public void messageDialogShowsItsTextsAndCallsTheButtonTapped() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
        builder.setTitle("Delete?");
        builder.setMessage("It cannot be undone");
        builder.setPositiveButton("Delete", (d, v) -> picked.add("positive"));
        builder.setNegativeButton("Keep", (d, v) -> picked.add("negative"));
        MessageDialog dialog = builder.build();
        // The builder only holds texts and callbacks; nothing shows until show commits and the
        // looper idles.
        dialog.show(fm, "msg");
        idle();
        assertEquals("Delete?", ((TextView) view(dialog, R.id.tv_title)).getText().toString());
        assertEquals("It cannot be undone", ((TextView) view(dialog, R.id.tv_message)).getText().toString());
        assertEquals("Delete", ((TextView) view(dialog, R.id.btn_positive)).getText().toString());
        view(dialog, R.id.btn_positive).performClick();
        assertEquals("[positive]", picked.toString());
        // The dialog stays added after the positive button, so button callbacks do not dismiss it.
        assertTrue(dialog.isAdded());
    }

    @Test
    public void heightDialogHandsBackTheHeightInTheUnitChosen() {
        // Starts at 170 cm in unit 0 with a range of 100 to 250.
        HeightDialog dialog = HeightDialog.newInstance(fm, (d, height, unit) -> picked.add(height + "/" + unit), 170f, 0, 100, 250);
        idle();
        LoopView cm = (LoopView) view(dialog, R.id.loop_view_cm);
        assertEquals("170", cm.getSelectedItemText());
        // Five items takes 170 to 175 cm, and the feet and inch wheels follow: 175 / 2.54 ≈ 68.9
        // in, shown as 5 ft and 9 in.
        drag(cm, 5);
        assertEquals("5", ((LoopView) view(dialog, R.id.loop_view_ft)).getSelectedItemText());
        assertEquals("9", ((LoopView) view(dialog, R.id.loop_view_in)).getSelectedItemText());
        // Switching to imperial makes dismiss report feet in unit 1: 5 ft 9 in = 5 + 9/12 = 5.75.
        view(dialog, R.id.tv_imperial).performClick();
        dialog.dismiss();
        idle();
        assertEquals("[5.75/1]", picked.toString());
    }

    @Test
    public void weightDialogHandsBackTheWeightAndKeepsThePoundsWheelInStep() {
        // 60.5 kg is split across two wheels, the whole part 60 and the tenths 5.
        WeightDialog dialog = WeightDialog.newInstance(fm, (d, weight, unit) -> picked.add(weight + "/" + unit), 60.5f, 0);
        idle();
        LoopView kg = (LoopView) view(dialog, R.id.loop_view_integer);
        assertEquals("60", kg.getSelectedItemText());
        assertEquals("5", ((LoopView) view(dialog, R.id.loop_view_decimal)).getSelectedItemText());
        // Two items takes the whole part to 62. The lb wheel below is never touched and follows
        // the kg wheel on its own, and dismiss reports 62.5 in unit 0.
        drag(kg, 2);
        assertEquals("137", ((LoopView) view(dialog, R.id.loop_view_lb)).getSelectedItemText());
        dialog.dismiss();
        idle();
        assertEquals("[62.5/0]", picked.toString());
    }

    @Test
    public void filterDialogReportsTheCutoffDraggedAndItsSwitches() {
        FilterDialog.FilterListener listener = new FilterDialog.FilterListener() {
            public void onFilterValueChanged(FilterDialog d, FilterDialog.FilterType type, float value) {
                // Rounds to two decimals before recording, so float noise in the cutoff does not
                // change the text.
                picked.add(type + "=" + Math.round(value * 100) / 100f);
            }
            public void onFilterToggled(boolean state) {
                picked.add("filter " + state);
            }
            public void onRangeCommitted(FilterDialog d) {
                picked.add("committed");
            }
            public void onRestoreDefault(FilterDialog d) {
                picked.add("defaults");
            }
            public void onViewReady(FilterDialog d) {
                // Called once the dialog view exists; it sets the low cutoff to 0.5, the high to
                // 40 and the filter switch on.
                d.setFilterValues(0.5f, 40f, true);
            }
        };
        // The low cutoff ranges over 0 to 1 and the high over 20 to 100.
        FilterDialog dialog = FilterDialog.newInstance(fm, listener, new Pair<>(0f, 1f), new Pair<>(20f, 100f));
        idle();
        // The label is formatted with the 0.5 set in onViewReady.
        assertEquals(activity.getString(R.string.title_low_cutoff_freq, 0.5f), ((TextView) view(dialog, R.id.tv_low_freq)).getText().toString());
        SeekBar low = (SeekBar) view(dialog, R.id.sb_low_freq);
        // Resetting to 0 guarantees that the tap a quarter of the way along the track must raise
        // the progress.
        low.setProgress(0);
        long t = SystemClock.uptimeMillis();
        // 25% of the track width between the paddings, offset by the left padding.
        float x = low.getPaddingLeft() + (low.getWidth() - low.getPaddingLeft() - low.getPaddingRight()) * 0.25f;
        low.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, low.getHeight() / 2f, 0));
        low.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, low.getHeight() / 2f, 0));
        view(dialog, R.id.tv_use_filter).performClick();
        view(dialog, R.id.tv_restore_default).performClick();
        assertTrue(low.getProgress() > 0);
        // Expected order: the value change from the touch, commit on release, the switch toggled
        // off (it was set on), then defaults. The value is derived from progress the same way, for
        // example progress 2500 gives round(25.0) / 100 = 0.25.
        assertEquals("[FILTER_LOW=" + Math.round(low.getProgress() / 100f) / 100f + ", committed, filter false, defaults]", picked.toString());
    }

    @Test
    public void loadingDialogShowsItsMessageUntilDismissed() {
        LoadingDialog dialog = LoadingDialog.newInstance("Saving");
        // Unlike the newInstance(fm, ...) dialogs, this one is shown by the caller under
        // LoadingDialog.TAG.
        dialog.show(fm, LoadingDialog.TAG);
        idle();
        assertEquals("Saving", ((TextView) view(dialog, R.id.tv_msg)).getText().toString());
        dialog.dismiss();
        idle();
        assertFalse(dialog.isAdded());
    }
}
