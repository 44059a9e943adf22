package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad network's SDK, a service that is not rebuilt here. It contacts nothing and
 * shows no ad: after initialize, a cache makes an interstitial ready; show uses it up, reports it
 * shown at once and closed a little later, as a user closing it would, on the main thread.
 */
public final class Appodeal {
    public static final int INTERSTITIAL = 3;
    /**
     * How long the stand-in's interstitial stays "on screen" before it reports closing.
     */
    public static final long DISPLAY_MILLIS = 3000;

    private static boolean initialized;
    private static boolean loaded;
    private static InterstitialCallbacks callbacks;

    private Appodeal() {
    }

    /**
     * The activity is ignored here, unlike the real SDK, which uses it to start its ad networks.
     */
    public static void initialize(Activity activity, int adTypes) {
        initialized = (adTypes & INTERSTITIAL) != 0;
    }

    public static void cache(Activity activity, int adTypes) {
        if (initialized && (adTypes & INTERSTITIAL) != 0) {
            loaded = true;
        }
    }

    public static boolean isLoaded(int adTypes) {
        return loaded && (adTypes & INTERSTITIAL) != 0;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks interstitialCallbacks) {
        callbacks = interstitialCallbacks;
    }

    public static boolean show(Activity activity, int adTypes) {
        if (!isLoaded(adTypes)) {
            return false;
        }
        loaded = false;
        InterstitialCallbacks shown = callbacks;
        if (shown != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(shown::onInterstitialShown);
            handler.postDelayed(shown::onInterstitialClosed, DISPLAY_MILLIS);
        }
        return true;
    }
}
