// Stand-in for the Mimo ads SDK's rewarded video listener (vendor SDK, not available here).
package com.miui.zeus.mimo.sdk.listener;

public interface MimoRewardVideoListener extends MimoAdListener {

    void onVideoStart();

    void onVideoPause();

    void onVideoComplete();
}
