// Stand-in for Google Mobile Ads (not to be had here): a banner view that takes a request and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Only sets the flag, which then stays true, while the library loads an ad and clears it
        // when done.
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }
}
