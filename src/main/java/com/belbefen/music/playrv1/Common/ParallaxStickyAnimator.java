package com.belbefen.music.playrv1.Common;

import android.view.View;

import com.belbefen.music.playrv1.R;

import g.a.a.a.g.a_2;
import g.a.a.a.g.c_2;

public class ParallaxStickyAnimator extends c_2 {
    @Override
    public a_2 getAnimatorBuilder() {
        //Get header view by id
        View header = getHeader().findViewById(R.id.playlist_header_main_image_layout);

        //Initialize widgets animator
        a_2 animator = new a_2();

        // The header is looked up by id inside getHeader(). A layout without it makes building
        // fail with IllegalArgumentException.
        if (header == null) {
            throw new IllegalArgumentException("You passed a null view");
        }

        //Determine current view alpha
        float baseHeaderAlpha = header.getAlpha();

        //Pass views to the animator
        animator.a(a_2.a_3.a(a_2.a_3.a_4.FADE, header, null, baseHeaderAlpha, 0.1f));
        // Besides the fade from the header's current alpha to 0.1, the same header gets a PARALLAX
        // entry over 0.0 to -0.5.
        animator.a(a_2.a_3.a(a_2.a_3.a_4.PARALLAX, header, null, 0.0f, -0.5f));


        return animator;
    }
}
