// Stand-in for the Mimo ads SDK's ad workers (vendor SDK, not available here). An ad loads when
// the SDK is initialised and the id is not empty; showing puts a plain placeholder in the
// container, and the ad ends by itself after a few seconds of the main looper's clock.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;

class MimoAdWorker implements IAdWorker, IRewardVideoAdWorker {

    static final long AD_DURATION_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ViewGroup container;
    private final String videoAdId;
    private MimoAdListener listener;
    private TextView placeholder;
    private boolean ready;
    private boolean showWhenLoaded;

    MimoAdWorker(Context context, ViewGroup container, MimoAdListener listener, String videoAdId) {
        this.context = context;
        this.container = container;
        this.listener = listener;
        this.videoAdId = videoAdId;
    }

    @Override
    public void setListener(MimoRewardVideoListener listener) {
        this.listener = listener;
    }

    @Override
    public void load() {
        load(videoAdId);
    }

    @Override
    public void load(final String adId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!MimoSdk.isInitialized() || adId == null || adId.isEmpty()) {
                    listener.onAdFailed(MimoSdk.isInitialized() ? "empty ad id" : "sdk not initialized");
                    return;
                }
                ready = true;
                listener.onAdLoaded(1);
                if (showWhenLoaded) {
                    showWhenLoaded = false;
                    show();
                }
            }
        });
    }

    @Override
    public void loadAndShow(String adId) {
        showWhenLoaded = true;
        load(adId);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    listener.onAdFailed("no ad loaded");
                    return;
                }
                ready = false;
                if (container != null) {
                    placeholder = new TextView(context);
                    placeholder.setText("广告");
                    placeholder.setTextColor(Color.WHITE);
                    placeholder.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xA8));
                    placeholder.setGravity(Gravity.CENTER);
                    container.addView(placeholder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                listener.onAdPresent();
                if (listener instanceof MimoRewardVideoListener) {
                    ((MimoRewardVideoListener) listener).onVideoStart();
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removePlaceholder();
                        if (listener instanceof MimoRewardVideoListener) {
                            ((MimoRewardVideoListener) listener).onVideoComplete();
                        }
                        listener.onAdDismissed();
                    }
                }, AD_DURATION_MS);
            }
        });
    }

    @Override
    public void recycle() {
        handler.removeCallbacksAndMessages(null);
        removePlaceholder();
        ready = false;
    }

    private void removePlaceholder() {
        if (placeholder != null) {
            container.removeView(placeholder);
            placeholder = null;
        }
    }
}
