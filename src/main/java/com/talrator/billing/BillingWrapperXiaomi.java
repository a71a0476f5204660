/*
 * Runs in-app payments through the Xiaomi game SDK, with a billing server kept in step over MQTT
 * by the shared MQTT billing base class. doBilling lets the CMCC module try first when its class
 * can be loaded, and moves to a Xiaomi login on its none, failed, cancelled or unable-to-validate
 * results; a successful login hands the order to the base class flow. After connecting, the
 * wrapper subscribes to its personal topic, publishes a payment initialisation message and starts
 * a timeout; delivery of that message cancels the timeout and opens the Xiaomi purchase screen.
 * The SDK's success code and the server's RESULT message each set their own confirmation flag on
 * the order's entry in currentIaps, then call checkConfirmations. The class also shows the exit
 * dialog and asks the server about uncompleted payments.
 */
package com.talrator.billing;

import android.app.Activity;
import android.content.Context;

import com.google.gson.GsonBuilder;
import com.talrator.common.Log;
import com.talrator.common.MyMqttConnector;
import com.talrator.common.Settings;
import com.talrator.modules.cmcc.CMCCModuleSingleton;
import com.talrator.services.utils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class BillingWrapperXiaomi extends AbstractMqttBillingWrapper {
	
	/**
	 * Endpoint used by checkUncompletedPayment; it is passed to CheckPayment together with the
	 * JSON body holding the order ID.
	 */
	private String checkUncompletedPaymentBaseURI = "https://billing-api.example/xiaomi/results";

	BillingWrapperXiaomi() {
		super();
		// Replaces the inherited mqttHost with this biller's broker address.
		mqttHost = "tcp://mqtt-broker.example";
	}

	/**
	 * Uses reflection to test whether the optional CMCC module class can be loaded, so doBilling
	 * reaches CMCCModuleSingleton only when it exists; ClassNotFoundException means false.
	 */
	private static boolean isCMCCAvailable(){
		try{
			Class.forName("com.talrator.modules.cmcc.CMCCModuleSingleton");
			return true;
		}
		catch(ClassNotFoundException e){
			return false;
		}
	}

	@Override
	void initBilling(Activity activity){
	}
	
	/**
	 * Only logs the login outcome and starts no payment; doLoginBeforeBilling is the login path
	 * that continues into billing. Codes other than 0, -12 and -102 are ignored.
	 */
	private void doLogin(Activity activity) {
		MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {

			@Override
			public void finishLoginProcess(int code, MiAccountInfo info) {
				switch (code) {
				case 0:

					Log.i("MySDK_Billing", "Xiaomi: Logged in successfully.");

					break;
				case -12:

					Log.e("MySDK_Billing", "Xiaomi: Login cancelled.");
					break;
				case -102:

					Log.e("MySDK_Billing", "Xiaomi: Login failed.");
					break;
				}
			}
		});
	}
	
	@Override
	String getBillerName(){
		return "xiaomi";
	}
	
	@Override
	Map<String, Object> getBillingInitialisationMessagePayload(final PayInfo payInfo) {
		// Builds the payload attached to the initialisation message: the billing point's trimmed
		// name, the device IP, the XIAOMI_APP_ID meta-data value and the order ID as out_trade_no.
		BillingPoint billingPoint = getBillingPoint(payInfo.getBillingIndex());
		Map<String, Object> map = new HashMap<>();
		map.put("body", billingPoint.getName().trim());
		map.put("spbill_create_ip", utils.getLocalIpAddress());
		map.put("appid", utils.getMetaData(payInfo.getContext(), "XIAOMI_APP_ID"));
		map.put("mch_id", "");
		// total_fee is sent as text; string concatenation turns the number from getPriceInFens
		// into a string.
		map.put("total_fee", "" + getPriceInFens(billingPoint.getPrice()));
		map.put("out_trade_no", payInfo.getOrderID());
		return map;
	}	

	@Override
	String checkIfOkToContinuePaymentPaymentSpecificRequirements() {
		return "";
	}
	
	@Override
	IMyMqttCallback getMyMqttCallback(){
		return new IMyMqttCallback(){

        @Override
        public void mqttMessageArrived(String topic, MqttMessage mqttMessage, PayInfo payInfo, AbstractChinaBillingPayCallback callback) throws Exception {
            Log.i("MySDK_Billing","Xiaomi Mqtt callback: messageArrived");
            Log.i("MySDK_Billing","Xiaomi Mqtt callback, messageArrived: topic is '" + topic + "'");
            Log.i("MySDK_Billing","Xiaomi Mqtt callback, messageArrived: mqttMessage = '" + new String(mqttMessage.getPayload()) + "'");
            
            // The payload is read as a JSON object; malformed JSON or a missing receipt throws
            // JSONException, which leaves this method because it declares throws Exception.
            JSONObject message = new JSONObject(new String(mqttMessage.getPayload()));
            // Messages can belong to other orders, so only one whose receipt equals this order ID
            // is acted on; the rest are only logged.
            if(payInfo.getOrderID().equals(message.getString("receipt"))){
            	// Defaults to -1, so a message without return_code is handled as a server-side
            	// failure.
            	int returnCode = -1;
            	if(message.has("return_code")){
            		returnCode = message.getInt("return_code");
            	}
            	if(returnCode == 0){
            		// With return_code 0, only a RESULT message does anything; other message types
            		// pass with no effect, and a missing message_type makes getString throw.
            		if(MyMqttConnector.MqttMessageTypes.RESULT.getJsonKey().equals(message.getString("message_type"))){
            			String status = message.getString("tx_status");
	                    if(status != null && status.equals("SUCCESS")){
	                        IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());
	                        if(paymentStatus != null){
	                            // Sets the server half of the confirmation; the Xiaomi SDK half is
	                            // set separately in getOnPayProcessListener, and both call
	                            // checkConfirmations.
	                            paymentStatus.setTalraTorConfirmed(true);
	                            checkConfirmations(payInfo, callback);
	                        }
	                        else{
	                            paymentFailed(payInfo, callback, "paymentStatus was null"); // can't continue with null paymentStatus
	                        }
	                    }
	                    else{
	                        // Any tx_status other than SUCCESS fails the payment, with the status
	                        // in the reason.
	                        paymentFailed(payInfo, callback, "TalraTor server did not confirm payment. Payment status is " + status);
	                    }
            		}            		
            	}
            	else{
            		 paymentFailed(payInfo, callback, "Something failed on server side.");
            	}
            }
            else{
            	Log.i("MySDK_Billing","Received message from other IAP. This IAP orderID is " + payInfo.getOrderID() + ", other IAP orderID is " + message.getString("receipt"));
            }
        }
		
    };		
	}
	
	@Override
	MqttCallback getMqttCallback(final PayInfo payInfo, final AbstractChinaBillingPayCallback originalPayCallback, IMyMqttCallback originalMqttCallback){
		// Wraps the base class callback so lost connections and incoming messages go on to it
		// unchanged, adding only a step after a delivery.
		return new MqttCallback() {
			// Built once per wrapper; the qualified super call reaches the superclass
			// implementation from inside the anonymous class, where a plain call would recurse
			// into this override.
			private final MqttCallback callback = BillingWrapperXiaomi.super.getMqttCallback(payInfo, originalPayCallback, originalMqttCallback);
			
			@Override
			public void connectionLost(Throwable cause) {
				callback.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				callback.messageArrived(topic, message);
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				// The base callback sees the delivery first, before the Xiaomi step below.
				callback.deliveryComplete(token);
				
				// Only a finished delivery without an exception continues; the message published
				// in this file is the initialisation message from the subscription listener.
				if(token.isComplete() && token.getException() == null){
					// An order that is no longer in currentIaps gets no Xiaomi purchase screen and
					// no callback here.
					if(currentIaps.containsKey(payInfo.getOrderID())){
                        // message delivered; stop the timeout and start the Xiaomi payment flow
                        timer.cancel();
                        timer = null;
                        doXiaomiBilling(payInfo, originalPayCallback);
                    }
                    else{
                        Log.i("MySDK_Billing","DeliveryComplete: There is currently no IAP active for this orderID");
                    }
                }
				else{
	                Log.e("MySDK_Billing","DeliveryComplete: the token was not complete or there was an exception: + " + token.getException());
	            }
			}
		};
	}
	
	@Override
	IMqttActionListener getConnectionActionListener(final PayInfo payInfo, final AbstractChinaBillingPayCallback payCallback){
		return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                Log.i("MySDK_Billing","Connect to MQTT server successful!");
                // After connecting, the personal topic is subscribed so that messages on it reach
                // the MQTT callback; a failed connect fails the payment at once.
                connector.subscribeToTopic(mqttPersonalTopic);
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                paymentFailed(payInfo, payCallback, "Failed to connect to MQTT server");
            }
        };
	}
	
	@Override
	IMyMqttActionListener getMySubcribtionActionListener(){
		return new IMyMqttActionListener(){

            @Override
            public void onSuccess(IMqttToken token, PayInfo payInfo, AbstractChinaBillingPayCallback payCallback) throws MqttException, UnsupportedEncodingException {

                // The base class builds the initialisation message, and this biller's payload from
                // getBillingInitialisationMessagePayload is then put into it.
                PaymentData payData = getInitializationMessage(payInfo);
                payData.setPayload(getBillingInitialisationMessagePayload(payInfo));
                Log.i("MySDK_Billing", "Payment initialisation JSON: " + new GsonBuilder().create().toJson(payData, PaymentData.class));

                // The order must already have an entry in currentIaps; its status is changed
                // before the publish, and the same status is handed to the countdown so the
                // timeout watches that stage.
                IAPPaymentStatus iapPaymentStatus = currentIaps.get(payInfo.getOrderID());
                if(iapPaymentStatus != null){
                    iapPaymentStatus.setPaymentStatus(MyMqttConnector.MqttPaymentStatus.Initializing);
                    connector.publishMessage(new GsonBuilder().create().toJson(payData, PaymentData.class), mqttPublishTopic);
                    startTimeOutCountdown(10000, payInfo, payCallback, MyMqttConnector.MqttPaymentStatus.Initializing); // time out if the payment is still initializing after 10 seconds
                }
                else{
                    paymentFailed(payInfo, payCallback, "paymentStatus was null"); // can't continue with null paymentStatus
                }
            }
            
        };
	}
	
	@Override
	public void doBilling(PayInfo payInfo, AbstractChinaBillingPayCallback callback){

		// When the CMCC module is present it makes the first attempt. Its none, failed, cancelled
		// and unable-to-validate results all fall back to the Xiaomi login, success goes straight
		// to the caller's callback, and any other result code is dropped.
		if(isCMCCAvailable()){
			CMCCModuleSingleton.getModule().doBilling(payInfo, billingPoints, new ChinaBillingPayCallback(new IChinaBillingListener() {
				@Override
				public void onChinaBillingResult(BillingResult result) {
	                switch (result.getResultCode()) {
	                    case BillingResult.BILLING_RESULT_NONE:
	                        doLoginBeforeBilling(payInfo, callback);
	                        break;
	                    case BillingResult.BILLING_RESULT_FAILED:
	                    case BillingResult.BILLING_RESULT_CANCELLED:
	                    case BillingResult.BILLING_RESULT_UNABLE_TO_VALIDATE:
	                        doLoginBeforeBilling(payInfo, callback);
	                        break;
	                    case BillingResult.BILLING_RESULT_SUCCESS:
	                        callback.launchResultReceived(result);
	                        break;
	                }
	            }
	        }));
		}
		else{
			doLoginBeforeBilling(payInfo, callback);
		}	
	}

	private void doLoginBeforeBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback originalPayCallback){
        // The PayInfo context must be an Activity; any other context makes this cast throw
        // ClassCastException before the login starts.
        Activity activity = (Activity) payInfo.getContext();
        // The login call is posted to the activity's UI thread, and its listener decides how
        // billing continues.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
		
					@Override
					public void finishLoginProcess(int code, MiAccountInfo info) {
						// Login codes other than 0, -12 and -102 leave the caller's callback
						// uncalled.
						switch (code) {
						case 0:
		
							Log.i("MySDK_Billing", "Xiaomi: Logged in successfully.");
							// Only a successful login starts the base class MQTT billing flow for
							// this order.
							BillingWrapperXiaomi.super.doBilling(payInfo, originalPayCallback);
							break;
						case -12:
		
							Log.e("MySDK_Billing", "Xiaomi: Login cancelled.");
							// A cancelled login is reported as a cancelled billing result, not as
							// a failure.
							originalPayCallback.launchResultReceived(
									new BillingResult(payInfo, BillingResult.BILLING_RESULT_CANCELLED, "Xiaomi: Login cancelled."));
							break;
						case -102:
		
							Log.e("MySDK_Billing", "Xiaomi: Login failed.");
							paymentFailed(payInfo, originalPayCallback, "Xiaomi: Login failed.");
							break;
						}
					}
				});
            }
        });
	}
	
	private void doXiaomiBilling(final PayInfo payInfo, final AbstractChinaBillingPayCallback callback) {
		// Called from deliveryComplete once the initialisation message is delivered. Each failed
		// precondition calls paymentFailed and returns: no billing point for the index, no entry
		// for the order in currentIaps, a point whose getBilling() is null, or a context that is
		// not an Activity.
		BillingPoint point = billingPoints.get(payInfo.getBillingIndex());
        if(point == null){
            String errorMsg = "Billing Point '"+payInfo.getBillingIndex()+"' is null. Please check Billing Point definitions.";
            Log.e("MySDK_Billing", errorMsg);
            paymentFailed(payInfo, callback, errorMsg);
            return;
        }
        IAPPaymentStatus paymentStatus = null;
        if(currentIaps.containsKey(payInfo.getOrderID())){
            paymentStatus = currentIaps.get(payInfo.getOrderID());
        }
        if(paymentStatus == null){
            Log.i("MySDK_Billing","There was no IAP currently active for orderId " + payInfo.getOrderID());
            paymentFailed(payInfo, callback, "No IAP currently active for this orderId");
            return;
        }
		Log.i("MySDK_Billing", point.toString());
		Double.parseDouble(point.getPrice().replaceAll("[^0-9.]", ""));


		if (point.getBilling() == null) {
			Log.i("MySDK_Billing", "Channel SDK initialisation was denied.");
			paymentFailed(payInfo, callback, "SDK not initialized");
			return;
		}
		if (payInfo.getContext() instanceof Activity) {
			Activity activity = (Activity) payInfo.getContext();

			// Buys one unit of the product named by the point's Xiaomi billing ID, with the order
			// ID as the CP order ID and the Android ID as user info.
			MiBuyInfo miBuyInfo = new MiBuyInfo();
			miBuyInfo.setCpOrderId(payInfo.getOrderID());
			miBuyInfo.setCpUserInfo(Settings.Instance.getAndroidID());
			miBuyInfo.setProductCode(point.getXiaomiBillingId());
			miBuyInfo.setCount(1);
			// The status is set to Paying before the SDK call; the pay listener reads it back when
			// it starts the next countdown.
			paymentStatus.setPaymentStatus(MyMqttConnector.MqttPaymentStatus.Paying);
			Log.i("MySDK_Billing", "Going to do Xiaomi payment");
			MiCommplatform.getInstance().miUniPay(activity, miBuyInfo, getOnPayProcessListener(payInfo, callback));

		} else {
			Log.e("MySDK_Billing", "Failed to do billing, context in payInfo was not an Activity!");
			paymentFailed(payInfo, callback, "Context in payInfo was not an Activity.");
		}
	}

	private OnPayProcessListener getOnPayProcessListener(final PayInfo payInfo, final AbstractChinaBillingPayCallback originalPayCallback){
		return new OnPayProcessListener() {
			@Override
			public void finishPayProcess(int code) {
				Log.i("MySDK_Billing", "Received Xiaomi payment code: " + code);

				// Code 0 is success: a new 10000 ms countdown starts for the current status, which
				// doXiaomiBilling set to Paying, then the SDK flag is set and checkConfirmations
				// runs.
				switch (code) {
                    case 0:
                        IAPPaymentStatus paymentStatus = currentIaps.get(payInfo.getOrderID());
                        if (paymentStatus != null) {
                            startTimeOutCountdown(10000, payInfo, originalPayCallback, paymentStatus.getPaymentStatus());
                            paymentStatus.setVendorSDKConfirmed(true);
                            checkConfirmations(payInfo, originalPayCallback);
                        } else {
                            paymentFailed(payInfo, originalPayCallback, "paymentStatus was null"); // can't continue with null paymentStatus
                        }
                        break;
					case -18004: // payment cancelled
						// Cancellation is passed to the caller as a cancelled result, not through
						// paymentFailed.
						originalPayCallback.launchResultReceived(new BillingResult(payInfo,
								BillingResult.BILLING_RESULT_CANCELLED, ""));
						break;
					case -18003:
						paymentFailed(payInfo, originalPayCallback, "Xiaomi payment failure");
						break;
					// -18006 sends no result and starts no countdown.
					case -18006:
						break;
					default:
						// Any other code fails the payment and puts the code in the reason.
						paymentFailed(payInfo, originalPayCallback, "Mystery error, code: " + code);
						break;
				}

			}
		};
	}
	
	@Override
	public void exit(final Context context, final TalraTorExitCallback callback){
		if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // The Xiaomi exit dialog is used only when the SDK returns account info, as it does
            // after a login; otherwise this library's own confirm dialog is shown.
            if (MiCommplatform.getInstance().getMiAccountInfo() != null) {
    			MiCommplatform.getInstance().miAppExit(activity, new OnExitListner() {

    				@Override
    				public void onExit(int code) {
    					// 10001 confirms: the callback is told first, then finishAffinity finishes
    					// this activity and those below it in the task with the same affinity. Any
    					// other code counts as cancel.
    					if (code == 10001) {
    						callback.launchOnConfirmExit();
    						 activity.finishAffinity();
    					} else {
    						callback.launchOnCancelExit();
    					}
    				}
    			});
            } else {
            	StaticHelper.showMySDKExitConfirmDialog(activity, callback.getTalraTorCallback());
            }
        } else {
            // A context that is not an Activity only logs; neither exit callback is called.
            Log.e("MySDK_Billing", "Failed to show exit dialog, context was not an Activity!");
        }
		
	}
	@Override
	public void checkUncompletedPayment(PayInfo payInfo, final AbstractChinaBillingPayCallback originalPayCallback, boolean launchResultValue) {
		// Both null checks log and return without calling any callback.
		if(originalPayCallback == null){
            Log.e("MySDK_Billing", "BillingWrapperXiaomi: callback was null!!!");
            return;
        }
        if(payInfo == null){
            Log.e("MySDK_Billing", "BillingWrapperXiaomi: PayInfo was null!!!");
            return;
        }
        // The body is a one-field JSON object built by concatenation, so the order ID goes in as
        // is; order 42 gives {"receipt": "42"}.
        String postData ="{\"receipt\": \"" + payInfo.getOrderID() + "\"}";
        // CheckPayment gets the callback, PayInfo and launchResultValue, with the body and the
        // endpoint passed as the execute arguments.
        new CheckPayment(originalPayCallback, payInfo, launchResultValue)
                .execute(postData,checkUncompletedPaymentBaseURI);
	}
	
}
