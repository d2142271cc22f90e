// Stand-in for the AdMob SDK, which is not served here: there is no ad network, so every load
// reports no fill and banners stay empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner that the layout holds; it never gets an ad. */
public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No fill, and no listener to tell.
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
