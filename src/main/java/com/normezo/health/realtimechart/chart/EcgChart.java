/*
 * Draws a streaming line trace on an MPAndroidChart chart held inside a FrameLayout, and paints
 * its own millimetre grid and a step-shaped label behind it. Producers call addEntry or
 * postEntries; the values go as messages to a Handler on a HandlerThread, which appends them to
 * data set 0 with x equal to the point's index. start begins a loop on that handler that refreshes
 * the chart every 150 ms until stop posts MSG_UI_STOP. calculateChart turns the content size in
 * millimetres, chartSpeed and chartRate into xMaxCount and yValueRange, and every refresh and
 * setter applies these to the axis bounds and visible range.
 */
package com.normezo.health.realtimechart.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.normezo.health.realtimechart.R;

import java.util.ArrayList;
import java.util.List;

public class EcgChart extends FrameLayout {
    private final static String TAG = "EcgChart";
    /**
     * Divides the fixed 250 in calculateChart, so a larger speed puts fewer points on one screen.
     */
    private float chartSpeed = 25;
    /**
     * Divides the content height in millimetres to give yValueRange, so a larger rate shows a
     * narrower y span.
     */
    private int chartRate = 10;
    private float yValueRange;
    /**
     * Number of points one screen holds along x, set by calculateChart; it stays 0 until the first
     * layout pass runs it.
     */
    private float xMaxCount;
    /**
     * Centre of the y axis; the axis spans midValue ± yValueRange / 2.
     */
    private float midValue = 0;
    private RealTimeChart chart;
    private int rightPadding = 0;

    private HandlerThread handlerThread;
    /**
     * Created once by initHandler; sendMessage, start and stop need it to exist, so they must not
     * run before setHandlerThread or onAttachedToWindow.
     */
    private Handler handler;
    private Context context;

    private Builder builder;

    /**
     * Set on the handler thread by MSG_UI_STOP and cleared by start; while true, addEntry drops
     * values and MSG_UI does not refresh.
     */
    private boolean stopped;
    private Paint paint;  //画笔
    private float gridWidth, gridHeight; //一格的宽度和高度
    private int gridColor, gridWideLineColor;
    private int gridLineWidth, gridWideLineWidth;

    /**
     * Message codes for the handler; MSG_UI is the self-rescheduling refresh tick.
     */
    private static final int MSG_UI= 0;
    private static final int MSG_UI_ADD_ONE_VALUE = 1;
    private static final int MSG_UI_CLEAR_DATA = 2;
    private static final int MSG_UI_STOP = 3;
    private static final int MSG_UI_ADD_ENTRIES = 4;

    //控制输入的y值是否在限定范围之内
    private boolean cutOverValues;
    //控制是否在append前清理已存数据
    private boolean clearBeforeAddEntry;

    public EcgChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EcgChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        builder = new Builder();
        setupAttrs(attrs);

        chart = new RealTimeChart(context);
        this.addView(chart);

        setupChart();

