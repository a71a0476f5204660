/*
 * Wraps a Mimo interstitial worker attached to the activity's decor view and forwards its events
 * to an InterstitialAdListener. A State field tracks loading: construction starts the first load,
 * onAdLoaded marks it LOADED, showing or failing resets it to NOT_LOADED, and dismissal starts the
 * next load. show() only displays an ad that is LOADED and ready; otherwise it reports onClosed at
 * once so the caller can continue.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.talrator.common.Log;
import com.xiaomi.ad.common.pojo.AdType;

public class XiaomiInterstitialAd implements InterstitialAd {

    private final Activity activity;
    private final String interstitialId;

    /**
     * Stays null if worker creation throws in the constructor; show() then fails inside its try
     * block and only prints the error.
     */
    private IAdWorker interstitialAd;

    private InterstitialAdListener listener;

    enum State {
        NOT_LOADED,
        LOADING,
        LOADED
    }
    /**
     * Written from the SDK callbacks, and read by show() and setInterstitialAdListener() to tell
     * whether an ad is ready or a load is already under way.
     */
    private State state = State.NOT_LOADED;


    public XiaomiInterstitialAd(Activity activity, String interstitialId) {
        this.activity = activity;
        this.interstitialId = interstitialId;

        MimoAdListener mimoAdListener = new MimoAdListener() {
            @Override
            public void onAdPresent() {
                Log.i("MySDK_Ads", "Xiaomi interstitial onAdPresent()");
                // A displayed ad is used up, so the state drops back here and the next load starts
                // on dismissal.
                state = State.NOT_LOADED;
                if (listener != null) {
                    listener.onShown();
                }
            }

            @Override
            public void onAdClick() {
                Log.i("MySDK_Ads", "Xiaomi interstitial onAdClick()");
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onAdDismissed() {
                Log.i("MySDK_Ads", "Xiaomi interstitial onAdClosed()");
                // The state becomes LOADING before the reload call, so show() does not start a
                // second load in the meantime. A failure thrown here returns it to NOT_LOADED, so
                // the next show() loads again.
                state = State.LOADING;
                try {
                    interstitialAd.load(interstitialId);
                } catch (Exception e) {
                    state = State.NOT_LOADED;
                }
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void onAdFailed(String message) {
                Log.e("MySDK_Ads", "Xiaomi interstitial onAdFailed(), error: " + message);
                state = State.NOT_LOADED;
                if (listener != null) {
                    // Failures are reported with the fixed code "1" and the SDK's message.
                    listener.onError("1", message);
                }
            }

            @Override
            public void onAdLoaded(int count) {
                Log.i("MySDK_Ads", "Xiaomi interstitial onAdLoaded(): " + count);
                state = State.LOADED;
                if (listener != null) {
                    listener.onPrepared();
                }
            }

            @Override
            public void onStimulateSuccess() {
            }
        };
        try {
            // The worker renders into the decor view, so the ad covers the whole window. LOADING
            // is set before load() so that a show() in between does not start another load.
            interstitialAd = AdWorkerFactory.getAdWorker(activity,(ViewGroup) activity.getWindow().getDecorView(), mimoAdListener, AdType.AD_INTERSTITIAL);
            state = State.LOADING;
            interstitialAd.load(interstitialId);
        } catch (Exception e) {
            e.printStackTrace();
            state = State.NOT_LOADED;
        }
    }

    @Override
    public void show() {

        Log.i("MySDK_Ads","Xiaomi InterstitialAd show() called");
        try {
            // Both the local state and the worker's isReady() must agree before showing, and the
            // show call goes through the activity's UI thread.
            if (state == State.LOADED && interstitialAd.isReady()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            interstitialAd.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Log.e("MySDK_Ads", "Xiaomi interstitial not ready!");
                // A load is started only from NOT_LOADED, because in LOADING one is already
                // running. onClosed is sent either way, so callers waiting on the ad carry on
                // without it.
                if (state == State.NOT_LOADED) {
                    interstitialAd.load(interstitialId);
                }
                if (listener != null) {
                    listener.onClosed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setInterstitialAdListener(InterstitialAdListener listener) {

        this.listener = listener;
        // A listener attached after the ad has loaded gets onPrepared at once, since it missed the
        // original callback.
        if (state == State.LOADED) {
            listener.onPrepared();
        }
    }

    /**
     * Does nothing when no worker was created.
     */
    public void destroy() throws Exception {
        if (interstitialAd == null) {
            return;
        }
        interstitialAd.recycle();
    }
}
