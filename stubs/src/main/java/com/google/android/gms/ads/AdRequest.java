// Stand-in for Google Mobile Ads (not to be had here): a request carries nothing and no network is used.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * Takes no settings, unlike the library's Builder, which adds keywords.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
