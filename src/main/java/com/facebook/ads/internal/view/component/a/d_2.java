/*
 * The non-stacked b_2 layout. An e_2 holding the media, icon and text is centered in a full-size
 * FrameLayout above the call-to-action button, and the button is pinned to the bottom with margin
 * a on every side. isNarrowRatio goes to b_2 as its last constructor argument and to e_2, which
 * uses it to decide whether the text sits over the media. The overridden a(...) then sets the
 * media height from the ratio and the screen width. a(), b() and c() each return false.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.adapters.i_2;
import com.facebook.ads.internal.h.f_2;

public class d_2 extends b_2 {

    /**
     * Screen width from the system resources, read once at class load. The media height is based
     * on it rather than on this view's measured width.
     */
    public static final int c = Resources.getSystem().getDisplayMetrics().widthPixels;
    /**
     * Hides b_2's field d of the same name. Inside this class d means the e_2, and the b_2 child
     * is reached through getCtaButton().
     */
    public final e_2 d;

    public d_2(
            Context context,
            f_2 adInfo,
            com.facebook.ads.internal.view.d_2.a_2 touchListener,
            View mediaView,
            View mediaViewContainer,
            View adIconView,
            boolean isNarrowRatio,
            i_2 adapter) {
        super(context, adInfo, touchListener, adapter, isNarrowRatio);
        this.d =
                new e_2(context, mediaView);
        // getTextContainer() is ready here because b_2's constructor has already built it.
        this.d.a(mediaViewContainer, adIconView, getTextContainer(), isNarrowRatio);
        LayoutParams ctaButtonLayoutParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ctaButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ctaButtonLayoutParams.setMargins(a, a, a, a);
        getCtaButton().setLayoutParams(ctaButtonLayoutParams);
        FrameLayout mediaContainerWrapper = new FrameLayout(context);
        LayoutParams mediaContainerWrapperLayoutParams =
                new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // The wrapper fills the space above the button, and the e_2 inside it is centered.
        mediaContainerWrapperLayoutParams.addRule(RelativeLayout.ABOVE, getCtaButton().getId());
        mediaContainerWrapper.setLayoutParams(mediaContainerWrapperLayoutParams);
        FrameLayout.LayoutParams mediaContainerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mediaContainerLayoutParams.setMargins(a, 0, a, 0);
        mediaContainerWrapper.addView(this.d, mediaContainerLayoutParams);
        addView(mediaContainerWrapper);
        addView(getCtaButton());
    }

    @Override
    public void a(
            String advertiserName,
            String socialContext,
            String callToAction,
            String adTitle,
            String adSubtitle,
            double mediaAspectRatio) {
        super.a(advertiserName, socialContext,
                callToAction, adTitle, adSubtitle, mediaAspectRatio);
        // With ratio 0.5, c 1080 and a 48, the height is (int)(0.5 × 984) = 492 px. A ratio of 0
        // or less leaves the media view's layout params unchanged.
        if (mediaAspectRatio > 0) {
            int mediaHeight = (int) (mediaAspectRatio * (
                    c - (a * 2)));
            this.d.a(mediaHeight);
        }
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean b() {
        return false;
    }

    @Override
    public boolean c() {
        return false;
    }
}
