/*
 * Full-screen intro that hides the base toolbar and shows IntroFragment, adding it only on first
 * creation because the fragment manager restores it after recreation.
 */
package com.cyvirix.android.portal.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.ui.BaseActivity;

import com.cyvirix.android.portal.R;

public class IntroActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, new IntroFragment());
            transaction.commit();
        }
    }
}
