package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.providers.FilesProvider;
import com.cyvirix.substruct.ui.BaseActivity;
import com.cyvirix.substruct.ui.BaseFragment;

public class EnableWifiFragment extends BaseFragment {
    @Override
    public final View a(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.fragment_enable_wifi, container, false);
        root.findViewById(R.id.enable_wifi).setOnClickListener(new EnableWifiFragment$1(this, root));

        // The files panel is removed when the provider says files are hidden.
        if (FilesProvider.shouldHideFiles()) {
            root.findViewById(R.id.files).setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public final void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        // On recreation the fragment manager restores the child itself, and adding it again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            d().a()
                    .a(R.id.child, new FilesFragment())
                    .c();
        }
    }

    @Override
    public final void l() {
        super.l();
        ((BaseActivity)b()).c().a(R.drawable.wifi_disabled);
        ((BaseActivity)b()).setTitle(R.string.title_wifi_disabled);
    }
}
