package com.cyvirix.android.portal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.BaseFragment;

import com.cyvirix.android.portal.R;

public class IntroFragment extends BaseFragment {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.ready).setOnClickListener((v) -> {
            // has_seen_intro is already set by LaunchActivity, so the relaunch does not redirect
            // back here.
            a(new Intent(g(), LaunchActivity.class));
            g().finish();
        });
        return view;
    }
}
