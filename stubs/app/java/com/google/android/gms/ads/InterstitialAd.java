// Stand-in for the Mobile Ads SDK's InterstitialAd: never loads, so isLoaded() stays false and its
// listener is never called (code that reloads on failure can't loop).
package com.google.android.gms.ads;

import android.content.Context;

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

    /** Asks for nothing: no ad service here. */
    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show, as isLoaded() is false. */
    public void show() {
    }
}
