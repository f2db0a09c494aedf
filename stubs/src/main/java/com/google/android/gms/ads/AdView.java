/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: just enough for
 * MainActivity to run. No ad is fetched or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A plain placeholder where the banner would be. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real AdView requests a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
