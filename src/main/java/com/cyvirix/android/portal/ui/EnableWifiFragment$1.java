package com.cyvirix.android.portal.ui;

import android.view.View;

import app.ui.BaseFragment;
import app.util.SystemServices;

import com.cyvirix.android.portal.R;

class EnableWifiFragment$1 implements android.view.View.OnClickListener {
    final BaseFragment fragment;
    final View view;

    EnableWifiFragment$1(BaseFragment fragment, View root) {
        super();
        this.fragment = fragment;
        view = root;
    }

    @Override
    public void onClick(View clicked) {
        // The loading view replaces the main content before Wi-Fi is enabled; this listener never
        // switches it back.
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
        view.findViewById(R.id.main).setVisibility(View.GONE);
        SystemServices.getWifiManager().setWifiEnabled(true);
    }
}
