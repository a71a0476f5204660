/*
 * Receiver of a payment's BillingResult.
 */
package com.talrator.billing;

public interface IChinaBillingListener {

    void onChinaBillingResult(BillingResult result);
}
