// Stand-in for the Audience Network SDK, which is not served here: there is no ad network, so
// every load reports no fill and banners stay empty.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
