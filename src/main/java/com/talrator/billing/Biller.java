/*
 * Binds the billing layer to the Xiaomi game-center SDK. applicationHeater reads the app ID, app
 * key and an old-app flag from application meta-data and initializes MiCommplatform, taking the
 * orientation from Settings. It then registers lifecycle callbacks that forward creation and
 * destruction of the game's main activity to the SDK, and starts the CMCC module when that class
 * can be loaded. setBillingSDK installs BillingWrapperXiaomi as the billing implementation, while
 * the channel hooks do nothing and isInitialized always reports false.
 */
package com.talrator.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.modules.cmcc.CMCCModuleSingleton;
import com.talrator.services.utils;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

import java.util.List;
import java.util.UUID;

public class Biller extends AbstractBiller {

    @Override
    public void onActivityLifeCycle(int status) {
    }

    @Override
    public boolean exitOnDeinit() {
        return false;
    }

    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public void initializeChannel(Activity callBackActivity) {
    }

    @Override
    public void deinitializeChannel() {
    }

    @Override
    public boolean hasExitDialog() {
        return false;
    }

    @Override
    public String getOrderId() {
        // A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000, a 32-character hex order ID that is new on every call.
        return String.valueOf(UUID.randomUUID()).replaceAll("-", "");
    }

    @Override
    protected void setBillingSDK() {
        actualBillingSDK = new BillingWrapperXiaomi();
    }

    @Override
    protected void applicationHeater(Application application) {
        // Calling equals on the literal means a null meta-data value simply fails the test; only
        // the exact string "true" turns payment checking off.
        if ("true".equals(utils.getMetaData(application, "XIAOMI_OLD_APP"))) {
            Log.i("MySDK_Billing", "This is old Xiaomi Game and will now call method MiCommplatform.setNeedCheckPayment(false)");
            MiCommplatform.setNeedCheckPayment(false);
        }
        
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(utils.getMetaData(application, "XIAOMI_APP_ID"));
        appInfo.setAppKey(utils.getMetaData(application, "XIAOMI_APP_KEY"));
        // Landscape games register as horizontal and all others as vertical.
        appInfo.setOrientation( Settings.Instance.isGameLandscape() ? ScreenOrientation.horizontal : ScreenOrientation.vertical );

        // Both callbacks only log; the permissions list and the code passed to finishInitProcess
        // are not inspected here.
        MiCommplatform.Init(application, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> permissions, int code) {
                Log.i("MySDK_Billing", "Xiaomi billing init success.");
            }

            @Override
            public void onMiSplashEnd() {
                Log.i("MySDK_Billing", "Xiaomi billing onMiSplashEnd");
            }
        });

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // The fully qualified class name is compared with the configured game activity
                // name, so only that activity is passed to the SDK and all others are ignored.
                if (activity.getClass().getName().equals(Settings.Instance.getGameActivityName())) {
                    MiCommplatform.getInstance().onMainActivityCreate(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity.getClass().getName().equals(Settings.Instance.getGameActivityName())) {
                    // Destruction is matched the same way, so the SDK sees a create and destroy
                    // pair for the same activity class.
                    MiCommplatform.getInstance().onMainActivityDestory(activity);
                }
            }

            //========remaining overriden method for the sake of completeness==========================
            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });


        //Initialize CMCC module, if it is present
        try {
            // If the module is absent, the lookup throws ClassNotFoundException, which is caught
            // and logged so initialization still finishes.
            Class.forName("com.talrator.modules.cmcc.CMCCModuleSingleton");
            CMCCModuleSingleton.getModule().start(application);
        } catch (ClassNotFoundException e) {
            Log.e("MySDK_Billing", "CMCC Module not present.");
        }
    }


}
