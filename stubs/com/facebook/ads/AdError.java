// Stand-in for the Audience Network SDK, which is not served here: there is no ad network, so
// every load reports no fill and banners stay empty.
package com.facebook.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
