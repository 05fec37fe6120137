// Stand-in for Google Mobile Ads' banner view. There is no ad network here: it is an empty view
// that layouts can hold, and no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing here, while the real AdView requests an ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
