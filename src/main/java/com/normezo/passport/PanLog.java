/*
 * A logging wrapper over android.util.Log that uses the tag "PanLog". Verbose and debug output
 * appear only when DEBUG is true; info and error are always logged, and errors are also written to
 * a file when ENABLE_LOG_FILE is set and init has created RWFileHelper. buildMessage adds the
 * thread id and the caller's class and method to each message.
 */
package com.normezo.passport;

import android.content.Context;
import android.util.Log;

import com.normezo.passport.utils.RWFileHelper;

import java.util.Locale;

public class PanLog {
	private static final String TAG = "PanLog";
	/**
	 * Computed once, when the class loads, from the system log level for this tag; since the field
	 * is public and not final, code can also change it later.
	 */
	public static boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);
	public static boolean ENABLE_LOG_FILE = false;

	private static volatile RWFileHelper mRWFileHelper;

	private static String buildMessage(String format, Object... args) {
        try {
            // When args is null, format is used as it is. Locale.US keeps number formatting the
            // same on every device.
            String msg = (args == null) ? format : String.format(Locale.US, format, args);
            StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
            String caller = "<unknown>";
            // Walk up the stack looking for the first caller outside of PanLog.
            // It will be at least two frames up, so start there.
            for (int i = 2; i < trace.length; i++) {
                Class<?> clazz = trace[i].getClass();
                if (!clazz.equals(PanLog.class)) {
                    String callingClass = trace[i].getClassName();
                    // Example: com.normezo.passport.Configs$WechatConfig becomes
                    // Configs$WechatConfig after the first cut and WechatConfig after the second.
                    callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                    callingClass = callingClass.substring(callingClass.lastIndexOf('$') + 1);

                    caller = callingClass + "." + trace[i].getMethodName();
                    break;
                }
            }
            // Gives, for example, "[12] Configs.getDomain: text".
            return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(), caller, msg);
        }catch (Exception e){
            e.printStackTrace();
            // If formatting throws, for example because args do not match the placeholders, the
            // raw format string is logged instead.
            return format;
        }
    }

	/**
	 * synchronized so that calls from several threads reach the helper one at a time. Before init,
	 * or while file logging is off, this does nothing.
	 */
	public static synchronized void write(String msg){
		if(ENABLE_LOG_FILE && mRWFileHelper != null)
			mRWFileHelper.write(msg);
	}

	public static boolean isLoggable(){
		return DEBUG;
	}

	public static void v(String message) {
		if (isLoggable()) {
			// Passing the message through "%s" means any % signs in it are not read as format
			// specifiers.
			Log.v(TAG, buildMessage("%s", message));
		}
	}

	public static void v(String format, Object... args) {
		if (isLoggable()) {
			Log.v(TAG, buildMessage(format, args));
		}
	}

	public static void i(String format, Object... args) {
		// Logged no matter what DEBUG is set to.
		Log.i(TAG, buildMessage(format, args));
	}

	public static void d(String message) {
		if (isLoggable()) {
			Log.d(TAG, buildMessage("%s", message));
		}
	}

	public static void d(String format, Object... args) {
		if (isLoggable()) {
			Log.d(TAG, buildMessage(format, args));
		}
	}

	/**
	 * The message is built once and used both for the file and for logcat.
	 */
	public static void e( String format, Object... args) {
		String messge = buildMessage(format, args);
		write(messge);
		Log.e(TAG,messge);
	}

	/**
	 * Double-checked locking on the volatile field creates at most one helper. It uses the
	 * application context, so the helper holds no Activity, and later calls with other contexts
	 * are ignored.
	 */
	public static void init(Context context){
		if(mRWFileHelper == null){
			synchronized (PanLog.class){
				if(mRWFileHelper == null){
					mRWFileHelper = new RWFileHelper(context.getApplicationContext());
				}
			}
		}
	}

}
