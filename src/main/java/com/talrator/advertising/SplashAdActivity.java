/*
 * Shows a Mimo splash ad as a launch screen and then hands over to the next activity. onCreate
 * either skips the ad or loads and shows it into the layout's container. It skips when Settings
 * disallows splash ads, when the splash ID is empty, when the SDK is not initialized, or when an
 * exception is thrown. Every exit path, including the ad's dismissal and failure callbacks, sets
 * mCanJump and calls next(). next() resolves the target activity by reflection,
 * preLaunchNextIntent may put an ID check dialog in front of it, and launchNextIntent starts it
 * and finishes this activity.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.talrator.common.antiaddiction.IDCheckDialog;
import com.talrator.common.antiaddiction.IDCheckDialogCallback;
import com.talrator.common.antiaddiction.VerificationStorageManager;
import com.xiaomi.ad.common.pojo.AdType;

public class SplashAdActivity extends Activity {

    /**
     * Mimo worker that loads the splash ad and renders it into splash_ad_container; it is kept in
     * a field so the Runnable below can reach it.
     */
    private IAdWorker mWorker;
    /**
     * Gate read by launchNextIntent: the next activity is only started while this is true.
     */
    private boolean mCanJump;
    /**
     * Set by getNextActivityIntent when no channel login activity exists; this activity then also
     * handles ID verification before the game starts.
     */
    private boolean actAsIdVerifyActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With splash ads disabled, no layout is set and the activity moves straight on.
        if( !Settings.Instance.isSplashAdAllowed() ) {
            Log.e("MySDK_Ads", "Splash ads not allowed, skipping.");
            mCanJump = true;
            next();
            return;
        }

        // The splash can run before the application has set up the SDK, so it is initialized here
        // with the application context.
        if (!XiaomiAdInit.isInitialized()) {
            Log.i("MySDK_Ads", "Splash Ad: Xiaomi Mimo SDK is not initialized. Going to initialize it.");
            XiaomiAdInit.initializeSDK((Application) getApplicationContext());
        }

        final String splashId = XiaomiAdInit.getValueFromManifest(getApplication(), "ads_splash_id");

        // A missing meta-data key gives null from getValueFromManifest, so both null and empty IDs
        // skip the ad.
        if( splashId == null || splashId.isEmpty() ) {
            Log.e("MySDK_Ads", "Splash ad ID empty. Skipping splash ad.");
            mCanJump = true;
            next();
            return;
        }
        setContentView(R.layout.xiaomi_splash_container);
        ViewGroup container = findViewById(R.id.splash_ad_container);

        try {
            mWorker = AdWorkerFactory.getAdWorker(this, container, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdPresent");
                }

                @Override
                public void onAdClick() {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdClick");
                }

                // Dismissal and failure are the two callbacks that end the splash, and both
                // continue to the next activity.
                @Override
                public void onAdDismissed() {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdDismissed");
                        mCanJump = true;
                        next();
                }

                @Override
                public void onAdFailed(String message) {
                    Log.e("MySDK_Ads", "Xiaomi Splash: ad fail message : " + message);
                        mCanJump = true;
                        next();
                }

                @Override
                public void onAdLoaded(int count) {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdLoaded");
                }

                @Override
                public void onStimulateSuccess() {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onStimulateSuccess");
                }
            }, AdType.AD_SPLASH);

            if (XiaomiAdInit.isInitialized()) {
                Log.i("MySDK_Ads", "Xiaomi Mimo SDK is initialized. Going to loadAndShow Splash ad.");
                // onCreate already runs on the UI thread, so runOnUiThread executes this Runnable
                // immediately rather than posting it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWorker.loadAndShow(splashId);
                        } catch (Exception e) {
                            ExceptionHandler.HandleException(this.getClass().getName(), "onCreate", e, true);
                            mCanJump = true;
                            next();
                        }
                    }
                });
            } else {
                Log.w("MySDK_Ads", "Xiaomi Mimo SDK is not initialized when trying to loadAndShow Splash ad. Skipping Splash ad.");
                mCanJump = true;
                next();
                return;
            }
        } catch (Exception e) {
            ExceptionHandler.HandleException(this.getClass().getName(), "onCreate", e, true);
            mCanJump = true;
            next();
        }
    }

    /**
     * Prefers the billing channel login activity if that class is on the classpath, and otherwise
     * falls back to the class named in Settings. A missing fallback class throws
     * ClassNotFoundException up to next(), which then finishes this activity.
     */
    private Intent getNextActivityIntent() throws ClassNotFoundException {
        Intent intent = new Intent();

        Class<?> cls = null;
        try {
            cls = Class.forName("com.talrator.billing.ChannelLoginActivity");

            Log.d("MySDK_Common", "There is a channel login activity, setting next activity to Channel Login Activity");
            intent.setClass(SplashAdActivity.this, cls);

        } catch (ClassNotFoundException e) {
            this.actAsIdVerifyActivity = true;
            Log.d("MySDK_Common", "Setting next activity to the activity set in AndroidManifest.xml meta-data 'com_talrator_game_activity': " + Settings.Instance.getGameActivityName());
            cls = Class.forName(Settings.Instance.getGameActivityName());
            intent.setClass(SplashAdActivity.this, cls);
        }

        return intent;
    }

    private void preLaunchNextIntent(Intent nextIntent) {
        VerificationStorageManager verificationStorageManager = new VerificationStorageManager(this);

        // The ID check dialog appears only on the fallback path and only for users not yet
        // verified; the next activity starts once the dialog reports completion.
        if (actAsIdVerifyActivity && !verificationStorageManager.isVerified()) {
            Log.i("MySDK_AA", "ads_xiaomi: Launching ID Check Dialog");
            final IDCheckDialog dialog = new IDCheckDialog(this, new IDCheckDialogCallback() {
                @Override
                public void onCheckCompleted() {
                    launchNextIntent(nextIntent);
                }
            });
            dialog.show();
        }
        else {
            // A verified user's stored name and age are handed to AntiAddictionManager before the
            // next activity starts.
            if (verificationStorageManager.isVerified())
                AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder(verificationStorageManager.getName(), verificationStorageManager.getAge()).build());
            launchNextIntent(nextIntent);
        }
    }

    /**
     * Starts the next activity only when mCanJump is set, and otherwise just sets the flag so a
     * later call proceeds. overridePendingTransition(0,0) after finish() removes the transition
     * animation. If no activity matches the intent, this one still finishes.
     */
    private void launchNextIntent(Intent nextIntent) {
        if( mCanJump ) {
            try {
                startActivity(nextIntent);
                this.finish();
                this.overridePendingTransition(0,0);
            } catch (ActivityNotFoundException e) {
                Log.e("MySDK_Ads", "Failed to find next activity! Unable to continue.");
                e.printStackTrace();
                this.finish();
            }
        } else {
            mCanJump = true;
        }
    }

    /**
     * A ClassNotFoundException while resolving the target ends the flow here, because there is no
     * activity to continue to.
     */
    private void next() {
        Intent intent = null;

        try {
            intent = this.getNextActivityIntent();
        } catch (ClassNotFoundException e) {
            Log.e("MySDK_Ads", "Failed to find game activity " + Settings.Instance.getGameActivityName() + ", unable to continue.");
            e.printStackTrace();
            this.finish();
            return;
        }

        this.preLaunchNextIntent(intent);
    }
}
