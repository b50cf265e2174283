/*
 * A bottom-sheet time picker built from an hour wheel (0–23) and a minute wheel (0–59).
 * newInstance stores the listener and the starting time, then shows the dialog. setupContent later
 * fills the wheels and selects those values. The confirm button reads both wheels and passes the
 * parsed hour and minute to the listener.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;

import java.util.ArrayList;

public class TimerDialog extends BaseBottomDialog implements View.OnClickListener {
  private int initHour;
  private int initMinute;
  private LoopView hourView;
  private LoopView minuteView;
  private TimerDialog.OnTimeSetListener timeSetListener = null;

  public TimerDialog() {
    super(R.layout.dialog_set_timer);
  }

  public static TimerDialog newInstance(FragmentManager fm, int hour, int minute, TimerDialog.OnTimeSetListener listener) {
    TimerDialog d = new TimerDialog();
    d.setOnTimeSetListener(listener);
    d.setInitialTime(hour, minute);
    // The start time is stored before show() because the wheels only read it later, in
    // setupContent.
    d.show(fm, "");
    return d;
  }

  private void setInitialTime(int hour, int minute) {
    this.initHour = hour;
    this.initMinute = minute;
  }

  private void setOnTimeSetListener(TimerDialog.OnTimeSetListener listener) {
    this.timeSetListener = listener;
  }

  @Override
  protected void setupContent(View root) {
    this.hourView = (LoopView) root.findViewById(R.id.loop_view_hour);
    this.minuteView = (LoopView) root.findViewById(R.id.loop_view_minute);
    root.findViewById(R.id.iv_confirm).setOnClickListener(this);

    //时间控件
    ArrayList<String> hourList = buildRange(0, 23, 1);
    this.hourView.setItems(hourList);
    // Both ranges start at 0 with step 1, so a value is also its wheel index: hour 7 is position
    // 7.
    this.hourView.setInitPosition(initHour);

    ArrayList<String> minuteList = buildRange(0, 59, 1);
    this.minuteView.setItems(minuteList);
    this.minuteView.setInitPosition(initMinute);
  }

  @Override
  public void onClick(View v) {
    // With no listener, confirm just closes the dialog. With a listener, the dialog is not
    // dismissed on this path.
    if (this.timeSetListener == null) {
      this.dismiss();
      return;
    }

    // The wheel items are plain decimal strings from buildRange, so they parse straight back to
    // ints.
    int currentHour = Integer.valueOf(this.hourView.getSelectedItemText());
    int currentMinute = Integer.valueOf(this.minuteView.getSelectedItemText());
    this.timeSetListener.onTimeSet(this, currentHour, currentMinute);
  }

  private ArrayList<String> buildRange(int from, int to, int step) {
    ArrayList<String> range = new ArrayList<>();

    for (int i = from; i <= to; i += step){
      range.add(String.valueOf(i));
    }

    return range;
  }

  @Override
  public void onDestroyView() {
    // Each wheel stops scrolling and is released before the view hierarchy is torn down.
    if (this.minuteView != null) {
      this.minuteView.cancelScroll();
      this.minuteView.release();
    }

    if (this.hourView != null) {
      this.hourView.cancelScroll();
      this.hourView.release();
    }

    super.onDestroyView();
  }

  public interface OnTimeSetListener {
    void onTimeSet(TimerDialog dialog, int hour, int minute);
  }
}
