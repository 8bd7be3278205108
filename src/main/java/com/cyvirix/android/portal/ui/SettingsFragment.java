/*
 * Shows two switches whose on state is the inverse of stored "dont_" flags in Prefs, and sets up
 * the action bar for a settings screen with an Up arrow.
 */
package com.cyvirix.android.portal.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.ui.BaseFragment;
import app.util.Prefs;

import com.cyvirix.android.portal.R;

public class SettingsFragment extends BaseFragment {

    @Override
    public void onResume() {
        // Clears any icon and forces the Up arrow on, then titles the screen.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setIcon((Drawable) null);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().setTitle(R.string.label_settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        SwitchCompat galleryItem = view.findViewById(R.id.gallery_switch);

        // The switch is on when the flag is false; turning it off stores true. So a flag that
        // reads false shows the option as enabled.
        galleryItem.setChecked(!Prefs.getBoolean("dont_add_to_gallery"));
        galleryItem.setOnCheckedChangeListener((button, checked) -> Prefs.putBoolean("dont_add_to_gallery", !checked));

        SwitchCompat musicItem = view.findViewById(R.id.music_switch);

        musicItem.setChecked(!Prefs.getBoolean("dont_put_in_android_music_folder"));
        // Same inversion: unchecking saves dont_put_in_android_music_folder as true.
        musicItem.setOnCheckedChangeListener((button, checked) -> Prefs.putBoolean("dont_put_in_android_music_folder", !checked));

        return view;
    }
}
