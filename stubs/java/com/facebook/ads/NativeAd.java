// Stand-in for the Facebook Audience Network SDK (com.facebook.ads.NativeAd): a native ad and its
// image. Ads never fill, so these are types only.
package com.facebook.ads;

public class NativeAd {

    public static class Image {
    }
}
