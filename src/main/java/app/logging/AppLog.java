/*
 * Static logging entry point: each level method maps to an Android log level, and all of them pass
 * through log to the one sink that setSink installs for the whole process.
 */
package app.logging;

import android.util.Log;

public class AppLog {
    private static LogSink sink;

    public static void setSink(LogSink sink) {
        AppLog.sink = sink;
    }

    public static void debug(String tag, String message) {
        debugWithThrowable(tag, message, null);
    }

    public static void debugWithThrowable(String tag, String message, Throwable throwable) {
        log(Log.DEBUG, tag, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void info(String tag, String message) {
        infoWithThrowable(tag, message, null);
    }

    public static void infoWithThrowable(String tag, String message, Throwable throwable) {
        log(Log.INFO, tag, message, throwable);
    }

    /**
     * When no sink has been set, calls are dropped silently. When one is set, that sink decides
     * how to handle a null message or throwable.
     */
    public static void log(int logLevel, String tag, String message, Throwable throwable) {
        if (sink != null)
            sink.write(logLevel, tag, message, throwable);
    }
}
