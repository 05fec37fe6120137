// Stand-in for Google Mobile Ads' interstitial. There is no ad network here: nothing loads,
// isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Fixed at false, while the real one turns true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
