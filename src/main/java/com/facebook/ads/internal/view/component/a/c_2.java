/*
 * Static helpers that choose which b_2 subclass lays out an ad. The choice uses orientation, ad
 * size and header height, measured against a screen size captured in b and a_5. a_2 from this
 * package is built in landscape, or when the height left under the header is less than the height
 * the ad would take at screen width minus margins. In every other case d_2 is built and told
 * whether the width-to-height ratio is under 0.9. Orientation also picks the portrait or landscape
 * adapter.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.facebook.ads.internal.adapters.i_2;
import com.facebook.ads.internal.h.f_2;
import com.facebook.ads.internal.k.an;
import com.facebook.ads.internal.view.c.b.q;

public class c_2 {

    /**
     * Both values are read once from an.a when the class loads, and they do not follow later
     * changes to it.
     */
    public static final int b = an.a.widthPixels;
    public static final int a_5 = an.a.heightPixels;

    /**
     * Subtracts the header, two of component a_2.a_5, two margins b_2.a and an.a(16). With screen
     * 1920, header 200, a_2.a_5 100, b_2.a 48 and an.a(16) 48, the result is 1920 - (200 + 200 +
     * 96 + 48) = 1376.
     */
    public static int a(int headerHeight) {
        return a_5 - (headerHeight
                + (
                com.facebook.ads.internal.view.component.a_2.a_5 * 2)
                + (b_2.a * 2) + an.a(16));
    }

    public static b_2 a(
            Context context,
            f_2 adInfo,
            com.facebook.ads.internal.view.d_2.a_2 touchListener,
            View mediaView,
            i_2 portraitAdapter,
            i_2 landscapeAdapter,
            int headerHeight, int orientation,
            int adWidth, int adHeight) {
        return a(context, adInfo, touchListener, mediaView, portraitAdapter, landscapeAdapter, headerHeight,
                orientation, adWidth, adHeight, null, null);
    }

    public static b_2 a(
            Context context,
            f_2 adInfo,
            com.facebook.ads.internal.view.d_2.a_2 touchListener,
            View mediaView,
            i_2 portraitAdapter,
            i_2 landscapeAdapter,
            int headerHeight, int orientation,
            int adWidth, int adHeight,
            q mediaViewContainer, final View adIconView) {
        b_2 ctaLayout = null;
        // Any orientation other than portrait, including undefined, takes the landscape adapter.
        i_2 adapter = orientation == Configuration.ORIENTATION_PORTRAIT ? portraitAdapter : landscapeAdapter;

        boolean isStackedLayout = a(orientation, adWidth, adHeight, headerHeight);

        if (mediaViewContainer != null) {
            // Alpha 128 makes the adapter's color half opaque for the progress bar. The color
            // itself depends on whether the layout is stacked.
            mediaViewContainer.setProgressBarColor(
                    androidx.core.graphics.ColorUtils.setAlphaComponent(adapter.a(isStackedLayout), 128));
        }

        if (isStackedLayout) {
            ctaLayout = new a_2(context, adInfo,
                    touchListener,
                    mediaView, mediaViewContainer, adIconView, headerHeight,
                    adapter, orientation == Configuration.ORIENTATION_LANDSCAPE);
        } else {
            ctaLayout = new d_2(context, adInfo,
                    touchListener,
                    mediaView, mediaViewContainer, adIconView, a(adWidth, adHeight),
                    adapter);
        }
        return ctaLayout;
    }


    public static boolean a(int adWidth, int adHeight) {
        float adMediaWidthToHeightRatio = c(adWidth, adHeight);
        // 800 by 1000 gives 0.8, which counts as narrow, while 900 by 1000 gives 0.9, which does
        // not. A non-positive height gives -1 and also counts as narrow.
        return adMediaWidthToHeightRatio < 0.9;
    }

    public static boolean a(int adWidth, int adHeight, int headerHeight) {
        int remainingHeight = a(headerHeight);
        int maxWidth = b(adWidth, adHeight);
        // With screen width 1080 and b_2.a 48, a 1:1 ad needs 984 px, so the layout is stacked
        // when less than 984 px remain.
        return remainingHeight < maxWidth;
    }

    public static boolean a(
            int orientation, int adWidth, int adHeight, int headerHeight) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                || a(adWidth, adHeight, headerHeight);
    }

    public static int b(
            int adWidth, int adHeight) {
        // The result is truncated to int. A zero width with a positive height gives a ratio of 0,
        // so the division yields infinity and the cast gives Integer.MAX_VALUE, which always
        // chooses the stacked layout. The ratio -1 from a non-positive height gives a negative
        // result.
        return (int) ((b - (b_2.a * 2)) /
                c(adWidth, adHeight));
    }

    // Width-to-height ratio, or -1 when the height is not positive.
    public static float c(int adWidth, int adHeight) {
        float ratio = -1;
        if (adHeight > 0) {
            ratio = adWidth / (float) adHeight;
        }
        return ratio;
    }
}
