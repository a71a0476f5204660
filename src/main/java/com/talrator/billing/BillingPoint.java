package com.talrator.billing;

/**
 * A purchasable item of assets/billing_points.json. A point without "billing" is not enabled for
 * the channel.
 */
public class BillingPoint {

    private String name;
    private String price;
    private String billing;
    /**
     * Filled by Gson by field name, so the names must match the JSON keys.
     */
    private String xiaomiBillingId;

    public String getName() {
        return name;
    }

    /**
     * A text price; getPriceInFens turns it into whole fens.
     */
    public String getPrice() {
        return price;
    }

    public String getBilling() {
        return billing;
    }

    public String getXiaomiBillingId() {
        return xiaomiBillingId;
    }

    @Override
    public String toString() {
        return "BillingPoint [name=" + name + ", price=" + price + ", billing=" + billing
                + ", xiaomiBillingId=" + xiaomiBillingId + "]";
    }
}
