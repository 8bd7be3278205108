package com.cyvirix.android.portal.events;

import androidx.documentfile.provider.DocumentFile;

import app.util.BusEvent;

/**
 * Bus event carrying a DocumentFile. The reference is kept as given.
 */
public class DataEvent extends BusEvent {
    public final DocumentFile data;

    public DataEvent(DocumentFile data) {
        this.data = data;
    }
}
