// Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request; no ad service is reached.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
