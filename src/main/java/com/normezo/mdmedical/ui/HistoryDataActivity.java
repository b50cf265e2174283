/*
 * Shows one stored ECG recording on a scrollable chart, with a clock-time label for the leftmost
 * visible sample. onCreate looks up a DataCollection in Realm by the id passed in the intent and
 * takes its file name and creation time. It then starts LoadHistoryTask, which reads the samples
 * off the main thread, runs them through HealthCare.Smooth and hands them to the chart. Chart
 * gestures recompute the time label from the visible index, and the options menu opens a gain
 * picker whose choice is stored through Keeper2 under this class's TAG. The Realm opened in
 * onCreate is closed in onDestroy, which also resets the stored gain and speed factor.
 */
package com.normezo.mdmedical.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.normezo.algo.healthcare.HealthCare;
import com.normezo.health.realtimechart.chart.EcgChart;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.sensor.HealthcareManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AdcConverter;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.FileUtils;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 查看历史心电数据图形
 *
 */
@Deprecated
public class HistoryDataActivity extends BaseActivity {

    /**
     * Also passed to Keeper2 as the key, so the gain and speed values saved here are kept apart
     * from those of other screens.
     */
    private static String TAG = HistoryDataActivity.class.getSimpleName();
    /**
     * Shared by onCreate and updateTimeLabel, which both run on the main thread.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private EcgChart chart;
    private TextView timeText;
    private String fileName;
    private Realm realm;
    private boolean initialized;

    private HealthCare healthCare;
    /**
     * Creation time of the recording in epoch milliseconds, since it is passed straight to new
     * Date. updateTimeLabel adds scroll offsets to this base.
     */
    private long startTime;
    /**
     * A Realm-managed record read in onCreate. showData reads it again after loading, so the Realm
     * must still be open at that point.
     */
    private DataCollection dataCollection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_data);
        initialized = true;
        healthCare = HealthcareManager.getInstance().getHealthCare();
        // Opened here and closed in onDestroy; dataCollection can be read only while it stays
        // open.
        realm = RealmManager.getRealm();
        initViews();
        // Without this extra nothing is queried, no task starts and the chart stays empty.
        String recordDataId = getIntent().getStringExtra("extra_data_collection_id");
        if ( recordDataId != null) {
            // Precondition: the id must match a stored record. findFirst returns null otherwise,
            // and the following lines read from the result directly.
            dataCollection = realm.where(DataCollection.class).equalTo("localId",recordDataId).findFirst();
            fileName = dataCollection.realmGet$fileName();
            startTime = dataCollection.realmGet$createdAt();
            timeText.setText(DATE_FORMAT.format(new Date(startTime)));
            // This value is used only for the debug log below; showData derives the same value
            // again for the chart.
            float value = (float) AdcConverter.defaultMillivolts(dataCollection.realmGet$withFilter());
            AppLogger.logDebug("madroid","filter:" + dataCollection.realmGet$withFilter());
            AppLogger.logDebug("madroid","value:" + value);
            AppLogger.logDebug("madroid","file name:" + fileName);
            // A record without a file name gets no load task, so the chart stays empty.
            if (fileName != null) {
                new LoadHistoryTask().execute();
            }
        }
    }

    private void initViews() {
        timeText = findViewById(R.id.history_time);
        chart = findViewById(R.id.chart);
        // Only fling, translate and scale move the visible window, so only those three callbacks
        // refresh the time label.
        chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartSingleTapped(MotionEvent me) {

            }

            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {

            }

            @Override
            public void onChartLongPressed(MotionEvent me) {

            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                updateTimeLabel();
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                updateTimeLabel();

            }

            @Override
            public void onChartScale(MotionEvent me, float dX, float dY) {
                updateTimeLabel();
            }
        });
        // Restores the gain last saved under TAG, so the chart scale and the gain label match from
        // the start.
        applyGain(Keeper2.getGain(TAG));
    }

    /**
     * Sets the chart's vertical scale and the gain label together, so the two always show the same
     * gain.
     */
    private void applyGain(int value) {
        chart.setChartRate(value);
        ((TextView) findViewById(R.id.rate)).setText(getString(R.string.gain_value, value));
    }

    private void updateTimeLabel() {
        // Skipped while the chart has no entries, which leaves the label at the recording's start
        // time.
        if (!chart.isChartEmpty()) {
            // Maps the first visible sample to clock time at 250 samples per second. For example,
            // index 1250 gives 5.0 s, so 5000 ms is added to startTime.
            float index = chart.getMinVisibleIndex();
            // 250 samples per second
            float duration = index / 250.0F;
            long offset = (long)(1000 * duration);
            timeText.setText(DATE_FORMAT.format(new Date(startTime + offset)));
        }
    }

    /**
     * Preselects the row for the stored gain: 5 maps to row 0, 10 to row 1, and any other value
     * (20 included) to row 2.
     */
    private void showGainDialog() {
        int selection = 2;
        int value = Keeper2.getGain(TAG);
        switch (value) {
            case 5:
                selection = 0;
                break;
            case 10:
                selection = 1;
                break;
        }

        new AlertDialog.Builder(this)
                .setTitle("设置增益")
                .setSingleChoiceItems(new String[]{"5 mm/mV", "10 mm/mV", "20 mm/mV"}, selection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int gain;
                        // Converts the row index back to a gain in mm/mV. An index outside the
                        // three rows keeps the stored gain.
                        switch (which) {
                            case 0:
                                gain = 5;
                                break;
                            case 1:
                                gain = 10;
                                break;
                            case 2:
                                gain = 20;
                                break;
                            default:
                                gain = Keeper2.getGain(TAG);
                                break;
                        }
                        // Saved before it is applied, so reopening the dialog preselects this
                        // choice until onDestroy resets the gain to 10.
                        Keeper2.setGain(gain, TAG);
                        applyGain(gain);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Loads, smooths and shows the samples. The file read and the filtering run in the background;
     * the progress dialog and the chart update run on the main thread. It uses the activity's
     * fileName, healthCare, dataCollection and chart.
     */
    private class LoadHistoryTask extends AsyncTask<String, Integer, ArrayList<Double>> {

        private ProgressDialog progressDialog;

        @Override
        protected ArrayList<Double> doInBackground(String... strings) {
            return loadData(strings);
        }

        @SuppressWarnings("WeakerAccess")
        protected ArrayList<Double> loadData(String... strings){
            ArrayList<Double> data;
            if(fileName==null){
                // 没有文件
                data = FileUtils.readDataFromAssets(getApplicationContext());
            }else{
                data = FileUtils.readDoubleDataFromFile(fileName);
            }

            //滤波
            int rawLen = data.size();
            AppLogger.logDebug(TAG, "raw len :" + rawLen);
            double[] org = new double[rawLen];
            for (int i = 0; i < rawLen; i++) {
                org[i] = data.get(i);
            }
            double[] result = healthCare.Smooth(org);

            int size = result.length;
            AppLogger.logDebug(TAG, "filter len :" + size);

            // Refills the same list that was read, so the returned list holds only smoothed
            // values.
            data.clear();
            for (int i = 0; i < size; i++) {
                data.add(result[i]);
            }
            return data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(HistoryDataActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the user cannot dismiss it while loading; showData closes it
            // after the entries are posted.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            onProgress(integers);
        }

        @SuppressWarnings("WeakerAccess")
        protected void onProgress(Integer... integers){

        }
        @Override
        protected void onPostExecute(ArrayList<Double> data) {
            showData(data);
        }

        /**
         * Runs on the main thread after loading. The mid value is the record's withFilter reading
         * converted to millivolts by AdcConverter, and it is set on the chart before the entries
         * are posted.
         */
        @SuppressWarnings("WeakerAccess")
        protected void showData(ArrayList<Double> data){
            Log.d(TAG,"size:"+ data.size());
            if(dataCollection!=null){
               float midValue = (float)AdcConverter.defaultMillivolts(dataCollection.realmGet$withFilter());
                HistoryDataActivity.this.chart.setMidValue(midValue);
            }
            chart.postEntries(data);
            // Dismisses the progress dialog 1000 ms after posting, through the chart's own message
            // queue.
            chart.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            }, 1000L);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_data_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets this screen's gain to 10 and its speed factor to 25 under TAG, so the next visit
        // starts from these values and not from the last choice.
        Keeper2.setGain(10, TAG);
        Keeper2.setSpeedFactor(25.0F, TAG);
        // Closes the Realm taken in onCreate; dataCollection can no longer be read after this.
        realm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // setting_rate opens the gain picker; item ids not handled here go to the base class.
        switch (item.getItemId()) {
            case R.id.setting_rate:
                showGainDialog();
                return true;
            case R.id.setting_speed:

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
