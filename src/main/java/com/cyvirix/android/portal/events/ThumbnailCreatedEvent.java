/*
 * Field-less EventBus event with no payload; subscribers match it by class.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class ThumbnailCreatedEvent extends EventBus.Event {
}
