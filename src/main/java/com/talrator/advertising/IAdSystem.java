/*
 * Contract for an ad system. It is set up once from the Application, then asked per activity for a
 * banner and told of each lifecycle phase.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public abstract class IAdSystem {

    public abstract void initFromApplication(Application application);

    public abstract boolean isBannerAdAllowed();

    abstract BannerAd getBannerAdInstance(Activity activity);

    abstract void onActivityLifeCycle(int lifecyclePhase, Context context);
}
