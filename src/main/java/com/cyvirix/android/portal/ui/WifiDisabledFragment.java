/*
 * Screen shown while Wi-Fi is off. It offers a button to enable Wi-Fi and, below it, a nested
 * FilesFragment listing the root of the files provider, hidden when that root is empty.
 */
package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.BaseFragment;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.providers.FilesProvider;

public class WifiDisabledFragment extends BaseFragment {

    @Override
    public void onResume() {
        // Shows the Wi-Fi-off icon, which ScanFragment and SettingsFragment clear again.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon(R.drawable.wifi_disabled);
        getActivity().setTitle(R.string.title_wifi_disabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enable_wifi, container, false);
        view.findViewById(R.id.enable_wifi).setOnClickListener(new EnableWifiFragment.EnableWifiListener(this, view));
        // Checked only when the view is created, so files that arrive later do not show the list
        // until the view is rebuilt.
        if (FilesProvider.isRootEmpty()) {
            view.findViewById(R.id.files).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation the child fragment manager restores the FilesFragment itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.child, new FilesFragment());
            transaction.commit();
        }
    }
}
