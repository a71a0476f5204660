// Stand-in for the Mimo ads SDK's entry point (vendor SDK, not available here).
// It checks the credentials it is given and answers on the main looper, as the SDK would.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.zeus.mimo.sdk.api.IMimoSdkListener;

public class MimoSdk {

    private static boolean initialized;
    private static boolean debug;
    private static boolean staging;
    private static String appId;

    public static void init(Context context, final String appId, String appKey, String appToken, final IMimoSdkListener listener) {
        final boolean ok = !isEmpty(appId) && !isEmpty(appKey) && !isEmpty(appToken);
        if (ok) {
            MimoSdk.appId = appId;
            initialized = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onSdkInitSuccess();
                } else {
                    listener.onSdkInitFailed();
                }
            }
        });
    }

    public static void setDebug(boolean debug) {
        MimoSdk.debug = debug;
    }

    public static void setStaging(boolean staging) {
        MimoSdk.staging = staging;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isStaging() {
        return staging;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
