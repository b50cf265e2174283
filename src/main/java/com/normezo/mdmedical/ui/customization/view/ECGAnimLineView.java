/*
 * Draws an ECG-paper grid of 1 mm cells with every fifth line doubled, a fixed calibration pulse
 * in the bottom-left, and a waveform of float samples on top. Samples arrive through addData for
 * streaming, which appends to bufferList and rebuilds dataList as a sweeping page, or through
 * setData for a one-shot trace. One screen holds the width in whole millimetres times
 * pointsPerGrid samples, so pointSpacing depends on the measured width and on setSpeed. setGain
 * rescales the vertical limits. addData and drawWave synchronize on the view while replacing and
 * reading dataList.
 */
package com.normezo.mdmedical.ui.customization.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.normezo.mdmedical.AppResources;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加心电数据，需要从左向右逐渐添加和绘制
 * 网格样式仿照实际心电打印的纸张样式，从左向右显示
 */

public class ECGAnimLineView extends FrameLayout {

    private static final String TAG = "ECGAnimLineView";
    private Paint gridPaint;//网格
    private Paint wavePaint;//波形图
    private Paint calibrationPaint;//小标尺的画笔
    private float viewWidth;//view的宽，高
    private float viewHeight;
    private float pointSpacing;//两点之间的距离
    /**
     * In raw pixels, since setStrokeWidth receives it unconverted; major grid lines use twice
     * this.
     */
    private int gridStrokeWidth = 1;//网格的宽度
    /**
     * In dp; initPaints converts it to pixels for wavePaint.
     */
    private float waveStrokeWidthDp = 1.4f;//波形线的宽度
    private int gridColor;//网格颜色
    private int lineColor;//波形图颜色
    private List<Float> dataList;//数据集合
    private List<Float> bufferList;//缓冲的数据集合
    /**
     * A sample equal to the scaled upper limit is drawn 30 mm above the centre line, and one equal
     * to the scaled lower limit 30 mm below it.
     */
    private float maxGain = 2.5f;
    private float minGain = -2.5f;

    private Point startPoint;//两个点
    private Point endPoint;
    private float scaledMaxGain = maxGain;//用于设置增益后的上下限
    private float scaledMinGain = minGain;//用于设置增益后的上下限
    /**
     * Samples per 1 mm of width; setSpeed(25) yields this default of 10.
     */
    private int pointsPerGrid = 10;//默认情况下，10个数据点，是一个网格
    private Context context;

