package com.cyvirix.android.portal.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import app.util.Bus;
import app.util.ContentUtils;
import app.util.CursorUtils;
import app.util.ViewHolder;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.data.CursorRecyclerAdapter;
import com.cyvirix.android.portal.events.NameEvent;
import com.cyvirix.android.portal.events.TextEvent;

import java.io.FileNotFoundException;

/**
 * Binds rows from a document cursor of the files provider. Clicks and long clicks are wired in
 * bindFile.
 */
public class FileAdapter extends CursorRecyclerAdapter<FileView> {

    FileAdapter(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void b(ViewHolder<FileView> holder, int position) {
        Cursor cursor = getItem(position);
        String documentId = CursorUtils.getStringColumn(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        // The authority must match the one FilesFragment queries, or the rebuilt URI names a
        // different provider.
        Uri uri = DocumentsContract.buildDocumentUri("com.cyvirix.android.portal.providers.files", documentId);
        b.g.a.a_2 file = b.g.a.a_2.a(PortalApplication.instance, uri);
        bindFile(holder.view, documentId, file);
    }

    @Override
    public ViewHolder<FileView> b(ViewGroup parent, int viewType) {
        return new ViewHolder<>((FileView) LayoutInflater.from(parent.getContext()).inflate(R.layout.stub_file, parent, false));
    }

    /**
     * Shared with ConnectedFragment's list, so both lists open and delete files the same way.
     */
    static void bindFile(FileView view, String documentId, b.g.a.a_2 file) {
        view.bindFile(file);

        view.setOnClickListener(v -> {
            // When file.d() holds, navigation stays in the app via TextEvent, which LaunchActivity
            // turns into FilesActivity with this id. Otherwise the file goes to an external
            // viewer.
            if (file.d()) {
                Bus.registerSafely(new TextEvent(documentId));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(file.c(), file.b());
                // NEW_TASK allows starting from a non-activity context. The read grant lets the
                // viewer open the content URI.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    v.getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(PortalApplication.instance, R.string.toast_cannot_open_file, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only files that are not plain "file" URIs can be deleted
        if (!file.c().getScheme().equals("file")) {
            view.setOnLongClickListener(v -> {
                c.a.a.f.d_2 dialog = new c.a.a.f.d_2(v.getContext());
                dialog.a(String.format(v.getContext().getString(R.string.desc_delete), file.a()));
                dialog.g(R.string.label_delete);
                dialog.e(R.string.label_cancel);
                dialog.c(R.color.text_primary);
                dialog.f(R.color.red);
                dialog.d(R.color.text_primary);

                dialog.a((dialog1, which) -> {
                    try {
                        DocumentsContract.deleteDocument(ContentUtils.getContentResolver(), file.c());
                    } catch (FileNotFoundException ignored) {}
                    // Posted even if deletion threw FileNotFoundException, so ConnectedFragment
                    // drops the row either way.
                    Bus.registerSafely(new NameEvent(file.c().toString()));
                });
                dialog.c();
                return true;
            });
        }
    }
}
