/*
 * Adapts the Mimo ad SDK to the IAdSystem contract: it starts the SDK through XiaomiAdInit, offers
 * interstitial and rewarded video ads, and reports banners as unsupported. Each ad object is
 * created lazily on first request, using an ID read from manifest meta-data. It is then cached and
 * handed back on every later request until destroy() releases both ads and clears the fields, so
 * the next request builds fresh ones.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.talrator.common.Log;

public class AdSystemWrapper extends IAdSystem {
    private XiaomiInterstitialAd interstitial;
    private XiaomiVideoAd videoAd;

    void initialize(Context context) {

    }

    @Override
    public void initFromApplication(Application application) {
        Log.i("MySDK_Ads", "Initialize Xiaomi ads sdk");

        // XiaomiAdInit.initializeSDK makes the same check itself, so this early return only skips
        // the call; repeat calls from the application do nothing.
        if (XiaomiAdInit.isInitialized()) {
            return;
        }

        XiaomiAdInit.initializeSDK(application);
    }

    @Override
    public boolean isBannerAdAllowed() {
        return false;
    }

    /**
     * The activity is only used when the instance is first created; later calls return the cached
     * ad bound to that first activity, even if a different activity is passed.
     */
    RewardedVideoAd getRewardedVideoAdInstance(Activity activity) {

        Log.i("MySDK_Ads","AdSystemWrapper: Asking for Rewarded Video ad Instance.");
        if(videoAd == null) {
            Log.i("MySDK_Ads","AdSystemWrapper: Rewarded Video Instance does not exist. Going to create new Instance and return it.");
            videoAd = new XiaomiVideoAd(activity, XiaomiAdInit.getValueFromManifest(activity.getApplication(), "ads_video_id"));
        } else {
            Log.i("MySDK_Ads","AdSystemWrapper: Returning existing Rewarded Video Instance.");
        }
        return videoAd;
    }

    InterstitialAd getInterstitialAdInstance(Activity activity) {

        Log.i("MySDK_Ads","AdSystemWrapper: Asking for Interstitial ad Instance.");

        if(interstitial == null) {
            Log.i("MySDK_Ads","AdSystemWrapper: Interstitial Instance does not exist. Going to create new Instance and return it.");
            interstitial = new XiaomiInterstitialAd(activity,XiaomiAdInit.getValueFromManifest(activity.getApplication(), "ads_interstitial_id"));
        } else {
            Log.i("MySDK_Ads","AdSystemWrapper: Returning existing Interstitial Instance.");
        }
        return interstitial;

    }

    /**
     * Recycles whichever ads exist and clears their fields, so the getters create new instances
     * afterwards; exceptions are printed, not thrown.
     */
    void destroy() {
        try {
            if( interstitial != null ) {
                interstitial.destroy();
                interstitial = null;
            }
            if( videoAd != null ) {
                videoAd.destroy();
                videoAd = null;
            }
        } catch( Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    BannerAd getBannerAdInstance(Activity activity) {
        return null;
    }

    @Override
    void onActivityLifeCycle(int lifecyclePhase, Context context) {

    }
}
