package com.cyvirix.android.portal;

import android.Manifest;

/**
 * The runtime permissions each job asks for. Android 9+ tells an app the Wi-Fi name only with the
 * location permission.
 */
public class PortalPermissions {
    public static final String[] requiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] STARTUP_PERMISSIONS = requiredPermissions;
    public static final String[] STARTUP_PERMISSIONS_API_28 = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] SCAN_PERMISSIONS = {Manifest.permission.CAMERA};
    public static final String[] SCAN_PERMISSIONS_API_28 = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
}
