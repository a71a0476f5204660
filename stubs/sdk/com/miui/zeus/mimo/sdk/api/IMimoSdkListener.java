// Stand-in for the Mimo ads SDK's init listener (vendor SDK, not available here).
package com.miui.zeus.mimo.sdk.api;

public interface IMimoSdkListener {

    void onSdkInitSuccess();

    void onSdkInitFailed();
}
