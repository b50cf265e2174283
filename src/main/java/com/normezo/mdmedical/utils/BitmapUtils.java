/*
 * Holds two bitmap helpers: one hands back the avatar file path, the other saves a Bitmap as a
 * JPEG file.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public BitmapUtils() {
    }

    /**
     * Delegates to FileUtils.getAvatarPath, so uid 7 gives "<files dir>/avatar_7.jpg".
     */
    public static String formatFileSize(Context ctx, long uid) {
        return FileUtils.getAvatarPath(ctx, uid);
    }


    public static void saveBitmap(Bitmap bitmap, String bitName) {
        File file = new File(bitName);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; a false result becomes an exception so the
            // catch below deletes the half-written file, and no error reaches the caller.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                throw new IOException("Bitmap compression failed: " + bitName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
}
