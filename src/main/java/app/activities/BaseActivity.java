package app.activities;

import android.support.v7.app.ActionBar;

import app.utils.AdsUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import bratania.android.fad7.ActivityWithFragments;

/**
 * The app's base activity.
 */
public class BaseActivity extends ActivityWithFragments {

    /**
     * Shows or hides the action bar.
     *
     * @param visible {@code true} to show it.
     */
    public void setControlsVisible(boolean visible) {
        // getSupportActionBar() is null when the activity has no action bar; then the call does
        // nothing.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        if (visible) actionBar.show();
        else actionBar.hide();
    }

    /**
     * Loads an interstitial ad and shows it once it is loaded.
     */
    public void showInterstitialAd() {
        // Each call makes and loads a new ad.
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AdsUtils.AdMobHelper.getInterstitialAdUnitId(this));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad shows as soon as loading ends, without waiting for the user.
                if (interstitialAd.isLoaded()) interstitialAd.show();
            }
        });
        interstitialAd.loadAd(AdsUtils.AdMobHelper.buildAdRequest());
    }

}
