/*
 * Builds two 300 ms alpha animations, one fading from full opacity to 0.3 and one back again.
 * fillAfter keeps each end value, so a view stays dimmed until alphaUp is played.
 */
package com.belbefen.music.playrv1.Common;

import android.view.animation.AlphaAnimation;

public class ButtonAnimations {
    public AlphaAnimation alphaDown;
    public AlphaAnimation alphaUp;

    public ButtonAnimations() {
        alphaDown = new AlphaAnimation(1.0f, 0.3f);
        alphaUp = new AlphaAnimation(0.3f, 1.0f);
        alphaDown.setDuration(300L);
        alphaUp.setDuration(300L);
        alphaDown.setFillAfter(true);
        alphaUp.setFillAfter(true);
    }

    public AlphaAnimation GetAlphaDown() {
        return alphaDown;
    }

    public AlphaAnimation GetAlphaUp() {
        return alphaUp;
    }
}
