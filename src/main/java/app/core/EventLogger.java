package app.core;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Simple event logger class
 */
public class EventLogger {

    /**
     * Log an event
     * @param priority Priority of the event type
     * @param tag Event tag
     * @param msg Event message
     */
    public static void logEvent(int priority, String tag, String msg) {
        FirebaseCrashlytics.getInstance().log(msg);
    }
}
