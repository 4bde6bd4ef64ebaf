package util.log;

import android.util.Log;

import timber.log.Timber;

/**
 * The app's logging facade over Timber, so the lines also reach the planted trees.
 * warn and warning are the same level, as are error(Throwable), exception and logException.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void info(String message) {
        Timber.i(message);
    }

    public static void warn(String message) {
        Timber.w(message);
    }

    public static void warning(String message) {
        Timber.w(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void error(Throwable t) {
        Timber.e(Log.getStackTraceString(t));
    }

    public static void exception(Throwable t) {
        Timber.e(Log.getStackTraceString(t));
    }

    public static void exception(Throwable t, String message) {
        Timber.e(message + "\n" + Log.getStackTraceString(t));
    }

    public static void logException(Throwable t) {
        Timber.e(Log.getStackTraceString(t));
    }
}
