// Stand-in for the Xiaomi game center SDK (vendor SDK, not available here).
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal,
    vertical
}
