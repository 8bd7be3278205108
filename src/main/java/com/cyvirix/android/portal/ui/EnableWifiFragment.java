/*
 * Screen for when Wi-Fi is off: its button asks the system to turn Wi-Fi on and swaps the main
 * content for a loading indicator. A FilesFragment child lists files below, and the files section
 * is hidden when FilesProvider's root is empty. onResume sets the disabled-Wi-Fi icon and title
 * each time the fragment returns to the front.
 */
package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.BaseFragment;
import app.util.SystemServices;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.providers.FilesProvider;

public class EnableWifiFragment extends BaseFragment {
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_enable_wifi, container, false);
        root.findViewById(R.id.enable_wifi).setOnClickListener(new EnableWifiListener(this, root));

        if (FilesProvider.isRootEmpty()) {
            root.findViewById(R.id.files).setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the child fragment manager restores
        // FilesFragment itself, and adding it again would give a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.child, new FilesFragment())
                    .commit();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setIcon(R.drawable.wifi_disabled);
        getActivity().setTitle(R.string.title_wifi_disabled);
    }

    /**
     * The enable-Wi-Fi button of layout fragment_enable_wifi.
     */
    static class EnableWifiListener implements View.OnClickListener {
        final BaseFragment fragment;
        final View view;

        EnableWifiListener(BaseFragment fragment, View root) {
            this.fragment = fragment;
            view = root;
        }

        @Override
        public void onClick(View clicked) {
            // Shows loading and hides main before the request is made; the listener neither waits
            // for Wi-Fi to come up nor reads setWifiEnabled's result.
            view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
            view.findViewById(R.id.main).setVisibility(View.GONE);
            SystemServices.getWifiManager().setWifiEnabled(true);
        }
    }
}
