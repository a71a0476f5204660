/*
 * A full-screen ad that is shown on demand and reports its events to a listener.
 */
package com.talrator.advertising;

public interface InterstitialAd {

    void show();

    void setInterstitialAdListener(InterstitialAdListener listener);
}
