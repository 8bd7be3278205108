/*
 * Sets the device state the app needs under Robolectric: granted permissions, a connected or lost
 * Wi-Fi network, a running WebService whose binder answers binds, and a MediaStore provider. Each
 * method changes the shadows of the system services of the single Robolectric application, so a
 * state lasts until another call changes it.
 */
package com.cyvirix.android.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;

import com.cyvirix.android.portal.etc.WebService;
import com.cyvirix.android.portal.stubs.MediaStoreProvider;

import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the parts of the OS that Robolectric leaves out, for the start command and the tests, with
 * Robolectric's own means.
 */
public final class Device {
    /**
     * The network name that connectWifi puts into the connection info.
     */
    public static final String SSID = "Home Wi-Fi";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The user granted every permission the manifest asks for.
     */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        // Grants exactly the permissions the manifest requests, read from the package info, so
        // each runtime check the app makes passes.
        shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * A connected Wi-Fi network named SSID, where this device has the loopback address.
     */
    public static void connectWifi() {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name field directly so the network gives WIFI as its type name, which
        // analytics events report as connection_type.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        // Loopback is the address the connection info gives for this device.
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
        wifiManager.setWifiEnabled(true);
        // Tells receivers registered for connectivity changes that the network changed.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void disconnectWifi() {
        // No active network, Wi-Fi off, then the same broadcast is how the loss of the network
        // reaches the app.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Creates and starts the service LaunchActivity starts, and hands its binder to the binds.
     */
    public static ServiceController<WebService> startService() {
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<WebService> service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        // Registering the binder from onBind makes each bindService call for the WebService
        // component receive this instance's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WebService.class), service.get().onBind(null));
        return service;
    }

    public static void registerMediaStore() {
        // Answers MediaStore queries from MediaStoreProvider under the platform's own authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }
}
