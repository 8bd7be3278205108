/*
 * Hosts a stack of FilesFragment screens, one per folder. The first fragment opens the document id
 * from the launching intent. Each TextEvent pushes another fragment for the id it carries and adds
 * it to the back stack, so Back returns to the previous folder.
 */
package com.cyvirix.android.portal.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.Analytics;
import app.ui.BaseActivity;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.events.TextEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilesActivity extends BaseActivity {
    private void showFilesFragment(String documentId) {
        Fragment fragment = new FilesFragment();
        if (documentId != null) {
            Bundle args = new Bundle();
            args.putString("document_id", documentId);
            fragment.setArguments(args);
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content, fragment);
        // Only later fragments go on the back stack. The first does not, so Back from it leaves
        // the activity instead of showing an empty container.
        if (manager.findFragmentById(R.id.content) != null) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragments, so adding one again would
        // duplicate it; the screen view is not reported again either.
        if (savedInstanceState == null) {
            showFilesFragment(getIntent().getStringExtra("document_id"));
            Analytics.reportGoto("files");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs on the main thread, where fragment transactions are committed; event.text is used as
     * the document id to open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TextEvent event) {
        showFilesFragment(event.text);
    }
}
