// Stand-in for the Audience Network SDK, which is not served here: there is no ad network, so
// every load reports no fill and banners stay empty.
package com.facebook.ads;

public interface Ad {
}
