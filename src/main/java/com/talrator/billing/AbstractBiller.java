/*
 * Forwards every payment call to the wrapper held in actualBillingSDK, which the subclass creates
 * in setBillingSDK. The constructor calls that hook, so it runs before the subclass's field
 * initialisers and constructor body. onApplicationCreate loads the billing points from assets
 * before the subclass's applicationHeater runs, so that hook can already look points up.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * A channel's biller: the game's entry to payments, passing them to the channel's billing SDK
 * wrapper.
 */
public abstract class AbstractBiller {

    protected AbstractMqttBillingWrapper actualBillingSDK;

    public AbstractBiller() {
        // Subclass fields are still at their defaults here, so setBillingSDK must not depend on
        // them.
        setBillingSDK();
    }

    public void onApplicationCreate(Application application) {
        actualBillingSDK.loadBillingPoints(application);
        applicationHeater(application);
    }

    public void doBilling(PayInfo payInfo, AbstractChinaBillingPayCallback callback) {
        actualBillingSDK.doBilling(payInfo, callback);
    }

    public void exit(Context context, TalraTorExitCallback callback) {
        actualBillingSDK.exit(context, callback);
    }

    public void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback callback, boolean launchResultValue) {
        actualBillingSDK.checkUncompletedPayment(payInfo, callback, launchResultValue);
    }

    public abstract void onActivityLifeCycle(int status);

    public abstract boolean exitOnDeinit();

    public abstract boolean isInitialized();

    public abstract void initializeChannel(Activity callBackActivity);

    public abstract void deinitializeChannel();

    public abstract boolean hasExitDialog();

    public abstract String getOrderId();

    protected abstract void setBillingSDK();

    protected abstract void applicationHeater(Application application);
}
