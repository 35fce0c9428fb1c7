package applog.core;

import timber.log.Timber;

/**
 * The app's logging facade; it hands every message on to Timber.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }
}
