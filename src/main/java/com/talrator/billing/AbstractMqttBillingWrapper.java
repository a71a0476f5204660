/*
 * Drives an in-app payment through an MQTT exchange with the billing server. doBilling checks the
 * channel's own preconditions, records an IAPPaymentStatus under the order ID in currentIaps, and
 * opens a MyMqttConnector; the subclass supplies the connection and subscription listeners and the
 * handler for incoming messages. checkConfirmations reports success once both confirmation flags
 * of the order are set, while paymentFailed, the timeout timer and a lost connection report
 * failure. Both outcomes go through endPayment, which removes the order, cancels the timer and
 * disconnects. The lost-connection, timeout and confirmation checks therefore look the order up
 * first, so they do nothing once it has ended.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.MyMqttConnector;
import com.talrator.common.Settings;
import com.talrator.common.net.HttpCaller2;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the channel billing wrappers whose payments are confirmed by the billing server over
 * MQTT: a payment succeeds once both the vendor SDK and the server have confirmed it.
 */
public abstract class AbstractMqttBillingWrapper {

    /**
     * Broker address given to each MyMqttConnector. This class never assigns it, so it must be set
     * before doBilling.
     */
    String mqttHost;
    /**
     * Reply topic sent to the server as reply_topic: "clients/" followed by this installation's
     * ID.
     */
    String mqttPersonalTopic;
    /**
     * Topic for this biller's payment messages: "payments/" followed by getBillerName().
     */
    String mqttPublishTopic;
    /**
     * Connector of the most recent doBilling; endPayment disconnects whichever connector this
     * field holds at that moment.
     */
    MyMqttConnector connector;
    /**
     * At most one timeout is pending, because startTimeOutCountdown and endPayment both cancel the
     * previous timer.
     */
    Timer timer;
    /**
     * Billing points by index. loadBillingPoints replaces the whole map, and the map stays empty
     * if the asset cannot be read.
     */
    Map<String, BillingPoint> billingPoints = new HashMap<>();
    /**
     * Open payments by order ID. It is concurrent because the MQTT callback threads and the Timer
     * thread read and remove entries.
     */
    final Map<String, IAPPaymentStatus> currentIaps = new ConcurrentHashMap<>();

    /**
     * getBillerName is called before the subclass constructor body runs, so it must not depend on
     * subclass fields. Settings must already hold the application, because getInstallationID reads
     * its preferences.
     */
    AbstractMqttBillingWrapper() {
        mqttPersonalTopic = "clients/" + Settings.Instance.getInstallationID();
        mqttPublishTopic = "payments/" + getBillerName();
    }

    abstract void initBilling(Activity activity);

    abstract String getBillerName();

    abstract Map<String, Object> getBillingInitialisationMessagePayload(PayInfo payInfo);

    abstract String checkIfOkToContinuePaymentPaymentSpecificRequirements();

    abstract IMyMqttCallback getMyMqttCallback();

    abstract IMqttActionListener getConnectionActionListener(PayInfo payInfo, AbstractChinaBillingPayCallback callback);

    abstract IMyMqttActionListener getMySubcribtionActionListener();

    public abstract void exit(Context context, TalraTorExitCallback callback);

    public abstract void checkUncompletedPayment(PayInfo payInfo, AbstractChinaBillingPayCallback callback, boolean launchResultValue);

