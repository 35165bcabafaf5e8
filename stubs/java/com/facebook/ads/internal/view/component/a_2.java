// Stand-in for a Facebook Audience Network SDK view (com.facebook.ads.internal.view.component.a_2):
// an ad's call-to-action button.
package com.facebook.ads.internal.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;

import com.facebook.ads.internal.adapters.i_2;
import com.facebook.ads.internal.h.f_2;
import com.facebook.ads.internal.k.an;

import java.util.Map;

public class a_2 extends Button {

    /** The button's height in pixels (48 dp). */
    public static final int a_5 = (int) (48 * an.b);

    /**
     * filled: the button is drawn in the accent colour with white text; otherwise it is outlined.
     * allCaps: the text is shown in capitals.
     */
    public a_2(Context context, boolean filled, boolean allCaps, i_2 colors, f_2 adInfo,
               com.facebook.ads.internal.view.d_2.a_2 touchListener) {
        super(context);
        int accent = colors != null ? colors.a(false) : Color.BLACK;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(4 * an.b);
        if (filled) {
            background.setColor(accent);
            setTextColor(Color.WHITE);
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(Math.max(1, (int) an.b), accent);
            setTextColor(accent);
        }
        setBackground(background);
        setGravity(Gravity.CENTER);
        setAllCaps(allCaps);
        setMinHeight(a_5);
        setMinimumHeight(a_5);
        if (touchListener != null) {
            setOnTouchListener(touchListener);
        }
    }

    /** Shows the call-to-action text; the title, subtitle and extra data only describe the ad. */
    public void a(String callToAction, String adTitle, String adSubtitle, Map<String, String> extraData) {
        setText(callToAction);
        setContentDescription(adTitle);
    }
}
