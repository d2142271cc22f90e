// Stand-in for the AdMob SDK, which is not served here: there is no ad network, so every load
// reports no fill and banners stay empty.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
