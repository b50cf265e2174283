/*
 * Writes debug, info and warning lines to logcat under the tag "app.ble". Each line is prefixed
 * with the simple class name and method name of whoever called the public method. Arguments pass
 * through stringOf, so byte arrays appear as hex pairs instead of array identities.
 */
package app.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Logcat output for the BLE layer, tagged with the calling method.
 */
public final class Logger {
    public static final String TAG = "app.ble";

    private Logger() {
    }

    private static String caller() {
        // Frame 0 is caller() itself, frame 1 is the public Logger method and frame 2 is its
        // caller. caller() must therefore be called directly from a public Logger method, or it
        // names the wrong frame.
        StackTraceElement e = new Exception().getStackTrace()[2];
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ": ";
    }

    /** Logs the arguments; (tag, message, int, level char) logs the message at that level. */
    public static String log(Object... args) {
        // The four-argument form ending in a Character skips the caller prefix and the "app.ble"
        // tag, and args[2] is never read. Any char other than 'w' logs at debug level.
        if (args.length == 4 && args[3] instanceof Character) {
            String msg = String.valueOf(args[1]);
            if ((Character) args[3] == 'w') Log.w(String.valueOf(args[0]), msg);
            else Log.d(String.valueOf(args[0]), msg);
            return msg;
        }
        String msg = caller() + argsString(args);
        Log.d(TAG, msg);
        return msg;
    }

    public static void logArgs(Object[] args) {
        Log.d(TAG, caller() + argsString(args));
    }

    public static void debug(String msg) {
        Log.d(TAG, caller() + msg);
    }

    public static void info(String msg) {
        Log.i(TAG, caller() + msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, caller() + msg);
    }

    /** Logs a warning with the caller when a condition that should hold does not. */
    public static void check(boolean condition) {
        if (!condition) Log.w(TAG, caller() + "check failed");
    }

    public static void logValues(byte[] values) {
        Log.d(TAG, caller() + bytesToString(values));
    }

    /** Hex pairs separated by spaces; "null" for null. */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            // A negative byte formats as its unsigned value, so {1, -1} gives "01 ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static String stringOf(Object o) {
        return o instanceof byte[] ? bytesToString((byte[]) o) : String.valueOf(o);
    }

    public static void trace() {
        Log.d(TAG, caller());
    }

    public static void close(Object... args) {
        Log.d(TAG, caller() + "close " + argsString(args));
    }

    private static String argsString(Object[] args) {
        // A null array, as from log((Object[]) null), prints "null" instead of throwing.
        if (args == null) return "null";
        Object[] s = new Object[args.length];
        for (int i = 0; i < args.length; i++) s[i] = stringOf(args[i]);
        return Arrays.toString(s);
    }
}
