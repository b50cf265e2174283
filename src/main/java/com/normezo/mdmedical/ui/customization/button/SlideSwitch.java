/*
 * A CompoundButton drawn entirely from three bitmaps: an off background, an on background and a
 * thumb, chosen from styled attributes with built-in defaults. The view's size is the larger of
 * the two backgrounds. thumbX is shared by touch handling, setChecked and onDraw. A tap toggles
 * the switch, and in drag mode the thumb follows the finger and snaps to whichever end is nearer.
 * toggle() goes through setChecked, so every state change also moves the thumb.
 */
package com.normezo.mdmedical.ui.customization.button;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.normezo.mdmedical.AppResources;
import com.normezo.mdmedical.R;

/**
 * 自定义滑动 Switch 按钮，可以自定义背景和滑块图片
 *
 */
public class SlideSwitch extends CompoundButton {
  private final static String TAG = SlideSwitch.class.getSimpleName();
  private Bitmap offBitmap;
  private Bitmap onBitmap;
  private Bitmap thumbBitmap;
  /**
   * thumbX is the thumb's left edge in pixels; thumbY is recomputed on each draw.
   */
  private float thumbX, thumbY;
  private float slideRange;
  private boolean sliding = false;
  private Paint paint;
  /**
   * Touch x positions are truncated to whole pixels, and deltaX is the drag distance since
   * ACTION_DOWN.
   */
  int deltaX, downX, moveX;
  private float onThumbX, offThumbX;

  public SlideSwitch(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
    initAttributes(context, attrs);
  }

  public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs);
  }

  /**
   * A BitmapDrawable is used as is, and any other drawable is drawn into a new bitmap at its
   * intrinsic size. That size must be positive, because createBitmap rejects zero or negative
   * dimensions.
   */
  private Bitmap toBitmap(Drawable drawable) {
    if (drawable instanceof BitmapDrawable) {
      return ((BitmapDrawable) drawable).getBitmap();
    } else {
      Bitmap bitmap = Bitmap.createBitmap(
          drawable.getIntrinsicWidth(),
          drawable.getIntrinsicHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      return bitmap;
    }
  }

  private void refresh() {
    // invalidate may only be called on the main thread, so calls from other threads use
    // postInvalidate instead.
    if (Looper.getMainLooper() == Looper.myLooper()) {
      invalidate();
    } else {
      postInvalidate();
    }
  }

  private void initAttributes(Context context, AttributeSet attrs) {
    paint = new Paint();
    paint.setAntiAlias(true);
    TypedArray ta = context.obtainStyledAttributes(attrs,
        AppResources.ItemViewStyleable.slideSwitch);
    // Indices 0, 1 and 2 of the styleable array select the off, on and thumb drawables, and each
    // falls back to a default resource.
    int offdrawable = ta
        .getResourceId(0, R.drawable.bg_switch_disable);
    int ondrawable = ta
        .getResourceId(1, R.drawable.bg_switch_enable);
    int thumbdrawable = ta.getResourceId(2, R.drawable.bg_switch_thumb_drawable);
    ta.recycle();
    offBitmap = toBitmap(context.getResources().getDrawable(offdrawable));
    onBitmap = toBitmap(context.getResources().getDrawable(ondrawable));
    thumbBitmap = toBitmap(context.getResources().getDrawable(thumbdrawable));
    // The travel is the on-background width minus the thumb width and 2 * 3 pixels on each side.
    // For example, a 50 px background and a 20 px thumb give 50 - 6 - 20 - 6 = 18, so offThumbX =
    // 6 and onThumbX = 24.
    slideRange = onBitmap.getWidth() - 2 * 3 - thumbBitmap.getWidth() - 2 * 3;
    onThumbX = slideRange + 2 * 3;
    offThumbX = 2 * 3;
    // CompoundButton's constructor applies the checked attribute through setChecked before these
    // positions exist, so thumbX is recomputed here from isChecked().
    thumbX = isChecked() ? onThumbX : offThumbX;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    return super.dispatchTouchEvent(event);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Bitmap background;
    if (isChecked()) {
      canvas.drawBitmap(onBitmap, 0, 0, paint);
      background = onBitmap;
    } else {
      canvas.drawBitmap(offBitmap, 0, 0, paint);
      background = offBitmap;
    }
    // The thumb is centred vertically using integer division. For example, a 30 px background and
    // a 21 px thumb give 9 / 2 = 4.
    thumbY = (background.getHeight() - thumbBitmap.getHeight()) / 2;
    canvas.drawBitmap(thumbBitmap, thumbX, thumbY, paint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // This ignores the measure specs, so the view always keeps the size of its larger background
    // bitmap.
    setMeasuredDimension(
        Math.max(offBitmap.getWidth(), onBitmap.getWidth()),
        Math.max(offBitmap.getHeight(), onBitmap.getHeight())
    );
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // When not sliding, every event is consumed so the view receives the rest of the gesture, and
    // only ACTION_UP acts: it toggles the switch.
    if (!sliding) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
          toggle();
          refresh();
          break;
        default:
          break;
      }
      return true;
    }

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // This stops a scrolling parent from taking over the horizontal drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        downX = (int) event.getX();
        break;
      case MotionEvent.ACTION_MOVE:
        moveX = (int) event.getX();
        // The thumb follows the finger and is clamped between offThumbX and onThumbX. With
        // slideRange 18 and the switch checked, deltaX = -10 puts the thumb at 24 - 10 = 14.
        deltaX = moveX - downX;
        if (isChecked()) {
          if (deltaX <= -slideRange) {
            thumbX = offThumbX;
          } else {
            if (deltaX < 0) {
              thumbX = onThumbX + deltaX;
            } else {
              thumbX = onThumbX;
            }
          }
        } else {
          if (deltaX >= slideRange) {
            thumbX = onThumbX;
          } else {
            if (deltaX > 0) {
              thumbX = offThumbX + deltaX;
            } else {
              thumbX = offThumbX;
            }
          }
        }

        refresh();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:

        moveX = (int) event.getX();
        deltaX = moveX - downX;

        // A release with no movement counts as a tap. Otherwise the state flips only if the drag
        // passed half the travel: with slideRange 18, an unchecked switch needs deltaX > 9.
        if (deltaX == 0) {
          toggle();
        } else {
          if (isChecked()) {
            if (deltaX < -slideRange / 2) {
              thumbX = offThumbX;
              toggle();
            } else {
              thumbX = onThumbX;
            }
          } else {
            if (deltaX > slideRange / 2) {
              thumbX = onThumbX;
              toggle();
            } else {
              thumbX = offThumbX;
            }
          }
        }
        postInvalidate();
        break;
    }
    return true;
  }

  /**
   * 设置是否选中
   *
   * @param checked 选中状态
   */
  @Override
  public void setChecked(boolean checked) {
    // The thumb moves before super.setChecked, so any redraw or listener that runs inside it sees
    // the new position.
    thumbX = checked ? onThumbX : offThumbX;
    refresh();
    super.setChecked(checked);
  }
}
