/*
 * Thin wrapper over the default greenrobot EventBus. Setup happens once in a static block, and
 * posts log the event class name except through postQuietly().
 */
package app.util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.greenrobot.eventbus.EventBusException;

public class Bus {
    static {
        // Runs once when Bus is first loaded, before any method here reaches EventBus.getDefault().
        final EventBusBuilder builder = EventBus.builder();
        builder.logNoSubscriberMessages(false);
        builder.sendNoSubscriberEvent(false);
        // Exceptions thrown inside subscriber methods are thrown instead of only being logged.
        builder.throwSubscriberException(true);
        builder.installDefaultEventBus();
    }

    public static void registerSafely(Object subscriber) {
        try {
            EventBus.getDefault().register(subscriber);
        } catch (EventBusException ignore) {
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * Same as post() but without the debug log line.
     */
    public static void postQuietly(BusEvent event) {
        EventBus.getDefault().post(event);
    }

    public static void post(BusEvent event) {
        Logger.debug(event.getClass().getName() + " posted");
        EventBus.getDefault().post(event);
    }

    public static void postSticky(BusEvent event) {
        Logger.debug(event.getClass().getName() + " posted");
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Takes a sticky event off the bus, so it is not delivered again.
     */
    public static void removeSticky(BusEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
    }
}
