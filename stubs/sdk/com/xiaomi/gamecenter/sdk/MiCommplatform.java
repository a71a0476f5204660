// Stand-in for the Xiaomi game center SDK (vendor SDK, not available here). Sign-in succeeds with
// the stand-in account that the validation stand-in also knows; payment answers unpaid (-18003)
// and exit confirms (10001). Only a test's call sets other answers. Answers come on the main looper.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.ArrayList;

public class MiCommplatform {

    public static final String STAND_IN_UID = "1000001";
    public static final String STAND_IN_SESSION = "session-1000001";

    private static final MiCommplatform instance = new MiCommplatform();
    private static boolean needCheckPayment = true;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MiAppInfo appInfo;
    private Activity mainActivity;
    private MiAccountInfo accountInfo;
    private MiBuyInfo lastBuyInfo;
    private int loginCode;
    private String loginUid;
    private String loginSession;
    private int payCode;
    private int exitCode;

    private MiCommplatform() {
        reset();
    }

    public static void Init(Context context, MiAppInfo appInfo, final OnInitProcessListener listener) {
        instance.appInfo = appInfo;
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishInitProcess(new ArrayList<String>(), 0);
            }
        });
    }

    public static void setNeedCheckPayment(boolean needCheckPayment) {
        MiCommplatform.needCheckPayment = needCheckPayment;
    }

    public static boolean isNeedCheckPayment() {
        return needCheckPayment;
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** Test control: back to the stand-in account signing in, unpaid payments, confirmed exit, no account. */
    public void reset() {
        setLoginResult(0, STAND_IN_UID, STAND_IN_SESSION);
        payCode = -18003;
        exitCode = 10001;
        accountInfo = null;
    }

    /** Test control: the next sign-ins answer this code, and with 0 this account. */
    public void setLoginResult(int code, String uid, String session) {
        loginCode = code;
        loginUid = uid;
        loginSession = session;
    }

    /** Test control: the code the next payments answer. */
    public void setPayCode(int code) {
        payCode = code;
    }

    /** Test control: the code the next exits answer. */
    public void setExitCode(int code) {
        exitCode = code;
    }

    public void onMainActivityCreate(Activity activity) {
        mainActivity = activity;
    }

    public void onMainActivityDestory(Activity activity) {
        if (mainActivity == activity) {
            mainActivity = null;
        }
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public MiAppInfo getMiAppInfo() {
        return appInfo;
    }

    public MiAccountInfo getMiAccountInfo() {
        return accountInfo;
    }

    public MiBuyInfo getLastBuyInfo() {
        return lastBuyInfo;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code = loginCode;
        final MiAccountInfo account = code == 0 ? new MiAccountInfo(loginUid, loginSession, "玩家" + loginUid) : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    accountInfo = account;
                }
                listener.finishLoginProcess(code, account);
            }
        });
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        final int code = accountInfo == null ? -102 : payCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = exitCode;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(code);
            }
        });
    }
}
