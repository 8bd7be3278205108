/*
 * Main activity that picks the fragment filling the content area from Wi-Fi state, the WebService
 * binding and events posted by its fragments. onStart() starts and binds WebService behind a
 * loading view. When the binding arrives, RefreshEvent picks ConnectedFragment,
 * WifiEnabledFragment or WifiDisabledFragment. A receiver registered from onResume() to onPause()
 * swaps the Wi-Fi screens as connectivity changes. Scanning runs StopEvent, a permission check,
 * ScanFragment, then LabelEvent, which registers the scanned label and shows ConnectedFragment.
 * PingEvent ends the session by stopping the service and relaunching.
 */
package com.cyvirix.android.portal.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.Analytics;
import app.ui.BaseActivity;
import app.ui.BaseFragment;
import app.util.Bus;
import app.util.Permissions;
import app.util.Prefs;
import app.util.RatingPrompt;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.PortalPermissions;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.data.WifiUtils;
import com.cyvirix.android.portal.etc.WebService;
import com.cyvirix.android.portal.events.CloseEvent;
import com.cyvirix.android.portal.events.LabelEvent;
import com.cyvirix.android.portal.events.PingEvent;
import com.cyvirix.android.portal.events.RefreshEvent;
import com.cyvirix.android.portal.events.StopEvent;
import com.cyvirix.android.portal.events.TextEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LaunchActivity extends BaseActivity {

    /**
     * Holds the service binder from onServiceConnected() until the connection is lost; null before
     * the first binding.
     */
    private final WebServiceConnection connection = new WebServiceConnection();
    private BroadcastReceiver wifiReceiver;

    private void updateUpButton() {
        // The Up arrow shows only while the back stack holds at least one entry.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public void onBackPressed() {
        // Back on the connected screen ends the session, as the Done button does.
        if (currentFragment() instanceof ConnectedFragment) {
            Bus.post(new PingEvent());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Losing Wi-Fi clears the back stack and shows the disabled screen once; the
                // instanceof check stops repeated broadcasts from replacing it again. Regaining
                // Wi-Fi replaces only the disabled screen and leaves any other screen alone.
                if (!WifiUtils.isWifiConnected() && !(currentFragment() instanceof WifiDisabledFragment)) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    showFragment(new WifiDisabledFragment(), false);
                } else if (WifiUtils.isWifiConnected() && currentFragment() instanceof WifiDisabledFragment) {
                    showFragment(new WifiEnabledFragment(), false);
                }
            }
        };

        // Runs only on a fresh start, not when recreated from saved state.
        if (savedInstanceState == null) {
            // On first launch the intro is marked seen and IntroActivity takes over; the early
            // return also skips the rating prompt and analytics below.
            if (!Prefs.getBoolean("has_seen_intro")) {
                Prefs.putBoolean("has_seen_intro", true);
                startActivity(new Intent(this, IntroActivity.class));
                finish();
                return;
            }
            RatingPrompt.maybeShow(this);
        }
        Analytics.reportActive();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // Posted from onServiceConnected(), so the binder is already set when this runs.
        findViewById(R.id.loading).setVisibility(View.GONE);
        // An open connection in the service takes priority over the Wi-Fi screens. The
        // ConnectedFragment opened here starts connected and goes onto a cleared back stack.
        if (!(currentFragment() instanceof ConnectedFragment) && connection.binder.getService().hasConnections()) {
            Bundle args = new Bundle();
            args.putBoolean("is_connected", true);
            ConnectedFragment fragment = new ConnectedFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(fragment, true);
        } else if (WifiUtils.isWifiConnected()) {
            showFragment(new WifiEnabledFragment(), false);
        } else {
            showFragment(new WifiDisabledFragment(), false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerReceiver() in onResume().
        unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 28 a dialog explains the location permission before the system request. It
        // cannot be cancelled, so the only way on is the request. Both branches use request code
        // 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!Permissions.areGranted(PortalPermissions.STARTUP_PERMISSIONS_API_28)) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(R.string.label_location_permission_dialog);
                builder.content(R.string.desc_location_permission_dialog);
                builder.positiveText(android.R.string.ok);
                builder.contentColorRes(R.color.text_primary);
                builder.cancelable(false);
                builder.onPositive((dialog, which) -> Permissions.requestMissing(this, PortalPermissions.STARTUP_PERMISSIONS_API_28, 1));
                builder.show();
            }
        } else {
            if (!Permissions.areGranted(PortalPermissions.STARTUP_PERMISSIONS)) {
                Permissions.requestMissing(this, PortalPermissions.STARTUP_PERMISSIONS, 1);
            }
        }

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Either broadcast triggers the receiver, which re-checks WifiUtils instead of reading the
        // intent.
        registerReceiver(wifiReceiver, filter);
        updateUpButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start begins from an empty back stack behind the loading view until RefreshEvent
        // picks a screen.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        Intent intent = new Intent(this, WebService.class);
        // From API 26 the service is started with startForegroundService(), since background apps
        // cannot start plain services there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Because the service was also started, it keeps running after unbindService() in
        // onStop(); BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's visibility.
        bindService(intent, connection, BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
    }

    private void showFragment(BaseFragment fragment, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever fills R.id.content; Back can return only to screens shown with
        // addToBackstack true.
        transaction.replace(R.id.content, fragment);
        if (addToBackstack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseFragment.FragmentEvent event) {
        // Keeps the Up arrow in step with the back stack whenever a fragment posts a
        // FragmentEvent.
        updateUpButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseEvent event) {
        findViewById(R.id.loading).setVisibility(View.GONE);
        // Settings is shown on a cleared stack as one back-stack entry, so the Up arrow appears
        // for it.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(new SettingsFragment(), true);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(PermissionResultEvent event) {
        // Code 2 comes from the requests in the StopEvent handler. The sticky event is removed
        // only when scanning can go ahead, so a denied result stays posted.
        if (event.requestCode == 2 && Permissions.areGranted(PortalPermissions.SCAN_PERMISSIONS)) {
            Bus.removeSticky(event);
            showFragment(new ScanFragment(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Missing permissions are requested with code 2 and scanning waits; the result comes
            // back as a PermissionResultEvent.
            if (!Permissions.areGranted(PortalPermissions.SCAN_PERMISSIONS_API_28)) {
                Permissions.requestMissing(this, PortalPermissions.SCAN_PERMISSIONS_API_28, 2);
                return;
            }
        } else {
            if (!Permissions.areGranted(PortalPermissions.SCAN_PERMISSIONS)) {
                Permissions.requestMissing(this, PortalPermissions.SCAN_PERMISSIONS, 2);
                return;
            }
        }
        showFragment(new ScanFragment(), true);
        Analytics.reportEvent("start_scanning");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LabelEvent event) {
        WebService.LocalBinder binder = connection.binder;
        // Without a binder the scanned label cannot be registered, so the screens are cleared and
        // the failure is reported.
        if (binder == null) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Analytics.reportEvent("unbound_scan");
        } else {
            binder.getService().registerDevice(event.label);
            ConnectedFragment fragment = new ConnectedFragment();
            // Empty arguments leave is_connected false, so the fragment shows connecting until a
            // ResetEvent arrives.
            fragment.setArguments(new Bundle());
            showFragment(fragment, false);
            Analytics.reportEvent("scan_succeeded");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingEvent event) {
        // Stopping the service and starting a fresh instance resets all session state; the new
        // instance's onStart() starts the service again.
        stopService(new Intent(this, WebService.class));
        finish();
        startActivity(new Intent(this, LaunchActivity.class));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextEvent event) {
        Intent intent = new Intent(this, FilesActivity.class);
        // The document id names the folder FilesActivity opens.
        intent.putExtra("document_id", event.text);
        startActivity(intent);
    }

    protected class WebServiceConnection implements ServiceConnection {

        /**
         * Read by main-thread event handlers; set to null when the connection to the service is
         * lost.
         */
        WebService.LocalBinder binder;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = (WebService.LocalBinder) service;
            Bus.post(new RefreshEvent());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            binder = null;
        }
    }
}