    public void doBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback callback) {
        // An empty string means the channel's requirements are met. Any other text becomes the
        // failure reason passed to the callback.
        String problem = checkIfOkToContinuePaymentPaymentSpecificRequirements();
        if (!problem.isEmpty()) {
            paymentFailed(payInfo, callback, problem);
            return;
        }
        // Registered before connecting, so the lost-connection and timeout handlers, which look
        // the order up, treat it as open.
        currentIaps.put(payInfo.getOrderID(), new IAPPaymentStatus());
        // The order ID doubles as the MQTT client ID, so each payment connects under its own ID.
        connector = new MyMqttConnector(mqttHost, payInfo.getOrderID(), getMqttCallback(payInfo, callback, getMyMqttCallback()),
                new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        try {
                            // Any exception from the subclass's send, such as a publish error, is
                            // turned into a payment failure for this order.
                            getMySubcribtionActionListener().onSuccess(token, payInfo, callback);
                        } catch (Exception e) {
                            ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "subscription onSuccess", e, true);
                            paymentFailed(payInfo, callback, "Failed to send the payment initialisation: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable exception) {
                        paymentFailed(payInfo, callback, "Failed to subscribe to the MQTT topic");
                    }
                });
        // The subclass's listener receives the connect outcome. The subscription listener above
        // fires only once subscribeToTopic is called on this connector.
        connector.connect(getConnectionActionListener(payInfo, callback));
    }

    MqttCallback getMqttCallback(final PayInfo payInfo, final AbstractChinaBillingPayCallback callback, final IMyMqttCallback myMqttCallback) {
        return new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Log.e("MySDK_Billing", "MQTT connection lost: " + cause);
                // A drop after the payment has ended is only logged, because endPayment has
                // already removed the order.
                if (currentIaps.containsKey(payInfo.getOrderID())) {
                    paymentFailed(payInfo, callback, "MQTT connection lost");
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Exceptions from the subclass handler propagate out of messageArrived to the Paho
                // client.
                myMqttCallback.mqttMessageArrived(topic, message, payInfo, callback);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.i("MySDK_Billing", "MQTT message delivered");
            }
        };
    }

    /**
     * Fills the fields common to every init message. payload is left unset for setPayload to add.
     */
    PaymentData getInitializationMessage(PayInfo payInfo) {
        PaymentData data = new PaymentData();
        data.message_type = MyMqttConnector.MqttMessageTypes.INITIALIZATION.getJsonKey();
        data.receipt = payInfo.getOrderID();
        data.biller = getBillerName();
        data.game = Settings.Instance.getAppID();
        // Sent as a decimal string, so ID 123 becomes "123".
        data.installation_long = "" + Settings.Instance.getInstallationID();
        data.reply_topic = mqttPersonalTopic;
        return data;
    }

    BillingPoint getBillingPoint(String billingIndex) {
        // Returns null for an index that is absent from billing_points.json.
        return billingPoints.get(billingIndex);
    }

    long getPriceInFens(String price) {
        // Keeps only digits and dots, then converts yuan to fens and rounds: "¥6.00" gives 6.00
        // and then 600, and "12.5元" gives 1250. A price with no digits leaves "" or ".", on which
        // parseDouble throws NumberFormatException.
        return Math.round(Double.parseDouble(price.replaceAll("[^0-9.]", "")) * 100);
    }

    void loadBillingPoints(Context context) {
        // Gson fills each BillingPoint from the JSON object keyed by billing index. On any read or
        // parse error the map keeps its previous contents.
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("billing_points.json"), "UTF-8")) {
            billingPoints = new Gson().fromJson(reader, new TypeToken<HashMap<String, BillingPoint>>() {
            }.getType());
        } catch (Exception e) {
            ExceptionHandler.HandleException(AbstractMqttBillingWrapper.class.getName(), "loadBillingPoints", e, true);
        }
    }

    /**
     * Runs on the Timer's thread after ms. It fails the payment only if the order is still open
     * and still in the stage given, so a stage change or endPayment in the meantime makes it do
     * nothing. For example, a countdown started for Paying reports nothing if the status has since
     * moved on.
     */
    void startTimeOutCountdown(long ms, final PayInfo payInfo, final AbstractChinaBillingPayCallback callback,
                               final MyMqttConnector.MqttPaymentStatus status) {
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());
                if (paymentStatus != null && paymentStatus.getPaymentStatus() == status) {
                    paymentFailed(payInfo, callback, "timeout");
                }
            }
        }, ms);
    }

    /** Synchronized: the server's answer and the channel's arrive on different threads. */
    synchronized void checkConfirmations(PayInfo payInfo, AbstractChinaBillingPayCallback callback) {
        // endPayment removes the order before the callback runs, so when the other confirmation
        // arrives the second call finds null and reports nothing more.
        IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());
        if (paymentStatus != null && paymentStatus.isVendorSDKConfirmed() && paymentStatus.isTalraTorConfirmed()) {
            endPayment(payInfo);
            callback.launchResultReceived(new BillingResult(payInfo, BillingResult.BILLING_RESULT_SUCCESS, "Payment confirmed"));
        }
    }

    /**
     * Unlike checkConfirmations, this does not look the order up, so every call reports a failure.
     * connectionLost and the timer check currentIaps before calling it.
     */
    void paymentFailed(PayInfo payInfo, AbstractChinaBillingPayCallback callback, String reason) {
        Log.e("MySDK_Billing", "Payment failed: " + reason);
        endPayment(payInfo);
        callback.launchResultReceived(new BillingResult(payInfo, BillingResult.BILLING_RESULT_FAILED, reason));
    }

    /**
     * Shared teardown for success and failure, which always stops the timer, forgets the order and
     * drops the connection together.
     */
    private void endPayment(PayInfo payInfo) {
        stopTimer();
        currentIaps.remove(payInfo.getOrderID());
        if (connector != null) {
            connector.disconnect();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            // Timer.cancel discards scheduled tasks but lets a task that is already running
            // finish. Setting the field to null makes a repeated call do nothing.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Asks the results server whether an order was paid. Takes (postData, url).
     */
    class CheckPayment extends AsyncTask<String, Void, String> {

        private final AbstractChinaBillingPayCallback callback;
        private final PayInfo payInfo;
        private final boolean launchResultValue;

        /**
         * launchResultValue decides whether an unpaid or unreadable answer is reported as a
         * failure. A confirmed payment is reported either way.
         */
        CheckPayment(AbstractChinaBillingPayCallback callback, PayInfo payInfo, boolean launchResultValue) {
            this.callback = callback;
            this.payInfo = payInfo;
            this.launchResultValue = launchResultValue;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // HttpCaller2 takes the URL first, so the two parameters are swapped here. Any
                // exception yields null, which onPostExecute treats as not paid.
                return HttpCaller2.getInstance(params[1], params[0], HttpCaller2.RequestMethod.POST).makeRequest().getResponseBody();
            } catch (Exception e) {
                ExceptionHandler.HandleException(CheckPayment.class.getName(), "doInBackground", e, true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or non-JSON result throws here; the exception is caught, and control
                // falls through to the failure branch.
                JSONObject answer = new JSONObject(result);
                // Success requires the receipt to equal this order ID and tx_status to be
                // "SUCCESS". A missing key throws.
                if (payInfo.getOrderID().equals(answer.getString("receipt")) && "SUCCESS".equals(answer.getString("tx_status"))) {
                    callback.launchResultReceived(new BillingResult(payInfo, BillingResult.BILLING_RESULT_SUCCESS, "Payment completed"));
                    return;
                }
            } catch (Exception e) {
                ExceptionHandler.HandleException(CheckPayment.class.getName(), "onPostExecute", e, false);
            }
            // When launchResultValue is false, a failed check reports nothing at all.
            if (launchResultValue) {
                callback.launchResultReceived(new BillingResult(payInfo, BillingResult.BILLING_RESULT_FAILED, "Payment not completed"));
            }
        }
    }
}
