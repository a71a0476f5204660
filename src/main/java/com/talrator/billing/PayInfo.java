/*
 * Carries one payment request through the billing classes. Its order ID is the key in the
 * wrapper's open-payment map, the MQTT client ID and the receipt sent to the server.
 */
package com.talrator.billing;

import android.content.Context;

/**
 * One payment the game asks for: the billing point's index, the order and the game's own data.
 */
public class PayInfo {

    private final Context context;
    private String billingIndex;
    private String orderID;
    private final String customID;
    private final String extraInfo;

    public PayInfo(Context context, String billingIndex, String orderID, String customID, String extraInfo) {
        this.context = context;
        this.billingIndex = billingIndex;
        this.orderID = orderID;
        this.customID = customID;
        this.extraInfo = extraInfo;
    }

    public Context getContext() {
        return context;
    }

    public String getBillingIndex() {
        return billingIndex;
    }

    public void setBillingIndex(String billingIndex) {
        this.billingIndex = billingIndex;
    }

    public String getOrderID() {
        return orderID;
    }

    /**
     * Changing the order ID while a payment is open makes lookups miss, because currentIaps is
     * keyed by the old ID.
     */
    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getCustomID() {
        return customID;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
