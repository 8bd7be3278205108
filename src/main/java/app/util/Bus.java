package app.util;

/**
 * Static wrapper over the shared EventBus instance.
 */
public class Bus {
    static {
        // Runs once when Bus is first loaded, before any method here reaches EventBus.d().
        final org.greenrobot.eventbus.EventBusBuilder builder = org.greenrobot.eventbus.EventBus.c();
        builder.b(false);
        builder.a(false);
        builder.c(true);
        builder.e();
    }

    /**
     * Any EventBusException from registering is dropped silently.
     */
    public static void registerSafely(Object subscriber) {
        try {
            org.greenrobot.eventbus.EventBus.d().c(subscriber);
        } catch (org.greenrobot.eventbus.EventBusException ignore) {
        }
    }

    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.d().e(subscriber);
    }

    /**
     * Same as post() but without the debug log line.
     */
    public static void postQuietly(BusEvent event) {
        org.greenrobot.eventbus.EventBus.d().d(event);
    }

    public static void post(BusEvent event) {
        Logger.debug(event.getClass().getName() + " posted");
        org.greenrobot.eventbus.EventBus.d().a(event);
    }

    public static void postSticky(BusEvent event) {
        Logger.debug(event.getClass().getName() + " posted");
        org.greenrobot.eventbus.EventBus.d().b(event);
    }
}
