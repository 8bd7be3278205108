/*
 * Lists the children of one document in the files provider, sorted by display name, using a
 * CursorLoader that feeds a FileAdapter. The document id comes from the "document_id" argument, or
 * the root "/" when there are no arguments. Used on its own, it sets the activity title to the
 * folder's name. Nested, as inside WifiDisabledFragment, it leaves the title to its host.
 */
package com.cyvirix.android.portal.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.documentfile.provider.DocumentFile;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseFragment;
import app.util.ContentUtils;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.StartEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private FileAdapter adapter;

    private String getDocumentId() {
        Bundle args = getArguments();
        return args == null ? "/" : args.getString("document_id");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A parent fragment means this is nested, and the host sets the title.
        if (getParentFragment() == null) {
            Uri directory = DocumentsContract.buildDocumentUri("com.cyvirix.android.portal.providers.files", getDocumentId());
            getActivity().setTitle(DocumentFile.fromSingleUri(getActivity(), directory).getName());
        }
        // Loader id 0 is reused on every resume, so an existing loader is reconnected and
        // redelivers its last cursor instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartEvent event) {
        // Redraws rows without querying the provider again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files, container, false);
        // Starts with no cursor; rows appear when onLoadFinished() hands one over.
        adapter = new FileAdapter(null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri children = DocumentsContract.buildChildDocumentsUri("com.cyvirix.android.portal.providers.files", getDocumentId());
        return new CursorLoader(getActivity(), children, null, null, null, DocumentsContract.Document.COLUMN_DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Ties the cursor to the provider's roots URI, so a change notified on that URI makes the
        // loader query again.
        data.setNotificationUri(ContentUtils.getContentResolver(), DocumentsContract.buildRootsUri("com.cyvirix.android.portal.providers.files"));
        adapter.changeCursor(data);
    }

    /**
     * Left empty, so the adapter keeps the last cursor it was given.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
