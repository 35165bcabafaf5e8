// Stand-in for a Facebook Audience Network SDK type (com.facebook.ads.internal.adapters.i_2): the
// colours of an ad layout.
package com.facebook.ads.internal.adapters;

import android.graphics.Color;

public class i_2 {

    private static final int ACCENT = 0xFF4267B2;

    /** The accent colour: white for controls laid over the media, blue elsewhere. */
    public int a(boolean overMedia) {
        return overMedia ? Color.WHITE : ACCENT;
    }
}
