/*
 * Builds the paths of recordings, avatars and zips, writes sample lists as appended text, reads
 * them back as numbers, zips and deletes recording folders, and converts between files and URIs.
 * Every recording path starts from getAppRootPath(), so writers such as saveEcgSamples and readers
 * such as readFloatDataFromFile agree as long as callers pass the same folder and file names.
 * Zipping goes through the private zip helper, which checks only its first file before handing the
 * list to ZipUtils.zipFiles.
 */
package com.normezo.mdmedical.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.session.Keeper2;

import app.ble.data.AccelerometerData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The recording files, under getAppRootPath(): one folder per recording (or chest-probe group),
 * named by its start time in seconds, holding "<userId>-<seconds>-ecg.txt" (µV), "-ppg.txt" and
 * "-acc.txt" ("x,y,z"), one sample a line, and their zips "<userId>-<seconds>-ecg.zip" (ECG with
 * its PPG) and "-acc.zip".
 */
public class FileUtils {
    public FileUtils() {
    }

    /**
     * Reads the whole file into memory; any exception, including a missing file, gives null, while
     * a readable empty file gives an empty array.
     */
    public static byte[] readFileToBytes(String fileName) {
        File file = new File(fileName);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        DataOutputStream dos = null;

        int counts;

        try {
            fis = new FileInputStream(file);
            dos = new DataOutputStream(baos);
            byte[] buffer = new byte[1024];

            while ((counts = fis.read(buffer)) > 0) {
                dos.write(buffer, 0, counts);
            }

            dos.flush();
        } catch (Exception ignored) {
            // returns null when the file could not be read completely
            return null;
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ignored) {
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }

        }

