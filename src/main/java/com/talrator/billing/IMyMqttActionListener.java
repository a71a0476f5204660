/*
 * Subscription-success hook that also receives the payment. The wrapper turns the MQTT or encoding
 * exceptions it throws into a payment failure.
 */
package com.talrator.billing;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

import java.io.UnsupportedEncodingException;

public interface IMyMqttActionListener {

    void onSuccess(IMqttToken token, PayInfo payInfo, AbstractChinaBillingPayCallback callback) throws MqttException, UnsupportedEncodingException;
}
