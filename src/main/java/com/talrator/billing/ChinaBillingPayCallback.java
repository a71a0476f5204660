/*
 * A pay callback built around an IChinaBillingListener. getCallBack ignores the order ID and the
 * operator and returns this instance.
 */
package com.talrator.billing;

public class ChinaBillingPayCallback extends AbstractChinaBillingPayCallback {

    public ChinaBillingPayCallback(IChinaBillingListener listener) {
        super(listener);
    }

    @Override
    public Object getCallBack(String strOrderID, String strOperator) {
        return this;
    }
}
