/*
 * Displays one recorded ECG session as a scrolling list of paper-style chart pages. The Intent
 * extras read in onCreate supply file names, archive URLs, the time range, type and title, and a
 * LoadEcgTask is started from there. That task downloads and unzips missing archives and reads the
 * samples. It then either filters them through HealthCare, which also yields a heart rate, or only
 * scales them, and hands them back to the UI thread. There buildDetailItems cuts the samples into
 * screen-width pages, each bound to an EcgChart row. Gain, speed and filter settings live in
 * Keeper2 under this class's TAG, and changing any of them reruns the whole load; export and
 * delete work from the same loaded state.
 */
package com.normezo.mdmedical.ui;

import android.Manifest;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.algo.healthcare.HealthCare;
import com.normezo.health.realtimechart.chart.EcgChart;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.adapter.BaseRecyclerAdapter;
import com.normezo.mdmedical.adapter.RecyclerViewHolder;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.pdf.EcgPdfExporter;
import com.normezo.mdmedical.pdf.UploadRequest;
import com.normezo.mdmedical.sensor.HealthcareManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.customization.dialog.FilterDialog;
import com.normezo.mdmedical.ui.customization.dialog.GainDialog;
import com.normezo.mdmedical.ui.customization.dialog.SpeedDialog;
import com.normezo.mdmedical.ui.customization.view.ToastUtils;
import com.normezo.mdmedical.utils.BirthdayUtils;
import com.normezo.mdmedical.utils.DateUtils;
import com.normezo.mdmedical.utils.DisplayUtils;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DurationTimer;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.ZipUtils;
import com.normezo.mdmedical.viewmodel.EcgHistoryViewModel;
import com.normezo.mdmedical.viewmodel.UserProfileVM;
import com.normezo.mdmedical.viewmodel.pojo.EcgHistoryDetailVM;
import com.normezo.mdmedical.web.FileWebApi;
import com.normezo.mdmedical.web.model.UserProfile;

