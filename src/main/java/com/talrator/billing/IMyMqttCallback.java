/*
 * Handler for each incoming MQTT message, given its topic and the payment it belongs to.
 */
package com.talrator.billing;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface IMyMqttCallback {

    void mqttMessageArrived(String topic, MqttMessage mqttMessage, PayInfo payInfo, AbstractChinaBillingPayCallback callback) throws Exception;
}