    public ECGAnimLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ECGAnimLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A FrameLayout is marked as not drawing by default, which would skip onDraw and hide the
        // grid and wave.
        setWillNotDraw(false);//允许调用 onDraw
        this.context = context;
        // Must run before initPaints, because the paints copy gridColor and lineColor when they
        // are built.
        initAttributes(context, attrs);
        initPaints();
    }


    /**
     * Converts through the display metrics, so drawn millimetres are only as accurate as the
     * density the device reports.
     */
    private float mmToPx(float mmValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mmValue, getResources().getDisplayMetrics());
    }

    private float dpToPx(Context context, float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Index 0 is read as the grid color and index 3 as the line color; a failed read is
        // printed and the colors keep their defaults.
        TypedArray ta = this.getContext().getTheme().obtainStyledAttributes(attrs, AppResources.ItemViewStyleable.EcgGridView, 0, 0);
        try {
            int gridColor = ta.getColor(0, ContextCompat.getColor(context, R.color.colorDivider));
            setGridColor(gridColor);
            int lineColor = ta.getColor(3, ContextCompat.getColor(context, R.color.black_10));
            setLineColor(lineColor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ta.recycle();
        }
        gridPaint = new Paint();
    }

    /*
     **绘制网格
     */
    private void drawGrid(Canvas canvas) {
        float mmPx = mmToPx(1); // 获取1毫米对应的像素值
        for (int i = 0; i <= viewHeight / mmPx; i++) {
            gridPaint.setStrokeWidth(i % 5 == 0 ? gridStrokeWidth * 2 : gridStrokeWidth);
            canvas.drawLine(0, i * mmPx, viewWidth, i * mmPx, gridPaint);
        }
        //绘制竖线
        for (int i = 0; i <= viewWidth / mmPx; i++) {
            gridPaint.setStrokeWidth(i % 5 == 0 ? gridStrokeWidth * 2 : gridStrokeWidth);
            canvas.drawLine(i * mmPx, 0, i * mmPx, viewHeight, gridPaint);
        }
    }

    private void initPaints() {
        //网格相关的画笔
        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(gridColor);
        gridPaint.setStrokeWidth(gridStrokeWidth);
        //标尺的画笔
        calibrationPaint = new Paint();
        calibrationPaint.setStyle(Paint.Style.STROKE);
        calibrationPaint.setColor(Color.BLACK);
        calibrationPaint.setStrokeWidth(gridStrokeWidth);
        //心电线条的画笔
        wavePaint = new Paint();
        wavePaint.setColor(lineColor);
        wavePaint.setStrokeWidth(dpToPx(context, waveStrokeWidthDp));
        wavePaint.setStrokeJoin(Paint.Join.ROUND);
        wavePaint.setAntiAlias(true);//抗锯齿

        // Reused for every segment, so drawing allocates no points per sample.
        startPoint = new Point();
        endPoint = new Point();

        bufferList = new ArrayList<>();
        dataList = new ArrayList<>();
    }

    /**
     * 绘制波形
     */
    private void drawWave(Canvas canvas) {
        // Same lock addData holds while swapping dataList, so a draw never walks a list that is
        // being rebuilt there.
        synchronized (this) {
            //绘制添加进来的心电数据
            if (dataList == null || dataList.size() == 0) {
                return;
            }

            // Thirty millimetres is the full deflection regardless of view height; with the
            // default limit of 2.5, a sample of 1.0 sits 12 mm above centre.
            float verticalScale = mmToPx(1) * 30;
            float centerY = viewHeight / 2f;//中心线Y位置

            for (int i = 0; i < dataList.size() - 1; i++) {
                try {
                    // Positive samples scale by the upper limit, others by the lower limit; since
                    // both value and limit are negative, -1.0 with a limit of -2.5 lands 12 mm
                    // below centre.
                    if (dataList.get(i) > 0) {
                        startPoint.set((int) (i * pointSpacing), (int) (centerY - dataList.get(i) / scaledMaxGain * verticalScale));
                    } else {
                        startPoint.set((int) (i * pointSpacing), (int) (centerY + dataList.get(i) / scaledMinGain * verticalScale));
                    }
                    if (dataList.get(i + 1) > 0) {
                        endPoint.set((int) ((i + 1) * pointSpacing), (int) (centerY - dataList.get(i + 1) / scaledMaxGain * verticalScale));
                    } else {
                        endPoint.set((int) ((i + 1) * pointSpacing), (int) (centerY + dataList.get(i + 1) / scaledMinGain * verticalScale));
                    }
                    //避免出现空点，没有这一步每次更改心电数据后，都会跳到网格的最顶部，有一条很长的线，很难看
                    //再添加一个判断一个点是0的话，就不绘制
                    if (dataList.get(i) != 0 && dataList.get(i + 1) != 0) {
                        canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, wavePaint);
                    }
                } catch (Exception e) {
                    AppLogger.logError(TAG, "onDraw Error");
                }
            }
        }
    }

    /**
     * 绘制标尺
     */
    private void drawCalibration(Canvas canvas) {
        // The pulse starts 3 mm from the left with its baseline 5 mm above the bottom: 2 mm foot,
        // 10 mm rise, 4 mm top, drop, 2 mm foot, 8 mm wide in all.
        float startX = mmToPx(3); // 左侧对齐
        float baseY = getMeasuredHeight() - mmToPx(5); // 底部对齐

        float wsb = mmToPx(4); // 横线的宽度
        float hsh = mmToPx(10); // 竖线的高度

        canvas.drawLine(startX, baseY, startX + wsb / 2, baseY, calibrationPaint);
        canvas.drawLine(startX + wsb / 2, baseY, startX + wsb / 2, baseY - hsh, calibrationPaint);
        canvas.drawLine(startX + wsb / 2, baseY - hsh, startX + wsb / 2 + wsb, baseY - hsh, calibrationPaint);
        canvas.drawLine(startX + wsb / 2 + wsb, baseY - hsh, startX + wsb / 2 + wsb, baseY - hsh + hsh, calibrationPaint);
        canvas.drawLine(startX + wsb / 2 + wsb, baseY - hsh + hsh, startX + wsb / 2 + wsb + wsb / 2, baseY - hsh + hsh, calibrationPaint);
    }

    private int getShowDataSize() {
        // Whole millimetres of width times pointsPerGrid; a 60.7 mm wide view at 10 per mm shows
        // 600 samples. Before layout the width is 0, so this is 0.
        return (int) (viewWidth / mmToPx(1)) * pointsPerGrid;
    }

    private int getZeroDataSize() {
        // Five millimetres' worth of samples, 50 by default; addData zeroes this many to form the
        // sweep gap.
        return 5 * pointsPerGrid;
    }

    //清空view
    public void clear() {
        dataList.clear();
        bufferList.clear();
        postInvalidate();
    }

    //添加心电数据（可变数据）
    public void addData(List<Float> data) {
        // Null or empty input returns without even a redraw.
        if (data == null || data.size() == 0) {
            return;
        }
        try {
            //添加心电数据
            bufferList.addAll(data);
            //计算两点间的距离
            pointSpacing = viewWidth / getShowDataSize();
            // Past one screen, the display sweeps. New samples after the last full page go on the
            // left, their last 5 mm is zeroed, then the previous page resumes at the same index.
            // With 600 per screen and 750 buffered: samples 600–749 go first, then page samples
            // 150–598.
            if (bufferList.size() > getShowDataSize()) {//当前
                // Number of complete pages in the buffer; 750 buffered at 600 per page gives 1.
                int app = bufferList.size() / getShowDataSize();//计算当前已经是第几版的数据
                //第一版的数据，直接获取当前屏幕需要的数据A和新获取数据B中的一部分C
                List<Float> mainDataList = bufferList.subList(getShowDataSize() * (app - 1), getShowDataSize() * app);//A
                //新获取的数据需要替换屏幕中的数据C
                List<Float> tempDataList = bufferList.subList(getShowDataSize() * app, bufferList.size());//C
                // Copied into a new list because tempDataList is a view; zeroing it in place would
                // overwrite bufferList.
                List<Float> currentDataList = new ArrayList<>();//B
                currentDataList.addAll(tempDataList);
                //首先判断B中需要的数据是否满足【当前显示界面的总像素，减去，需要删除的界面的起始定点，如果进入当前if，代表没有被清空过】
                if (currentDataList.size() <= getZeroDataSize()) {//如果不够屏幕数据的范围，清空，多的部分C然后替换到屏幕中
                    for (int i = 0; i < currentDataList.size(); i++) {
                        currentDataList.set(i, 0f);//清空多余数据
                    }
                } else {
                    for (int i = currentDataList.size() - getZeroDataSize(); i < currentDataList.size(); i++) {
                        currentDataList.set(i, 0f);//清空多余数据
                    }
                }
                synchronized (this) {
                    dataList.clear();
                    dataList.addAll(currentDataList);//C
                    // Resumes the old page at the tail's length and drops its final sample: a 150
                    // tail plus 449 page samples gives 599 points.
                    dataList.addAll(mainDataList.subList(tempDataList.size(), mainDataList.size() - 1));//这里不用去想坐标，只考虑数据即可默认每次添加的数据刚好是view的一版数据
                }

                // Keeps only the last complete page plus the tail; 1350 buffered drops the first
                // 600. It runs after the subList views are last used, since clearing the backing
                // list invalidates them.
                if (app > 1) {
                    bufferList.subList(0, (app - 1) * getShowDataSize()).clear();
                }
            } else {//当新添加的数据，没有超过一版的时候
                // Below one page, the whole buffer is shown from the left edge.
                synchronized (this) {
                    dataList.clear();
                    dataList.addAll(bufferList);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "addData Error");
        }
        // Posted even after a logged exception, so the view redraws whatever dataList holds.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn in this order so the calibration and the wave lie on top of the grid.
        drawGrid(canvas);//绘制网格
        drawCalibration(canvas);//绘制标尺
        drawWave(canvas);//绘制波形
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit from the parent, the view asks for exactly its last known width plus
        // padding, or 1 px before its first size change.
        if (widthSize == LayoutParams.WRAP_CONTENT || widthMode == MeasureSpec.UNSPECIFIED) {
            int contentWidth;
            int contentMode;
            if (viewWidth < 1.0f) {
                contentWidth = 1;
            } else {
                contentWidth = Math.round(viewWidth);
            }
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                contentMode = MeasureSpec.EXACTLY;
            } else {
                contentMode = widthMode;
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth + getPaddingLeft() + getPaddingRight(), contentMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Measured sizes include padding, so the grid spans the full view.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // The samples stay as they are; only their spacing follows the new width.
        pointSpacing = viewWidth / getShowDataSize();
        postInvalidate();
    }

    //心电详情用于一次性绘制图形用：设置置心电数据
    public void setData(List<Float> data) {
        if (data == null || data.size() == 0) {
            return;
        }
        dataList.addAll(data);
        pointSpacing = viewWidth / getShowDataSize();
        postInvalidate();//刷新绘制
    }

    //设置增益
    public void setGain(float value) {
        // Scales both limits by 10/value: 10 keeps ±2.5, while 20 gives ±1.25 and doubles the
        // drawn amplitude.
        scaledMaxGain = (10.0f / value) * maxGain;
        scaledMinGain = (10.0f / value) * minGain;
        postInvalidate();
    }

    /**
     * Only stores the value; initPaints copies it into gridPaint during construction.
     */
    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    //设置速度
    public void setSpeed(float value) {
        // Integer division: 25 gives 10 samples per mm, 50 gives 5, 30 gives 8. pointSpacing is
        // not recomputed until the next addData, setData or size change.
        pointsPerGrid = (int) (250 / value);
        AppLogger.logDebug(TAG, "setSpeed speed=" + value + ", mGridPoint=" + pointsPerGrid);

        postInvalidate();
    }
}
