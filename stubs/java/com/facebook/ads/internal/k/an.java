// Stand-in for a Facebook Audience Network SDK helper (com.facebook.ads.internal.k.an): screen
// metrics, dp conversion, view ids and backgrounds for the ad layout classes.
package com.facebook.ads.internal.k;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

public class an {

    /** The screen's metrics. */
    public static final DisplayMetrics a = Resources.getSystem().getDisplayMetrics();
    /** Pixels per dp. */
    public static final float b = a.density;

    /** Gives the view a fresh id, so layout rules can point at it. */
    public static void a(View view) {
        view.setId(View.generateViewId());
    }

    /** dp to pixels. */
    public static int a(int dp) {
        return Math.round(dp * b);
    }

    public static void a(View view, Drawable background) {
        view.setBackground(background);
    }
}
