package com.talrator.billing;

import java.util.Map;

/**
 * The payment message sent to the billing server over MQTT.
 */
public class PaymentData {

    String message_type;
    String receipt;
    String biller;
    String game;
    String installation_long;
    String reply_topic;
    /**
     * Stays null until setPayload is called; getInitializationMessage leaves it unset.
     */
    Map<String, Object> payload;

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }
}
