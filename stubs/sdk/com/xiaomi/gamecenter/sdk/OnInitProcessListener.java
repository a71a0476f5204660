// Stand-in for the Xiaomi game center SDK (vendor SDK, not available here).
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {

    void finishInitProcess(List<String> permissions, int code);

    void onMiSplashEnd();
}