import app.util.Logger;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EcgHistoryDetailActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "EcgHistoryDetailActivity";
    private BaseRecyclerAdapter<EcgHistoryDetailVM> adapter;
    /**
     * Parallel to rawDataUrls: index i names the local file that archive i unpacks into, relative
     * to the app root path.
     */
    private String[] fileNames;
    private String title;
    private String type;
    private long startTimestamp;
    private long endTimestamp;
    /**
     * May be null or shorter-or-equal in length to fileNames; empty entries are skipped during
     * download.
     */
    private String[] rawDataUrls;
    private LinearLayout paramLayout;
    private TextView gainButton, gainValue, speedButton, speedValue, filterButton;
    private TextView exportButton;
    private RecyclerView historyRecycler;
    /**
     * Set only by a filtered load from HealthCare.getHR(); an unfiltered load leaves the previous
     * value, which exportPdf then writes into the report.
     */
    private int heartRate;
    private TextView startEndTimeView;
    private TextView deleteButton;

    /**
     * One background thread shared by every EcgChart row; started in onCreate before the adapter
     * exists and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private UserProfileVM userProfileVM;
    private UserProfile userProfile;

    /**
     * One entry per chart page; rebuilt in place by buildDetailItems after each load.
     */
    private ArrayList<EcgHistoryDetailVM> detailList = new ArrayList<>();
    /**
     * The whole trace after filtering or scaling, replaced only when a load returns at least one
     * sample; exportPdf converts it to floats.
     */
    private ArrayList<Double> ecgData = new ArrayList<>();
    /**
     * Remembers which page each view holder last showed, so a chart that is re-attached without
     * being rebound can redraw the same samples; cleared on each successful load.
     */
    private HashMap<RecyclerViewHolder, EcgHistoryDetailVM> viewHolderVmMap = new HashMap<>();


    private HealthCare healthCare;
    /**
     * Read by doInBackground to choose between smoothing and plain division by 1000; kept in step
     * with Keeper2 by onResume and the filter dialog.
     */
    private boolean filterEnabled;

    /**
     * Each call starts a fresh LoadEcgTask, so a settings change repeats the download check, file
     * read and filtering, not just the redraw.
     */
    private void reloadData() {
        new LoadEcgTask().execute();
    }


    /**
     * Uses a default-locale DecimalFormat so whole speeds print without decimals and fractional
     * ones keep them, e.g. 25 gives "25" and 12.5 gives "12.5".
     */
    private String formatFloat(float value) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMinimumFractionDigits(0);
        return decimalFormat.format(value);
    }

    /**
     * Maps the dialog choice to 5, 10 or 20; any other choice keeps the stored gain. Stores it
     * under TAG, updates the label and reloads, and bindItem reads the stored gain for every
     * chart.
     */
    private void applyGain(GainDialog dialog, GainDialog.GainType which) {
        int rate;
        switch (which) {
            case GAIN_FIVE:
                rate = 5;
                break;
            case GAIN_TEN:
                rate = 10;
                break;
            case GAIN_TWENTY:
                rate = 20;
                break;
            default:
                rate = Keeper2.getGain(TAG);
                break;
        }
        Logger.log("gain : " + rate);

        // Must be stored before reloadData, because the charts bound after the load read their
        // gain from Keeper2.
        Keeper2.setGain(rate, TAG);
        dialog.dismiss();
        ((TextView) findViewById(R.id.gain_value)).setText(getString(R.string.gain_value, rate));

        reloadData();
    }

    /**
     * Same flow as applyGain for paper speed (12.5, 25 or 50). Speed also changes how many samples
     * fit on a page, so the reload changes the page count too.
     */
    private void applySpeed(SpeedDialog dialog, SpeedDialog.SpeedType which) {
        float speed;
        switch (which) {
            case SPEED_FIRST:
                speed = 12.5f;
                break;
            case SPEED_SECOND:
                speed = 25f;
                break;
            case SPEED_THIRD:
                speed = 50f;
                break;
            default:
                speed = Keeper2.getSpeedFactor(TAG);
                break;
        }
        Logger.log("speed : " + speed);
        Keeper2.setSpeedFactor(speed, TAG);

        dialog.dismiss();
        ((TextView) findViewById(R.id.speed_value)).setText(getString(R.string.speed_value, formatFloat(speed)));

        reloadData();
    }

    /**
     * Looks up the views and routes the four setting and action buttons, plus delete, to onClick.
     */
    private void initViews() {
        paramLayout = findViewById(R.id.ecg_param_layout);
        gainButton = findViewById(R.id.button_gain);
        gainValue = findViewById(R.id.gain_value);
        speedButton = findViewById(R.id.button_speed);
        speedValue = findViewById(R.id.speed_value);
        filterButton = findViewById(R.id.button_filter);
        historyRecycler = findViewById(R.id.rv_history_detail);
        startEndTimeView = findViewById(R.id.tv_start_end_time);
        deleteButton = findViewById(R.id.tv_delete);

        gainButton.setOnClickListener(this);
        speedButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        exportButton = findViewById(R.id.button_export);
        exportButton.setOnClickListener(this);
    }

    /**
     * Runs download, read and filter off the UI thread; the result is null when no local file
     * exists after the download attempt.
     */
    private class LoadEcgTask extends AsyncTask<String, Integer, ArrayList<Double>> {

        /**
         * True as soon as one non-empty name exists as a file under the app root; later names are
         * not checked once one is found.
         */
        private boolean hasLocalFile() {
            boolean fileExists = false;
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                String targetFilePath = FileUtils.getAppRootPath() + "/" + fileName;
                if (!TextUtils.isEmpty(fileName)) {
                    File targetFile = new File(targetFilePath);
                    if (targetFile.exists()) {
                        fileExists = true;
                        break;
                    }
                }
            }
            return fileExists;
        }

        // Downloads and unzips every raw data file that is not present locally yet.
        private void downloadRawData() {
            // A missing or empty URL array skips downloading entirely, leaving only files already
            // on disk.
            if (rawDataUrls == null || rawDataUrls.length <= 0) {
                return;
            }
            for (int i = 0; i < rawDataUrls.length; i++) {
                String rawDataUrl = rawDataUrls[i];
                String fileName = fileNames[i];
                if (TextUtils.isEmpty(rawDataUrl)) {
                    continue;
                }
                String targetFilePath = FileUtils.getAppRootPath() + "/" + fileName;

                // The file name must contain a '-' followed by a number; that number becomes part
                // of the archive path, e.g. "x-1700-y" yields 1700.
                String tsPartStr = FileUtils.getFileNameFromPath(targetFilePath).split("-")[1];
                long tsPart = Long.valueOf(tsPartStr);

                File targetFile = new File(targetFilePath);
                if (!targetFile.exists()) {
                    // The parent directory name of the target file is used as the day segment of
                    // the archive path, and the archive is unpacked into that same directory so
                    // the target file appears where hasLocalFile looks.
                    String targetFileParentPath = targetFile.getParentFile().getPath();
                    String day = FileUtils.getFileNameFromPath(targetFileParentPath);
                    String uid = Keeper2.getUserId();
                    File zipFile = new File(FileUtils.getEcgZipPath(uid, day, tsPart));
                    AppLogger.logDebug(TAG, "downloadFile rawDataUrl=" + rawDataUrl + " to targetFile=" + zipFile.getPath());

                    // The download and unzip run only when createFileIfNotExists reports true; an
                    // unzip IOException is printed and the loop continues with the next URL.
                    boolean created = FileUtils.createFileIfNotExists(zipFile, true);
                    if (created) {
                        FileWebApi.downloadFile(rawDataUrl, zipFile);
                        if (zipFile.exists()) {
                            try {
                                ZipUtils.unzip(zipFile, targetFileParentPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        AppLogger.logDebug(TAG, "zipPath:" + zipFile.getPath() + ", unzipDir:" + targetFileParentPath);
                    }
                } else {
                    AppLogger.logDebug(TAG, "targetFile=" + targetFile.getPath() + " exists");
                }
            }
        }

        /**
         * Converts the list to a primitive array for HealthCare, then builds the returned list
         * from the result. getHR is read right after Smooth, so the heart rate matches this data.
         */
        @Override
        protected ArrayList<Double> doInBackground(String... params) {
            downloadRawData();
            if (!hasLocalFile()) {
                return null;
            }

            // Stays empty when fileNames is null or empty, giving a zero-length array and an empty
            // result list.
            ArrayList<Double> ecgList = new ArrayList<>();
            if (fileNames != null && fileNames.length > 0) {
                ecgList = FileUtils.readDataFromFiles(fileNames);
            }
            int rawLen = ecgList.size();
            AppLogger.logDebug(TAG, "raw len :" + rawLen);
            double[] data = new double[rawLen];
            for (int i = 0; i < data.length; i++)
                data[i] = ecgList.get(i);

            double[] filteredData;
            if (filterEnabled) {
                filteredData = healthCare.Smooth(data);
                heartRate = healthCare.getHR();
            } else {
                // Without the filter the raw values are divided by 1000 in place, e.g. 1520
                // becomes 1.52, and the same array is returned unsmoothed.
                for (int i = 0; i < data.length; i++)
                    data[i] /= 1000d;
                filteredData = data;
            }

            int filteredLen = filteredData.length;
            AppLogger.logDebug(TAG, "filter len :" + filteredLen);

            ecgList.clear();
            for (int i = 0; i < filteredLen; i++) {
                ecgList.add(filteredData[i]);
            }

            return ecgList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(getString(R.string.loading));

        }

        /**
         * On samples, replaces ecgData, rebuilds the pages and resets the adapter and holder map
         * in that order. On null or an empty list it only warns, and only when the network is
         * down.
         */
        @Override
        protected void onPostExecute(ArrayList<Double> ecgList) {
            dismissLoading();
            if (ecgList != null && ecgList.size() > 0) {
                Log.d(TAG, "onPostExecute size:" + ecgList.size());
                ecgData.clear();
                ecgData.addAll(ecgList);
                buildDetailItems();
                adapter.clear();
                viewHolderVmMap.clear();
                adapter.setItems(detailList);
            } else {
                if (!isNetworkAvailable()) {
                    Toast.makeText(EcgHistoryDetailActivity.this, getString(R.string.network_unable),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * detailList gets a new list here, so the adapter starts with an empty list and receives pages
     * only after the first load finishes.
     */
    private void setupRecycler() {
        detailList = new ArrayList<>();
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));

        adapter = new BaseRecyclerAdapter<EcgHistoryDetailVM>(R.layout.item_history_detail, detailList) {
            // Configures the chart for the current gain and speed and posts the samples to the
            // chart's message queue rather than drawing them at once. It then resets the attach
            // counter and records the holder-to-page pair for later re-attaches.
            @Override
            public void bindItem(final RecyclerViewHolder holder, EcgHistoryDetailVM vm) {
                if (vm == null || vm.samples == null) {
                    return;
                }
                AppLogger.logDebug(TAG, "bindViewHolder called, VH=" + holder.hashCode());

                holder.setText(R.id.tv_time, DateUtils.formatDate(vm.startTime, "HH:mm:ss"));
                holder.setVisibility(R.id.tv_time, View.GONE);
                EcgChart chart = (EcgChart) holder.findView(R.id.chart);
                chart.setHandlerThread(handlerThread);
                chart.setCutOverValues(true);
                chart.setClearBeforeAddEntry(true);
                chart.setRateAndSpeed(Keeper2.getGain(TAG), Keeper2.getSpeedFactor(TAG));
                chart.setRightPadding(0);
                chart.post(new Runnable() {
                    @Override
                    public void run() {
                        chart.postEntries(vm.samples);
                        DurationTimer.logFormatted("VH:%d, Chart:%d loadData in bindViewHolder, first data=%.2f, t=%s",
                                holder.hashCode(), chart.hashCode(), vm.samples.get(0), Thread.currentThread().getName());
                    }
                });
                // The tag counts how often the chart was attached since it was bound
                chart.setTag(0);

                // Every page built by buildDetailItems holds at least one sample, so the
                // samples.get(0) calls in the log lines do not fail.
                EcgHistoryDetailVM oldVM = viewHolderVmMap.get(holder);
                if (oldVM == null || oldVM != vm) {
                    viewHolderVmMap.put(holder, vm);
                }
            }

            @Override
            public void onItemClick(EcgHistoryDetailVM ecgHistoryDetailVM, int position) {
            }

            // The first attach after a bind (tag 0) only bumps the counter, since bindItem already
            // posted the data. Each later attach (tag 1 or more) reposts the recorded page's
            // samples, e.g. when a row scrolls back into view without a rebind.
            @Override
            public void onViewAttachedToWindow(RecyclerViewHolder holder) {
                super.onViewAttachedToWindow(holder);
                AppLogger.logDebug(TAG, "onViewAttachedToWindow");

                EcgChart chart = (EcgChart) holder.findView(R.id.chart);
                Integer tag = (Integer) chart.getTag();
                if (tag > 0) {
                    chart.post(new Runnable() {
                        @Override
                        public void run() {
                            List<Double> samples = viewHolderVmMap.get(holder).samples;
                            DurationTimer.logFormatted("VH:%d, Chart:%d loadData in onViewAttachedToWindow, first data=%.2f",
                                    holder.hashCode(), chart.hashCode(), samples.get(0));
                            chart.postEntries(samples);
                        }
                    });
                }
                chart.setTag(tag + 1);
            }

            @Override
            public void onViewDetachedFromWindow(RecyclerViewHolder holder) {
                super.onViewDetachedFromWindow(holder);
                AppLogger.logDebug(TAG, "onViewDetachedFromWindow");
            }
        };

        historyRecycler.setAdapter(adapter);
    }

    // Points per page: screen width in mm divided by the paper speed (mm/s), times the 250 Hz sample rate
    private int calcPointsPerPage() {
        // Pixels per millimetre, so widthUnit is the screen width in mm. For example, 60 mm at 25
        // mm/s gives 250 / 25 × 60 = 600 points; at 12.5 mm/s the same screen holds 1200 points.
        float unit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        float widthPx = DisplayUtils.getScreenWidth((Context) this);
        float widthUnit = widthPx / unit;
        float speed = Keeper2.getSpeedFactor(TAG);
        int pointsPerPage = Math.round(250 / speed * widthUnit);
        return pointsPerPage;
    }

    private void buildDetailItems() {
        // 1 VM (1 RecyclerView row) <-> 1 page
        EcgHistoryDetailVM vm = null;
        detailList.clear();
        int pointsPerPage = calcPointsPerPage();
        // A new page starts at every multiple of pointsPerPage, so every page except possibly the
        // last holds exactly pointsPerPage samples. The value must be positive for the modulo.
        for (int i = 0; i < ecgData.size(); i++) {
            if (i % pointsPerPage == 0) {
                ArrayList<Double> ecgDatas = new ArrayList<>();
                // Page start time in ms assumes 250 samples per second; e.g. index 600 gives
                // startTimestamp + 2400.
                detailList.add(new EcgHistoryDetailVM(startTimestamp + (long) (i / 250f * 1000), ecgDatas));
                vm = detailList.get(detailList.size() - 1);
                AppLogger.logDebug(TAG, "max=" + pointsPerPage + ", and add vm");
            }
            if (vm != null) {
                vm.samples.add(ecgData.get(i));
            }
        }

        for (int i = 0; i < detailList.size(); i++) {
            vm = detailList.get(i);
            AppLogger.logDebug(TAG, "mEcgHistoryDetailVMs, data size=" + vm.samples.size());
        }
    }

    /**
     * Needs write-storage permission already granted; without it only an error toast is shown and
     * nothing is requested. Starts the profile fetch, then builds the report from ecgData,
     * heartRate and the userProfile field and shares the generated PDF.
     */
    private void exportPdf() {
        AppLogger.logInfo(TAG, "save ecgTimestamp：" + title);
        int havePermission = ContextCompat.checkSelfPermission(EcgHistoryDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (havePermission != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showLongText(EcgHistoryDetailActivity.this,
                    getString(R.string.pdf_ecg_export_error));
            return;
        }
        if (ecgData == null) {
            return;
        }
        showLoading(getString(R.string.pdf_ecg_export));

        userProfileVM = ViewModelProviders.of(EcgHistoryDetailActivity.this).get(UserProfileVM.class);
        // The observer only stores a successfully fetched profile into the userProfile field; the
        // report below reads that field.
        userProfileVM.fetchProfile(1).observe(EcgHistoryDetailActivity.this, new Observer<Resource<UserProfile>>() {
            @Override
            public void onChanged(@Nullable Resource<UserProfile> userProfileResource) {
                new Resource.ResourceBaseHandler<UserProfile>() {
                    @Override
                    protected boolean enableDismissLoading() {
                        return false;
                    }

                    @Override
                    protected void onResSuccess(UserProfile userProfile) {
                        handleProfile(userProfile);
                    }

                    @Override
                    protected void onResFail(String msg) {
                        super.onResFail(msg);
                    }

                    // Calls the base success handling and keeps only a non-null profile, so a
                    // previously stored profile is not replaced by null.
                    protected void handleProfile(UserProfile userProfile) {
                        super.onResSuccess(userProfile);
                        if (userProfile != null) {
                            EcgHistoryDetailActivity.this.userProfile = userProfile;
                        }
                    }
                }.handle(EcgHistoryDetailActivity.this, userProfileResource);
            }
        });

        ArrayList<Float> ecgList = new ArrayList<>();
        for (Double ecgValue : ecgData) {
            ecgList.add(ecgValue.floatValue());
        }

        if (userProfile == null) {
            dismissLoading();
            ToastUtils.showLongText(EcgHistoryDetailActivity.this, getString(R.string.pdf_ecg_export_error));
            return;
        }
        // The report's user name is the nickname, falling back to the user id when the nickname is
        // empty.
        String uid = userProfile.getNickName();
        if (TextUtils.isEmpty(uid)) {
            uid = userProfile.getUserId();
        }

        // Times are converted from ms to whole seconds, e.g. a 30 500 ms session has a duration of
        // 30. The sample count is the size of the converted list.
        UploadRequest uploadRequest = new UploadRequest.Builder(uid)
                .setStartTime(startTimestamp / 1000)
                .setDuration((endTimestamp - startTimestamp) / 1000)
                .setGender(userProfile.getGender())
                .setAge(BirthdayUtils.getCurrentAge(userProfile.getBirthday()))
                .setHeight((int) userProfile.getHeight())
                .setWeight((int) userProfile.getWeight())
                .setHeartRate(heartRate)
                .setSampleCount((long) ecgList.size())
                .setValues(ecgList)
                .setShowPersonalInfo(true)
                .setContext(EcgHistoryDetailActivity.this).build();

        String targetPdfFilePath = EcgPdfExporter.getPdfPath(this, uploadRequest);
        // An empty path stops the export after closing the loading dialog, with no message.
        if (TextUtils.isEmpty(targetPdfFilePath)) {
            dismissLoading();
            return;
        }

        EcgPdfExporter.generatePdf(uploadRequest, targetPdfFilePath, new EcgPdfExporter.PdfResultCallback() {
            @Override
            public void onSuccess(File targetPdfFile) {
                dismissLoading();

                // From Android N on, the file is shared as a FileProvider content URI with a
                // temporary read grant, because file URIs cannot be passed to other apps there.
                // The authority must match the provider declared for the app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/octet-stream");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                            "com.normezo.mdmedical.fileprovider", targetPdfFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(targetPdfFile));
                }
                startActivity(Intent.createChooser(shareIntent, "share this pdf to..."));
            }

            @Override
            public void onError(Exception e) {
                dismissLoading();
                ToastUtils.showLongText(EcgHistoryDetailActivity.this, getString(R.string.pdf_ecg_export_error));
            }
        });
    }

    private void showFilterDialog() {
        // The slider ranges are 0.01–1.5 for the low edge and 20–75 for the high edge. Keeper2
        // stores both as integer hundredths, so 0.67 is saved as 67 and 40.0 as 4000.
        FilterDialog.newInstance(getSupportFragmentManager(), new FilterDialog.FilterListener() {
            @Override
            public void onFilterValueChanged(FilterDialog dialog, FilterDialog.FilterType which, float value) {
                // Moving a slider only stores the value and retunes HealthCare; the data is
                // reloaded in onRangeCommitted. The cast truncates, e.g. 0.679 is stored as 67.
                if (which == FilterDialog.FilterType.FILTER_LOW) {
                    Keeper2.setLowFreq((int) (value * 100), TAG);
                    healthCare.setFRcoef(value, Keeper2.getHighFreq(TAG) * 0.01f);
                } else {
                    Keeper2.setHighFreq((int) (value * 100), TAG);
                    healthCare.setFRcoef(Keeper2.getLowFreq(TAG) * 0.01f, value);
                }
            }

            @Override
            public void onRestoreDefault(FilterDialog dialog) {
                // Restores 0.67–40.0 in storage, in HealthCare and in the open dialog, then
                // reloads with the current filter toggle kept.
                Keeper2.setLowFreq(67, TAG);
                Keeper2.setHighFreq(4000, TAG);
                healthCare.setFRcoef(0.67f, 40.0f);
                dialog.setFilterValues(0.67f, 40.0f, Keeper2.getFilter(TAG));
                reloadData();
            }

            @Override
            public void onFilterToggled(boolean enable) {
                Keeper2.setFilter(enable, TAG);
                filterEnabled = enable;
                if (filterEnabled) {
                    healthCare.setFRcoef(Keeper2.getLowFreq(TAG) * 0.01f, Keeper2.getHighFreq(TAG) * 0.01f);
                } else {
                    // With the filter off, HealthCare is set to the widest band the sliders allow.
                    // doInBackground does not call Smooth at all while filterEnabled is false.
                    healthCare.setFRcoef(0.01f, 75.f);
                }
                reloadData();
            }

            @Override
            public void onViewReady(FilterDialog dialog) {
                dialog.setFilterValues(Keeper2.getLowFreq(TAG) / 100f, Keeper2.getHighFreq(TAG) / 100f, Keeper2.getFilter(TAG));
            }

            @Override
            public void onRangeCommitted(FilterDialog dialog) {
                reloadData();
            }
        }, Pair.create(0.01f, 1.5f), Pair.create(20f, 75f));
    }

    private void showSpeedDialog() {
        float speedFactor = Keeper2.getSpeedFactor(TAG);
        // Exact float comparison; any stored speed other than 12.5 or 25 preselects the third
        // option.
        SpeedDialog.SpeedType speedType = speedFactor == 12.5f ? SpeedDialog.SpeedType.SPEED_FIRST : speedFactor == 25f ? SpeedDialog.SpeedType.SPEED_SECOND : SpeedDialog.SpeedType.SPEED_THIRD;
        SpeedDialog.newInstance(getSupportFragmentManager(), speedType, (dialog, which) -> applySpeed(dialog, which));
    }

    private void showGainDialog() {
        int rate = Keeper2.getGain(TAG);
        // Any stored gain other than 5 or 10 preselects the twenty option.
        GainDialog.GainType gainType = rate == 5 ? GainDialog.GainType.GAIN_FIVE : rate == 10 ? GainDialog.GainType.GAIN_TEN : GainDialog.GainType.GAIN_TWENTY;
        GainDialog.newInstance(getSupportFragmentManager(), gainType, (which, type) -> applyGain(which, type));
    }

    /**
     * The deletion runs only if the user confirms; cancelling does nothing.
     */
    public void confirmDelete(final String type, final long startTime) {
        showConfirmDialog(getString(R.string.delete_confirm_title), getString(R.string.delete_data_is_unrecoverable),
                getString(R.string.delete), getString(R.string.cancle), new Runnable() {
                    @Override
                    public void run() {
                        deleteData(type, startTime);
                    }
                }, null, TAG + "-Remove");
    }

    /**
     * Refuses to start without a connection. Otherwise asks the view model to delete the record
     * identified by type and the start time in seconds, e.g. 1 700 000 123 ms becomes 1 700 000.
     */
    public void deleteData(String type, final long startTime) {
        if (!NetworkUtils.isConnected(this)) {
            showToastResId(R.string.data_delete_fail_since_net_unavailable);
            return;
        }

        ViewModelProviders.of(this).get(EcgHistoryViewModel.class).deleteRecord(type, startTime / 1000)
                .subscribe(new SingleObserver<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        AppLogger.logDebug(TAG, "onSubscribe, disposable:" + d);
                        showLoading(getString(R.string.deleting));
                    }

                    @Override
                    public void onSuccess(Boolean isSuccess) {
                        AppLogger.logDebug(TAG, "onSuccess: " + isSuccess);
                        if (isSuccess) {
                            showToastResId(R.string.data_delete_success);
                            // Result code 200 tells the opening screen the record is gone before
                            // this screen closes; the loading dialog is still dismissed
                            // afterwards.
                            setResult(200);
                            finish();
                        } else {
                            showToastResId(R.string.data_delete_fail);
                        }
                        dismissLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToastResId(R.string.data_delete_fail);
                        dismissLoading();
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_speed:
                showSpeedDialog();
                break;
            case R.id.button_gain:
                showGainDialog();
                break;
            case R.id.button_filter:
                showFilterDialog();
                break;
            case R.id.button_export:
                exportPdf();
                break;
            // Deletes by the session type and start timestamp taken from the Intent.
            case R.id.tv_delete:
                confirmDelete(type, startTimestamp);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_history_detail);
        initViews();
        Intent intent = getIntent();
        title = intent.getStringExtra("param_title");
        fileNames = intent.getStringArrayExtra("param_filenames");
        // Both timestamps fall back to the current time when the extra is missing, which gives a
        // zero-length range.
        startTimestamp = intent.getLongExtra("param_timestamp", System.currentTimeMillis());
        endTimestamp = intent.getLongExtra("param_end_time", System.currentTimeMillis());
        rawDataUrls = intent.getStringArrayExtra("param_raw_data_urls");
        type = intent.getStringExtra("param_type");
        AppLogger.logDebug(TAG, "mStartTime=" + startTimestamp + ", mRawDataUrls=" + Arrays.toString(rawDataUrls)
                + ", mFileNames=" + Arrays.toString(fileNames));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && title != null) {
            actionBar.setTitle(title);
        }

        startEndTimeView.setText(getString(R.string.start_end_time, DateUtils.formatDate(startTimestamp, "HH:mm:ss"),
                DateUtils.formatDate(endTimestamp, "HH:mm:ss")));

        // Probe-type sessions show no delete action.
        if (MeasureContentType.isProbe(type)) {
            deleteButton.setVisibility(View.GONE);
        }

        // Started before setupRecycler, since every bound chart is given this thread.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        setupRecycler();
        healthCare = HealthcareManager.getInstance().getHealthCare();
        // The first load always filters. The load is started before the Keeper2 defaults below are
        // written, but its paging and chart binding run on the UI thread only after onCreate
        // returns, so they read these values.
        filterEnabled = true;
        new LoadEcgTask().execute();

        // Each opening resets this screen's gain, speed, band (0.67–40.0) and filter switch to
        // defaults, so choices from an earlier visit are not kept.
        Keeper2.setGain(10, TAG);
        Keeper2.setSpeedFactor(25f, TAG);
        Keeper2.setLowFreq(67, TAG);
        Keeper2.setHighFreq(4000, TAG);
        Keeper2.setFilter(true, TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets already queued chart messages finish before the thread stops.
        handlerThread.quitSafely();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored filter switch and band to HealthCare, e.g. 67 and 4000 become 0.67
        // and 40.0, and refreshes the gain and speed labels, which are not set anywhere else at
        // startup.
        filterEnabled = Keeper2.getFilter(TAG);
        healthCare.setFRcoef(Keeper2.getLowFreq(TAG) * 0.01f, Keeper2.getHighFreq(TAG) * 0.01f);

        gainValue.setText(getString(R.string.gain_value, Keeper2.getGain(TAG)));
        speedValue.setText(getString(R.string.speed_value, formatFloat(Keeper2.getSpeedFactor(TAG))));
    }
}
