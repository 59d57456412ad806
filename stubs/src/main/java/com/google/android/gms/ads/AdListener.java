// Stand-in for Google Mobile Ads (not to be had here): the callbacks the app overrides.
package com.google.android.gms.ads;

/**
 * Declares only onAdClosed, unlike the library's AdListener, which has more callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
