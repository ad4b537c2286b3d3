// Stand-in for the Mobile Ads SDK's AdRequest and AdRequest.Builder: an empty request.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code with which every load fails here: no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
