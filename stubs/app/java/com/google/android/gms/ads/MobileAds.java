// Stand-in for the Mobile Ads SDK's MobileAds: initialize does nothing (no ad service, no network).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
