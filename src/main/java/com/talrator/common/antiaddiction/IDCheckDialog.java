/*
 * Collects a user's ID number and name in a non-cancelable dialog, checks the ID format locally,
 * then posts both as JSON to a verification service from an AsyncTask. When the reply says valid,
 * RemoteValidation stores the pair through VerificationStorageManager, passes name and derived age
 * to AntiAddictionManager, fires the callback and dismisses. Every other outcome goes through
 * validationFailure, which shows an alert and unlocks the inputs for another try. The guest button
 * skips verification by switching AntiAddictionManager to guest mode. validationFailure posts its
 * work to the UI thread, so the background task can call it directly.
 */
package com.talrator.common.antiaddiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.MyPhoneInfo;
import com.talrator.common.Settings;
import com.talrator.core.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class IDCheckDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Notified once, either after a successful verification or when guest mode is chosen.
     */
    private IDCheckDialogCallback callback;
    private EditText txtID;
    private EditText txtName;
    private Button validate;
    private Button guest;
    private ProgressBar progressBar;
    /**
     * Owning activity, used for the connectivity check, alert dialogs, runOnUiThread and the
     * storage context.
     */
    private Activity activity;

    public IDCheckDialog(Activity activity, IDCheckDialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.id_check_dialog);
        // With cancel disabled the back key cannot close the dialog, so the user must verify or
        // pick guest mode.
        setCancelable(false);

        txtID = findViewById(R.id.editTextID);
        txtName = findViewById(R.id.editTextName);
        validate = findViewById(R.id.btn_validate);
        guest = findViewById(R.id.btn_guest);
        progressBar = findViewById(R.id.progressBar);

        validate.setOnClickListener(this);
        guest.setOnClickListener(this);

        //check if there is internet connection, and if not - display specific message
        checkInternetConnection();
    }

    /**
     * Only reveals a notice; both buttons stay usable without a connection.
     */
    private void checkInternetConnection() {
        if (!MyPhoneInfo.hasInternetConnection(activity)) {
            Log.i("MySDK_AA", "ID Check: No Internet connection.");
            findViewById(R.id.txt_no_internet).setVisibility(View.VISIBLE);
        } else {
            Log.i("MySDK_AA", "ID Check: YES Internet connection.");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_validate) {
            Log.i("MySDK_AA", "Validate button clicked");
            Log.i("MySDK_AA", "Going to validate: " + txtID.getText().toString());

            // The inputs are locked before the empty check, so every early failure must go through
            // validationFailure, which unlocks them again.
            showLoadingView(true);

            if (txtID.getText().toString().isEmpty() || txtName.getText().toString().isEmpty()) {
                validationFailure();
                return;
            }
            try {
                // The result is discarded: the call acts as a format check, and the
                // IllegalArgumentException caught below ends the attempt without any network
                // request. In the JSON, user-typed values go through Gson.toJson so quotes and
                // backslashes are escaped, while the Settings values are concatenated as they are.
                IdentityCardNumber.fromId(txtID.getText().toString());

                // The request itself is sent on a background thread
                String json = "{" +
                    "\"installation_long\": \"" + Settings.Instance.getInstallationID() + "\", " +
                    "\"game\":\"" + Settings.Instance.getAppID() + "\", " +
                    "\"channel\": \"" + Settings.Instance.getChannelID() + "\", " +
                    "\"rin\": " + new Gson().toJson(txtID.getText().toString()) + ", " +
                    "\"name\": " + new Gson().toJson(txtName.getText().toString()) +
                "}";

                // The parameter order matters: doInBackground reads params[0] as the body and
                // params[1] as the URI.
                new RemoteValidation(this, txtID.getText().toString(), txtName.getText().toString())
                        .execute(json, "https://verification.sdk.example/v1/verify");

            } catch (IllegalArgumentException illegalArg) {
                validationFailure();
            }
        }
        if (view.getId() == R.id.btn_guest) {
            Log.i("MySDK_AA", "Guest button clicked");
            // Guest mode is set before the callback so the callback already sees it.
            AntiAddictionManager.INSTANCE.get().setGuestMode(true);
            this.callback.onCheckCompleted();
            this.dismiss();
        }
    }

    /**
     * Toggles every control together so a second request or a guest switch cannot start while one
     * is in flight.
     */
    private void showLoadingView(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            validate.setEnabled(false);
            guest.setEnabled(false);
            txtName.setEnabled(false);
            txtID.setEnabled(false);
        }
        else {
            progressBar.setVisibility(View.GONE);
            validate.setEnabled(true);
            guest.setEnabled(true);
            txtName.setEnabled(true);
            txtID.setEnabled(true);
        }
    }

    /**
     * Called from both the UI thread and doInBackground; runOnUiThread makes the alert and view
     * changes happen on the UI thread either way.
     */
    private void validationFailure() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("\u5b9e\u540d\u8ba4\u8bc1\u5931\u8d25. \u8bf7\u60a8\u786e\u8ba4\u60a8\u8f93\u5165\u7684\u4fe1\u606f\u662f\u5426\u6b63\u786e. \u8bf7\u786e\u8ba4\u60a8\u8fde\u5230\u7f51\u7edc")
                        .setTitle("\u5b9e\u540d\u8ba4\u8bc1\u5931\u8d25")
                        .setCancelable(false)
                        .setPositiveButton("\u786e\u5b9a",
                                new DialogInterface.OnClickListener() {
                                    // Empty on purpose: the button only closes the alert.
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                builder.create().show();
                // Unlocks the form after the alert is shown so the user can correct the input and
                // retry.
                showLoadingView(false);
            }
        });
    }

    /**
     * Static nested task with an explicit dialog reference; every outcome is handled inside
     * doInBackground, and it always returns null.
     */
    private static class RemoteValidation extends AsyncTask<String, Void, String> {
        private final IDCheckDialog dialog;
        private final String rin;
        private final String name;

        public RemoteValidation(IDCheckDialog dialog, String rin, String name) {
            this.dialog = dialog;
            this.rin = rin;
            this.name = name;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpResponse response;
            String jsonString = "";

            try {
                String json = params[0];
                String uri = params[1];
                Log.i("MySDK_AA", "Verificating rid json: " + json);
                Log.i("MySDK_AA", "Verificating rid uri: " + uri);

                // The request is always sent as a POST. If makeRequest returned null, the status
                // check below throws NullPointerException, which the last catch turns into a
                // failure.
                response = makeRequest(uri, json, true);
                // Only a 200 reply is parsed; any other status counts as a failed verification.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent(), "UTF-8")
                    );
                    StringBuilder builder = new StringBuilder();
                    // Rebuilds the body line by line, adding a newline after each line, which does
                    // not matter to the JSON parser.
                    for (String line = null; (line = reader.readLine()) != null; ) {
                        builder.append(line).append("\n");
                    }
                    jsonString = builder.toString();
                    Log.i("MySDK_AA", "Settings JSON received from server: " + jsonString);

                    Gson gson = new Gson();
                    // The reply is read as a map of booleans, so a non-boolean value makes Gson
                    // throw and ends in the generic catch.
                    HashMap<String, Boolean> reply = gson.fromJson(
                            jsonString,
                            new TypeToken<HashMap<String, Boolean>>() {
                            }.getType()
                    );

                    if (!reply.containsKey("valid")) {
                        dialog.validationFailure();
                        return null;
                    }

                    // Unboxing throws if "valid" is present but null; that also ends in the
                    // generic catch.
                    if (reply.get("valid")) {
                        // saveVerification reloads the stored data, so getAge on the next line
                        // already reflects the saved ID.
                        VerificationStorageManager verificationStorageManager = new VerificationStorageManager(dialog.activity);
                        verificationStorageManager.saveVerification(rin, name);

                        // Pass the verified user's name and age to the anti-addiction manager
                        AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder(name, verificationStorageManager.getAge()).build());

                        dialog.callback.onCheckCompleted();
                        dialog.dismiss();
                    } else {
                        dialog.validationFailure();
                    }

                } else {
                    dialog.validationFailure();
                }
            } catch (UnsupportedEncodingException e) {
                // The catches run from most specific to most general; each logs a distinct number
                // so failures can be told apart in the log.
                Log.e("MySDK_AA", "FAILURE (1) receiving verification JSON!");
                ExceptionHandler.HandleException(RemoteValidation.class.getName(), "doInBackground", e, true);
                dialog.validationFailure();
            } catch (IllegalStateException e) {
                Log.e("MySDK_AA", "FAILURE (2) receiving verification JSON!");
                ExceptionHandler.HandleException(RemoteValidation.class.getName(), "doInBackground", e, true);
                dialog.validationFailure();
            } catch (IOException e) {
                Log.e("MySDK_AA", "FAILURE (3) receiving verification JSON!");
                ExceptionHandler.HandleException(RemoteValidation.class.getName(), "doInBackground", e, true);
                dialog.validationFailure();
            } catch (Exception e) {
                Log.e("MySDK_AA", "FAILURE (4) receiving verification JSON!");
                ExceptionHandler.HandleException(RemoteValidation.class.getName(), "doInBackground", e, true);
                dialog.validationFailure();
            }

            return null;
        }

        /**
         * Returns null instead of throwing on encoding, protocol or I/O errors, leaving the caller
         * to fail on the null response.
         */
        private HttpResponse makeRequest(String uri, String json, boolean usePost) {
            HttpRequestBase request;
            try {
                if (usePost) {
                    request = new HttpPost(uri);
                } else {
                    request = new HttpGet(uri);
                }
                // The user agent comes from the platform's http.agent property; both timeouts come
                // from Settings.
                request.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
                HttpConnectionParams.setConnectionTimeout(request.getParams(), Settings.Instance.getHttpConnectionTimeout());
                HttpConnectionParams.setSoTimeout(request.getParams(), Settings.Instance.getHttpSoTimeout());
                Log.i("MySDK_AA", "User agent set to " + System.getProperty("http.agent"));

                // Only a POST carries the UTF-8 JSON body; a GET sends just the headers.
                if (usePost) {
                    ((HttpPost) request).setEntity(new StringEntity(json, HTTP.UTF_8));
                }
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                return (new DefaultHttpClient()).execute(request);
            } catch (UnsupportedEncodingException ex) {
                Log.e("MySDK_AA", ex.getMessage());
                return null;
            } catch (ClientProtocolException ex) {
                Log.e("MySDK_AA", ex.getMessage());
                return null;
            } catch (IOException ex) {
                Log.e("MySDK_AA", ex.getMessage());
                return null;
            }

        }
    }
}
