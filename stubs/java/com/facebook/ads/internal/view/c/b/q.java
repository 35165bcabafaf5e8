// Stand-in for a Facebook Audience Network SDK view (com.facebook.ads.internal.view.c.b.q): the
// container laid over an ad's media, showing a progress bar while the media loads.
package com.facebook.ads.internal.view.c.b;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class q extends FrameLayout {

    private final ProgressBar progressBar;

    public q(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setProgressBarColor(int color) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
