/*
 * Hosts the settings screen by placing a SettingsFragment into the content container.
 */
package com.cyvirix.android.portal.ui;

import android.os.Bundle;

import app.ui.BaseActivity;

import com.cyvirix.android.portal.R;

public class SettingsActivity extends BaseActivity {
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
        }
    }
}
