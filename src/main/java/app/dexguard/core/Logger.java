package app.dexguard.core;

import android.os.SystemProperties;
import android.util.Log;

/**
 * Process-wide logger: every line goes to one sink under the configured tag, with the caller's
 * tag leading the message. Levels are android.util.Log priorities (2 VERBOSE .. 6 ERROR); a
 * message below the level set is dropped.
 */
public final class Logger {

    private static final String PROP_LOG_LEVEL = "persist.dg.log_level";

    public interface Sink {
        void write(int priority, String tag, String message);
    }

    public static final Sink androidSink = new Sink() {
        @Override
        public void write(int priority, String tag, String message) {
            Log.println(priority, tag, message);
        }
    };

    private static volatile String sTag = "dg-plugin";
    private static volatile Sink sSink = androidSink;
    private static volatile int sLevel = Log.VERBOSE;

    public static void configure(String tag, Sink sink) {
        sTag = tag;
        sSink = sink;
    }

    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static int getPersistedLevel(int defaultLevel) {
        return SystemProperties.getInt(PROP_LOG_LEVEL, defaultLevel);
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, String.format(format, args), null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void infoFormat(String tag, String format, Object... args) {
        log(Log.INFO, tag, String.format(format, args), null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        log(Log.WARN, tag, String.format(format, args), null);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void errorFormat(String tag, String format, Object... args) {
        log(Log.ERROR, tag, String.format(format, args), null);
    }

    public static void errorWithException(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void errorWithExceptionFormat(String tag, Throwable throwable, String format, Object... args) {
        log(Log.ERROR, tag, String.format(format, args), throwable);
    }

    private static void log(int priority, String tag, String message, Throwable throwable) {
        if (priority < sLevel) {
            return;
        }
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        sSink.write(priority, sTag, tag + ": " + message);
    }
}