        // A FrameLayout skips onDraw by default, so drawing must be enabled here for the grid and
        // label to appear.
        if (builder.showLabel || builder.showGrid) {
            this.setWillNotDraw(false);
        }
    }

    /**
     * Message.obtain reuses a pooled message; the handler runs the matching case on the handler
     * thread.
     */
    private void sendMessage(int what, Object object){
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        handler.sendMessage(message);
    }

    private void drawGrid(Canvas canvas) {
        if (!builder.showGrid) {
            return;
        }

        int cH = canvas.getHeight();
        int cW = canvas.getWidth();

        paint.setColor(gridColor);

        paint.setStyle(Paint.Style.STROKE);

        // One extra row and column cover a partial cell at the edge; every fifth line uses the
        // wide colour and stroke.
        int yNum = (int) ((float) cH / gridHeight) + 1;  //格子的行数
        int xNum = (int) ((float) cW / gridWidth) + 1; //格子的列数
        canvas.drawLine(0, 0, cW, 0, paint);
        for (int i = 0; i < yNum; i++) {
            if (i % 5 == 0) {
                paint.setStrokeWidth(gridWideLineWidth);
                paint.setColor(gridWideLineColor);
            } else {
                paint.setStrokeWidth(gridLineWidth);
                paint.setColor(gridColor);
            }

            canvas.drawLine(0, i * gridHeight - 1, cW, i * gridHeight - 1, paint);
        }
        for (int i = 0; i < xNum; i++) {
            if (i % 5 == 0) {
                paint.setStrokeWidth(gridWideLineWidth);
                paint.setColor(gridWideLineColor);
            } else {
                paint.setStrokeWidth(gridLineWidth);
                paint.setColor(gridColor);
            }

            canvas.drawLine(i * gridWidth - 1, 0, i * gridWidth - 1, cH, paint);
        }
    }

    /**
     * 页面数据作为一次性数据传入，采用滚动方式逐屏显示的模式。
     */
    private void scrollDataSet(ILineDataSet dataSet) {
        // Example: xMaxCount 999.6 rounds to 1000; a width of 0 before layout gives 0 and skips
        // the scroll.
        int xValMax = (int) (xMaxCount + 0.5); // 四舍五入取整
        if (xValMax == 0) {
            return;
        }
        int total = dataSet.getEntryCount();
        int screenCount = total / xValMax;
        int lastScreenCount = total % xValMax;

        // Example with xValMax 1000 and 2500 points: entries 0..499 take y from 2000..2499, the
        // newest partial screen, and entries 500..999 take y from 1500..1999, so the first screen
        // shows new data over the tail of the previous one.
        if (screenCount > 0) {
            //把最后一屏的数据移到起始位
            for (int i = 0; i < lastScreenCount; i++) {
                Entry item = dataSet.getEntryForIndex(i);
                item.setY(dataSet.getEntryForIndex(xValMax * screenCount + i).getY());
            }
            for (int i = lastScreenCount; i < xValMax; i++) {
                Entry item = dataSet.getEntryForIndex(i);
                item.setY(dataSet.getEntryForIndex(xValMax * (screenCount - 1) + i).getY());
            }

            List<Entry> vals = new ArrayList<>();
            for (int i = 0; i < xValMax; i++) {
                Entry item = dataSet.getEntryForIndex(i);
                vals.add(item);
            }

            // Runs only when total is an exact multiple of xValMax and the set is a LineDataSet.
            if (dataSet instanceof LineDataSet && lastScreenCount == 0) {
                dataSet.clear();
                ((LineDataSet) dataSet).setValues(vals);
            }
        }
    }

    /**
     * Runs on the handler thread for the MSG_UI loop, or on the caller's thread from MSG_UI_STOP
     * and resetChart.
     */
    private void refreshChart(boolean fromHandler) {
        if (fromHandler) {
            // Drops any pending tick so the reschedule below leaves only one loop running.
            handler.removeMessages(MSG_UI);
        }

        // isChartEmpty also creates data set 0 if it is missing, which getEntryCount below relies
        // on.
        if(!isChartEmpty()) {
            chart.getAxisLeft().setAxisMaximum(midValue + yValueRange / 2);
            chart.getAxisLeft().setAxisMinimum(midValue - yValueRange / 2);
            if (builder.drawType == 1) {
                ILineDataSet dataSet = chart.getLineData().getDataSetByIndex(0);
                scrollDataSet(dataSet);
                chart.notifyDataSetChanged();
                chart.setVisibleXRange(xMaxCount, xMaxCount);
                chart.postInvalidate();
            } else {
                chart.notifyDataSetChanged();
                chart.setVisibleXRange(xMaxCount, xMaxCount);
                int entryCount = getEntryCount();
                // Keeps the newest point at the right edge; for example 1500 points with xMaxCount
                // 1000 puts the left edge at x 500.
                chart.moveViewToX(entryCount - xMaxCount);
            }
        }

        if (fromHandler) {
            handler.sendEmptyMessageDelayed(MSG_UI, 150);

            // The clear runs through MSG_UI_CLEAR_DATA, which posts it to the UI thread, so points
            // keep arriving until it executes.
            if(getEntryCount() >= 150000){
                // 数据量过大时清空数据
                handler.sendEmptyMessage(MSG_UI_CLEAR_DATA);
            }
        }
    }

    /**
     * Returns val unchanged unless cutOverValues is set; then it keeps the value one point radius
     * inside the axis bounds.
     */
    private float clampValue(float val) {
        float yHeartwidth;
        if (cutOverValues) {
            float labelSize = builder.drawPointRadius;
            float scaleSize = chart.getViewPortHandler().contentHeight();  //图表View的高度
            // Turns the point radius in pixels into y units; example: radius 6, content height 600
            // and range 5 give 0.05, so with midValue 0 a value of 3 becomes 2.45.
            yHeartwidth = (labelSize / scaleSize) * yValueRange; //理论所得的结果
            float yMax = Math.max(midValue - yValueRange / 2 + yHeartwidth, Math.min(midValue + yValueRange / 2 - yHeartwidth, val));
            val = yMax;
        }
        return val;
    }

    private void drawLabelAxis(Canvas canvas) {
        if (!builder.showLabel) {
            return;
        }
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(gridWideLineWidth);

        // Sizes are in millimetres: the shape starts 3 mm from the left, its baseline sits 5 mm
        // above the bottom, and it rises 10 mm with a 4 mm top.
        float mmToPx1 = mmToPx(3);
        float mmToPx2 = mmToPx(5);
        float measuredHeight = (float) getMeasuredHeight();
        float y = measuredHeight - mmToPx2;
        float labelV = mmToPx(4);
        float labelH = mmToPx(10);
        // Five segments make a step: a half-width lead-in, a rise, the top, a drop back to the
        // baseline and a half-width lead-out.
        canvas.drawLine(mmToPx1, y, labelV / 2 + mmToPx1, y, paint);
        canvas.drawLine(mmToPx1 + labelV / 2, y, mmToPx1 + labelV / 2, y - labelH, paint);
        canvas.drawLine(mmToPx1 + labelV / 2, y - labelH, mmToPx1 + labelV / 2 + labelV, y - labelH, paint);
        canvas.drawLine(mmToPx1 + labelV / 2 + labelV, y - labelH, mmToPx1 + labelV / 2 + labelV, y - labelH + labelH, paint);
        canvas.drawLine(mmToPx1 + labelV / 2 + labelV, y - labelH + labelH, mmToPx1 + labelV / 2 + labelV + labelV / 2, y - labelH + labelH, paint);
    }

    /**
     * Only the first call builds a handler; a thread given later through setHandlerThread is
     * stored but not used.
     */
    private void initHandler(HandlerThread handlerThread){
        if(handler != null) {
            return;
        }

        handler = new Handler(handlerThread.getLooper()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.i(TAG, "initHandler, t="+Thread.currentThread().getName() + ", msg.what="+msg.what);
                switch (msg.what){
                    case MSG_UI:
                        if(!stopped) {
                            refreshFromHandler();
                        }
                        break;

                    case MSG_UI_ADD_ONE_VALUE:
                        addValue((Float)msg.obj);
                        break;

                    case MSG_UI_CLEAR_DATA:
                        clearData();
                        break;

                    case MSG_UI_STOP:
                        // Pending ticks and queued values are removed, then one last refresh runs
                        // directly so the final state is drawn.
                        stopped = true;
                        chart.setRealTimeState(false);
                        handler.removeCallbacksAndMessages(null);
                        handler.removeMessages(MSG_UI_ADD_ONE_VALUE);
                        refreshChart(false);
                        break;

                    case MSG_UI_ADD_ENTRIES:
                        appendEntries((List<Double>)msg.obj);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Runs on the handler thread; x is the current point count, so x values stay 0..n-1 with no
     * gaps.
     */
    private void addValue(float val) {
        LineData data = chart.getLineData();
        if (data != null) {
            ILineDataSet set = data.getDataSetByIndex(0);
            if(set == null){
                set = createDataSet();
                data.addDataSet(set);
                Log.e(TAG, "data set  not null");
            }
            Entry entry = new Entry(set.getEntryCount(), clampValue(val));
            data.addEntry(entry, 0);
        }
    }

    private float mmToPx(float dp) {
        // Unit code 5 is TypedValue.COMPLEX_UNIT_MM, so the argument is read as millimetres
        // whatever the parameter name says.
        return TypedValue.applyDimension(5, dp, this.getResources().getDisplayMetrics());
    }

    private HandlerThread getDefaultHandlerThread(){
        HandlerThread handlerThread = new HandlerThread("chart");
        handlerThread.start();
        return handlerThread;
    }

    /**
     * 获取图表上当前的总数据点数。
     */
    private int getEntryCount() {
        // Assumes data set 0 exists whenever LineData is present; isChartEmpty creates it when
        // needed.
        LineData lineData = chart.getLineData();
        if (lineData != null) {
            ILineDataSet lineDataSet = lineData.getDataSetByIndex(0);
            return lineDataSet.getEntryCount();
        } else {
            return 0;
        }
    }

    private void setupChart() {
        chart.setDrawGridBackground(false);

        Description desc = new Description();
        desc.setText("");
        chart.setDescription(desc);
        chart.setNoDataText("");

        // Both y axes are hidden; their bounds are set by hand from midValue and yValueRange, with
        // no extra space added.
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisLeft().setSpaceBottom(0);
        chart.getAxisLeft().setSpaceTop(0);

        chart.getAxisRight().setEnabled(false);
        chart.getAxisRight().setSpaceBottom(0);
        chart.getAxisRight().setSpaceTop(0);

        chart.getLegend().setEnabled(false);

        chart.setTouchEnabled(true);

        // Zero offsets make the content area the whole view except rightPadding, which
        // calculateChart converts into a point count.
        chart.setViewPortOffsets(0, 0, rightPadding, 0);
        chart.getXAxis().setDrawLabels(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawAxisLine(false);

        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(false);
        chart.setDrawType(builder.drawType);
        // Scroll mode rewrites the first screen in place, so dragging is turned off there.
        if(builder.drawType == 1){
            chart.setDragEnabled(false);
        }

        // create an empty data object
        LineData data = new LineData();
        // Starts with no data sets; set 0 is created lazily by the first append or isChartEmpty.
        // setBuilder calls this again, which replaces the data and drops existing points.
        chart.setData(data);
        // Posted so the content size is known when calculateChart reads it.
        chart.post(new Runnable() {
            @Override
            public void run() {
                calculateChart();
            }
        });
    }

    private LineDataSet createDataSet() {

        LineDataSet set = new LineDataSet(null, "");
        set.setLineWidth(builder.lineWidth);
        set.setDrawCircles(builder.showDrawPoint);

        set.setDrawCircleHole(false);
        // 设置顶点图外圆半径大小
        set.setCircleRadius(builder.drawPointRadius);

        //设置顶点颜色
        set.setCircleColor(builder.drawPointColor);

        set.setDrawValues(false);
        set.setValueFormatter(new com.github.mikephil.charting.formatter.DefaultValueFormatter(2));
        set.setHighlightEnabled(false);

        set.setColor(builder.lineColor);
        set.setHighLightColor(Color.rgb(190, 190, 190));

        set.setAxisDependency(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT);

        return set;
    }

    private void refreshFromHandler() {
        refreshChart(true);
    }

    private void setupAttrs(AttributeSet attrs){
        // Runs before the inner chart exists, so builder.drawType is known when setupChart passes
        // it on; builder fields serve as defaults.
        TypedArray typeArray  = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.EcgChart,0,0);
        try {
            Log.i(TAG, "--setupAttrs: "+ typeArray.getIndexCount());
            builder.showGrid = typeArray.getBoolean(R.styleable.EcgChart_showGrid, true);
            builder.showLabel = typeArray.getBoolean(R.styleable.EcgChart_showLabel, true);

            boolean b = typeArray.getBoolean(R.styleable.EcgChart_showLabel, false);
            Log.i(TAG, "setupAttrs: isShowLabel:"+b);

            builder.drawType = typeArray.getInteger(R.styleable.EcgChart_drawType, 0);

            builder.showDrawPoint = typeArray.getBoolean(R.styleable.EcgChart_showDrawPoint, builder.showDrawPoint);
            builder.drawPointRadius = typeArray.getDimension(R.styleable.EcgChart_drawPointRadius, builder.drawPointRadius);
            builder.drawPointColor = typeArray.getColor(R.styleable.EcgChart_drawPointColor,builder.drawPointColor);

            builder.lineColor = typeArray.getColor(R.styleable.EcgChart_lineColor, builder.lineColor);

            //网格相关；
            gridColor = typeArray.getColor(R.styleable.EcgChart_gridColor, Color.rgb(236, 152, 0));
            gridWideLineColor = typeArray.getColor(R.styleable.EcgChart_gridWideLingColor, Color.rgb(236, 152, 0));

            // The resolved dimension is then passed through mmToPx below, so the number is treated
            // as millimetres; the default 1 gives a 1 mm cell.
            gridHeight = typeArray.getDimension(R.styleable.EcgChart_gridHeight,1);
            gridWidth = typeArray.getDimension(R.styleable.EcgChart_gridWidth,1);

            gridLineWidth= typeArray.getInteger(R.styleable.EcgChart_gridLineWidth,1);
            gridWideLineWidth= typeArray.getInteger(R.styleable.EcgChart_gridWideLineWidth,2);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            typeArray.recycle();
        }

        gridHeight = mmToPx(gridHeight);
        gridWidth = mmToPx(gridWidth);
        // Created after the finally block, so the paint exists even when reading an attribute
        // throws.
        paint = new Paint();
    }

    /**
     * 必须等待控件初始化完毕高和宽，才可以计算
     */
    public void calculateChart() {
        float heightPx = chart.getViewPortHandler().contentHeight();
        float widthPx = chart.getViewPortHandler().contentWidth();

        float mmTpx1 = mmToPx(1);
        Log.i(TAG, "CalculateChart, hash=" + this.hashCode() + ", width:" + widthPx + ",height:" + heightPx + "; gird height:" + mmTpx1);

        // Example: content 1000 × 500 px at 10 px per mm gives 100 × 50 mm; with speed 25 and rate
        // 10, xMaxCount is 250 / 25 × 100 = 1000 and yValueRange is 5.
        float xGridMax = widthPx / mmTpx1;
        float yGridMax = heightPx / mmTpx1;
        xMaxCount = 250.0F / chartSpeed * xGridMax; // 采样率为250
        yValueRange = yGridMax / chartRate;

        Log.i(TAG, "xGridLineNum:" + xGridMax + "; yGridLineNum:" + yGridMax);
        Log.i(TAG, "xMaxCount:" + xMaxCount + "; yValueRange:" + yValueRange);
    }

    /**
     * 新增实时心电数值点。采样率默认250不变，可以动态调整绘图速度和绘图范围对应的值。
     */
    public void addEntry(float val)  {
        if(!stopped) {
           // Values are boxed into a message and added on the handler thread, so order matches
           // call order from a single producer.
           sendMessage(MSG_UI_ADD_ONE_VALUE, val);
        }
    }

    /**
     * 拖动图表以便查看之前的历史记录。
     */
    public void moveChart(int pixel) {
        // Only in draw type 0; the argument goes to moveViewToX, which takes an x value, and x
        // values here are point indices.
        if (builder.drawType == 0) {
            chart.notifyDataSetChanged();
            chart.moveViewToX(pixel);
        }
    }

    /**
     * 设置绘图速度和范围参数。采样率默认250不变，可以动态调整绘图速度和绘图范围对应的值。
     * @param rate 绘图范围
     * @param speed 绘图速度
     */
    public void setRateAndSpeed(final int rate, final float speed) {
        this.chartRate = rate;
        this.chartSpeed = speed;
        // Recomputed on the caller's thread; the posted block applies the new bounds on the UI
        // thread.
        calculateChart();
        post(new Runnable() {
            @Override
            public void run() {
                chart.getAxisLeft().setAxisMaximum(midValue + yValueRange / 2);
                chart.getAxisLeft().setAxisMinimum(midValue - yValueRange / 2);
                chart.setVisibleXRange(xMaxCount, xMaxCount);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }
        });
    }

    /**
     * 设置绘图线程。
     */
    public void setHandlerThread(HandlerThread handlerThread) {
        this.handlerThread = handlerThread;
        // Has no effect on the handler once onAttachedToWindow has created it.
        initHandler(handlerThread);
        Log.i(TAG, "init, hash="+hashCode());
    }

    public void postEntries(final List<Double> entries)
    {
       // The list is passed by reference and read later on the handler thread.
       sendMessage(MSG_UI_ADD_ENTRIES, entries);
    }

    public void clearData() {
        // Posted to the UI thread, so a clear requested from the handler thread happens after the
        // current message finishes.
        post(new Runnable() {
            @Override
            public void run() {
                chart.clearValues();
                Log.i(TAG, "run: clear data");
            }
        });
    }

    /**
     * Runs on the handler thread when sent by postEntries, or on the caller's thread when called
     * directly.
     */
    public void appendEntries(final List<Double> entries) {
        if (entries.size() < 1) {
            return;
        }

        LineData data = chart.getLineData();
        if (data != null){
            Log.i(TAG, "data set size:" + entries.size()+", mChart.isEmpty="+chart.isEmpty()+", t="+Thread.currentThread().getName());
            if(clearBeforeAddEntry && !chart.isEmpty()){
                // Empties the existing sets, so the new batch starts again at x 0.
                chart.clearChart();
            }
            ILineDataSet set = data.getDataSetByIndex(0);
            if(set == null){
                set = createDataSet();
                data.addDataSet(set);
            }

            // x continues after the entries already stored.
            for (int i=0, entriesSize=entries.size(); i<entriesSize; i++) {
                Double entry = entries.get(i);
                float val = clampValue(entry.floatValue());  // set Y limit
                float index = set.getEntryCount();
                data.addEntry(new Entry(index, val), 0);
            }

            // Axis and visible range changes are posted to the UI thread after the points are
            // stored.
            post(new Runnable() {
                @Override
                public void run() {
                    chart.getAxisLeft().setAxisMaximum(midValue + yValueRange / 2);
                    chart.getAxisLeft().setAxisMinimum(midValue - yValueRange / 2);
                    chart.notifyDataSetChanged();
                    chart.setVisibleXRange(xMaxCount, xMaxCount);
                    chart.invalidate();
                }
            });
        }
    }

    /**
     * Returns true when there is no LineData; otherwise it creates data set 0 if missing and
     * checks its count.
     */
    public boolean isChartEmpty(){
        LineData data = chart.getLineData();
        boolean empty = true;
        if (data != null){
            ILineDataSet set = data.getDataSetByIndex(0);
            if(set == null){
                set = createDataSet();
                data.addDataSet(set);
            }
            empty = set.getEntryCount()<1;
        }
        return empty;
    }

    /**
     * 重新绘制图表，磨平各种样式和绘图参数之间的不齐。
     */
    public void resetChart() {
        calculateChart();
        refreshChart(false);
    }

    public void start() {
        stopped = false;
        chart.setRealTimeState(true);
        // Begins the refresh loop; requires the handler, so it must run after attach or
        // setHandlerThread.
        handler.sendEmptyMessageDelayed(MSG_UI, 150);
    }

    public void stop() {
        // Stopping goes through the queue, so values already queued ahead of it are still added.
        sendMessage(MSG_UI_STOP, null);
    }

    public float getAxisMaxValue(){
        return chart.getAxisLeft().getAxisMaximum();
    }

    public float getAxisMinValue(){
        return chart.getAxisLeft().getAxisMinimum();
    }

    public int getMinVisibleIndex(){
        // Truncates the lowest visible x, which equals a point index.
        return (int)chart.getLowestVisibleX();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Also refreshes the inner chart, which has its own drawing pass.
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow: , hash="+hashCode());
        if (handlerThread == null) {
            handlerThread = getDefaultHandlerThread();
        }
        initHandler(handlerThread);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow: , hash="+hashCode());
        // Removes pending ticks and values so no refresh runs after detach; the clear itself is
        // posted.
        handler.removeCallbacksAndMessages(null);
        clearData();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        drawLabelAxis(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // resolveSize uses the 50 mm minimum when the spec is unspecified and caps it at the spec
        // size for AT_MOST.
        int minWidth = (int)mmToPx(50); //默认最小宽度
        int minHeight = (int)mmToPx(50);//默认最小高度

        // Despite the names, w holds the resolved height and h the resolved width, and
        // setMeasuredDimension receives them in width, height order.
        int w = resolveSize(minHeight, heightMeasureSpec);
        int h = resolveSize(minWidth, widthMeasureSpec);
        setMeasuredDimension(h, w);
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
        setupChart();
        invalidate();
    }

    /**
     * Style options read from XML in setupAttrs; the private constructor leaves creation to
     * EcgChart.
     */
    public static class Builder {
        private boolean showGrid = true;
        private boolean showLabel = true;

        private boolean showDrawPoint = true;
        private int drawPointColor = Color.BLACK;
        /**
         * In pixels; also the margin clampValue keeps from the axis bounds.
         */
        private float drawPointRadius = 6f;
        private int lineColor = Color.BLACK;
        private float lineWidth = 1.5f;

        //绘图模式，1为滚屏模式
        private int drawType;

        private Builder() {}
    }

    public void setChartRate(final int rate) {
        this.chartRate = rate;
        calculateChart(); //参数改变，必须重新计算
        post(new Runnable() {
            @Override
            public void run() {
                // The rate changes only the y span, so the visible x range is left as is.
                chart.getAxisLeft().setAxisMaximum(midValue + yValueRange / 2);
                chart.getAxisLeft().setAxisMinimum(midValue - yValueRange / 2);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }
        });
    }

    public void setChartSpeed(final float speed) {
        this.chartSpeed = speed;
        calculateChart();
        post(new Runnable() {
            @Override
            public void run() {
                // The speed changes only points per screen, so the y bounds are left as is.
                chart.setVisibleXRange(xMaxCount, xMaxCount);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }
        });
    }

    public void setClearBeforeAddEntry(boolean clearBeforeAddEntry) {
        this.clearBeforeAddEntry = clearBeforeAddEntry;
    }

    public void setCutOverValues(boolean cutOverValues) {
        this.cutOverValues = cutOverValues;
    }

    public void setMidValue(float midValue) {
        this.midValue = midValue;
        post(new Runnable() {
            @Override
            public void run() {
                // The qualified name reads the field at run time, since the parameter shadows it.
                chart.getAxisLeft().setAxisMaximum(EcgChart.this.midValue + yValueRange / 2);
                chart.getAxisLeft().setAxisMinimum(EcgChart.this.midValue - yValueRange / 2);
                chart.notifyDataSetChanged();
                chart.invalidate();
            }
        });
    }

    public void setOnChartGestureListener(com.github.mikephil.charting.listener.OnChartGestureListener onChartGestureListener){
        chart.setOnChartGestureListener(onChartGestureListener);
    }

    public void setRightPadding(int rightPadding) {
        this.rightPadding = rightPadding;
        // xMaxCount follows the content width, so it reflects the new padding only after
        // calculateChart runs again, as in resetChart.
        chart.setViewPortOffsets(0, 0, this.rightPadding, 0);
    }
}
