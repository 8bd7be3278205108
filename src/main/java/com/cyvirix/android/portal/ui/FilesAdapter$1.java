package com.cyvirix.android.portal.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.widget.Toast;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.DirectorySelectedEvent;
import com.cyvirix.substruct.util.EventBus;

final class FilesAdapter$1 implements android.view.View.OnClickListener {
    final DocumentFile file;
    final String documentId;
    final Context context;

    FilesAdapter$1(DocumentFile documentFile, String documentId, Context context) {
        file = documentFile;
        this.documentId = documentId;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        // Directories post their document id for navigation; other files open in an external
        // viewer.
        if (file.e()) {
            EventBus.post(new DirectorySelectedEvent(documentId));
        } else {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(file.a(), file.c());
            // The read grant lets the viewer open the content URI, and NEW_TASK allows starting
            // from a non-activity context.
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            intent.addFlags(flags);
            // Any failure, including no app for the type, shows a toast instead of crashing.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(PortalApplication.context, R.string.toast_cannot_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
