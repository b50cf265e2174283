/*
 * A bottom-panel dialog fragment with optional left and right buttons and an empty tap area, which
 * reports clicks to an optional listener. Subclasses can swap the layout through getLayoutId and
 * override the action hooks.
 */
package com.normezo.mdmedical.ui.customization;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normezo.mdmedical.R;

public class BottomAlertFragment extends DialogFragment implements View.OnClickListener {

  protected TextView leftButton;
  protected TextView rightButton;

  /**
   * Both flags are applied to the dialog in onCreateView, so a change only takes effect if made
   * before the view is created.
   */
  protected boolean cancelable = true;
  protected boolean canceledOnTouchOutside = true;

  private BottomAlertListener listener = null;

  protected int getLayoutId() {
    return R.layout.d_bottom_alert_tips;
  }

  /**
   * Unlike the other actions, this one always dismisses, whether or not there is a listener.
   */
  protected void onPrimaryAction() {
    if (listener != null) {
      listener.onPrimaryClick(this);
    }
    dismissAllowingStateLoss();
  }

  /**
   * With a listener, the listener decides whether to dismiss; without one, the dialog just closes.
   */
  protected void onLeftAction() {
    if (listener != null) {
      listener.onLeftClick(this);

    } else {
      dismissAllowingStateLoss();
    }
  }

  /**
   * Never dismisses on its own, so without a listener the right button does nothing.
   */
  protected void onRightAction() {
    if (listener != null) {
      listener.onRightClick(this);
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.left_button) {
      onLeftAction();
    } else if (v.getId() == R.id.right_button) {
      onRightAction();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, R.style.DimPanel);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Buttons and the empty area are optional: each is wired only if the inflated layout contains
    // its id.
    View v = inflater.inflate(getLayoutId(), container, false);
    leftButton = v.findViewById(R.id.left_button);
    rightButton = v.findViewById(R.id.right_button);
    if (leftButton != null) {
      leftButton.setOnClickListener(this);
    }

    if (rightButton != null) {
      rightButton.setOnClickListener(this);
    }
    getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
    getDialog().setCancelable(cancelable);

    View space = v.findViewById(R.id.dlg_empty_area_btn);
    if (space != null) {
      space.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onPrimaryAction();
        }
      });
    }
    v.setFitsSystemWindows(true);
    return v;
  }

  public interface BottomAlertListener {
    void onPrimaryClick(DialogFragment dialogFragment);

    void onRightClick(DialogFragment dialogFragment);

    void onLeftClick(DialogFragment dialogFragment);
  }
}
