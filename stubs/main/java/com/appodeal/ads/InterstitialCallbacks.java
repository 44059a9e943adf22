package com.appodeal.ads;

/**
 * Stand-in for the ad SDK's interstitial listener (see Appodeal): the two events the app uses.
 */
public interface InterstitialCallbacks {
    void onInterstitialShown();

    void onInterstitialClosed();
}
