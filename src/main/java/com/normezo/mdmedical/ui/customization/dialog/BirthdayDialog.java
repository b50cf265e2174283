/*
 * Shows a bottom dialog with year and month wheels and reports the chosen birth year and
 * zero-based month to a listener when the dialog closes. newInstance stores the listener and the
 * starting date, and setupContent then fills the year wheel and builds the month wheel through
 * updateMonths. Picking a year rebuilds the month list, so the current year offers only months up
 * to now. Every dismissal runs confirm, which calls back only when the picked year and month are
 * not later than the present.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayDialog extends BaseBottomDialog implements View.OnClickListener {

    public interface BirthdayListener {
        void onBirthdaySelected(BirthdayDialog dialog, int year, int monthOfYear);
    }
    private LoopView yearView;
    private LoopView monthView;

    private BirthdayListener listener = null;
    private Calendar birthDate;

    public BirthdayDialog() {
        super(R.layout.dialog_set_birthday);
    }

    /**
     * The listener and birth date are stored before show, so they are already in place when the
     * view is built.
     */
    public static BirthdayDialog newInstance(FragmentManager fm, BirthdayListener listener, Calendar calendar) {
        BirthdayDialog dialog = new BirthdayDialog();
        dialog.setListener(listener);
        dialog.setBirthDate(calendar);
        dialog.show(fm, "");
        return dialog;
    }

    /**
     * Returns the decimal strings from `from` to `to` inclusive, for example (1, 3, 1) gives "1",
     * "2", "3". The list is empty when from is greater than to, and step must be positive for the
     * loop to end.
     */
    private ArrayList<String> buildRange(int from, int to, int step) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = from; i <= to; i += step) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    /**
     * With no listener this only dismisses. Otherwise the month label, which starts at 1, becomes
     * a zero-based Calendar month, so "3" becomes 2.
     */
    private void confirm() {
        if (listener == null) {
            dismiss();
            return;
        }
        int bYear = Integer.valueOf(yearView.getSelectedItemText());
        int bMonth = Integer.valueOf(monthView.getSelectedItemText()) - 1;
        Calendar calendar = Calendar.getInstance();
        int nYear = calendar.get(Calendar.YEAR);
        int nMonth = calendar.get(Calendar.MONTH);
        // && binds tighter than ||, so this accepts any earlier year, or the current year up to
        // the current month.
        if (bYear < nYear || bYear == nYear && bMonth <= nMonth) {
            listener.onBirthdaySelected(this, bYear, bMonth);
        }
    }

    /**
     * The index and value arguments are unused; the year is read back from the wheel, and the
     * month list is rebuilt without restoring a month.
     */
    private void onYearSelected(int index, String value) {
        int initYear = Integer.valueOf(yearView.getSelectedItemText());
        updateMonths(initYear, false);
    }

    /**
     * In the current year the list stops at this month: if MONTH is 4, the items are "1" to "5"
     * and position 4 selects "5". Other years get 1 to 12. When init is true, the position is then
     * replaced by the birth date's month.
     */
    private void updateMonths(int selectedYear, boolean init) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        if (selectedYear == currentYear) {
            //选择当年 直接获取月份即可
            monthView.setItems(buildRange(1, Calendar.getInstance().get(Calendar.MONTH) + 1, 1));
            monthView.setInitPosition(Calendar.getInstance().get(Calendar.MONTH));
        } else {
            monthView.setItems(buildRange(1, 12, 1));
        }
        if (init) {
            monthView.setInitPosition(birthDate.get(Calendar.MONTH));
        }
    }

    private void setBirthDate(Calendar calendar) {
        birthDate = calendar;
    }

    private void setListener(BirthdayListener listener) {
        this.listener = listener;
    }

    @Override
    protected void setupContent(View view) {
        yearView = view.findViewById(R.id.loop_view_year);
        monthView = view.findViewById(R.id.loop_view_month);

        view.findViewById(R.id.iv_confirm).setOnClickListener(this);

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // With current year Y, the wheel holds Y-101 to Y, 102 entries, and the position is the
        // birth year minus beginYear, so the default of Y-45 lands at index 56.
        int beginYear = currentYear - 101;
        if (birthDate == null) {
            // The default keeps today's month and day and only moves the year back 45.
            birthDate = Calendar.getInstance();
            birthDate.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 45);
        }
        yearView.setItems(buildRange(beginYear, currentYear, 1));
        yearView.setInitPosition(birthDate.get(Calendar.YEAR) - beginYear);
        yearView.setListener((index, value) -> BirthdayDialog.this.onYearSelected(index, value));
        updateMonths(birthDate.get(Calendar.YEAR), true);
        // The confirm button is wired but hidden, so the selection is committed through the
        // dismiss listener below.
        view.findViewById(R.id.iv_confirm).setVisibility(View.INVISIBLE);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                confirm();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_confirm: {
                confirm();
            }
            break;
        }
    }

    @Override
    public void onDestroyView() {
        if (monthView != null) {
            monthView.stopScroll();
            monthView.release();
        }
        if (yearView != null) {
            yearView.stopScroll();
            yearView.release();
        }
        super.onDestroyView();
    }
}
