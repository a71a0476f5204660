// Stand-in for the Mimo ads SDK's ad types (vendor SDK, not available here).
package com.xiaomi.ad.common.pojo;

public enum AdType {
    AD_SPLASH,
    AD_INTERSTITIAL,
    AD_REWARDED_VIDEO
}
