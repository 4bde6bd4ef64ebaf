package util.log;

import android.util.Log;

import c.a.a_2;

/**
 * The app's logging facade over Timber (c.a.a_2), so the lines also reach the planted trees.
 * warn and warning are the same level, as are error(Throwable), exception and logException.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void debug(String message) {
        a_2.b(message);
    }

    public static void info(String message) {
        a_2.c(message);
    }

    public static void warn(String message) {
        a_2.d(message);
    }

    public static void warning(String message) {
        a_2.d(message);
    }

    public static void error(String message) {
        a_2.e(message);
    }

    public static void error(Throwable t) {
        a_2.e(Log.getStackTraceString(t));
    }

    public static void exception(Throwable t) {
        a_2.e(Log.getStackTraceString(t));
    }

    public static void exception(Throwable t, String message) {
        a_2.e(message + "\n" + Log.getStackTraceString(t));
    }

    public static void logException(Throwable t) {
        a_2.e(Log.getStackTraceString(t));
    }
}
