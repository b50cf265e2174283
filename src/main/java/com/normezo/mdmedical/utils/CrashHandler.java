/*
 * Records uncaught exceptions through AppLogger and then hands them to whichever default handler
 * was installed before. install creates the singleton once, and the constructor captures the
 * previous handler before replacing it, so the earlier handler still runs.
 */
package com.normezo.mdmedical.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private Thread.UncaughtExceptionHandler defaultHandler = null;

    private CrashHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void install() {
        if (instance == null) {
            instance = new CrashHandler();
        }
    }

    private void logThrowable(Throwable ex) {
        String crashLog = "Throwable is null!!!";
        if (ex != null) {
            StringBuffer s = new StringBuffer();
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // Prints each throwable of the cause chain in turn into one buffer; a null throwable
            // logs a placeholder instead.
            do {
                ex.printStackTrace(printWriter);
                ex = ex.getCause();
            } while (ex != null);
            printWriter.close();

            String result = writer.toString();
            s.append(result);
            crashLog = "\n" + s.toString();
        }

        // Goes through logInfo so the trace also reaches the log file when file logging is on.
        AppLogger.logInfo("crash", crashLog);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        logThrowable(ex);

        // Delegating lets the previously installed crash handling still run after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
