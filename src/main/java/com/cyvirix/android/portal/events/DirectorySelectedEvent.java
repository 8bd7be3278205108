package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

/**
 * Carries the provider document id of the tapped directory, as posted by FilesAdapter.OpenListener.
 */
public class DirectorySelectedEvent extends EventBus.Event {
    public String directoryPath;

    public DirectorySelectedEvent(String directoryPath) {
        this.directoryPath = directoryPath;
    }
}
