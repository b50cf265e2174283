/*
 * Renders ECG samples into a multi-page PDF on a background AsyncTask and reports the file through
 * PdfResultCallback. getPdfPath builds a destination path that generatePdf can take. On API 19 and
 * up, generatePdf starts PdfRenderTask; on older versions it reports ApiNotSupportedException at
 * once. Inside the task, renderPages cuts the sample list into pages of 14000 samples and draws a
 * header on the first page. For each page, drawGrid paints the paper grid and drawWaveform then
 * traces the samples row by row on the same canvas. saveDocument writes the PDF, and onPostExecute
 * delivers the file or the stored exception.
 */
package com.normezo.mdmedical.pdf;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextPaint;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * PdfDocument needs API 19, which is why generatePdf checks the runtime version before it starts
 * the task.
 */
@TargetApi(19)
public class EcgPdfExporter {

    /**
     * Returns an absolute path in the app-specific external files directory. It returns null when
     * the write permission is not granted or external storage is not mounted, and both cases log
     * the same message. getStartTime() is treated as seconds, hence the multiplication by 1000
     * before formatting as milliseconds.
     */
    public static String getPdfPath(Context context, UploadRequest report) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        int permission = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName);
        String rName = "";
        // The person's name goes into the file name only when the report allows personal info.
        if(report.getShowPersonalInfo()){
            rName = report.getName() + context.getString(R.string.pdf_of);
        }else{
            rName = "";
        }
        DateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
        String time = dataFormat.format(report.getStartTime() * 1000L);
        String fileName = rName + context.getString(R.string.pdf_ecg_data) + time + ".pdf";
        if (permission == PackageManager.PERMISSION_GRANTED) {
            AppLogger.logDebug("EcgReportPrint", "write granted");
            try {
                // Only a mounted state yields a path; any exception here is printed and falls
                // through to the null return.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File exterFile = context.getExternalFilesDir(null);
                    File destFile = new File(exterFile, fileName);
                    return destFile.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppLogger.logInfo("EcgReportPrint","write NO granted--pdf");
        return null;
    }

    /**
     * The result always arrives through the callback, never as a return value: asynchronously via
     * the task, or synchronously from this call on API levels below 19.
     */
    public static final void generatePdf(UploadRequest report, String filePath, PdfResultCallback callback) {
        if (Build.VERSION.SDK_INT >= 19) {
            new PdfRenderTask(report, filePath, callback).execute(new Void[0]);
        } else {
            AppLogger.logInfo("EcgReportPrint","Generate PDF is not available for your android version.");
            callback.onError(new ApiNotSupportedException("Generate PDF is not available for your android version."));
        }
    }

    /**
     * Example: 3725 s gives hour 1, then remainder 125 gives minute 2 and second 5, i.e. "1 <hour>
     * 2 <minute> 5 <second>" with localized units. Once a larger unit is shown the smaller ones
     * follow, so 3600 prints hour 1, minute 0 and second 0. An input of 0 yields an empty string.
     */
    private static String formatDuration(Context context, long timeInSecond) {
        String time = "";

        int hourUnit = 60 * 60;
        int minuteUnit = 60;
        long remainTime = timeInSecond;

        //hour
        int hour = (int) (remainTime / hourUnit);
        if (hour > 0) {
            time += hour + " " + context.getString(R.string.hour_length) + " ";
        }

        //minute
        remainTime %= hourUnit;
        int minute = (int) (remainTime / minuteUnit);
        if (hour > 0 || minute > 0) {
            time += minute + " " + context.getString(R.string.minute_length) + " ";
        }

        //second
        remainTime %= minuteUnit;
        int second = (int) remainTime;
        if (hour > 0 || minute > 0 || second > 0) {
            time += second + " " + context.getString(R.string.second_length);
        }

        return time;
    }

    /**
     * Raw, untyped AsyncTask. doInBackground renders and saves the PDF, keeping any exception in
     * the exception field. onPostExecute then hands the file or that exception to the callback on
     * the UI thread.
     */
    private static class PdfRenderTask extends AsyncTask {
        private PdfResultCallback callback;
        private String filePath;
        private UploadRequest report;
        /**
         * Set by createPdfFile on failure and read by deliverResult when no file was produced.
         */
        private Exception exception;
        // samples drawn per row
        private int gridLengthPerSecond = 1750;
        // horizontal pixels per sample
        private float multiXtimes = 1.1811286F;

        public PdfRenderTask(UploadRequest report, String filePath, PdfResultCallback callback) {
            this.report = report;
            this.filePath = filePath;
            this.callback = callback;
        }

        //draw grid
        private void drawGrid(int page, int totalPage, Canvas canvas, Paint p, int startX, int startY, int fragments) {

            // Draws the grid for a number of rows equal to fragments, each 413 px tall, from
            // (startX, startY) in three layers. These are 11.8 px small cells, 59 px big cells
            // (five small each), and 4 px lines every 295 px across and every 413 px down. Width
            // is fixed at 175 small cells = 35 big cells = 7 × 295 = 2065 px; height follows
            // fragments.
            p.setColor(Color.parseColor("#DEDEDE"));

            p.setStrokeWidth(1F);
            // Each row is 35 small cells tall (35 × 11.8 = 413 px), plus one closing line; for
            // example 4 rows give 141 horizontal lines.
            int smallRow = fragments * 5 * 7 + 1;
            // small cells of 11.8 px
            for (int i = 0; i < 176; i++) {
                canvas.drawLine(startX + i * 11.8F, startY, startX + i * 11.8F, startY + (smallRow - 1) * 11.8F, p);
            }
            for (int i = 0; i < smallRow; i++) {
                canvas.drawLine(startX, startY + i * 11.8F, startX + 175 * 11.8F, startY + i * 11.8F, p);
            }

            // big cells of 59 px
            p.setStrokeWidth(2F);
            int bigRow = fragments * 7 + 1;
            for (int i = 0; i < 36; i++) {
                canvas.drawLine(startX + i * 59F, startY, startX + i * 59F, startY + (bigRow - 1) * 59F, p);
            }
            for (int i = 0; i < bigRow; i++) {
                canvas.drawLine(startX, startY + i * 59F, startX + 35 * 59F, startY + i * 59F, p);
            }

            p.setStrokeWidth(4F);

            float lastBottom = 0;
            int bigRow_h = fragments+1;
            // The thick verticals at 295 px split each row into 7 columns, one per second of
            // waveform (250 samples at about 1.181 px each).
            for (int i = 0; i < 8; i++) {
                canvas.drawLine(startX + i * 295F, startY, startX + i * 295F, startY + (bigRow_h - 1) * 413F, p);
            }

            TextPaint tempP = new TextPaint();
            tempP.setTextSize(32);
            tempP.setColor(Color.parseColor("#8A8A8F"));

            // each row covers 7 seconds, labelled with the elapsed seconds at its end
            for (int i = 0; i < bigRow_h; i++) {
                float bottom = startY + i * 413F;
                canvas.drawLine(startX, bottom, startX + 7 * 295F, bottom, p);
                if(i != 0) {
                    // The label gives the second at the row's end, counted across pages of 56 s
                    // each, so page 2, row 3 reads 56 + 21 = 77s. The top line (i = 0) gets no
                    // label.
                    canvas.drawText(((page - 1) * 56 + i * 7 + "s"), startX + 7 * 295F + 10F, bottom, tempP);
                }
                lastBottom = bottom;
            }

            tempP.setTextSize(32);
            tempP.setColor(Color.parseColor("#8A8A8F"));
            // The page number sits 40 px under the last thick line; pdf_page is a format string
            // that takes the page and the total.
            canvas.drawText(String.format(report.getContext().getString(R.string.pdf_page), page, totalPage), 1570F, lastBottom + 40F, tempP);
            // reference pulse on the first page
            if (page == 1) {
                p.setStrokeWidth(3F);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(Color.parseColor("#000000"));

                // The code translates, draws and translates back so that the canvas origin is
                // unchanged for drawWaveform, which adds its own translations. The pulse is 118 px
                // high, the same scale drawWaveform uses for a sample value of 1, and 118 px wide
                // (two big cells).
                canvas.translate(237.5F, 566F);
                // There is no moveTo, so the path starts at the translated origin.
                Path t = new Path();
                t.lineTo(29.5F, 0);
                t.lineTo(29.5F, -118F);
                t.lineTo(88.5F, -118F);
                t.lineTo(88.5F, 0);
                t.lineTo(118F, 0);
                canvas.drawPath(t, p);
                canvas.translate(-237.5F, -566F);
            }
        }

        /**
         * Cuts report.getValues() into pages of 8 rows × 7 s × 250 samples = 14000 samples and
         * draws each as a 2479 × 3980 page. Page count is ceil(ceil(len / 250) / 56). For example,
         * 20000 samples give 80 s and 2 pages. The first page is full with 8 rows; the second
         * holds samples 14000 to 20000 in ceil(6000 / 1750) = 4 rows. With no samples, no page is
         * started.
         */
        private void renderPages(PdfDocument pdfDocument) {
            List<Float> allSamples = report.getValues();
            int len = allSamples.size();
            //数据长度
            int sampleSeconds = (int) Math.ceil(len / 250F);
            // The duration in the header comes from getSampleCount(), not from the list length
            // used for paging.
            int totalTimes = (int) Math.ceil(report.getSampleCount() / 250F);
            //全屏的数据页数
            int totalPage_temp = (int) Math.ceil(sampleSeconds / 56F);
            Paint p = new Paint();
            for (int page = 0; page < totalPage_temp; page++) {
                // Each page slices 8 * 7 * 250 = 14000 samples (its 8 rows of 7 s). For example,
                // page 1 starts at sample 14000.
                int preIndex = page * 8 * 7 * 250;
                // Samples left from this page's first index; this decides whether the page is full
                // or is the last, partial one.
                int lastIndex = len - page * 8 * 7 * 250;
                int start = preIndex;
                int end = 0;
                int fragments = 0;
                if (lastIndex < 8 * 7 * 250 && lastIndex > 0) {
                    start = preIndex;
                    end = preIndex + lastIndex;
                    fragments = (int) Math.ceil(lastIndex / 1750F);
                }
                if (lastIndex >= 8 * 7 * 250) {
                    start = preIndex;
                    end = preIndex + (8 * 7 * 250);
                    fragments = 8;
                }
                if (lastIndex < 0) {
                    start = preIndex;
                    end = preIndex + 8 * 7 * 250 + lastIndex;
                    fragments = (int) Math.ceil((8 * 7 * 250 + lastIndex) / 1750F);
                }
                // subList returns a view on allSamples, so that list must not be structurally
                // changed while the pages are rendered.
                List<Float> data = allSamples.subList(start, end);
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(2479, 3980, (page + 1)).create();
                PdfDocument.Page pageData = pdfDocument.startPage(pageInfo);
                Canvas canvas = pageData.getCanvas();
                int startY;

                // Only the first page carries the header block, so its grid starts lower (430
                // instead of 200).
                if (page == 0) {
                    startY = 430;
                    TextPaint textPaint = new TextPaint();
                    textPaint.setColor(Color.parseColor("#000000"));
                    textPaint.setTextSize(40F);
                    textPaint.setFakeBoldText(true);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    String dateString = dateFormat.format(new Date(report.getStartTime() * 1000L));
                    canvas.drawText(dateString, 208, 133, textPaint);

                    Rect bound = new Rect();

                    textPaint.getTextBounds(dateString, 0, dateString.length(), bound);
                    // The height of the date text sets the baseline of the second header line
                    // below.
                    int textHeight = bound.height();

                    textPaint.setColor(Color.parseColor("#000000"));
                    String result = report.getContext().getString(R.string.pdf_gain);
                    Rect bounds = new Rect();
                    textPaint.setFakeBoldText(true);
                    textPaint.getTextBounds(result, 0, result.length(), bounds);
                    int textWidth = bounds.width();
                    canvas.drawText(result, 923, 133, textPaint);

                    textPaint.setFakeBoldText(false);
                    String value = report.getContext().getString(R.string.pdf_gain_value);
                    textPaint.setColor(Color.parseColor("#8A8A8F"));
                    // Each value is placed after its label's measured width plus a small gap, in a
                    // lighter gray than the label.
                    canvas.drawText(value, textWidth + 928 + 10, 133, textPaint);

                    textPaint.setColor(Color.parseColor("#000000"));
                    textPaint.setFakeBoldText(true);
                    result = report.getContext().getString(R.string.pdf_duration);
                    bounds = new Rect();
                    textPaint.getTextBounds(result, 0, result.length(), bounds);
                    int tempH = bounds.height();
                    textWidth = bounds.width();
                    // The second line sits 20 px plus one text height below the first line, which
                    // is at 133.
                    float durationY = textHeight + 153;
                    canvas.drawText(result, 208, durationY, textPaint);

                    //运行时间
                    textPaint.setColor(Color.parseColor("#8A8A8F"));
                    textPaint.setFakeBoldText(false);
                    // totalTimes is the sample count in whole seconds, rounded up.
                    value = formatDuration(report.getContext(), totalTimes);
                    canvas.drawText(value, textWidth + 230 + 10, durationY, textPaint);

                    //走纸速度
                    textPaint.setColor(Color.parseColor("#000000"));
                    result = report.getContext().getString(R.string.pdf_speed);
                    bounds = new Rect();
                    textPaint.setFakeBoldText(true);
                    textPaint.getTextBounds(result, 0, result.length(), bounds);
                    textWidth = bounds.width();
                    canvas.drawText(result, 923, durationY, textPaint);

                    textPaint.setFakeBoldText(false);
                    value = report.getContext().getString(R.string.pdf_speed_value);
                    textPaint.setColor(Color.parseColor("#8A8A8F"));
                    canvas.drawText(value, textWidth + 928 + 10, durationY, textPaint);

                    //分段时间
                    textPaint.setColor(Color.parseColor("#000000"));
                    result = report.getContext().getString(R.string.pdf_segment_time);
                    bounds = new Rect();
                    textPaint.setFakeBoldText(true);
                    textPaint.getTextBounds(result, 0, result.length(), bounds);
                    textWidth = bounds.width();
                    // The third and fourth header lines each step down by one more height of the
                    // duration label (tempH), with offsets 173 and 193.
                    float segmentY = tempH + 173 + tempH;
                    canvas.drawText(result, 208, segmentY, textPaint);

                    textPaint.setFakeBoldText(false);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    String timeString = timeFormat.format(new Date(report.getStartTime() * 1000L));
                    Rect tbounds = new Rect();
                    textPaint.getTextBounds(timeString, 0, timeString.length(), tbounds);
                    tbounds.width();
                    textPaint.setColor(Color.parseColor("#8A8A8F"));
                    canvas.drawText(timeString, textWidth + 230 + 10, segmentY, textPaint);

                    //低频过滤
                    textPaint.setColor(Color.parseColor("#000000"));
                    result = report.getContext().getString(R.string.pdf_low_freq);
                    bounds = new Rect();
                    textPaint.setFakeBoldText(true);
                    textPaint.getTextBounds(result, 0, result.length(), bounds);
                    textWidth = bounds.width();
                    canvas.drawText(result, 923, segmentY, textPaint);

                    textPaint.setFakeBoldText(false);
                    value = report.getContext().getString(R.string.pdf_low_freq_value);
                    textPaint.setColor(Color.parseColor("#8A8A8F"));
                    // This x is kept so the high-frequency value drawn later lines up with the
                    // low-frequency value.
                    float filterValueX = textWidth + 928 + 10;
                    canvas.drawText(value, filterValueX, segmentY, textPaint);

                    int infoY = tempH + 193 + tempH + tempH;
                    textPaint.setColor(Color.parseColor("#000000"));
                    result = report.getContext().getString(R.string.pdf_height);
                    textPaint.setFakeBoldText(true);

                    textPaint.setFakeBoldText(false);

                    value = report.getHeight() + " cm";
                    if(!report.getShowPersonalInfo()) {
                        value = "--";
                    }
                    textPaint.measureText(value);
                    textPaint.setColor(Color.parseColor("#8A8A8F"));

                    textPaint.setColor(Color.parseColor("#000000"));
                    textPaint.setFakeBoldText(true);
                    result = report.getContext().getString(R.string.pdf_weight);

                    textPaint.setFakeBoldText(false);
                    value = report.getWeight() + " kg";
                    if(!report.getShowPersonalInfo()) {
                        value = "--";
                    }
                    textPaint.setColor(Color.parseColor("#8A8A8F"));

                    textPaint.setColor(Color.parseColor("#000000"));
                    textPaint.setFakeBoldText(true);
                    result = report.getContext().getString(R.string.pdf_age);

                    textPaint.setFakeBoldText(false);
                    value = report.getAge() + "";
                    if(!report.getShowPersonalInfo()) {
                        value = "--";
                    }
                    textPaint.setColor(Color.parseColor("#8A8A8F"));

                    //高频过滤
                    textPaint.setColor(Color.parseColor("#000000"));
                    result = report.getContext().getString(R.string.pdf_high_freq);
                    textPaint.setFakeBoldText(true);
                    canvas.drawText(result, 923, infoY, textPaint);

                    textPaint.setFakeBoldText(false);
                    value = report.getContext().getString(R.string.pdf_high_freq_value);
                    textPaint.setColor(Color.parseColor("#8A8A8F"));
                    canvas.drawText(value, filterValueX, infoY, textPaint);

                    // The app icon is scaled into an 88 × 88 box at (1874, 136); if decoding
                    // returns null, the icon is simply skipped.
                    Bitmap resource  = BitmapFactory.decodeResource(report.getContext().getResources(), R.drawable.app_icon);
                    RectF byWholeSrc = new RectF(1874, 64 + 72, 1874 + 88, 64 + 72 + 88);
                    if (resource != null) {
                        canvas.drawBitmap(resource, null, byWholeSrc, p);
                    }

                    textPaint.setTextSize(68);
                    report.getContext().getString(R.string.pdf_gain_and_speed);

                    textPaint.setTextSize(32);
                    textPaint.setColor(Color.parseColor("#8A8A8F"));

                } else {
                    startY = 200;
                }
                // drawGrid must run before drawWaveform, because drawWaveform leaves the page
                // canvas translated and the grid relies on an untranslated origin. Both start at x
                // = 208.
                drawGrid(page + 1, totalPage_temp, canvas, p, 64 + 144, startY, fragments);
                drawWaveform(data, p, canvas, 64 + 144, startY);

                // Each page must be finished before the next startPage call.
                pdfDocument.finishPage(pageData);
            }

        }

        /**
         * Draws data as one Path per 1750-sample row. The canvas moves to the grid origin, then
         * down 236 px for the first row and 413 px for each later row. This puts each baseline 236
         * px below its row's top. Values are clamped to [-1.5, 2] and scaled by 118 px. So +2
         * reaches exactly the row's top (236 px up) and -1.5 its bottom (177 = 413 - 236). The
         * translations are never undone.
         */
        private void drawWaveform(List<Float> data, Paint p, Canvas canvas, int startX, int startY) {
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.ROUND);

            p.setStrokeWidth(3F);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.parseColor("#000000"));
            canvas.translate(startX, startY);

            int len = data.size();
            // For example, 6000 samples give ceil(3.43) = 4 rows, the last one with 750 samples.
            int sectionCount = (int) Math.ceil(len / (float) gridLengthPerSecond);
            for (int multiSection = 0; multiSection < sectionCount; ++multiSection) {
                int lastLen = len - multiSection * gridLengthPerSecond;
                int start = multiSection * gridLengthPerSecond;
                int end = 0;
                if (lastLen > 0 && lastLen < gridLengthPerSecond) {
                    end = start + lastLen;
                }
                if (lastLen >= gridLengthPerSecond) {
                    end = start + gridLengthPerSecond;
                }
                if (lastLen < 0) {
                    end = start + gridLengthPerSecond + lastLen;
                }

                List<Float> subLst = data.subList(start, end);
                // There is no moveTo, so each path starts on the baseline at x = 0 and its first
                // segment runs from there to the first sample.
                Path sp = new Path();

                if (multiSection == 0) {
                    canvas.translate(0, 236);
                } else {
                    canvas.translate(0, 413);
                }

                int count = subLst.size();

                float item = 0F;
                for (int j = 0; j < count; ++j) {
                    item = subLst.get(j);
                    // clamp to the drawable range
                    if (item > 2F) {
                        item = 2F;
                    }
                    if (item < -1.5F) {
                        item = -1.5F;
                    }
                    item =  118 * item;
                    // x advances about 1.181 px per sample, so 1750 samples span about 2067 px
                    // across the 2065 px grid. y is negated because canvas y grows downward.
                    sp.lineTo(j * multiXtimes, -item);
                }
                canvas.drawPath(sp, p);
            }
        }

        /**
         * Writes to filePath, or to a new temp file in the default temp directory, named by the
         * current time, when no path is given. Missing parent directories are created, or
         * IllegalStateException is thrown. An existing file is deleted first; if deletion fails,
         * the stream overwrites it. After writing, both the stream and the document are closed.
         */
        private File saveDocument(PdfDocument pdfDocument) throws IOException {
            File file;
            if (filePath == null || filePath.isEmpty()) {
                file = File.createTempFile(Long.toString(System.currentTimeMillis()), ".pdf");
            } else {
                file = new File(filePath);
            }
            File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IllegalStateException("Couldn't create directory: " + dir);
            }
            // true when an old file is there and could not be deleted
            boolean stillExists = file.exists();
            if (stillExists) {
                stillExists = !file.delete();
            }
            FileOutputStream fos = null;
            try {
                if (stillExists || file.createNewFile()) {
                    fos = new FileOutputStream(file);
                    pdfDocument.writeTo(fos);
                    fos.close();
                    pdfDocument.close();
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                if (fos != null) {
                    fos.close();
                }
                throw e;
            }

        }

        /**
         * Runs on the background thread: render first, then save. Any exception, including the
         * IllegalStateException from directory creation, is kept in the exception field, and null
         * is returned.
         */
        protected File createPdfFile(Void... voids) {
            PdfDocument pdfDocument = null;
            File file = null;
            try {
                pdfDocument = new PdfDocument();
                this.renderPages(pdfDocument);
                file = saveDocument(pdfDocument);
            } catch (Exception e) {
                e.printStackTrace();
                this.exception = e;
            } finally {
                // The finally block releases the document on every path; an IllegalStateException
                // from close is only printed.
                if (pdfDocument != null) {
                    try {
                        pdfDocument.close();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            return file;
        }

        /**
         * Runs on the UI thread after the background work. A null file means failure, and onError
         * receives the stored exception.
         */
        protected void deliverResult(File file) {
            super.onPostExecute(file);
            if (file != null) {
                callback.onSuccess(file);
            } else {
                callback.onError(this.exception);
            }
        }

        /**
         * Bridges the raw AsyncTask signature to createPdfFile; the cast to Void[] relies on
         * generatePdf passing a Void array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return createPdfFile((Void[]) params);
        }

        /**
         * doInBackground only returns a File or null, so this cast holds.
         */
        @Override
        protected void onPostExecute(Object result) {
            deliverResult((File) result);
        }


    }

    /**
     * The message is kept only in mErrorMessage and is not passed to Exception, so getMessage()
     * returns null; only toString() shows the text.
     */
    private static class ApiNotSupportedException extends Exception {

        private String mErrorMessage;

        public ApiNotSupportedException(String errorMessage) {
            this.mErrorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return "APINotSupportedException{" +
                    "mErrorMessage='" + mErrorMessage + '\'' +
                    '}';
        }
    }

    /**
     * One of these methods is called for each generatePdf request. The call comes from
     * onPostExecute on the UI thread, or directly inside generatePdf below API 19.
     */
    public interface PdfResultCallback {
        void onSuccess(File file);

        void onError(Exception exception);
    }


}
