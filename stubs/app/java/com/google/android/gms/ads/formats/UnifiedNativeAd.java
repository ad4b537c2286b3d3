// Stand-in for the Mobile Ads SDK's formats.UnifiedNativeAd: the getters the app reads and the
// loaded-listener. No instance is ever made here, as no ad is served.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public abstract String getHeadline();

    public abstract String getAdvertiser();

    public abstract String getBody();

    public abstract NativeAd.Image getIcon();

    public abstract Double getStarRating();

    public abstract String getCallToAction();
}
