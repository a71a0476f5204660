/*
 * Adapts a Mimo rewarded video worker to RewardedVideoAd by acting as the worker's listener
 * itself, so its callbacks land in this object and are turned into RewardedVideoAdListener calls.
 * show() and isLoaded() check the worker first. waitingForResult marks a video in progress, so
 * only failures during playback become listener errors. The Reward array from setRewards is handed
 * back on completion.
 */
package com.talrator.advertising;

import android.app.Activity;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IRewardVideoAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.talrator.analytics.Reward;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * Rewarded video backed by Mimo. A null or empty ad ID, or a failed load, leaves the worker null,
 * and later calls to show() or isLoaded() retry creating it. Closing a video loads the next one.
 */
public class XiaomiVideoAd implements RewardedVideoAd, MimoRewardVideoListener {
    private RewardedVideoAdListener listener;

    private IRewardVideoAdWorker rewardVideoAd;
    private Reward[] rewards;
    private String adId;

    /**
     * True from a successful show() request until completion, dismissal or failure; load failures
     * while it is false are logged but not passed on.
     */
    private boolean waitingForResult = false;

    private Activity activity;

    public XiaomiVideoAd(Activity activity, String adId) {
        this.activity = activity;
        this.adId = adId;
        if( adId == null || adId.isEmpty() ) {
            Log.i("MySDK_Ads","Xiaomi Video Ad ID is empty. Video ads not initialized.");
            return;
        }

        initAndLoadXiaomiVideo();
    }

    /**
     * A missing worker is recreated and the caller gets onCancel immediately, since the new load
     * cannot finish within this call. A worker that is not ready also cancels, and only a ready
     * one is shown.
     */
    public void show() {

        if( rewardVideoAd == null ) {
            Log.w("MySDK_Ads", "Trying to show Xiaomi video ad but rewardVideoAd is null!");
            initAndLoadXiaomiVideo();
            listener.onCancel();
            return;
        }

        if( !rewardVideoAd.isReady()) {
            Log.w("MySDK_Ads", "Trying to show Xiaomi video ad but rewardVideoAd is not ready!");
            listener.onCancel();
        } else {
            try {
                // Set before show() so that a failure callback during playback is reported as an
                // error.
                waitingForResult = true;
                rewardVideoAd.show();
            } catch (Exception e) {
                Log.e("MySDK_Ads", "Exception when showing Xiaomi Rewarded Video. Unable to show.");
                ExceptionHandler.HandleException(this.getClass().getName(), "initAndLoadXiaomiVideo", e, true);
                listener.onError(-2, "Exception in Xiaomi system when trying to show video.");
            }
        }
    }

    /**
     * A null worker starts a new load but this call still returns false; only a later call can see
     * the new worker ready.
     */
    public boolean isLoaded() {
        if( rewardVideoAd == null) {
            Log.w("MySDK_Ads", "Trying to check if Xiaomi ad is loaded but rewardVideoAd is null!");
            initAndLoadXiaomiVideo();
            return false;
        } else {
            return rewardVideoAd.isReady();
        }
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        Log.i("MySDK_Ads","RewardedVideo setRewardedVideoAdListener() called.");
        this.listener = listener;
    }

    @Override
    public void setRewards(Reward[] rewards) {
        Log.i("MySDK_Ads","RewardedVideo setRewards() called.");
        this.rewards = rewards;
    }

    /**
     * Uses the application context and this adId. The listener is attached before load() so the
     * load's own callbacks reach this object. Creation and load failures are only logged.
     */
    private void initAndLoadXiaomiVideo() {
        try {
            rewardVideoAd =
                    AdWorkerFactory.getRewardVideoAdWorker(activity.getApplicationContext(), this.adId, AdType.AD_REWARDED_VIDEO);
            rewardVideoAd.setListener(this);
        } catch (Exception e) {
            Log.e("MySDK_Ads", "Exception when initialising Xiaomi Rewarded Video. Unable to initialize.");
            ExceptionHandler.HandleException(this.getClass().getName(), "initAndLoadXiaomiVideo", e, true);
        }

        Log.i("MySDK_Ads","Start loading Xiaomi video ad");
        if( rewardVideoAd != null ) {
            try {
                rewardVideoAd.load();
            } catch (Exception e) {
                Log.e("MySDK_Ads", "Exception when initialising Xiaomi Rewarded Video. Unable to initialize.");
                ExceptionHandler.HandleException(this.getClass().getName(), "initAndLoadXiaomiVideo", e, true);
            }
        }
    }

    @Override
    public void onVideoStart() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onVideoStart()");
        listener.onStarted();
    }

    @Override
    public void onVideoPause() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onVideoPause()");
    }

    @Override
    public void onVideoComplete() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onVideoComplete()");
        waitingForResult = false;
        if( listener != null ) {
            // Passes the array from setRewards as it stands, which is null if setRewards was never
            // called.
            listener.onComplete(rewards);
        }
    }

    @Override
    public void onAdPresent() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onAdPresent()");
    }

    @Override
    public void onAdClick() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onAdClick()");
    }

    @Override
    public void onAdDismissed() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onAdDismissed()");
        // A dismissal without completion reports nothing to the listener. It stops onAdFailed from
        // being reported afterwards, and the next video is loaded.
        waitingForResult = false;
        initAndLoadXiaomiVideo();
    }

    @Override
    public void onAdFailed(String message) {
        Log.i("MySDK_Ads","Xiaomi rewarded video onAdFailed(): " + message);
        // This callback covers load failures as well as playback failures, so any failure drops
        // the worker here.
        rewardVideoAd = null;
        if (waitingForResult) {
            waitingForResult = false;
            if (listener != null) {
                listener.onError(-1, message);
            }
        }
    }

    @Override
    public void onAdLoaded(int count) {
        Log.i("MySDK_Ads","Xiaomi rewarded video onAdLoaded()");
        Log.i("MySDK_Ads","Xiaomi rewarded video loaded " + count + " videos");
    }

    @Override
    public void onStimulateSuccess() {
        Log.i("MySDK_Ads","Xiaomi rewarded video onStimulateSuccess()");
    }

    /**
     * Recycles the worker if one exists; exceptions from the SDK pass to the caller, and
     * AdSystemWrapper.destroy catches them.
     */
    public void destroy() throws Exception {
        if (rewardVideoAd == null) {
            return;
        }
        rewardVideoAd.recycle();
    }
}
