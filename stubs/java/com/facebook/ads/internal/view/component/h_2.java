// Stand-in for a Facebook Audience Network SDK view (com.facebook.ads.internal.view.component.h_2):
// the text column of an ad, a title above a subtitle.
package com.facebook.ads.internal.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.internal.adapters.i_2;

public class h_2 extends LinearLayout {

    private final TextView title;
    private final TextView subtitle;

    /**
     * boldTitle draws the title in bold; twoLineTitle lets it take two lines instead of one.
     */
    public h_2(Context context, i_2 colors, boolean showAdIcon, boolean boldTitle, boolean twoLineTitle) {
        super(context);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT, boldTitle ? Typeface.BOLD : Typeface.NORMAL);
        title.setMaxLines(twoLineTitle ? 2 : 1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        subtitle = new TextView(context);
        subtitle.setTextSize(14);
        subtitle.setMaxLines(2);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(subtitle, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the two texts. hideSubtitle drops the second line; overMedia draws both in white, for
     * text laid over the media on a dark gradient.
     */
    public void a(String titleText, String subtitleText, boolean hideSubtitle, boolean overMedia) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        subtitle.setVisibility(hideSubtitle || TextUtils.isEmpty(subtitleText) ? GONE : VISIBLE);
        int color = overMedia ? Color.WHITE : Color.BLACK;
        title.setTextColor(color);
        subtitle.setTextColor(color);
    }

    public void setAlignment(int gravity) {
        setGravity(gravity);
        title.setGravity(gravity);
        subtitle.setGravity(gravity);
    }
}
