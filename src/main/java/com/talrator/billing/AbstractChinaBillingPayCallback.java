/*
 * Delivers a billing outcome to registered listeners on the game's main activity UI thread. On
 * success it first starts a background POST of the result JSON to a configured URL, then notifies
 * listeners without waiting for that request. On any other result it either notifies listeners at
 * once, when the game shows its own failure UI, or shows a localized alert that cannot be
 * cancelled and notifies listeners only after the alert is dismissed. All three paths share the
 * one listener list, and subclasses supply the SDK-specific callback through getCallBack.
 */
package com.talrator.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.common.net.HttpCaller2;

import java.util.ArrayList;

public abstract class AbstractChinaBillingPayCallback {

    /**
     * Insertion order is the order in which listeners are notified.
     */
    private ArrayList<IChinaBillingListener> listeners = new ArrayList<IChinaBillingListener>();

    /**
     * The first listener skips the duplicate check, but because it is already in the list, passing
     * it to addListener later has no effect.
     */
    public AbstractChinaBillingPayCallback(IChinaBillingListener listener) {
        listeners.add(listener);
    }
    
    public void addListener(IChinaBillingListener listener) {
    	addUniqueListener(listener);
	}

	/**
	 * contains compares with equals, so a listener equal to one already held is not added a second
	 * time.
	 */
	private void addUniqueListener(IChinaBillingListener listener) {
		if (!listeners.contains(listener)) 
		{
			listeners.add(listener);
		}
	}

    /**
     * Only BILLING_RESULT_SUCCESS takes the success path; FAILED, CANCELLED, UNABLE_TO_VALIDATE
     * and NONE all go to the failure branch.
     */
    public void launchResultReceived(final BillingResult result) {
        if (result.getResultCode() == BillingResult.BILLING_RESULT_SUCCESS) 
        {
            String JSON = Settings.Instance.getBillingResultJSON(result);
            String URL = Settings.Instance.getBillingResultURL();

            // The log request runs off the UI thread and is not awaited, so a slow or failing POST
            // never delays the game callback. The argument order, JSON then URL, matches params[0]
            // and params[1] in doInBackground.
            new LogMessageSender().execute(JSON, URL);

            //callback to game
            Settings.Instance.getGameMainActivity().runOnUiThread(new Runnable() {
                public void run() {
                    for (IChinaBillingListener listener : listeners) {
                        listener.onChinaBillingResult(result);
                    }
                }
            });
        } 
        else 
        {
            // When the game draws its own failure UI, no alert is built and listeners are told
            // right away.
            if (Settings.Instance.isGameShowsPaymentFailureDialog()) {
                Settings.Instance.getGameMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        for (IChinaBillingListener listener : listeners) {
                            listener.onChinaBillingResult(result);
                        }
                    }
                });
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.Instance.getGameMainActivity());
                StringBuilder messageBuilder = new StringBuilder();
                
                // Cancellation gets its own texts; every other non-success code, for example
                // UNABLE_TO_VALIDATE, uses the failure texts.
                if (result.getResultCode() == BillingResult.BILLING_RESULT_CANCELLED) {
                	builder.setTitle(Settings.Instance.getLocalisedTexts().get("dialog_title_payment_cancel"));
                    messageBuilder.append(Settings.Instance.getLocalisedTexts().get("dialog_body_payment_cancel"));
                } else {
                	builder.setTitle(Settings.Instance.getLocalisedTexts().get("dialog_title_payment_failure"));
                    messageBuilder.append(Settings.Instance.getLocalisedTexts().get("dialog_body_payment_failure"));
                }

                if (Settings.Instance.isSupportTextAllowed()) {
                    // The ${game_id} placeholder is replaced with the app ID, and the support text
                    // is appended directly after the body with no separator.
                    messageBuilder.append(Settings.Instance.getLocalisedTexts().get("dialog_body_support")
                            .replace("${game_id}", Settings.Instance.getAppID()));
                }
                builder.setMessage(messageBuilder.toString());

                // The empty handler only lets the button close the dialog, and closing it fires
                // the dismiss listener below.
                builder.setPositiveButton(Settings.Instance.getLocalisedTexts().get("dialog_button_close"),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                // Back or an outside touch cannot close the dialog, so the close button is the
                // only way to reach the dismiss listener and notify the game.
                builder.setCancelable(false);

                // The dialog is created and shown inside this runnable so both steps happen on the
                // UI thread, wherever launchResultReceived was called from.
                Runnable runnable = new Runnable() {
                    public void run() {
                        AlertDialog dialog = builder.create();
                        // Listeners learn of the failure only once the player has closed the
                        // alert.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                Settings.Instance.getGameMainActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        for (IChinaBillingListener listener : listeners) {
                                            listener.onChinaBillingResult(result);
                                        }
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                };

                Settings.Instance.getGameMainActivity().runOnUiThread(runnable);
            }
        }
    }


    /**
     * Returns the callback object that a payment SDK needs for one order ID and operator string;
     * it is declared as Object, so each subclass may return any type.
     */
    public abstract Object getCallBack(String strOrderID, String strOperator);


    /**
     * Expects the JSON body at params[0] and the URL at params[1]. Any exception is stored, logged
     * and passed to ExceptionHandler, and the task returns null either way.
     */
    class LogMessageSender extends AsyncTask<String, Void, Void> {

        private Exception exception = null;

        @Override
        protected Void doInBackground(String... params) {
            try {
                String JSON = params[0];
                String URL = params[1];

                //send JSON to log
                Log.i("MySDK_Billing", "Send billing result log url: " + URL);
                Log.i("MySDK_Billing", "Send billing result log data: " + JSON);
                HttpCaller2.getInstance(URL, JSON, HttpCaller2.RequestMethod.POST).makeRequest();
                Log.i("MySDK_Billing", "Billing result log data sent");
            } catch (Exception e) {
                this.exception = e;
                Log.e("MySDK_Billing", "Failure sending billing result JSON");
                ExceptionHandler.HandleException(LogMessageSender.class.getName(), "doInBackground", e, true);
            }
            return null;
        }
    }

}
