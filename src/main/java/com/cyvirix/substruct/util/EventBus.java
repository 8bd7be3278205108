/*
 * Wraps the default greenrobot EventBus so callers can register, unregister and post without
 * handling its exceptions. Each post is also logged with the event's class name.
 */
package com.cyvirix.substruct.util;

import de.greenrobot.event.EventBusException;

public class EventBus
{
    public static void register(final Object object)
    {
        try {
            de.greenrobot.event.EventBus.getDefault().register(object);
        }
        catch (EventBusException ex)
        {
            // Thrown if the object is already registered; ignored
        }
    }

    public static void unregister(final Object object)
    {
        // This check makes unregistering an object that was never registered do nothing.
        if(de.greenrobot.event.EventBus.getDefault().isRegistered(object))
            de.greenrobot.event.EventBus.getDefault().unregister(object);
    }

    public static void post(final Event event)
    {
        de.greenrobot.event.EventBus.getDefault().post(event);
        L.log(event.getClass().getSimpleName() + " posted");
    }

    public static class Event {}
}
