/*
 * Field-less EventBus event; subscribers can only learn that it was posted.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class IncomingFileEvent extends EventBus.Event {
}
