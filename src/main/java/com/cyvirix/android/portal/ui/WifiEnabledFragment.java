/*
 * Shows the screen used while Wi-Fi is on, with a scan button, a file list hosted in a child
 * fragment, and hints chosen from stored preferences and screen shape. User actions leave only
 * through the event bus: the scan button posts a StopEvent and the added menu item posts a
 * CloseEvent, so whatever listens on the bus decides what follows. Each time the fragment starts,
 * the action bar shows a Wi-Fi icon and the network name as its title.
 */
package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.BaseFragment;
import app.util.Bus;
import app.util.Prefs;
import app.util.ScreenUtils;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.data.WifiUtils;
import com.cyvirix.android.portal.events.CloseEvent;
import com.cyvirix.android.portal.events.StopEvent;
import com.cyvirix.android.portal.providers.FilesProvider;

public class WifiEnabledFragment extends BaseFragment {
    private MenuItem settingsItem;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is added without an id, so its reference is kept for onOptionsItemSelected to
        // match by identity.
        settingsItem = menu.add(R.string.label_settings);
    }

    /**
     * The settings item posts the event on which LaunchActivity opens the settings.
     */
    @Override public final boolean onOptionsItemSelected(MenuItem item) {
        if (item == settingsItem) {
            Bus.post(new CloseEvent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_start, container, false);
        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                Bus.post(new StopEvent());
            }
        });

        // The instructions replace the file list when the root is empty and no music has been
        // transferred, or on a normal-size screen in landscape.
        if ((FilesProvider.isRootEmpty() && !Prefs.getBoolean("has_transferred_music")) ||
            (ScreenUtils.getScreenSizeName().equals("normal") && ScreenUtils.isLandscape())) {
            view.findViewById(R.id.how_to_scan).setVisibility(View.VISIBLE);
            view.findViewById(R.id.files).setVisibility(View.GONE);
        }

        TextView musicHint = view.findViewById(R.id.music_hint);
        // The hint appears only after a music transfer and while dont_put_in_android_music_folder
        // is unset or false.
        if (Prefs.getBoolean("has_transferred_music") && !Prefs.getBoolean("dont_put_in_android_music_folder")) {
            musicHint.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child is added only on first creation, since the child fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.child, new FilesFragment()).commit();
        }
    }

    @Override public final void onStart() {
        super.onStart();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(R.drawable.wifi);
        // The title is set on every start, so it follows a network change made while the fragment
        // was stopped.
        getActivity().setTitle(WifiUtils.getWifiSsid());
    }
}
