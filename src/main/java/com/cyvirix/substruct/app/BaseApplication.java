/*
 * Application base that publishes itself in the static instance during onCreate, installs a crash
 * reporter as the default uncaught exception handler and initializes the KV store. It then serves
 * app-wide helpers from that instance. Every static helper dereferences instance, so none may be
 * called before onCreate has run. The single OkHttpClient is shared by every request built through
 * Requests.
 */
package com.cyvirix.substruct.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cyvirix.substruct.services.CrashService.UncaughtExceptionReporter;
import com.cyvirix.substruct.util.KV;
import com.squareup.okhttp.OkHttpClient;

import java.util.Iterator;
import java.util.UUID;

public abstract class BaseApplication extends Application
{
    /**
     * Set in onCreate and null until the framework creates the application object.
     */
    public static BaseApplication instance;

    public static final OkHttpClient httpClient;

    static {
        httpClient = new OkHttpClient();
    }

    public BaseApplication()
    { }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Installed before KV.init, so an exception thrown while the store is set up already goes
        // to the reporter.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter());
        KV.init(this);
    }

    public static String getProcessName()
    {
        // Scans the running app processes for the entry whose pid matches this process and returns
        // its name, or an empty string when no entry matches.
        ActivityManager activityManager = (ActivityManager)instance.getSystemService("activity");
        int myPid = android.os.Process.myPid();
        String processName = "";
        for (Iterator iterator = activityManager.getRunningAppProcesses().iterator(); iterator.hasNext();) {
            android.app.ActivityManager.RunningAppProcessInfo processInfo = (android.app.ActivityManager.RunningAppProcessInfo)iterator.next();
            String name = processName;
            if (processInfo.pid == myPid)
                name = processInfo.processName;
            processName = name;
        }

        return processName;
    }

    public static int getVersionCode()
    {
        try
        {
            // The app looking up its own package should not fail, so a miss is escalated to an
            // unchecked exception rather than returned as a sentinel.
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException("Couldn't find my own package info?");
        }
    }

    public static boolean isDebuggable()
    {
        android.content.pm.PackageManager packageManager = instance.getPackageManager();
        try
        {
            // Masks the application flags with 2 and treats any nonzero result as debuggable; a
            // failed package lookup counts as not debuggable.
            return (0 != (packageManager.getApplicationInfo(instance.getPackageName(), 0).flags &= 2));
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public static String getInstallId()
    {
        // On the first call, or whenever the stored value is missing or empty, a random UUID is
        // generated and persisted under install_id, so later calls return the same identifier.
        String installId = KV.getString("install_id");
        if(TextUtils.isEmpty(installId))
        {
            installId = UUID.randomUUID().toString();
            KV.putString("install_id", installId);
        }
        return installId;
    }
}
