/*
 * Events of a rewarded video: completion hands back the rewards, and an error carries an integer
 * code.
 */
package com.talrator.advertising;

import com.talrator.analytics.Reward;

public interface RewardedVideoAdListener {

    void onStarted();

    void onCancel();

    void onComplete(Reward[] rewards);

    void onError(int code, String message);
}
