/*
 * Draws expanding ripple circles, one per ValueAnimator in animators, each filled and outlined
 * around the centre. As an animator's fraction goes from 0 to 1, its radius grows from initRadius
 * to maxRadius while the fill and outline fade from their own alpha to edgeAlpha. The constructor
 * reads the XML attributes and stores each one through its setter. onDraw draws nothing while
 * animators is empty.
 */
package com.normezo.mdmedical.ui.customization.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.normezo.mdmedical.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：带扩散动画的View
 */

public class RipperView extends View {
    private Paint centerPaint;//绘制中间的
    private Paint outlinePaint;//绘制轮廓的
    private int maxRadius;
    private int centerX;
    private int centerY;
    private int rippleNum = 2;//动画个数
    private int duration = 1300;//动画时间
    private int rippleColor = Color.RED;//动画颜色
    private int centerAlpha = 153;//中间透明度
    private int outlineAlpha = 204;//轮廓透明度
    private int edgeAlpha = 0;//动画结束时的透明度
    private int initRadius = 30;//初始半径
    private List<ValueAnimator> animators = new ArrayList<>();
    long startTime = 0L;
    boolean running = false;

    public RipperView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RipperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, AppResources.ItemViewStyleable.RipperView, defStyleAttr, 0);
        // Attribute 4 may be a color resource or a literal: a positive resource id is resolved
        // through ContextCompat; otherwise the literal is read, defaulting to green.
        int colorId = array.getResourceId(4, 0);//颜色资源ID
        int color = colorId > 0 ? ContextCompat.getColor(getContext(), colorId) : array.getColor(4, Color.GREEN);
        setRipperColor(color);
        int centerAlpha = array.getInt(0, 153);
        setCenterAlpha(centerAlpha);
        int outlineAlpha = array.getInt(3, 204);
        setOutlineAlpha(outlineAlpha);
        int edgeAlpha = array.getInt(1, 0);
        setEdgeAlpha(edgeAlpha);
        int num = array.getInt(6, 2);
        setRipperNum(num);
        int duration = array.getInt(5, 1300);
        setDuration(duration);
        // Converted to whole pixels; the 30 default is already in pixels.
        int initRadius = array.getDimensionPixelOffset(2, 30);
        setInitRadius(initRadius);
        array.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ValueAnimator a : animators) {
            // Each animator's fraction from 0 to 1 drives both the radius and the fade.
            float value = a.getAnimatedFraction();
            //中间点
            int alpha1 = (int) (centerAlpha - (centerAlpha - edgeAlpha) * value);
            centerPaint.setAlpha(alpha1);
            canvas.drawCircle(centerX, centerY, initRadius + (maxRadius - initRadius) * value, centerPaint);
            //轮廓线
            int alpha2 = (int) (outlineAlpha - (outlineAlpha - edgeAlpha) * value);
            outlinePaint.setAlpha(alpha2);
            canvas.drawCircle(centerX, centerY, initRadius + (maxRadius - initRadius) * value, outlinePaint);
        }
    }

    /**
     * Setters only store values; the alphas and radius take effect on the next draw.
     */
    public void setCenterAlpha(int alpha) {
        this.centerAlpha = alpha;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEdgeAlpha(int edgeAlpha) {
        this.edgeAlpha = edgeAlpha;
    }

    public void setInitRadius(int initRadius) {
        this.initRadius = initRadius;
    }

    public void setOutlineAlpha(int outlineAlpha) {
        this.outlineAlpha = outlineAlpha;
    }

    public void setRipperColor(int rippleColor) {
        this.rippleColor = rippleColor;
    }

    public void setRipperNum(int rippleNum) {
        this.rippleNum = rippleNum;
    }
}
