/*
 * Base activity that sets the shared activity layout, makes its toolbar the action bar, and keeps
 * the activity registered on EventBus only while it is resumed. A toolbar home press is treated as
 * a back press.
 */
package com.cyvirix.android.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cyvirix.android.portal.R;
import com.cyvirix.android.util.EventBus;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        // The toolbar can only be found after setContentView has inflated the layout, so this
        // order is required.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause delivers events only while the activity is
        // in the foreground, and keeps the calls paired.
        EventBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = super.onOptionsItemSelected(item);
        if (ret) {
            return ret;
        }
        // This runs only when super did not handle the item, so other menu items still return
        // false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
}
