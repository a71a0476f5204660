/*
 * init must be called with the Application before any getter that reads meta-data or preferences.
 * It registers a lifecycle callback that remembers the game's main activity. It also starts a
 * thread that posts the installation, game and channel to the settings endpoint. The fields that
 * response fills are volatile, and jsonRead is written last, so a thread that sees it true also
 * sees the server values and the time anchor.
 */
package com.talrator.common;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings.Secure;

import com.talrator.billing.BillingResult;
import com.talrator.common.net.HttpCaller2;
import com.talrator.common.net.HttpResponse;
import com.talrator.services.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * The SDK's settings: the game's values from the manifest meta-data, and the settings JSON that
 * init fetches from the server. Until that JSON is read the defaults below apply.
 */
public enum Settings {

    /**
     * Single-element enum serving as the process-wide settings instance.
     */
    Instance;

    /**
     * Base of the settings, daily-reward and billing-result endpoints.
     */
    private static final String API_URL = "https://api.sdk.example/v1/";
    /**
     * Key under the com.talrator.settings preferences that holds the installation ID.
     */
    private static final String KEY_INSTALLATION_ID = "installation_id";

    /**
     * Null until init; getInstallationID and getAndroidID dereference it directly.
     */
    private Application application;
    /**
     * The game's main activity while it is alive, as tracked by gameActivityKeeper.
     */
    private Activity gameMainActivity;

    private volatile boolean jsonRead = false;
    private volatile long serverTime;
    /**
     * elapsedRealtime at the moment serverTime was read; later server time is serverTime plus the
     * time elapsed since.
     */
    private volatile long serverTimeReadAt;
    /**
     * Defaults in use until readSettingsJson replaces them.
     */
    private volatile boolean splashAdAllowed = true;
    private volatile boolean supportTextAllowed = false;
    private volatile int httpConnectionTimeout = 10000;
    private volatile int httpSoTimeout = 10000;
    /**
     * Replaced as a whole and never modified in place here, so readers see either the empty
     * default or the complete server set.
     */
    private volatile Map<String, String> localisedTexts = new HashMap<>();

    /**
     * Matches the activity by its class name against the com_talrator_game_activity meta-data.
     */
    private final Application.ActivityLifecycleCallbacks gameActivityKeeper = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity.getClass().getName().equals(getGameActivityName())) {
                gameMainActivity = activity;
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The identity check keeps the destruction of an older instance from clearing a newer
            // one.
            if (activity == gameMainActivity) {
                gameMainActivity = null;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }
    };

    /**
     * Returns at once, and the settings arrive later. A second call registers the callback again
     * and starts another request.
     */
    public void init(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(gameActivityKeeper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                readSettingsJson();
            }
        }).start();
    }

    /**
     * On a non-200 status or a parse error jsonRead stays false. A failure partway through can
     * leave the earlier fields updated, for example the flags set while the texts are still the
     * defaults.
     */
    private void readSettingsJson() {
        try {
            // The POST body is the same installation, game and channel JSON that the daily reward
            // uses.
            HttpResponse response = HttpCaller2.getInstance(API_URL + "settings", getDailyRewardJSON(), HttpCaller2.RequestMethod.POST).makeRequest();
            if (response.getStatusCode() != 200) {
                Log.e("MySDK_Common", "Settings JSON request failed with status " + response.getStatusCode());
                return;
            }
            JSONObject json = new JSONObject(response.getResponseBody());
            splashAdAllowed = json.getBoolean("splash_ad_allowed");
            supportTextAllowed = json.getBoolean("support_text_allowed");
            httpConnectionTimeout = json.getInt("http_connection_timeout");
            httpSoTimeout = json.getInt("http_so_timeout");
            Map<String, String> texts = new HashMap<>();
            JSONObject jsonTexts = json.getJSONObject("localised_texts");
            for (Iterator<String> keys = jsonTexts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                texts.put(key, jsonTexts.getString(key));
            }
            // The map is built completely before it is published through the volatile field.
            localisedTexts = texts;
            serverTimeReadAt = SystemClock.elapsedRealtime();
            serverTime = json.getLong("server_time");
            jsonRead = true;
        } catch (Exception e) {
            ExceptionHandler.HandleException(Settings.class.getName(), "readSettingsJson", e, true);
        }
    }

    public String getAppID() {
        return utils.getMetaData(application, "com_talrator_app_id");
    }

    public String getChannelID() {
        return utils.getMetaData(application, "com_talrator_channel_id");
    }

    public String getGameActivityName() {
        return utils.getMetaData(application, "com_talrator_game_activity");
    }

    /**
     * Only the exact string "true" counts; null or any other value gives false.
     */
    public boolean isGameLandscape() {
        return "true".equals(utils.getMetaData(application, "com_talrator_landscape"));
    }

    public boolean isGameShowsPaymentFailureDialog() {
        return "true".equals(utils.getMetaData(application, "com_talrator_game_shows_payment_failure_dialog"));
    }

    public String getAndroidID() {
        return Secure.getString(application.getContentResolver(), Secure.ANDROID_ID);
    }

    /**
     * Created on the first call as a random long with its sign bit masked off, so a random -1
     * becomes Long.MAX_VALUE. commit() writes synchronously before the value is read back.
     */
    public long getInstallationID() {
        SharedPreferences prefs = application.getSharedPreferences("com.talrator.settings", Application.MODE_PRIVATE);
        if (!prefs.contains(KEY_INSTALLATION_ID)) {
            prefs.edit().putLong(KEY_INSTALLATION_ID, new Random().nextLong() & Long.MAX_VALUE).commit();
        }
        return prefs.getLong(KEY_INSTALLATION_ID, 0);
    }

    public Activity getGameMainActivity() {
        return gameMainActivity;
    }

    public boolean isJsonRead() {
        return jsonRead;
    }

    /**
     * Before the settings arrive this is the device clock. Afterwards it advances serverTime by
     * elapsedRealtime, so changes to the device clock do not shift it. Example: serverTime 1000000
     * read at elapsed 5000 and queried at elapsed 8000 gives 1003000.
     */
    public long getCurrentServerTimeInMilliseconds() {
        if (!jsonRead) {
            return System.currentTimeMillis();
        }
        return serverTime + SystemClock.elapsedRealtime() - serverTimeReadAt;
    }

    public Map<String, String> getLocalisedTexts() {
        return localisedTexts;
    }

    public boolean isSplashAdAllowed() {
        return splashAdAllowed;
    }

    public boolean isSupportTextAllowed() {
        return supportTextAllowed;
    }

    public int getHttpConnectionTimeout() {
        return httpConnectionTimeout;
    }

    public int getHttpSoTimeout() {
        return httpSoTimeout;
    }

    public String getDailyRewardJSON() {
        // The installation ID is a quoted string; game and channel come from the manifest
        // meta-data.
        return "{\"installation_long\": \"" + getInstallationID() + "\", \"game\": \"" + getAppID()
                + "\", \"channel\": \"" + getChannelID() + "\"}";
    }

    public String getDailyRewardURL() {
        return API_URL + "daily_reward";
    }

    public String getBillingResultJSON(BillingResult result) {
        // Same fields as the daily-reward body, plus result, which is embedded as raw JSON from
        // BillingResult.toJSON rather than quoted.
        return "{\"installation_long\": \"" + getInstallationID() + "\", \"game\": \"" + getAppID()
                + "\", \"channel\": \"" + getChannelID() + "\", \"result\": " + result.toJSON() + "}";
    }

    public String getBillingResultURL() {
        return API_URL + "billing_result";
    }
}
