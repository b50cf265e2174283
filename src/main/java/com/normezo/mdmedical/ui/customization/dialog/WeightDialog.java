/*
 * A bottom-sheet weight picker with a kilogram mode and a pound mode. The kilogram mode uses an
 * integer wheel and a tenths wheel, and the pound mode uses a single whole-pound wheel. The field
 * weight always holds kilograms. When a wheel in one mode stops, weight is converted back to
 * kilograms, clamped to the metric range, and the other mode's wheels are moved to match. Tapping
 * the unit labels only swaps which wheels are visible. On dismiss, the listener receives the value
 * shown in the current unit together with that unit.
 */
package com.normezo.mdmedical.ui.customization.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.customization.view.loopview.LoopView;
import com.normezo.mdmedical.ui.customization.view.loopview.OnItemSelectedListener;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.UnitConverter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeightDialog extends BaseBottomDialog implements View.OnClickListener {
  private static final String TAG = "l";

  /**
   * weight is kept in kilograms. unit is 0 for kilograms and 1 for pounds, as isMetric tests.
   */
  private float weight;
  private int unit;

  private LoopView integerView;
  private LoopView decimalView;
  private LoopView poundsView;
  private TextView metricView, imperialView;
  private View dotView;

  private WeightDialog.OnWeightSetListener weightSetListener = null;


  public WeightDialog() {
    super(R.layout.dialog_set_weight);
  }

  public static WeightDialog newInstance(FragmentManager fm, WeightDialog.OnWeightSetListener listener, float weight, int unit) {
    WeightDialog d = new WeightDialog();
    d.setOnWeightSetListener(listener);
    d.setWeight(weight);
    d.setUnit(unit);
    d.show(fm, "");
    return d;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  public void setUnit(int unit) {
    this.unit = unit;
  }

  @Override
  protected void setupContent(View root) {
    integerView = (LoopView) root.findViewById(R.id.loop_view_integer);
    decimalView = (LoopView) root.findViewById(R.id.loop_view_decimal);
    poundsView = (LoopView) root.findViewById(R.id.loop_view_lb);
    metricView = (TextView) root.findViewById(R.id.tv_metric);
    imperialView = (TextView) root.findViewById(R.id.tv_imperial);
    dotView = root.findViewById(R.id.tv_dot);
    Context context = root.getContext();

    // 初始化滚轮
    initPickers(context);

    metricView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isMetric(unit)) {
          return;
        }

        // Switching units moves no wheel, because both sets of wheels are kept in step by the
        // selection listeners.
        unit = 0;
        updateUnitViews();
      }
    });

    imperialView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isMetric(unit)) {
          return;
        }

        unit = 1;

        updateUnitViews();
      }
    });

    // The result is delivered whenever the dialog closes, however it was closed, and the reported
    // value is in the unit selected at that moment.
    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if (weightSetListener != null) {
          // 返回选择的体重
          weightSetListener.onWeightSet(WeightDialog.this, readSelectedWeight(unit), unit);
        }
      }
    });

    // 滚轮被选中时，更新体重
    OnItemSelectedListener metricListener = new OnItemSelectedListener() {
      @Override
      public void onItemSelected(int index, String item) {
        // Both listeners read the wheels of the current unit and convert the value to kilograms
        // before syncing.
        weight = UnitConverter.weightUnitToKg(readSelectedWeight(unit), unit);
        // A change on a metric wheel moves only the pound wheel, and a change on the pound wheel
        // moves only the metric wheels, so a sync never drives the wheel that triggered it.
        changePosition(false, true);
      }
    };

    OnItemSelectedListener poundsListener = new OnItemSelectedListener() {
      @Override
      public void onItemSelected(int index, String item) {
        weight = UnitConverter.weightUnitToKg(readSelectedWeight(unit), unit);
        changePosition(true, false);
      }
    };

    integerView.setListener(metricListener);
    decimalView.setListener(metricListener);
    poundsView.setListener(poundsListener);

    // 根据单位更新显示
    updateUnitViews();
  }

  /**
   * 设置体重选中的监听器
   *
   * @param listener 监听器
   */
  public void setOnWeightSetListener(WeightDialog.OnWeightSetListener listener) {
    this.weightSetListener = listener;
  }

  /**
   * 根据选中的单位，切换显示的滚轮和单位背景
   */
  private void updateUnitViews() {
    if (isMetric(unit)) {
      integerView.setVisibility(View.VISIBLE);
      decimalView.setVisibility(View.VISIBLE);
      poundsView.setVisibility(View.GONE);
      metricView.setBackgroundResource(R.drawable.bg_round_black_circle);
      imperialView.setBackground(null);
      dotView.setVisibility(View.VISIBLE);
    } else {
      integerView.setVisibility(View.GONE);
      decimalView.setVisibility(View.GONE);
      poundsView.setVisibility(View.VISIBLE);
      metricView.setBackground(null);
      imperialView.setBackgroundResource(R.drawable.bg_round_black_circle);
      dotView.setVisibility(View.GONE);
    }
  }

  /**
   * 当前选择的单位是否为千克（否则为磅）
   *
   * @param unit 当前选中的单位
   * @return 当前选择的单位是否为千克
   */
  private boolean isMetric(int unit) {
    return unit == 0;
  }

  /**
   * 读取当前选中的体重（根据选中的单位读取）
   *
   * @param unit 体重单位
   * @return 当前选中的体重
   */
  private float readSelectedWeight(int unit) {
    String weight;

    if (isMetric(unit)) {
      // The two wheel texts are joined into one decimal string, so "72" and "5" read as 72.5.
      weight = integerView.getSelectedItemText() + "." + decimalView.getSelectedItemText();
    } else {
      weight = poundsView.getSelectedItemText();
    }

    return Float.valueOf(weight);
  }

  /**
   * 初始化滚轮选择器
   *
   * @param context 上下文
   */
  @SuppressWarnings("deprecation")
  private void initPickers(Context context) {
    UnitConverter.getUnitName(context, unit);
    // 公制 - 滚轮初始化

    int integerStartWeight = (int) weight;
    // The tenths digit comes from the fractional part, rounded half-even. For example, 72.46 gives
    // 4.6, which rounds to 5. A tenths value that rounds up to 10 carries into the whole kilograms.
    int decimalInitPosition = roundToInt((weight - integerStartWeight) * 10);
    if (decimalInitPosition >= 10) {
      integerStartWeight += 1;
      decimalInitPosition = 0;
    }
    // 起始和结束体重从配置中获取
    int metricStartWeight = (int) ProfileDefaults.getStartWeight(context, 0);
    int metricEndWeight = (int) ProfileDefaults.getEndWeight(context, 0);

    integerView.setItems(buildRange(metricStartWeight, metricEndWeight, 1));
    // Wheel indices are offsets from the first value in the range. With a start of 30, 72 kg is
    // position 42.
    integerView.setInitPosition(integerStartWeight - metricStartWeight);

    decimalView.setItems(buildRange(0, 9, 1));
    decimalView.setInitPosition(decimalInitPosition);

    // 英制 - 滚轮初始化
    // 起始和结束体重从配置中获取

    int imperialStartWeight = (int) ProfileDefaults.getStartWeight(context, 1);
    int imperialEndWeight = (int) ProfileDefaults.getEndWeight(context, 1);
    // The pound wheel's start is truncated rather than rounded, so 72.5 kg starts on the whole
    // pound below its exact conversion.
    int lbStartWeight = (int) UnitConverter.kgToLb(weight);

    poundsView.setItems(buildRange(imperialStartWeight, imperialEndWeight, 1));
    poundsView.setInitPosition(lbStartWeight - imperialStartWeight);
  }

  /**
   * 根据单位，选中体重发生变化时候，滚轮的位置变化
   */
  @SuppressWarnings("deprecation")
  private void changePosition(boolean metric, boolean imper) {
    Context context = integerView.getContext();
    float startWeight = ProfileDefaults.getStartWeight(context, 0);
    float endWeight = ProfileDefaults.getEndWeight(context, 0);

    // The weight is clamped to the configured kilogram range before the wheels are positioned. A
    // value above the end becomes the end value.
    float w = Math.max(Math.min(endWeight, weight), startWeight);
    AppLogger.logDebug(TAG, "changePosition by weight=" + weight + ", revisedWeight=" + w);

    weight = w;

    if (metric) {
      // Positions are again offsets from the first range item, which is parsed back from the
      // wheel's own text.
      integerView.setCurrentPosition(ProfileDefaults.truncateToInt(weight) - (Integer.valueOf((String) integerView.getRange().first)));
      // The tenths digit is truncated here, unlike the rounding in initPickers. A fraction of 0.46
      // scales to 4.6 and selects 4, and the % 10 keeps the index within 0–9.
      decimalView.setCurrentPosition((int) (ProfileDefaults.getFractionPart(weight) * 10) % 10);

      integerView.refresh();
      decimalView.refresh();
    }

    if (imper) {
      poundsView.setCurrentPosition(ProfileDefaults.truncateToInt(UnitConverter.kgToLb(weight)) - (Integer.valueOf((String) poundsView.getRange().first)));

      poundsView.refresh();
    }
  }

  /**
   * 构建滚轮范围
   *
   * @param from      起始
   * @param to        结束
   * @param increment 步长
   * @return 滚轮的范围
   */
  private ArrayList<String> buildRange(int from, int to, int increment) {
    ArrayList<String> range = new ArrayList<>();

    for (int i = from; i <= to; i += increment) {
      range.add(String.valueOf(i));
    }

    return range;
  }

  /**
   * The number is formatted with no decimals using half-even rounding, then parsed back. For
   * example, 2.5 gives 2, 3.5 gives 4 and 4.6 gives 5.
   */
  private int roundToInt(float number) {
    DecimalFormat decimalFormat = new DecimalFormat("0");
    decimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);

    return Integer.valueOf(decimalFormat.format(number));
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public void onDestroyView() {
    // Every wheel that was created stops scrolling and is released before the superclass tears the
    // view down.
    if (integerView != null) {
      integerView.cancelScroll();
      integerView.release();
    }

    if (decimalView != null) {
      decimalView.cancelScroll();
      decimalView.release();
    }

    if (poundsView != null) {
      poundsView.cancelScroll();
      poundsView.release();
    }

    super.onDestroyView();
  }

  public interface OnWeightSetListener {
    /**
     * 选中体重后回调
     *
     * @param dialog 返回的对象
     * @param weight 当前选中的体重
     * @param unit   体重单位
     */
    void onWeightSet(WeightDialog dialog, float weight, int unit);
  }
}
