/*
 * Wraps a Paho MqttAsyncClient with in-memory persistence for one payment's connection. The
 * constructor installs the message callback and keeps the subscription listener. connect opens a
 * clean session, subscribeToTopic and publishMessage use QoS 1, and disconnect tears the client
 * down in the background. Errors in connect and subscribeToTopic are logged and passed to the
 * matching listener's onFailure, so callers see one failure path whether a call throws or the
 * broker refuses. If the client cannot be created, client stays null, and the resulting exception
 * in connect is reported through onFailure like any other failure.
 */
package com.talrator.common;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.UnsupportedEncodingException;

/**
 * One MQTT connection to the billing server for one payment.
 */
public class MyMqttConnector {

    /**
     * Values of the message_type JSON field; for example, INITIALIZATION is sent as "init".
     */
    public enum MqttMessageTypes {
        INITIALIZATION("init"),
        RESULT("result");

        private final String jsonKey;

        MqttMessageTypes(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    /**
     * Stages of a payment. The wrapper's timeout fires only if the payment is still in the stage
     * it was started for.
     */
    public enum MqttPaymentStatus {
        Initializing,
        Paying
    }

    /**
     * QoS 1 means at-least-once delivery, so the same message may arrive more than once.
     */
    private static final int QOS = 1;

    private final IMqttActionListener subscriptionListener;
    private MqttAsyncClient client;

    public MyMqttConnector(String host, String clientId, MqttCallback callback, IMqttActionListener subscriptionListener) {
        this.subscriptionListener = subscriptionListener;
        try {
            // MemoryPersistence keeps in-flight messages only in memory, so they are lost if the
            // process dies.
            client = new MqttAsyncClient(host, clientId, new MemoryPersistence());
            client.setCallback(callback);
        } catch (MqttException e) {
            ExceptionHandler.HandleException(MyMqttConnector.class.getName(), "MyMqttConnector", e, true);
        }
    }

    public void connect(IMqttActionListener listener) {
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            // A clean session discards any subscriptions and queued messages left from an earlier
            // session with the same client ID.
            options.setCleanSession(true);
            client.connect(options, null, listener);
        } catch (Exception e) {
            ExceptionHandler.HandleException(MyMqttConnector.class.getName(), "connect", e, true);
            // The listener receives a null token here, so it must not dereference it.
            listener.onFailure(null, e);
        }
    }

    public void subscribeToTopic(String topic) {
        try {
            client.subscribe(topic, QOS, null, subscriptionListener);
        } catch (MqttException e) {
            ExceptionHandler.HandleException(MyMqttConnector.class.getName(), "subscribeToTopic", e, true);
            subscriptionListener.onFailure(null, e);
        }
    }

    public void publishMessage(String json, String topic) throws MqttException, UnsupportedEncodingException {
        // The final false tells the broker not to retain the message for later subscribers.
        client.publish(topic, json.getBytes("UTF-8"), QOS, false);
    }

    /**
     * Disconnects on a thread of its own, since the client refuses a disconnect from its callbacks.
     */
    public void disconnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // close runs only after the disconnect has completed, since Paho refuses to
                    // close a connected client.
                    if (client.isConnected()) {
                        client.disconnect().waitForCompletion();
                    }
                    client.close();
                } catch (MqttException e) {
                    ExceptionHandler.HandleException(MyMqttConnector.class.getName(), "disconnect", e, false);
                }
            }
        }).start();
    }
}
