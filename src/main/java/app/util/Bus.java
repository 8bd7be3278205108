package app.util;

/**
 * Static wrapper over the shared EventBus instance.
 */
public class Bus {
    static {
        // Runs once when Bus is first loaded, before any method here reaches EventBus.getDefault().
        final org.greenrobot.eventbus.EventBusBuilder builder = org.greenrobot.eventbus.EventBus.builder();
        builder.logNoSubscriberMessages(false);
        builder.sendNoSubscriberEvent(false);
        builder.throwSubscriberException(true);
        builder.installDefaultEventBus();
    }

    /**
     * Any EventBusException from registering is dropped silently.
     */
    public static void registerSafely(Object subscriber) {
        try {
            org.greenrobot.eventbus.EventBus.getDefault().register(subscriber);
        } catch (org.greenrobot.eventbus.EventBusException ignore) {
        }
    }

    public static void unregister(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Same as post() but without the debug log line.
     */
    public static void postQuietly(BusEvent event) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public static void post(BusEvent event) {
        Logger.debug(event.getClass().getName() + " posted");
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public static void postSticky(BusEvent event) {
        Logger.debug(event.getClass().getName() + " posted");
        org.greenrobot.eventbus.EventBus.getDefault().postSticky(event);
    }

    /**
     * Takes a sticky event off the bus, so it is not delivered again.
     */
    public static void removeSticky(BusEvent event) {
        org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event);
    }
}
