// Stand-in for the MoPub ads SDK (com.mopub.mobileads.MoPubErrorCode): the reason a load failed.
// Ads never fill here, so NO_FILL is the only reason ever reported.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
