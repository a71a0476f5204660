// Stand-in for the Xiaomi game center SDK (vendor SDK, not available here).
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {

    void onExit(int code);
}
