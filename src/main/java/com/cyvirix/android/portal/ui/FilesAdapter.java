package com.cyvirix.android.portal.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.substruct.ui.BaseActivity;
import com.cyvirix.substruct.ui.CursorRecyclerViewAdapter;
import com.cyvirix.substruct.ui.ViewHolder;
import com.cyvirix.substruct.util.Cursors;

public class FilesAdapter extends CursorRecyclerViewAdapter {
    private final FilesFragment filesFragment;

    public FilesAdapter(FilesFragment filesFragment) {
        this.filesFragment = filesFragment;
    }

    @Override
    public final RecyclerView.ViewHolder a(ViewGroup viewGroup) {
        return new ViewHolder<FileView>((FileView) LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.view_file, viewGroup, false));
    }

    @Override
    public final void a(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        Cursor item = getItem(position);
        String documentId = Cursors.getString(item, DocumentsContract.Document.COLUMN_DOCUMENT_ID);

        FileView fileView = (FileView) viewHolder.view;
        // Rebuilds the document URI from the provider authority and the row's document id.
        Uri fileUri = DocumentsContract.buildDocumentUri("com.cyvirix.android.portal.providers.files", documentId);
        DocumentFile file = DocumentFile.a(PortalApplication.context, fileUri);

        bindFile((BaseActivity) filesFragment.b(), fileView, documentId, file);
    }

    /**
     * Shared with ConnectedFragment's adapter, which may pass file-scheme documents.
     */
    public static void bindFile(Context context, FileView fileView, String documentId, DocumentFile file) {
        fileView.setFile(file);
        fileView.setOnClickListener(new FilesAdapter$1(file, documentId, context));

        // Long-press delete goes through DocumentsContract, so it is offered only for non-file
        // URIs.
        if (!file.a().getScheme().equals("file")) {
            fileView.setOnLongClickListener(new FilesAdapter$2(context, file));
        } else {
            fileView.setOnLongClickListener(null);
        }
    }
}
