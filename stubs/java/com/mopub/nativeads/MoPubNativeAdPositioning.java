// Stand-in for the MoPub native ads SDK (com.mopub.nativeads.MoPubNativeAdPositioning): where ad
// rows would go. Positions would come from the ad server; with no ads there are none.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    public static class MoPubServerPositioning {
        public MoPubServerPositioning() {
        }
    }

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }
}
