// Stand-in for the sticky-header library's animator builder, called by its short name
// g.a.a.a.g.a_2 (with a_2.a_3, one animation, and a_2.a_3.a_4, its kind). Each animation drives one
// view as the header collapses: FADE takes its alpha from the start value to the end value;
// PARALLAX moves it against the header by (end - start) times the header's offset, so it scrolls
// slower than the header (from 0 to -0.5: at half the header's speed).
package g.a.a.a.g;

import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private final List<a_3> animations = new ArrayList<a_3>();

    public a_2 a(a_3 animation) {
        animations.add(animation);
        return this;
    }

    /** Applies every animation for the header's offset and collapse progress (0 to 1). */
    public void a(float translation, float progress) {
        for (a_3 animation : animations) {
            animation.apply(translation, progress);
        }
    }

    /** One animation: its kind, its view, an optional interpolator and its start and end values. */
    public static class a_3 {

        public enum a_4 {
            FADE, PARALLAX
        }

        private final a_4 type;
        private final View view;
        private final Interpolator interpolator;
        private final float from;
        private final float to;

        private a_3(a_4 type, View view, Interpolator interpolator, float from, float to) {
            this.type = type;
            this.view = view;
            this.interpolator = interpolator;
            this.from = from;
            this.to = to;
        }

        public static a_3 a(a_4 type, View view, Interpolator interpolator, float from, float to) {
            return new a_3(type, view, interpolator, from, to);
        }

        private void apply(float translation, float progress) {
            float p = interpolator != null ? interpolator.getInterpolation(progress) : progress;
            switch (type) {
                case FADE:
                    view.setAlpha(from + (to - from) * p);
                    break;
                case PARALLAX:
                    view.setTranslationY((to - from) * translation);
                    break;
            }
        }
    }
}
