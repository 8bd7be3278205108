package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseFragment;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.providers.FilesProvider;

public class WifiDisabledFragment extends BaseFragment {

    @Override
    public void V() {
        super.V();
        ((androidx.appcompat.app.d_2) g()).l().b(R.drawable.wifi_disabled);
        g().setTitle(R.string.title_wifi_disabled);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enable_wifi, container, false);
        // Evaluated only when the view is created, so files added later do not unhide the section.
        if (FilesProvider.isRootEmpty()) {
            view.findViewById(R.id.files).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // The child list is added only on first creation. After recreation the restored child is
        // kept, so no duplicate is added.
        if (savedInstanceState == null) {
            androidx.fragment.app.m transaction = m().a();
            transaction.a(R.id.child, new FilesFragment());
            transaction.a();
        }
    }
}
