package com.cyvirix.android.portal.ui;

import android.provider.DocumentsContract;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.events.FileDeletedEvent;
import com.cyvirix.substruct.util.EventBus;

class FilesAdapter$2$1 extends MaterialDialog.ButtonCallback {
    final FilesAdapter$2 outer;

    FilesAdapter$2$1(FilesAdapter$2 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void a() {
        try {
            // Deletes through the content resolver with the document URI held by the long-press
            // listener.
            DocumentsContract.deleteDocument(PortalApplication.context.getContentResolver(), outer.file.a());
            // Same URI string ConnectedFragment stores, so its list entry matches and is removed.
            EventBus.post(new FileDeletedEvent(outer.file.a().toString()));
        } catch (Throwable thrown) {
            // Checked exceptions escape unwrapped, without being declared.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
