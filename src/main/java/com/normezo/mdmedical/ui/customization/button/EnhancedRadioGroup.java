/*
 * A LinearLayout that makes any Checkable views inside it, at any depth, act as one single-choice
 * group. Every child added through addView goes to registerCheckable, which gives a Checkable a
 * click handler or recurses into a non-Checkable ViewGroup. A click checks the clicked view,
 * unchecks all the others and reports its id to the optional listener.
 */
package com.normezo.mdmedical.ui.customization.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 支持自定义 checked 实现和任意 View 配合使用的单选按钮组
 */
public class EnhancedRadioGroup extends LinearLayout {
  /**
   * Every Checkable wired so far, in registration order; the click handler walks this list to keep
   * a single item checked.
   */
  private ArrayList<View> checkables = new ArrayList<>();
  private OnCheckedChangeListener checkedChangeListener;

  public EnhancedRadioGroup(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EnhancedRadioGroup(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void registerCheckable(final View view) {
    if (view instanceof Checkable) {
      checkables.add(view);
      // This replaces any click listener the view already had. The group listener is told on every
      // click, even when the clicked view was already checked.
      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          for (int i = 0; i < checkables.size(); i++) {
            Checkable checkable = (Checkable) checkables.get(i);

            if (checkable == v) {
              checkable.setChecked(true);

              if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(EnhancedRadioGroup.this, v.getId());
              }
            } else {
              checkable.setChecked(false);
            }
          }
        }
      });
    } else if (view instanceof ViewGroup) {
      // 如果是 ViewGroup，遍历子节点
      registerChildren((ViewGroup) view);
    }
  }

  /**
   * 遍历子节点中的 checkable 组件
   *
   * @param group View
   */
  public void registerChildren(ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      registerCheckable(group.getChildAt(i));
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    super.addView(child, index, params);
    // All addView overloads end up here, so children inflated from XML are registered as well.
    registerCheckable(child);
  }

  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    checkedChangeListener = listener;
  }

  public interface OnCheckedChangeListener {
    void onCheckedChanged(EnhancedRadioGroup group, int checkedId);
  }
}
