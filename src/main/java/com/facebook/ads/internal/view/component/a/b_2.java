/*
 * Abstract RelativeLayout base whose constructor builds two children: a
 * com.facebook.ads.internal.view.component.a_2 kept in d and an h_2 kept in c. Each child is
 * passed to an.a right after it is created. The six-argument a sends advertiser name and social
 * context to c, and call to action, title and subtitle to d with an empty map. Subclasses set the
 * flags through a(), b() and c().
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.adapters.i_2;
import com.facebook.ads.internal.h.f_2;
import com.facebook.ads.internal.k.an;
import com.facebook.ads.internal.view.component.h_2;

import java.util.HashMap;

public abstract class b_2 extends RelativeLayout {

    public final com.facebook.ads.internal.view.component.a_2
            d;
    public final h_2 c;
    /**
     * a and b are 16 and 28 multiplied by an.b and truncated to int. d_2 and e_2 use a as a margin
     * and b as the icon's side length.
     */
    public static final int a = (int) (16 * an.b);
    public static final int b = (int) (28 * an.b);

    public b_2(
            Context context,
            f_2 adInfo,
            com.facebook.ads.internal.view.d_2.a_2 touchListener,
            i_2 adapter,
            boolean showAdIcon) {
        super(context);
        // c() and b() are called from this constructor, so a subclass override runs before that
        // subclass's own fields are set. Overrides must not depend on those fields, and d_2's
        // return constants.
        this.d = new com.facebook.ads.internal.view.component.a_2(
                context,
                true, c(),
                adapter,
                adInfo,
                touchListener);
        an.a(this.d);
        this.c = new h_2(
                getContext(), adapter, showAdIcon,
                true, b());
        an.a(this.c);
    }

    public void a(String advertiserName, String socialContext, String callToAction, String adTitle,
                  String adSubtitle, double mediaAspectRatio) {
        // The fourth flag is false whenever a() is true. Otherwise it is true only for a ratio
        // strictly between 0 and 1: 0.5 gives true, while 1.0 or 0 gives false.
        c.a(advertiserName, socialContext, false,
                a() ? false : mediaAspectRatio < 1.0 && mediaAspectRatio > 0);
        d.a(callToAction, adTitle, adSubtitle,
                new HashMap<String, String>());
    }

    public abstract boolean a();

    public boolean b() {
        return true;
    }

    public boolean c() {
        return true;
    }

    public com.facebook.ads.internal.view.component.a_2
    getCtaButton() {
        return d;
    }

    public h_2 getTextContainer() {
        return c;
    }
}
