/*
 * RecyclerView adapter over the fragment's receivedFiles list, each entry a URI string. Rows go
 * through FilesAdapter.bindFile, so received files get the same open and long-press handling as
 * the rows FilesAdapter binds.
 */
package com.cyvirix.android.portal.ui;

import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.providers.FilesProvider;
import com.cyvirix.substruct.ui.BaseActivity;
import com.cyvirix.substruct.ui.ViewHolder;

import java.io.File;

class ConnectedFragment$1 extends RecyclerView.Adapter {
    final ConnectedFragment fragment;
    final LayoutInflater inflater;

    ConnectedFragment$1(ConnectedFragment fragment, LayoutInflater inflater) {
        this.fragment = fragment;
        this.inflater = inflater;
    }

    @Override
    public final RecyclerView.ViewHolder a(ViewGroup parent) {
        // Inflates view_file without attaching it to the parent; the layout's root must be a
        // FileView for the cast to hold.
        return new ViewHolder<>((FileView)inflater.inflate(R.layout.view_file, parent, false));
    }

    @Override
    public final void a(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // The entry is parsed again on every bind; an entry that is not a String fails the cast.
        Uri uri = Uri.parse((String)fragment.receivedFiles.get(position));
        DocumentFile documentFile;
        // With document URIs the parsed URI goes to DocumentFile.a; otherwise only its path is
        // used, wrapped as a local File.
        if(FilesProvider.usesDocumentUris())
            documentFile = DocumentFile.a((BaseActivity)fragment.b(), uri);
        else
            documentFile = DocumentFile.fromFile(new File(uri.getPath()));
        FilesAdapter.bindFile((BaseActivity)fragment.b(), (FileView)viewHolder.view, FilesProvider.getDocumentId(uri), documentFile);
    }

    @Override
    public final int a() {
        // The count reads receivedFiles directly, with no cached size.
        return fragment.receivedFiles.size();
    }
}
