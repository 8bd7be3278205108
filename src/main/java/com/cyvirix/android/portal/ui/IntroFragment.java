/*
 * Shows the intro screen; its Ready button opens LaunchActivity and finishes the intro activity,
 * so Back does not return to it.
 */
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.findViewById(R.id.ready).setOnClickListener((v) -> {
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            getActivity().finish();
        });
        return view;
    }
}
