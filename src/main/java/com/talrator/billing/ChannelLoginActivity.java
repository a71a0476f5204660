/*
 * Signs the user in through the MiCommplatform SDK, sends the returned session to a validation
 * server on a background thread, and then either opens the game activity or shows retry and guest
 * controls. onCreate wires the views, initialises the SDK and calls doLoginAndRealNameCheck,
 * either at once or after a no-network dialog is confirmed. The login listener calls
 * validateLogin, which runs LoginValidationTask through TaskRunner and hands back a
 * LoginValidationResult on the main thread. The launched flag links these steps: it allows one
 * validation per attempt, and Retry resets it. Back presses are ignored, so the screen is left
 * through the guest button or an adult or underage validation result.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.common.Log;
import com.talrator.common.MyPhoneInfo;
import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ChannelLoginActivity extends Activity {

	/**
	 * Shows login progress and the failure message.
	 */
	TextView status;
	Animation anim;

	TextView txtGuestExplanation;
	/**
	 * Both buttons and the explanation text start hidden and are shown or hidden together by
	 * setFailureView.
	 */
	Button btnGuest,
	       btnRetry;

	// Set once the login validation has been started, so it runs once per login; Retry clears it
	private boolean launched = false;
	// restart flag
	private boolean hasRestarted = false;

	/**
	 * Compared against LoginValidationResult.getErrorCode; the activity checks only SUCCESS, so
	 * every other value, including the -1 used for local failures, leads to the failure view.
	 */
	public static class ErrorCode {

		private ErrorCode() {
		}

		/** 请求成功 */
		public static final int SUCCESS = 200;

		/** 用户名非法 */
		public static final int INVALID_UID = 1516;

		public static final int INVALID_SESSION = 1520;

		/** appId非法 */
		public static final int INVALID_APPID = 1515;

		public static final int PARAMETER_MISMATCH = 4002;

		public static final int INVALID_SIGNATURE = 1525;

	}

	/**
	 * Compared against the result code, which holds the payload's "adult" field; ADULT and
	 * UNDERAGE let the user into the game, and any other value shows the failure view.
	 */
	public static class ResultCode {

		private ResultCode() {
		}

		/** 用户未通过实名认证 */
		public static final int UNIDENTIFIED = 406;

		/** 用户通过实名认证且成年 */
		public static final int ADULT = 407;

		/** 用户通过实名认证且未成年 */
		public static final int UNDERAGE = 408;

		public static final int UNAUTHENTICATED = 409;

	}

	public interface LoginValidationCallback {
		void onResult(LoginValidationResult result);
	}

	/**
	 * Immutable outcome of one validation; error responses and local failures put -1 in resultCode
	 * and age.
	 */
	public static class LoginValidationResult {
		private final int errorCode, resultCode, age;
		private final String errMsg;

		public LoginValidationResult(int errorCode, int resultCode, String errMsg, int age) {
			this.errorCode = errorCode;
			this.resultCode = resultCode;
			this.errMsg = errMsg;
			this.age = age;
		}

		public int getErrorCode() {
			return errorCode;
		}
		public int getResultCode() {
			return resultCode;
		}
		public String getErrMsg() {
			return errMsg;
		}
		public int getAge() {
			return age;
		}

		@Override
		public String toString() {
			return "LoginValidationResult{" +
					"errorCode=" + errorCode +
					", resultCode=" + resultCode +
					", errMsg='" + errMsg + '\'' +
					", age=" + age +
					'}';
		}
	}

	/**
	 * Values posted to the server; the session id goes out under the key "session" and the uid
	 * under "uid".
	 */
	public static class LoginValidationParams {
		private final String appId, sessionId, uId;

		public LoginValidationParams(String appId, String sid, String uId) {
			this.appId = appId;
			this.sessionId = sid;
			this.uId = uId;
		}

		public String getAppId() {
			return appId;
		}
		public String getSessionId() {
			return sessionId;
		}
		public String getuId() {
			return uId;
		}

		@Override
		public String toString() {
			return "LoginValidationParams{" +
					"appId='" + appId + '\'' +
					", sessionId='" + sessionId + '\'' +
					", uId='" + uId + '\'' +
					'}';
		}
	}

	public static class TaskRunner {
		/**
		 * Static, so every TaskRunner, including the new one each validateLogin call creates,
		 * queues onto the same worker thread and validations run one at a time in submission
		 * order.
		 */
		private static final Executor executor = Executors.newSingleThreadExecutor();
		private final Handler handler = new Handler(Looper.getMainLooper());

		public interface Callback<R> {
			void onComplete(R result);
			void onFailure(int err, String msg);
		}

		public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
			// All TaskRunners share one single-thread executor, and results are posted to the
			// main looper. Callbacks therefore always run on the main thread. Any exception from
			// the callable, including JSON or network errors, becomes onFailure(-1, ...).
			executor.execute(() -> {
				try {
					final R result = callable.call();
					handler.post(() -> callback.onComplete(result));
				} catch (Exception e) {
					Log.i("MySDK_Channel", "Failed to execute async task: " + e.getMessage());
					// Only the log keeps the exception text; the callback always gets -1 and a
					// fixed message, so callers cannot tell a timeout, HTTP error or JSON error
					// apart.
					handler.post(() -> callback.onFailure(-1, "darn"));
				}
			});
		}
	}

	public static class LoginValidationTask implements Callable<LoginValidationResult> {

		private static final String API_URL = "https://validation.example/v1/validate";

		private final LoginValidationParams params;
		private final Executor executor = Executors.newSingleThreadExecutor();
		private final Handler handler = new Handler(Looper.getMainLooper());

		public LoginValidationTask(LoginValidationParams params) {
			this.params = params;
		}

		@Override
		public LoginValidationResult call() throws Exception {
			// Runs on TaskRunner's worker thread; any exception thrown here reaches executeAsync
			// and becomes onFailure.
			URL url = new URL(API_URL);

			final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
			httpsURLConnection.setRequestMethod("POST");
			httpsURLConnection.setRequestProperty("Content-Type", "application/json");
			// Three-second read and connect timeouts bound how long the login status stays up
			// before a network failure turns into the failure view.
			httpsURLConnection.setReadTimeout(3000);
			httpsURLConnection.setConnectTimeout(3000);
			httpsURLConnection.setDoInput(true);
			httpsURLConnection.setDoOutput(true);

            // Send our payload
			DataOutputStream os = new DataOutputStream(httpsURLConnection.getOutputStream());
            JSONObject dataToSend = new JSONObject();
            dataToSend.put("appId", this.params.getAppId());
            dataToSend.put("session", this.params.getSessionId());
            dataToSend.put("uid", this.params.getuId());
            // The installation id from Settings is sent alongside the three SDK values.
            dataToSend.put("installation_long", Settings.Instance.getInstallationID());
            os.writeBytes(dataToSend.toString());
            os.flush(); os.close();

			httpsURLConnection.connect();

			// A status other than 200 skips parsing and falls through to the generic "Unknown
			// result" at the end.
			if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));
				String content;
				try {
					// Lines are joined without separators, which leaves the JSON valid because
					// newlines are only whitespace there.
					StringBuffer response = new StringBuffer("");
					String line = "";
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					content = response.toString();
				} finally {
					reader.close();
				}

				// Parse the response body
				final JSONObject jsonObject = new JSONObject(content);

				// Either an error or a payload with the validation data
                if (jsonObject.has("error")) {
                	// "error" is checked before "payload"; a body with neither key gives the
                	// "Unknown result" value, and a missing "message" key makes getString throw,
                	// which TaskRunner turns into a failure.
                	final int error = jsonObject.getInt("error");
                	final String message = jsonObject.getString("message");

                	// Return failure
                	return new LoginValidationResult(error, -1, message, -1);

				} else if (jsonObject.has("payload")) {
                    JSONObject payload = jsonObject.getJSONObject("payload");
                    String message = jsonObject.getString("message");
                    // errcode becomes the error code and adult becomes the result code, so
                    // {"message":"ok","payload":{"errcode":200,"adult":407,"age":25}} yields (200,
                    // 407, "ok", 25), which the activity treats as an adult aged 25.
                    int errcode = payload.getInt("errcode");
                    int adult = payload.getInt("adult");
                    int age = payload.getInt("age");

					// Return success
					return new LoginValidationResult(errcode, adult, message, age);
				}
			}
			return new LoginValidationResult(-1, -1, "Unknown result", -1);
		}


	} // LoginValidationTask

	/**
	 * Loads the game activity class by the name held in Settings; finishAffinity closes this
	 * activity and those below it in the task, and overridePendingTransition(0, 0) removes the
	 * switch animation. If the class or activity is missing, the stack trace is printed and the
	 * user stays on this screen.
	 */
	protected void continueToGameActivity() {
		try {
			Intent i = new Intent();
			i.setClass(this, Class.forName(Settings.Instance.getGameActivityName()));

			this.startActivity(i);
			this.finishAffinity();
			this.overridePendingTransition(0, 0);

		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
	}

	protected void setStatusText(String s) {
		status.setText(s);
	}

	protected void setFailureView() {
		setFailureView(View.VISIBLE);
	}

	/**
	 * The failure text is set even when hiding, so the status keeps it until something replaces
	 * it; doLoginAndRealNameCheck overwrites it right after hiding.
	 */
	protected void setFailureView(int visibility) {
		this.status.setText("实名认证失败. 请您确认您输入的信息是否正确. 请确认您连到网络");

		btnGuest.setVisibility(visibility);
		btnRetry.setVisibility(visibility);
		txtGuestExplanation.setVisibility(visibility);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("MySDK_Channel", "ChannelLoginActivity onCreate");

		this.setContentView(R.layout.channel_login_activity);

		this.status = findViewById(R.id.txtRNAStatus);
		txtGuestExplanation = findViewById(R.id.txtGuestExplanation);
		this.txtGuestExplanation.setVisibility(View.GONE);

		this.btnGuest = findViewById(R.id.btnGuest);

		this.btnGuest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Guest mode is switched on before leaving, and no user data is stored on this
				// path.
				AntiAddictionManager.INSTANCE.get().setGuestMode(true);

				ChannelLoginActivity.this.continueToGameActivity();
			}
		});

		this.btnRetry = findViewById(R.id.btnRetry);

		this.btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChannelLoginActivity.this.setFailureView(View.GONE);
				launched = false;
				ChannelLoginActivity.this.doLoginAndRealNameCheck();
			}
		});

		// Alpha animation that fades between 70% and full opacity over 500 ms and reverses without
		// end.
		this.anim = new AlphaAnimation(0.7f, 1.0f);
		this.anim.setDuration(500); //You can manage the blinking time with this parameter
		this.anim.setStartOffset(20);
		this.anim.setRepeatMode(Animation.REVERSE);
		this.anim.setRepeatCount(Animation.INFINITE);

		setFailureView(View.GONE);

		initSDK(this);

		// Without a connection, login waits for the dialog's only button; the dialog cannot be
		// cancelled, and the connection is not checked again before the login starts.
		if (MyPhoneInfo.hasInternetConnection(this) == false) {

			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			alertbox.setMessage("实名认证需要网络, 请确认您连到网络, 再进行实名认证")
					.setTitle("网络错误")
					.setCancelable(false)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ChannelLoginActivity.this.doLoginAndRealNameCheck();
						}
					});

			// Show it
			alertbox.create().show();

		} else {
			doLoginAndRealNameCheck();

		}

	}

	/**
	 * 小米SDK ：初始化
	 */
	private void initSDK(Activity activity) {
		// init
		MiCommplatform.getInstance().onMainActivityCreate(activity);
	}

	/**
	 * Starts one SDK login attempt; every view change from the listener goes through runOnUiThread
	 * so it lands on the UI thread whatever thread the listener is called on.
	 */
	private void doLoginAndRealNameCheck() {
		Log.i("MySDK_Billing", "Launching Xiaomi SDK Login...");

		// Don't show the buttons
		this.setFailureView(View.GONE);

		this.status.setText("在登录 ...");

		MiCommplatform.getInstance().miLogin(ChannelLoginActivity.this, new OnLoginProcessListener() {
			@Override
			public void finishLoginProcess(int code, MiAccountInfo accountInfo) {

				Log.i("MySDK_Channel", "Login notification received, dude");

				Log.i("MySDK_Channel", "Login result code: " + code);

				if (accountInfo != null) {
					Log.i("MySDK_Channel", "Login data: nikename=" + accountInfo.getNikename() + " uid=" + accountInfo.getUid());
				}

				// 0 means the login succeeded
				if (code != 0) {
					ChannelLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ChannelLoginActivity.this.setFailureView();
						} });
				} else {
					// Parse
					final String uid = accountInfo.getUid();
					final String session = accountInfo.getSessionId();
					// The app id comes from the SDK's app info, not from the account, while uid
					// and session come from the account info.
					final String appId = MiCommplatform.getInstance().getMiAppInfo().getAppId();

					// Validation starts only on the first successful login of each attempt. Retry
					// clears the flag, so a login after a failed validation is validated again.
					if (launched == false) {
						launched = true;

						// The callback runs on the main thread because TaskRunner posts results to
						// the main looper, so continueToGameActivity can be called from it
						// directly.
						ChannelLoginActivity.this.validateLogin(appId, session, uid, new LoginValidationCallback() {
							@Override
							public void onResult(LoginValidationResult result) {

								// Parse result
								final int errorCode = result.getErrorCode();
								final int resultCode = result.getResultCode();

								// Do we have error?
								Log.i("MySDK_Channel", "Xiaomi Login Validation result received: " + result.toString());
								if (errorCode == ErrorCode.SUCCESS) {
									// 200 means success, so we have all the parameters available
									int age = 18;
									// A missing or non-positive age falls back to 18: an age of -1
									// or 0 stores 18, while 15 stores 15.
									if (result.getAge() > 0) {
										age = result.getAge();
									}

									// Adult and underage results take the same steps here, storing
									// the "xiaomi"-tagged age in AntiAddictionManager and then
									// opening the game.
									if (resultCode == ResultCode.ADULT) {
										// Adult user
										AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", age).build());

										ChannelLoginActivity.this.continueToGameActivity();
									} else if (resultCode == ResultCode.UNDERAGE) {

										AntiAddictionManager.INSTANCE.get().setUserData(new AntiAddictionManager.AntiAddictionManagerInstance.UserData.Builder("xiaomi", age).build());

										ChannelLoginActivity.this.continueToGameActivity();
									} else {
										// Not identified or not authenticated
										ChannelLoginActivity.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ChannelLoginActivity.this.setFailureView();
											} });
									}

								} else {
									// All other errors: invalid appid, invalid session, or
									// invalid uid ..., basically 'non success'
									ChannelLoginActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ChannelLoginActivity.this.setFailureView();
										} });

								}
							}
						});
					} // if (launched == false)

				} // if we have a better result
			}
		});

	}

	// Validates the login session against the validation server; the
	// callback is delivered later on the main thread
	private void validateLogin(String appId, String sid, String uid, LoginValidationCallback callback) {

		// The uid, session and app id arrive here in a different order from the constructor's
		// appId, sid, uId; they are passed in the order the constructor expects.
		LoginValidationParams params = new LoginValidationParams(appId, sid, uid);

		// Execute asynchronously
		(new TaskRunner()).executeAsync(new LoginValidationTask(params), new TaskRunner.Callback<LoginValidationResult>() {
			@Override
			public void onComplete(LoginValidationResult result) {
				// Completed, all the relevant data returned
				callback.onResult(result);
			}

			@Override
			public void onFailure(int err, String msg) {
				// Completed, failed
				callback.onResult(new LoginValidationResult(-1, -1, "darn", -1));
			}
		});

		// This returns immediately; the result arrives through the callback
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the onMainActivityCreate call in initSDK from onCreate.
		MiCommplatform.getInstance().onMainActivityDestory(ChannelLoginActivity.this);
	}

	/**
	 * Back is ignored, so the login screen cannot be skipped by pressing it.
	 */
	@Override
	public void onBackPressed() {
		// Do nothing
		return;
	}

}
