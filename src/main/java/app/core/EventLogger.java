package app.core;

import c.d.b.l.e.k.h0;
import c.d.b.l.e.k.u;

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
        h0 core = c.d.b.l.d_2.a().a;
        // Time is an offset from core.d in milliseconds. For example, it is 1500 when core.d lies
        // 1500 ms before now.
        long timestamp = System.currentTimeMillis() - core.d;
        u controller = core.g;
        controller.f.a(new c.d.b.l.e.k.l(controller, timestamp, msg));
    }
}
