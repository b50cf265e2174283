/*
 * Appends timestamped text lines to a log file in the app's external files directory. Each write
 * call first rechecks permission and mount state through checkState, which also sets the target
 * file. It then queues the append on a single background thread, so lines land in call order
 * without blocking the caller.
 */
package com.normezo.passport.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RWFileHelper {

    private static final String TAG = "PanLog";
    public File EXTERNAL_STORAGE_DIR = null;
    private File LOG_FILE_NAME = null;
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private boolean ready;
    private Context mContext;

    public RWFileHelper(Context context){
        mContext = context;
    }

    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE is granted and external storage is mounted;
     * otherwise the content passed to write is dropped, not kept for later.
     */
    private  boolean  checkState(){
        int permission = mContext.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                mContext.getPackageName());
        if (permission == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG,"write granted");
            try {
                EXTERNAL_STORAGE_DIR = mContext.getExternalFilesDir(null);
                LOG_FILE_NAME = new File(EXTERNAL_STORAGE_DIR,"hm_pan.txt");
                ready = true;
                if (ready && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                    return  true;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        Log.d(TAG,"write NO granted");
        return  false;
    }

    public void write(final String content) {
        boolean checkState = checkState();
        if (!checkState)return;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {

                BufferedWriter writer = null;

                try {
                    // Append mode keeps earlier lines; the file is opened and closed once per
                    // line.
                    writer = new BufferedWriter(new FileWriter(LOG_FILE_NAME, true));
                    // Each line starts with a two-digit-year timestamp with milliseconds and a
                    // trailing space, and ends with a newline.
                    writer.write(new SimpleDateFormat("yy-MM-dd HH:mm:ss SSS ", Locale.US).format(new Date()) + content + "\n");
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);

                } finally {
                    // Closing flushes the buffered text; a failure to close is ignored.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            //DO NOTHING
                        }
                    }
                }
            }
        });
    }
}