        return baos.toByteArray();
    }

    public static String getAppRootPath() {
        // Taken from the application context's private files folder, giving "<files dir>/ecg".
        return ECGHealthApp.getAppContext().getFilesDir().getPath() + "/ecg";
    }

    public static String getAvatarPath(Context ctx, long uid) {
        return ctx.getFilesDir().getPath() + "/avatar_" + uid + ".jpg";
    }

    /**
     * For userId "42" and createdAt 1000 the name is "42-1000-ecg.txt".
     */
    public static String getEcgFileNameWithSuffix(String userId, long createdAt, String measureType) {
        return userId + "-" + createdAt + "-ecg.txt";
    }

    /**
     * For userId "42", fileDir "1000" and createdAt 1000 this gives "<root>/1000/42-1000-ecg.zip".
     */
    public static String getEcgZipPath(String userId, String fileDir, long createdAt) {
        return getAppRootPath() + "/" + fileDir + "/" + userId + "-" + createdAt + "-ecg.zip";
    }

    public static String getAccZipPath(String userId, DataCollection collection) {
        return getAppRootPath() + "/" + collection.realmGet$fileDir() + "/" + userId + "-"
                + collection.realmGet$createdAt() + "-acc.zip";
    }

    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    public static long getFileLength(File file) {
        // A missing file counts as 0 bytes.
        return file.exists() ? file.length() : 0;
    }

    /** Zips the recording's ECG file, with its PPG file when there is one; false without ECG. */
    public static boolean zipEcgData(DataCollection collection) {
        File ecg = new File(getAppRootPath() + "/" + collection.realmGet$fileName());
        // The PPG name is derived from the ECG one, so "f/42-1000-ecg.txt" becomes
        // "f/42-1000-ppg.txt"; ECG is added first because zip checks only the first file's
        // existence.
        File ppg = new File(ecg.getPath().replace("-ecg.txt", "-ppg.txt"));
        List<File> files = new ArrayList<>();
        files.add(ecg);
        if (ppg.exists()) {
            files.add(ppg);
        }
        // The zip path comes from the stored user ID, fileDir and createdAt, not from fileName, so
        // these must describe the same recording.
        return zip(files, getEcgZipPath(Keeper2.getUserId(), collection.realmGet$fileDir(),
                collection.realmGet$createdAt()));
    }

    public static boolean zipAccData(DataCollection collection) {
        String zipPath = getAccZipPath(Keeper2.getUserId(), collection);
        List<File> files = new ArrayList<>();
        // The text file sits beside the zip: "<root>/1000/42-1000-acc.zip" maps to
        // "<root>/1000/42-1000-acc.txt".
        files.add(new File(zipPath.replace("-acc.zip", "-acc.txt")));
        return zip(files, zipPath);
    }

    /**
     * Needs a non-empty list, since get(0) is read first; a missing first file gives false without
     * touching zipPath, and any other missing file makes zipFiles throw, which is caught and
     * reported as false. An existing zip at zipPath is overwritten.
     */
    private static boolean zip(List<File> files, String zipPath) {
        if (!files.get(0).exists()) {
            return false;
        }
        try {
            ZipUtils.zipFiles(files, new File(zipPath));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The samples of a file given relative to getAppRootPath(); empty when it can't be read. */
    public static List<Float> readFloatDataFromFile(String relativePath) {
        List<Float> values = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(getAppRootPath() + "/" + relativePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped; a line that isn't a number ends reading, and the values
                // parsed before it are still returned.
                if (!line.isEmpty()) {
                    values.add(Float.parseFloat(line));
                }
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return values;
    }

    public static void saveEcgSamples(List<EcgData> samples, String folder, String fileName) {
        StringBuilder text = new StringBuilder();
        for (EcgData sample : samples) {
            text.append(sample.getEcg()).append('\n');
        }
        append(text, folder, fileName);
    }

    public static void savePpgValues(List<PpgData> samples, String folder, String fileName) {
        StringBuilder text = new StringBuilder();
        for (PpgData sample : samples) {
            text.append(sample.getPpg()).append('\n');
        }
        append(text, folder, fileName);
    }

    public static void saveAccSamples(List<AccelerometerData> samples, String folder, String fileName) {
        StringBuilder text = new StringBuilder();
        for (AccelerometerData sample : samples) {
            text.append(sample.getAccX()).append(',').append(sample.getAccY()).append(',')
                    .append(sample.getAccZ()).append('\n');
        }
        append(text, folder, fileName);
    }

    /**
     * Appends rather than overwrites, so successive batches for the same file add lines in call
     * order; the folder is created on demand and a write failure is only printed.
     */
    private static void append(CharSequence text, String folder, String fileName) {
        File dir = new File(getAppRootPath(), folder);
        dir.mkdirs();
        try (Writer writer = new FileWriter(new File(dir, fileName), true)) {
            writer.append(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The ECG file name of a recording started at timeMillis (the old plot screen's). */
    public static String getEcgFileName(long timeMillis) {
        // Milliseconds become seconds by integer division, so 1500999 ms gives
        // "<userId>-1500-ecg.txt".
        return getEcgFileNameWithSuffix(Keeper2.getUserId(), timeMillis / 1000, "HEART");
    }

    public static void saveEcgIntData(int[] samples, String folder, String fileName) {
        StringBuilder text = new StringBuilder();
        for (int sample : samples) {
            text.append(sample).append('\n');
        }
        append(text, folder, fileName);
    }

    /** Zips a recording folder into "<folder>.zip" beside it. */
    public static boolean zipFolder(String folder) {
        List<File> files = new ArrayList<>();
        files.add(new File(getAppRootPath(), folder));
        return zip(files, getAppRootPath() + "/" + folder + ".zip");
    }

    public static void deleteAppFolder(String folder) {
        deleteRecursively(new File(getAppRootPath(), folder));
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; only the outcome for
     * the top file is returned.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean isFileNotEmpty(String path) {
        // A missing file has length 0, so it counts as empty just like a zero-byte one.
        return path != null && new File(path).length() > 0;
    }

    public static long getFolderSize(File file) {
        // listFiles is null for plain files and missing paths, which ends the recursion; a missing
        // path adds 0.
        File[] children = file.listFiles();
        if (children == null) {
            return getFileLength(file);
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /** Creates the file and its folders; with overwrite, an existing file is emptied first. */
    public static boolean createFileIfNotExists(File file, boolean overwrite) {
        try {
            if (file.exists() && overwrite) {
                file.delete();
            }
            // The file needs a parent path here; the result is true when the file already exists
            // or was just created.
            file.getParentFile().mkdirs();
            return file.exists() || file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static ArrayList<Double> readDoubleDataFromFile(String relativePath) {
        ArrayList<Double> values = new ArrayList<>();
        for (Float value : readFloatDataFromFile(relativePath)) {
            values.add(value.doubleValue());
        }
        return values;
    }

    /** The samples of the files one after the other; empty names are skipped. */
    public static ArrayList<Double> readDataFromFiles(String[] relativePaths) {
        ArrayList<Double> values = new ArrayList<>();
        for (String path : relativePaths) {
            // Null entries are skipped too; the values of the files follow each other in array
            // order, and a file that can't be opened adds nothing.
            if (path != null && !path.isEmpty()) {
                values.addAll(readDoubleDataFromFile(path));
            }
        }
        return values;
    }

    public static String getDownloadDirName() {
        // Returns the name of the standard downloads folder type, not a path.
        return Environment.DIRECTORY_DOWNLOADS;
    }

    /** A content URI of the app's FileProvider, for handing a file to another app. */
    public static Uri getFileUri(Context context, String path) {
        // The authority must match a FileProvider declared by the app, and the file must lie in a
        // path that provider exposes, otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "com.normezo.mdmedical.fileprovider", new File(path));
    }

    /** The file path of a picked picture; null when the provider names none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // For non-file URIs the path comes from the MediaStore DATA column; try-with-resources
        // skips closing a null cursor, which then yields null.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** HistoryDataActivity's sample for a record without a file: the app ships none in its assets. */
    public static ArrayList<Double> readDataFromAssets(Context context) {
        return new ArrayList<>();
    }
}
