/*
 * EventBus event carrying one DocumentFile in a final field, set once by the constructor.
 */
package com.cyvirix.android.portal.events;

import android.support.v4.provider.DocumentFile;

import com.cyvirix.substruct.util.EventBus;

public class FileReceivedEvent extends EventBus.Event {
    public final DocumentFile file;

    public FileReceivedEvent(DocumentFile file) {
        this.file = file;
    }
}
