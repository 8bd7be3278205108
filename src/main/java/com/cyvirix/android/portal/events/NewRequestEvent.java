/*
 * Field-less EventBus event; its type is the only information it carries.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class NewRequestEvent extends EventBus.Event {
}
