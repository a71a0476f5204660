package com.talrator.billing;

import com.talrator.common.MyMqttConnector;

/**
 * The state of one open payment: its stage, and whether the vendor SDK and the TalraTor server
 * have confirmed it.
 */
public class IAPPaymentStatus {

    /**
     * Starts null, so no timeout countdown fires until a stage has been set.
     */
    private volatile MyMqttConnector.MqttPaymentStatus paymentStatus;
    /**
     * Volatile: these are written on one thread, from the MQTT callbacks or the vendor SDK, and
     * read on another in checkConfirmations and the timer.
     */
    private volatile boolean vendorSDKConfirmed;
    private volatile boolean talraTorConfirmed;

    public MyMqttConnector.MqttPaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(MyMqttConnector.MqttPaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public boolean isVendorSDKConfirmed() {
        return vendorSDKConfirmed;
    }

    public void setVendorSDKConfirmed(boolean vendorSDKConfirmed) {
        this.vendorSDKConfirmed = vendorSDKConfirmed;
    }

    public boolean isTalraTorConfirmed() {
        return talraTorConfirmed;
    }

    public void setTalraTorConfirmed(boolean talraTorConfirmed) {
        this.talraTorConfirmed = talraTorConfirmed;
    }
}
