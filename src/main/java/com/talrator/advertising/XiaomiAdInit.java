/*
 * Starts the Mimo SDK once per process and reads string settings from the app's manifest
 * meta-data. initializeSDK pulls the app ID, key and token plus an optional debug switch through
 * getValueFromManifest, then calls MimoSdk.init. The static initialized flag makes later calls
 * return early, and it is what isInitialized() reports to the wrapper and the splash activity.
 */
package com.talrator.advertising;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;

public class XiaomiAdInit {

    /**
     * Set to true right after MimoSdk.init is called, not when onSdkInitSuccess fires, so it means
     * init was started rather than that it succeeded.
     */
    private static boolean initialized = false;

    /**
     * synchronized so two callers cannot both pass the flag check and start the SDK twice.
     */
    public static synchronized void initializeSDK(Application application) {
        if (initialized) {
            return;
        }

        Log.i("MySDK_Ads", "Initialize Xiaomi ads sdk");

        final String appId = getValueFromManifest(application, "ads_app_id");
        final String appKey = getValueFromManifest(application, "ads_app_key");
        final String appToken = getValueFromManifest(application, "ads_app_token");

        boolean debug = false;
        try {
            // Only the exact string "true" turns debug on; a boolean meta-data value of true also
            // matches, since String.valueOf(Boolean.TRUE) is "true".
            debug = "true".equals(getValueFromManifest(application, "xiaomi_debug"));
        } catch (Exception e) {
            Log.e("MySDK_Ads", "Failed to get Xiaomi debug setting from manifest, defaulting to false");
        }

        if (debug) {
            Log.w("MySDK_Ads", "Turning Xiaomi ads debug & stage on");
            MimoSdk.setDebug(true);
            MimoSdk.setStaging(true);
        }

        MimoSdk.init(application, appId, appKey, appToken, new IMimoSdkListener() {
            @Override
            public void onSdkInitSuccess() {
                Log.i("MySDK_Ads", "Xiaomi ad SDK is initialized successfully.");
            }

            @Override
            public void onSdkInitFailed() {
                Log.e("MySDK_Ads", "Xiaomi ad SDK initialization failed.");
            }
        });
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the meta-data value as a string, or null when the key is absent or the meta-data
     * cannot be read. Non-string values are converted with String.valueOf, so an integer 42
     * becomes "42". metaData is null when the app declares no meta-data, and the
     * NullPointerException branch turns that case into a null result.
     */
    protected static String getValueFromManifest(Application application, String key) {
        Log.i("MySDK_Ads","Xiaomi AdSystemWrapper: Get value from manifest for key " + key);
        String returnvalue = null;
        try {
            ApplicationInfo applicationInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Object value = applicationInfo.metaData.get(key);
            if (value != null) {
                returnvalue = String.valueOf(value);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MySDK_Channel", "Failed to load meta-data, NameNotFound: " + e.getMessage());
            ExceptionHandler.HandleException(AdSystemWrapper.class.getName(), "getMetavalue", e, true);
        } catch (NullPointerException e) {
            Log.e("MySDK_Channel", "Failed to load meta-data, NullPointer: " + e.getMessage());
            ExceptionHandler.HandleException(AdSystemWrapper.class.getName(), "getMetavalue", e, true);
        }

        Log.i("MySDK_Ads","Xiaomi AdSystemWrapper: Returning value " + returnvalue + " for key " + key);
        return returnvalue;
    }

}
