/*
 * Field-less marker event, posted on the EventBus by ConnectedFragment$2's click listener.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class DoneEvent extends EventBus.Event {
}
