package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.StartScanningEvent;
import com.cyvirix.android.portal.providers.FilesProvider;
import com.cyvirix.android.portal.util.Wifi;
import com.cyvirix.substruct.ui.BaseActivity;
import com.cyvirix.substruct.ui.BaseFragment;
import com.cyvirix.substruct.util.DeviceUtils;
import com.cyvirix.substruct.util.EventBus;
import com.cyvirix.substruct.util.KV;

public class StartFragment extends BaseFragment {
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.fragment_start, container, false);
        view.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                EventBus.post(new StartScanningEvent());
            }
        });

        // The instructions replace the file list when there are no files and no music was ever
        // transferred. They also replace it on a phone in landscape, whatever the files.
        if ((FilesProvider.isEmpty() && !KV.getBoolean("has_transferred_music")) ||
            (!DeviceUtils.isTablet() && DeviceUtils.isLandscape())) {
            view.findViewById(R.id.how_to_scan).setVisibility(View.VISIBLE);
            view.findViewById(R.id.files).setVisibility(View.GONE);
        }

        TextView musicHint = (TextView)view.findViewById(R.id.music_hint);
        // Shown only after a music transfer, and only while music still goes into the Android
        // music folder.
        if (KV.getBoolean("has_transferred_music") && !KV.getBoolean("dont_put_in_android_music_folder")) {
            musicHint.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The child list is added only on first creation. On recreation the child fragment manager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            getChildFragmentManager().a().a(R.id.child, new FilesFragment()).c();
        }
    }

    @Override public final void onStart() {
        super.onStart();

        ((BaseActivity)getActivity()).getSupportActionBar().a(R.drawable.wifi);
        ((BaseActivity)getActivity()).setTitle(Wifi.getNetworkName());
    }
}
