/*
 * Binds file rows for two lists: cursor rows from the files document provider here, and URI-based
 * rows for ConnectedFragment through the static bindFile(). bindFile() sets each row's actions. A
 * tap opens a folder inside the app or a file in another app. A long press on a non-file URI
 * offers deletion, which posts NameEvent so listeners can drop the entry.
 */
package com.cyvirix.android.portal.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.util.Bus;
import app.util.ContentUtils;
import app.util.CursorUtils;
import app.util.ViewHolder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.data.CursorRecyclerAdapter;
import com.cyvirix.android.portal.events.NameEvent;
import com.cyvirix.android.portal.events.TextEvent;

import java.io.FileNotFoundException;

public class FileAdapter extends CursorRecyclerAdapter<FileView> {

    /**
     * FilesFragment passes null here and supplies rows later through changeCursor().
     */
    FileAdapter(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void onBindViewHolder(ViewHolder<FileView> holder, int position) {
        Cursor cursor = getItem(position);
        // A row needs only the document id; name, type and the rest come from the DocumentFile
        // built below.
        String documentId = CursorUtils.getStringColumn(cursor, DocumentsContract.Document.COLUMN_DOCUMENT_ID);
        // The authority must match the one FilesFragment queries, or the URI would name a document
        // from another provider.
        Uri uri = DocumentsContract.buildDocumentUri("com.cyvirix.android.portal.providers.files", documentId);
        DocumentFile file = DocumentFile.fromSingleUri(PortalApplication.instance, uri);
        bindFile(holder.view, documentId, file);
    }

    @Override
    public ViewHolder<FileView> onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder<>((FileView) LayoutInflater.from(parent.getContext()).inflate(R.layout.stub_file, parent, false));
    }

    /**
     * Shared by both adapters; documentId is used only when the file is a folder, to open it by
     * id.
     */
    static void bindFile(FileView view, String documentId, DocumentFile file) {
        view.bindFile(file);

        view.setOnClickListener(v -> {
            // A folder stays in the app via TextEvent, which LaunchActivity turns into
            // FilesActivity with this id. Otherwise the file goes to an external viewer.
            if (file.isDirectory()) {
                Bus.post(new TextEvent(documentId));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(file.getUri(), file.getType());
                // NEW_TASK allows starting from a non-activity context, and the read grant lets
                // the viewer open a content URI it could not otherwise read.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    v.getContext().startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(PortalApplication.instance, R.string.toast_cannot_open_file, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only files that are not plain "file" URIs can be deleted
        if (!file.getUri().getScheme().equals("file")) {
            view.setOnLongClickListener(v -> {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(v.getContext());
                builder.content(String.format(v.getContext().getString(R.string.desc_delete), file.getName()));
                builder.positiveText(R.string.label_delete);
                builder.negativeText(R.string.label_cancel);
                builder.contentColorRes(R.color.text_primary);
                builder.positiveColorRes(R.color.red);
                builder.negativeColorRes(R.color.text_primary);

                builder.onPositive((dialog, which) -> {
                    try {
                        // A document that is already gone throws FileNotFoundException, which is
                        // ignored so the NameEvent below still removes the row.
                        DocumentsContract.deleteDocument(ContentUtils.getContentResolver(), file.getUri());
                    } catch (FileNotFoundException ignored) {}
                    // Posted with the same URI string form ConnectedFragment stores, so its
                    // handler can remove the entry by equality.
                    Bus.post(new NameEvent(file.getUri().toString()));
                });
                builder.show();
                return true;
            });
        }
    }
}
