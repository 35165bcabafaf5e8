// Stand-in for the MoPub native ads SDK (com.mopub.nativeads.MoPubStaticNativeAdRenderer): would
// draw an ad row through its ViewBinder; no ad ever fills, so it never draws.
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
