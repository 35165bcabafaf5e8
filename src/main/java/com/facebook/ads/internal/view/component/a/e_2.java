/*
 * RelativeLayout that frames an ad's media view, kept in a, inside a
 * com.facebook.ads.internal.view.component.e_2 kept in b. The four-argument a(...) builds the view
 * tree and can run only once, because it adds a and b to parents. It adds the media, an optional
 * icon aligned to the media's top-right, and a vertical container aligned to the media's bottom.
 * That container holds the text over a gradient for a narrow ratio, plus an optional media
 * wrapper. For other ratios the text goes below b instead. a(int) later sets the media height.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.k.an;
import com.facebook.ads.internal.view.component.h_2;

public final class e_2 extends RelativeLayout {

    public final View a;
    public final com.facebook.ads.internal.view.component.e_2 b;

    public e_2(
            Context context, View mediaView) {
        super(context);
        this.a = mediaView;
        this.b = new com.facebook.ads.internal.view.component.e_2(context);
        an.a(b);
    }

    public void a(int height) {
        // Replaces the params set in the four-argument a, keeping full width and fixing only the
        // height.
        a.setLayoutParams(
                new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        height));
    }

    public void a(
            View mediaViewWrapper,
            View adIconView,
            h_2 textContainer,
            boolean isNarrowRatio) {
        b.addView(a, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (adIconView != null) {
            // The icon is a square b_2.b on each side with margin b_2.a, aligned to the media's
            // top and right edges.
            LayoutParams iconLayoutParams = new LayoutParams(b_2.b, b_2.b);
            iconLayoutParams.addRule(ALIGN_TOP, a.getId());
            iconLayoutParams.addRule(ALIGN_RIGHT, a.getId());
            iconLayoutParams.setMargins(b_2.a, b_2.a, b_2.a, b_2.a);
            b.addView(adIconView, iconLayoutParams);
        }
        LinearLayout mediaTextContainer = new LinearLayout(getContext());
        mediaTextContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams mediaTextContainerLayoutParams =
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        mediaTextContainerLayoutParams.addRule(ALIGN_BOTTOM, a.getId());
        // A null textContainer adds no text in either layout.
        if (textContainer != null) {
            if (isNarrowRatio) {
                LinearLayout.LayoutParams textContainerLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Narrow ratio: the text is left-aligned with half-size margins inside the bottom
                // container, over the media.
                textContainer.setAlignment(Gravity.LEFT);
                textContainerLayoutParams.setMargins(
                        b_2.a / 2, b_2.a / 2,
                        b_2.a / 2, b_2.a / 2);
                mediaTextContainer.addView(textContainer, textContainerLayoutParams);
                GradientDrawable mediaTextGradient =
                        new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                                new int[]{0x96000000, 0});
                mediaTextGradient.setCornerRadius(0);
                mediaTextGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                an.a(mediaTextContainer, mediaTextGradient);
            } else {

                // Other ratios: the text is added to this view rather than to b, centered, and
                // placed below b with a top margin of b_2.a.
                LayoutParams textContainerLayoutParams = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textContainerLayoutParams.addRule(RelativeLayout.BELOW, b.getId());
                textContainerLayoutParams.setMargins(0, b_2.a, 0, 0);
                textContainer.setAlignment(Gravity.CENTER);
                addView(textContainer, textContainerLayoutParams);
            }
        }
        // Added after the text, so in the narrow case the wrapper sits below the text in the
        // vertical container.
        if (mediaViewWrapper != null) {
            mediaTextContainer.addView(
                    mediaViewWrapper, new LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // b joins this view last, after all of its children are in place.
        b.addView(mediaTextContainer, mediaTextContainerLayoutParams);
        addView(b, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
