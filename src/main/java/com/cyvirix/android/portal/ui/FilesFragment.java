package com.cyvirix.android.portal.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseFragment;
import app.util.ContentUtils;

import b.i.b.c_2;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.StartEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists one directory of the files provider, sorted by display name, through a cursor loader.
 */
public class FilesFragment extends BaseFragment implements b.i.a.a_2.a_3<Cursor> {

    private FileAdapter adapter;

    /**
     * With no arguments the root "/" is used. Arguments without document_id yield null.
     */
    private String getDocumentId() {
        Bundle args = l();
        return args == null ? "/" : args.getString("document_id");
    }

    @Override
    public void V() {
        super.V();
        if (y() == null) {
            Uri directory = DocumentsContract.buildDocumentUri("com.cyvirix.android.portal.providers.files", getDocumentId());
            g().setTitle(b.g.a.a_2.a(g(), directory).a());
        }
        u().a(0, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartEvent event) {
        adapter.c();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files, container, false);
        // Starts with no cursor. Rows appear once the loader delivers one.
        adapter = new FileAdapter(null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(g(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public c_2<Cursor> a(int id, Bundle args) {
        Uri children = DocumentsContract.buildChildDocumentsUri("com.cyvirix.android.portal.providers.files", getDocumentId());
        // No projection, selection or selection args, so the provider's defaults apply.
        return new b.i.b.b_2(g(), children, null, null, null, DocumentsContract.Document.COLUMN_DISPLAY_NAME + " ASC");
    }

    @Override
    public void a(c_2<Cursor> loader, Cursor data) {
        // Watches the roots URI, so a change notified there reloads this list.
        data.setNotificationUri(ContentUtils.getContentResolver(), DocumentsContract.buildRootsUri("com.cyvirix.android.portal.providers.files"));
        adapter.changeCursor(data);
    }

    @Override
    public void a(c_2<Cursor> loader) {
    }
}
