/*
 * Field-less EventBus event, told apart from other events only by its type.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class StartScanningEvent extends EventBus.Event {
}
