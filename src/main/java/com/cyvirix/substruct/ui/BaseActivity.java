/*
 * Activity base that inflates the shared activity layout and installs its toolbar as the action
 * bar. It registers with the event bus only while resumed, so it receives events only while in the
 * foreground.
 */
package com.cyvirix.substruct.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cyvirix.android.portal.R;
import com.cyvirix.substruct.util.EventBus;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass gets the first chance to handle the item. Otherwise the home button acts
        // as back and consumes the click, while any other item is reported as unhandled by
        // returning false.
        if(!super.onOptionsItemSelected(item)) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            } else {
                return false;
            }
        }
        return true;
    }
}
