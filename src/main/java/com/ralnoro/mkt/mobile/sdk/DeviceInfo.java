/*
 * Builds the map of device, platform and app attributes sent with collector events. Values that do
 * not change while the app runs are gathered once into a static cache: SDK version, platform, OS
 * release, model, maker, carrier, country and network codes, device type and screen size. Each
 * call copies that cache and adds language, app version and visitor state.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.collector.SasLog;

public abstract class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    private static Map cachedInfo = null;

    /**
     * Only the first call fills the cache, so only that call's context decides whether carrier and
     * display entries are ever present.
     */
    public static Map getDeviceInfo(Context context) {

        // Collect the static data once.
        if (cachedInfo == null) {
            cachedInfo = new HashMap();

            SasLog.logInfo(TAG, "SDK Version: %s", "1.83.0");
            cachedInfo.put("mobile_sdk_version", "1.83.0");
            cachedInfo.put("mobile_platform", "Android");
            cachedInfo.put("mobile_platform_version", Build.VERSION.RELEASE);
            cachedInfo.put("mobile_device_model", Build.MODEL);
            cachedInfo.put("mobile_device_mfg", Build.MANUFACTURER);

            if (context != null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {

                    if (telephonyManager.getNetworkOperatorName() != null && telephonyManager.getNetworkOperatorName().length() > 0)
                        cachedInfo.put("mobile_carrier_name", telephonyManager.getNetworkOperatorName());

                    if (telephonyManager.getNetworkOperator() != null) {
                        try {
                            // The operator string is read as three country-code characters
                            // followed by the network code, e.g. "12345" gives "123" and "45"; a
                            // string shorter than three characters throws and is only logged.
                            String mcc = telephonyManager.getNetworkOperator().substring(0, 3);
                            String mnc = telephonyManager.getNetworkOperator().substring(3);
                            if (mcc != null && mcc.length() > 0) cachedInfo.put("mobile_country_code", mcc);
                            if (mnc != null && mnc.length() > 0) cachedInfo.put("mobile_network_code", mnc);
                        } catch (Exception e) {
                            SasLog.logWarning(TAG, "Invalid network operator: " + telephonyManager.getNetworkOperator());
                        }
                    }

                }

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // Physical size is pixels divided by dots per inch; e.g. 1080 by 2160 pixels at
                // 400 dpi gives 2.7 by 5.4 inches, a diagonal of about 6.04, so "phone", while 6.5
                // or more gives "tablet".
                float yinches= metrics.heightPixels/metrics.ydpi;
                float xinches= metrics.widthPixels/metrics.xdpi;
                double diagonalInches = Math.sqrt(Math.pow(yinches,2)+Math.pow(xinches,2));
                String deviceType = diagonalInches >= 6.5 ? "tablet" : "phone";

                cachedInfo.put("mobile_device_type", deviceType);
                // Screen size is taken from Display.getSize and stored as decimal strings.
                cachedInfo.put("mobile_screen_height", Integer.toString(size.y));
                cachedInfo.put("mobile_screen_width", Integer.toString(size.x));
            } else {
                SasLog.logWarning(TAG, "Context is null, unable to determine carrier or display data.");
            }

        }

        //Create a new Map to pass to caller that can mutate safely.
        Map deviceInfoMap = new HashMap();
        deviceInfoMap.putAll(cachedInfo);


        // Language is read on every call, so a locale change shows up in later maps; it is left
        // out with a warning when the context, resources or configuration is missing.
        if (context == null || context.getResources() == null || context.getResources().getConfiguration() == null) {
            SasLog.logWarning(TAG,"Unable to determine language from available context data.");
        } else {
            Locale locale = null;
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            if (localeList != null && localeList.size() > 0) locale = localeList.get(0);
            if (locale != null) {
                // The same lowercased language code fills both the app and the device language
                // entries.
                String lang = getLanguageCode(context.getResources().getConfiguration().locale);
                deviceInfoMap.put("mobile_app_language", lang);
                deviceInfoMap.put("mobile_device_language", lang);
            } else {
                SasLog.logWarning(TAG, "Unable to determine current locale.");
            }
        }
        deviceInfoMap.put("mobile_app_version", SasCollector.getInstance().getApplicationVersion());

        // The first call while the session is marked as first reports "new" and clears the flag,
        // so every later call reports "returning".
        if (SasCollectorBase.getCollector().getSession().isFirstSession()) {
            deviceInfoMap.put("visitor_state", "new");
            SasCollectorBase.getCollector().getSession().setFirstSession(false);
        }else{
            deviceInfoMap.put("visitor_state", "returning");
        }
        return deviceInfoMap;
    }


    /**
     * Returns "Android" whether or not the cache has been filled.
     */
    public static String getPlatform() {
        if(cachedInfo == null) return "Android"; // will return platform always as android
        return (String) cachedInfo.get("mobile_platform");
    }

    private static String getLanguageCode(Locale locale) {
        // A null locale gives an empty string instead of throwing.
        if (locale == null) return "";
        return locale.getLanguage().toLowerCase();
    }
}
