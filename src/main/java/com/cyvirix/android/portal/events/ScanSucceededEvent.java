/*
 * EventBus event carrying a scanned result as a string in a single final field.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class ScanSucceededEvent extends EventBus.Event {
    public final String scannedContent;

    public ScanSucceededEvent(String scannedContent) {
        this.scannedContent = scannedContent;
    }
}
