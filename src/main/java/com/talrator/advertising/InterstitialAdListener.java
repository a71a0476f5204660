/*
 * Callbacks for an interstitial's loading, display, click, close and failure.
 */
package com.talrator.advertising;

public interface InterstitialAdListener {

    void onPrepared();

    void onShown();

    void onClicked();

    void onClosed();

    void onError(String code, String message);
}
