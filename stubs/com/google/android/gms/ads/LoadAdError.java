// Stand-in for the AdMob SDK, which is not served here: there is no ad network, so every load
// reports no fill and banners stay empty.
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
