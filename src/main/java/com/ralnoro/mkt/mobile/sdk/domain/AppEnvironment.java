/*
 * Probes the host app once and records what it offers as five flags, which the getters return.
 * initialize asks PackageManager for the app's requested permissions and for the collector's
 * intent service component, and checks three classes by name. A failed lookup sets the flag false
 * instead of throwing. Nothing updates the flags after initialize returns, so they show the app as
 * it was at that moment.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;

import java.util.Arrays;

/**
 * What the host app provides, found once at start: the INTERNET permission in its manifest, the
 * libraries the collector can use (Gson, Play services location, AndroidX fragments) and the
 * collector's intent service in its manifest.
 */
public class AppEnvironment {
    private boolean internetPermission;
    private boolean gson;
    private boolean playServices;
    private boolean jetpackFragments;
    private boolean sdkIntentService;

    public static AppEnvironment initialize(Application application) {
        AppEnvironment environment = new AppEnvironment();
        PackageManager packageManager = application.getPackageManager();
        try {
            // GET_PERMISSIONS fills in requestedPermissions. That array is null when the manifest
            // requests no permissions, hence the null check before asList.
            PackageInfo info = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
            environment.internetPermission = info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET);
        } catch (PackageManager.NameNotFoundException e) {
            environment.internetPermission = false;
        }
        try {
            // Only whether the call succeeds matters; the returned info is unused. getServiceInfo
            // throws NameNotFoundException when the manifest does not declare the component.
            packageManager.getServiceInfo(new ComponentName(application, SASCollectorIntentService.class), 0);
            environment.sdkIntentService = true;
        } catch (PackageManager.NameNotFoundException e) {
            environment.sdkIntentService = false;
        }
        environment.gson = isPresent("com.google.gson.Gson");
        environment.playServices = isPresent("com.google.android.gms.location.LocationServices");
        environment.jetpackFragments = isPresent("androidx.fragment.app.FragmentActivity");
        return environment;
    }

    /**
     * Class.forName loads and initializes the class. Catching LinkageError as well means a class
     * that is present but fails to link or initialize counts as absent.
     */
    private static boolean isPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public boolean hasInternetPermissions() {
        return internetPermission;
    }

    public boolean hasGSONAvailable() {
        return gson;
    }

    public boolean hasPlayServices() {
        return playServices;
    }

    public boolean hasJetpackFragments() {
        return jetpackFragments;
    }

    public boolean hasSDKIntentService() {
        return sdkIntentService;
    }
}
