/*
 * Checks the screens that LaunchActivity swaps into its content area outside a session: the start
 * screen's hint and file list, the Wi-Fi off screen, settings and its effect on uploads, home
 * acting as back, the rating prompt and the location explanation. Each test begins with the intro
 * seen and the service started. It then relaunches the activity as often as it needs through
 * launch(), which tears down the previous instance so that only one activity is live.
 */
package com.cyvirix.android.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.util.Prefs;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Device;
import com.cyvirix.android.portal.Http;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.providers.FilesProvider;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens LaunchActivity shows besides the session: start, Wi-Fi off, settings, and its prompts.
 */
public class ScreensTest extends AppTest {
    /**
     * The current launch, kept so that the next launch() can take it down and the helpers can
     * reach the live activity.
     */
    private ActivityController<LaunchActivity> launch;

    @Before
    public void seenIntro() {
        Prefs.putBoolean("has_seen_intro", true);
        startService();
    }

    /**
     * Each call is a fresh launch, which the rating prompt counts; idle lets work posted during
     * setup finish before any assertion runs.
     */
    private LaunchActivity launch() {
        if (launch != null) {
            launch.pause().stop().destroy();
        }
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
        return launch.get();
    }

    private Fragment screen() {
        return launch.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private int visibility(int id) {
        return launch.get().findViewById(id).getVisibility();
    }

    private void openSettings() {
        // Item 0 of the toolbar menu opens settings; it is selected through the options-panel
        // callback, the same way a menu tap is delivered.
        launch().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, launch.get().toolbar.getMenu().getItem(0));
        idle();
    }

    @Test
    public void startScreenShowsHowToScanInsteadOfAnEmptyListAndOnALandscapePhone() throws Exception {
        // With no files, the how-to-scan hint replaces the list; once a file exists and music has
        // been transferred, the list and the music hint show instead.
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.how_to_scan));
        assertEquals(View.GONE, visibility(R.id.files));
        assertEquals(View.GONE, visibility(R.id.music_hint));

        write("a.txt", new byte[]{1});
        Prefs.putBoolean("has_transferred_music", true);
        launch();
        assertEquals(View.GONE, visibility(R.id.how_to_scan));
        assertEquals(View.VISIBLE, visibility(R.id.files));
        assertEquals(View.VISIBLE, visibility(R.id.music_hint));

        // Adding the landscape qualifier brings the hint back even though a file exists.
        RuntimeEnvironment.setQualifiers("+land");
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.how_to_scan));
    }

    @Test
    public void wifiGoingOffAndOnSwitchesTheScreen() {
        launch();
        // Losing Wi-Fi swaps in WifiDisabledFragment with its own title and hides the file list;
        // reconnecting brings WifiEnabledFragment back.
        Device.disconnectWifi();
        idle();
        assertTrue(screen() instanceof WifiDisabledFragment);
        assertEquals(launch.get().getString(R.string.title_wifi_disabled), launch.get().getTitle().toString());
        assertEquals(View.GONE, visibility(R.id.files));

        Device.connectWifi();
        idle();
        assertTrue(screen() instanceof WifiEnabledFragment);
    }

    @Test
    public void enableButtonTurnsWifiOn() {
        Device.disconnectWifi();
        // The enable button turns Wi-Fi on through WifiManager and shows the loading view in place
        // of the main one.
        launch().findViewById(R.id.enable_wifi).performClick();
        assertTrue(((WifiManager) Device.app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(View.VISIBLE, visibility(R.id.loading));
        assertEquals(View.GONE, visibility(R.id.main));
    }

    @Test
    public void settingsFromTheMenuDecideWhereAnUploadGoes() throws Exception {
        openSettings();
        assertTrue(screen() instanceof SettingsFragment);
        // Turning on the gallery switch sets dont_add_to_gallery; after that, an uploaded image
        // lands only in the provider root and not in the Portal folder under Pictures.
        launch.get().findViewById(R.id.gallery_switch).performClick();
        assertTrue(Prefs.getBoolean("dont_add_to_gallery"));
        Http.upload("p.jpg", "image/jpeg", new byte[]{1});
        assertTrue(new File(FilesProvider.getRootDir(), "p.jpg").exists());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Portal/p.jpg").exists());

        // SettingsActivity hosts the same SettingsFragment in its own content area.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SettingsFragment);
    }

    @Test
    public void homeActsAsBack() {
        // Settings turns on the up arrow; pressing home pops back to the start screen with an
        // empty back stack and turns the arrow off again.
        openSettings();
        ActionBar bar = launch.get().getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(launch.get()).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(screen() instanceof WifiEnabledFragment);
        assertEquals(0, launch.get().getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void ratingPromptShowsOnTheSixthLaunchOnly() {
        // Five launches show no dialog, and the sixth shows the rating prompt, whose positive
        // button opens the app's store page. A seventh launch adds no dialog, so only one was ever
        // shown.
        for (int i = 0; i < 5; i++) {
            launch();
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        launch();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(launch.get().getString(R.string.desc_rate_portal), prompt.getContentView().getText().toString());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.cyvirix.android.portal"), store.getData());
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void locationIsExplainedBeforeItIsAskedFor() {
        // With location denied, the explanation dialog comes first and nothing is requested until
        // its positive button is pressed, which then requests fine location with request code 1.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        MaterialDialog explanation = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(launch.get().getString(R.string.desc_location_permission_dialog), explanation.getContentView().getText().toString());
        assertEquals(null, shadowOf(launch.get()).getLastRequestedPermission());
        explanation.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, shadowOf(launch.get()).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(launch.get()).getLastRequestedPermission().requestedPermissions[0]);
    }
}
