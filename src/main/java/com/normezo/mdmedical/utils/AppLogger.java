/*
 * Static logging helper that prefixes each Logcat message with the calling class, method and line,
 * and can append info messages to a size-capped text file. init sets the file path, the current
 * level and the file switch; until it runs, file output is skipped because the path is null. The
 * level checks gate Logcat only: errors print at any level above off, warnings at verbose or info,
 * and info and debug only at verbose, while logInfo's file write depends on fileLoggingEnabled
 * alone.
 */
package com.normezo.mdmedical.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {
    public static int LEVEL_OFF = -1;
    public static int LEVEL_VERBOSE = 0;
    public static int LEVEL_INFO = 1;
    public static int LEVEL_WARN = 2;

    private static String logFilePath;

    public static int currentLevel = LEVEL_VERBOSE;
    public static boolean fileLoggingEnabled = true;

    /**
     * Index into the stack of getCallerTag's own exception: 0 is getCallerTag, 1 is the public log
     * method, and 2 is whoever called that method, so adding another wrapping layer would shift
     * the reported caller.
     */
    public static int CALLER_STACK_DEPTH = 2;

    /**
     * In bytes, 20 * 1024 * 1024 = 20,971,520; a file longer than this is deleted before the next
     * write.
     */
    private static int MAX_LOG_FILE_SIZE = 20 * 1024 * 1024; //20MB

    private static boolean verboseEnabled = true;

    private static boolean debugEnabled = true;

    private static boolean warnEnabled = true;

    private static boolean errorEnabled = true;

    private static String getCallerTag() {
        StackTraceElement caller = new Exception().getStackTrace()[CALLER_STACK_DEPTH];
        String clsName = caller.getClassName();
        return "<" + clsName.substring(clsName.lastIndexOf(".") + 1) + ":" +
                caller.getMethodName() + ":" + caller.getLineNumber() + "> ";
    }

    public static void logError(String tag, String text) {
        if (currentLevel > LEVEL_OFF) {
            Log.e(tag, getCallerTag() + text);
        }
    }

    public static void logError(String tag, String text, Throwable throwable) {
        if (currentLevel > LEVEL_OFF) {
            Log.e(tag, getCallerTag() + text, throwable);
        }
    }

    public static void setAllEnabled(boolean enabled) {
        verboseEnabled = enabled;
        debugEnabled = enabled;
        warnEnabled = enabled;
        errorEnabled = enabled;
    }

    public static void init(boolean setEnabled, boolean setLoggingToFileEnabled, String logPath) {
        // Runs on every init when the file is present; the boolean result of delete is not
        // checked, so a failed delete goes unnoticed.
        File legacyFile = new File(Environment.getExternalStorageDirectory() + "/mili_log.txt");
        if(legacyFile.exists()) {
            legacyFile.delete();
        }
        logFilePath = logPath + "/mdmedical_log.txt";
        // Disabled means LEVEL_OFF, which silences every Logcat method here; enabling always
        // resets to verbose rather than to any level set earlier.
        currentLevel = setEnabled ? LEVEL_VERBOSE : LEVEL_OFF;

        setAllEnabled(setEnabled);

        fileLoggingEnabled = setLoggingToFileEnabled;
    }

    private static String getTimestamp() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return formatter.format(new Date());
    }

    public static void writeToFile(String tag, String text) {
        // Does nothing before init has set a path or while file logging is off.
        if (!fileLoggingEnabled || logFilePath == null) {
            return;
        }
        File file = new File(logFilePath);
        // Rotation is by deletion: the old contents are dropped and opening in append mode on the
        // now missing file starts a new one.
        if (file.exists() && file.length() > MAX_LOG_FILE_SIZE) {
            file.delete();
        }
        FileWriter writer = null;
        // IOExceptions, such as a missing directory, are swallowed so a failed file write does not
        // reach the caller.
        try {
            writer = new FileWriter(file, true);
            writer.write(getTimestamp() + "  " + tag + "  " + text + "\n");
            writer.close();
        } catch (IOException ignored) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void logInfo(String tag, String text) {
        if (currentLevel > LEVEL_OFF) {
            if (currentLevel < LEVEL_INFO) {
                Log.i(tag, getCallerTag() + text);
            }
        }
        // The file copy is written whatever currentLevel is, and it carries a timestamp and the
        // tag instead of the caller prefix.
        writeToFile(tag, text);
    }

    public static void logDebug(String tag, String text) {
        if (currentLevel > LEVEL_OFF) {
            if (currentLevel < LEVEL_INFO) {
                Log.i(tag, getCallerTag() + text);
            }
        }
    }

    public static void logWarn(String tag, String text) {
        if (currentLevel > LEVEL_OFF) {
            if (currentLevel < LEVEL_WARN) {
                Log.w(tag, getCallerTag() + text);
            }
        }
    }
}
