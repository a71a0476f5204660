/*
 * Marker type for the banner ads that an ad system hands out for each activity.
 */
package com.talrator.advertising;

public interface BannerAd {
}
