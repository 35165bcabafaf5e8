// Stand-in for the MoPub native ads SDK (com.mopub.nativeads.RequestParameters): what a native ad
// request asks for, built with RequestParameters.Builder. No ad ever fills, so nothing is kept.
package com.mopub.nativeads;

import java.util.EnumSet;

public class RequestParameters {

    public enum NativeAdAsset {
        TITLE, TEXT, MAIN_IMAGE, CALL_TO_ACTION_TEXT
    }

    public static class Builder {

        public Builder desiredAssets(EnumSet<NativeAdAsset> assets) {
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
