// Stand-in for the optional carrier-billing (CMCC) module, which is not part of this project.
// It answers unpaid unless a test's call sets it to pay; the answer comes on the main looper.
package com.talrator.modules.cmcc;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.talrator.billing.BillingPoint;
import com.talrator.billing.BillingResult;
import com.talrator.billing.ChinaBillingPayCallback;
import com.talrator.billing.PayInfo;

import java.util.Map;

public class CMCCModuleSingleton {

    private static final CMCCModuleSingleton module = new CMCCModuleSingleton();

    private Application application;
    private boolean pays;

    public static CMCCModuleSingleton getModule() {
        return module;
    }

    public void start(Application application) {
        this.application = application;
    }

    public Application getStartedApplication() {
        return application;
    }

    /** Test control: whether the carrier pays the next payments. */
    public void setPays(boolean pays) {
        this.pays = pays;
    }

    public void doBilling(final PayInfo payInfo, Map<String, BillingPoint> billingPoints, final ChinaBillingPayCallback callback) {
        final boolean paid = pays && billingPoints.containsKey(payInfo.getBillingIndex());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.launchResultReceived(new BillingResult(payInfo,
                        paid ? BillingResult.BILLING_RESULT_SUCCESS : BillingResult.BILLING_RESULT_FAILED,
                        paid ? "CMCC: paid" : "CMCC: not paid"));
            }
        });
    }
}
