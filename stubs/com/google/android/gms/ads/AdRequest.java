// Stand-in for Google Mobile Ads' AdRequest. There is no ad network here, so a request carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
