/*
 * Shows the session after pairing: first a connecting state, then a waiting, receiving or received
 * label above a list of received files. Bus events drive it: ResetEvent marks the link as
 * connected, StateEvent marks a transfer under way, DataEvent appends a file URI and NameEvent
 * removes one, and each of these refreshes the views through updateState(). The list of URI
 * strings is the state shared by the adapter and the handlers. It is copied into the arguments
 * bundle so onCreate() can restore it. The Done button posts PingEvent, which LaunchActivity
 * answers by stopping the service and relaunching itself.
 */
package com.cyvirix.android.portal.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseFragment;
import app.util.Bus;
import app.util.ViewHolder;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.DataEvent;
import com.cyvirix.android.portal.events.NameEvent;
import com.cyvirix.android.portal.events.PingEvent;
import com.cyvirix.android.portal.events.ResetEvent;
import com.cyvirix.android.portal.events.StartEvent;
import com.cyvirix.android.portal.events.StateEvent;
import com.cyvirix.android.portal.providers.FilesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectedFragment extends BaseFragment {

    /**
     * Set from the "is_connected" argument; it stays false after a scan until a ResetEvent
     * arrives.
     */
    private boolean connected;
    /**
     * Only ever turns true, on the first StateEvent.
     */
    private boolean receiving;
    /**
     * URI strings of received files in arrival order; never null after onCreate(), and each index
     * is an adapter position.
     */
    private ArrayList<String> receivedFiles;

    private View loadingView;
    private View mainView;
    private TextView filesLabel;
    private RecyclerView.Adapter adapter;

    /**
     * Needs the views from onCreateView(). Traced: connected, receiving and no files gives the
     * green receiving label with the loading view shown over the main view. Once a DataEvent adds
     * a file, the loading view stays hidden and the label reads files received.
     */
    private void updateState() {
        if (connected) {
            getActivity().setTitle(R.string.title_connected);
            loadingView.setVisibility(View.GONE);
            mainView.setVisibility(View.VISIBLE);
            if (receivedFiles.size() == 0) {
                if (!receiving) {
                    filesLabel.setText(R.string.label_waiting_for_files);
                    filesLabel.setTextColor(getResources().getColor(R.color.gray2));
                } else {
                    filesLabel.setText(R.string.label_receiving_files);
                    filesLabel.setTextColor(getResources().getColor(R.color.midgreen));
                    // Set after the GONE above, so the spinner shows only while receiving with
                    // nothing in the list yet.
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else if (receivedFiles.size() > 0) {
                filesLabel.setText(R.string.label_files_received);
                filesLabel.setTextColor(getResources().getColor(R.color.midgreen));
            }
        } else {
            getActivity().setTitle(R.string.title_connecting);
            loadingView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the state restored in onCreate() now that the views exist.
        updateState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            connected = args.getBoolean("is_connected");
            // A missing key, or a null value under it, leaves the list null, and the fallback
            // below creates an empty one.
            if (args.containsKey("files_received")) {
                receivedFiles = args.getStringArrayList("files_received");
            }
        }
        if (receivedFiles == null) {
            receivedFiles = new ArrayList<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved into the arguments bundle rather than outState, because onCreate() restores from
        // the arguments.
        getArguments().putBoolean("is_connected", connected);
        getArguments().putStringArrayList("files_received", receivedFiles);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ResetEvent event) {
        // Clears the sticky event once handled; the check below makes a repeated ResetEvent do
        // nothing.
        Bus.removeSticky(event);
        if (!connected) {
            connected = true;
            updateState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connected, container, false);
        loadingView = view.findViewById(R.id.loading);
        mainView = view.findViewById(R.id.main);
        filesLabel = view.findViewById(R.id.files_label);

        // Binds straight from receivedFiles, so every change to that list must be followed by
        // notifyDataSetChanged().
        adapter = new RecyclerView.Adapter<ViewHolder<FileView>>() {
            @Override
            public void onBindViewHolder(ViewHolder<FileView> holder, int position) {
                Uri uri = Uri.parse(receivedFiles.get(position));
                DocumentFile file;
                // Plain file URIs get a file-backed DocumentFile; any other scheme, such as
                // content, is resolved through the activity's content resolver.
                if (Objects.equals(uri.getScheme(), "file")) {
                    file = DocumentFile.fromFile(new File(uri.getPath()));
                } else {
                    file = DocumentFile.fromSingleUri(getActivity(), uri);
                }
                FileAdapter.bindFile(holder.view, FilesProvider.uriToDocumentId(uri), file);
            }

            @Override
            public ViewHolder<FileView> onCreateViewHolder(ViewGroup parent, int viewType) {
                return new ViewHolder<>((FileView) inflater.inflate(R.layout.stub_file, parent, false));
            }

            @Override
            public int getItemCount() {
                return receivedFiles.size();
            }
        };

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.done).setOnClickListener(v -> {
            Bus.post(new PingEvent());
        });
        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StateEvent event) {
        if (!receiving) {
            receiving = true;
            updateState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DataEvent event) {
        String uriString = event.data.getUri().toString();
        // A URI reported twice is kept once; contains() scans the whole list.
        if (!receivedFiles.contains(uriString)) {
            receivedFiles.add(uriString);
            adapter.notifyDataSetChanged();
            updateState();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NameEvent event) {
        // Removes by exact string match. FileAdapter posts the deleted document's URI string in
        // the same form DataEvent entries use. An unknown name leaves the list unchanged but still
        // redraws.
        receivedFiles.remove(event.name);
        adapter.notifyDataSetChanged();
        updateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StartEvent event) {
        // Only redraws, so each row is rebound from its current DocumentFile.
        adapter.notifyDataSetChanged();
    }
}
