package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (the SDK is not served here): only the members the app calls.
 * A request never fills: loadAd tells the listener onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread,
 * isLoaded stays false and show shows nothing.
 */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, which throws IllegalStateException, this stub does not require setAdUnitId
     * to be called first.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("Ads", "Interstitial " + adUnitId + ": no fill");
        final AdListener listener = adListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i("Ads", "Interstitial " + adUnitId + ": not loaded, nothing to show");
    }

}
