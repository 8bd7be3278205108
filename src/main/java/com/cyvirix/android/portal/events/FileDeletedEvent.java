/*
 * Posted by FilesAdapter's delete callback after a delete that did not throw; carries the deleted
 * document's URI as a string.
 */
package com.cyvirix.android.portal.events;

import com.cyvirix.substruct.util.EventBus;

public class FileDeletedEvent extends EventBus.Event {
    public final String deletedFileUri;

    public FileDeletedEvent(String deletedFileUri) {
        this.deletedFileUri = deletedFileUri;
    }
}
