/*
 * Copies one file from the app's assets to a file-system path, replacing any file already there,
 * and reports success as a boolean instead of throwing.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {
    public AssetsUtils() {
    }

    /**
     * Returns true after the whole asset is written and flushed; any failure, such as a missing
     * asset or a parent folder that doesn't exist, is logged at info level and yields false.
     */
    public static boolean copyAssetFile(Context ctx, String assetFile, String outputFile) {
        File file = new File(outputFile);
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        boolean copied;
        try {
            if (file.exists()) {
                file.delete();
            }

            outputStream = new FileOutputStream(file);
            inputStream = ctx.getResources().getAssets().open(assetFile);
            // available() serves only this log line; the copy loop below reads until -1 and
            // doesn't depend on it.
            AppLogger.logDebug("AssetsUtils", assetFile + " length:" + inputStream.available());
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            copied = true;
        } catch (Exception e) {
            AppLogger.logInfo("AssetsUtils", "copyAssetFile() " + e.getMessage());
            copied = false;
            // The finally block below still runs after this return, so both streams are closed on
            // failure too.
            return copied;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }

        }

        return copied;
    }
}
