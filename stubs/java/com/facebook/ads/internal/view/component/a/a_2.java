// Stand-in for a Facebook Audience Network SDK view (com.facebook.ads.internal.view.component.a.a_2):
// the stacked ad layout. In portrait the media sits on top with the text and the button below it,
// its height limited to what the header leaves; in landscape the media takes the left half and the
// text and button stand in a column on the right.
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.ads.internal.adapters.i_2;
import com.facebook.ads.internal.h.f_2;
import com.facebook.ads.internal.k.an;
import com.facebook.ads.internal.view.c.b.q;

public class a_2 extends b_2 {

    public a_2(Context context, f_2 adInfo, com.facebook.ads.internal.view.d_2.a_2 touchListener,
               View mediaView, q mediaViewContainer, View adIconView, int headerHeight, i_2 adapter,
               boolean isLandscape) {
        super(context, adInfo, touchListener, adapter, true);
        FrameLayout media = new FrameLayout(context);
        an.a(media);
        if (mediaView != null) {
            media.addView(mediaView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (mediaViewContainer != null) {
            media.addView(mediaViewContainer, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (adIconView != null) {
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(b, b, Gravity.TOP | Gravity.RIGHT);
            iconParams.setMargins(a, a, a, a);
            media.addView(adIconView, iconParams);
        }

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, a, 0, 0);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(getTextContainer(), textParams);
        column.addView(getCtaButton(), buttonParams);

        LayoutParams mediaParams;
        LayoutParams columnParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.setMargins(a, a, a, a);
        if (isLandscape) {
            mediaParams = new LayoutParams(c_2.b / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            mediaParams.addRule(ALIGN_PARENT_LEFT);
            columnParams.addRule(RIGHT_OF, media.getId());
            columnParams.addRule(CENTER_VERTICAL);
            getTextContainer().setAlignment(Gravity.LEFT);
        } else {
            int mediaHeight = c_2.a(headerHeight);
            mediaParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mediaHeight > 0 ? mediaHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
            mediaParams.addRule(ALIGN_PARENT_TOP);
            columnParams.addRule(BELOW, media.getId());
            getTextContainer().setAlignment(Gravity.CENTER);
        }
        addView(media, mediaParams);
        addView(column, columnParams);
    }

    /** Always true: the stacked layout never lays its text over the media. */
    @Override
    public boolean a() {
        return true;
    }
}
