// Stand-in for the Audience Network SDK, which is not served here: there is no ad network, so
// every load reports no fill and banners stay empty.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner that the code adds to its container; it never gets an ad. */
public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
        // No fill, and no listener to tell.
    }
}
