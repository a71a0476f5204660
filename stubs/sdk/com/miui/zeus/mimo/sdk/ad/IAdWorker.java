// Stand-in for the Mimo ads SDK's ad worker (vendor SDK, not available here).
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {

    void load(String adId);

    void loadAndShow(String adId);

    boolean isReady();

    void show();

    void recycle();
}
