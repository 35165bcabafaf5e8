// Stand-in for the sticky-header library's builder, called by its short name g.a.a.a.e_2
// (with e_2.a_2, the builder for a ListView). It sticks a header view that lies over the top of a
// list to that list: a() puts a transparent spacer of the header's height at the top of the list,
// so the rows start below the header, and from then on moves the header up with the list as it
// scrolls, until only c pixels of it are left, letting the animator d move and fade the header's
// parts as it goes.
package g.a.a.a;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import g.a.a.a.g.c_2;

public abstract class e_2 {

    /** The header view, laid over the top of the list. */
    public View b;
    /** How much of the header stays in view when the list is scrolled up, in pixels. */
    public int c;
    /** Moves and fades the header's parts as the header moves. */
    public c_2 d;

    /** Builds: sticks the header to the list. */
    public abstract void a();

    /** The builder for a ListView. */
    public static class a_2 extends e_2 {

        private final ListView listView;

        public a_2(ListView listView) {
            this.listView = listView;
        }

        @Override
        public void a() {
            final View header = b;
            final int minHeight = c;
            final c_2 animator = d;
            animator.a(header);

            final View spacer = new View(listView.getContext());
            spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, header.getHeight()));
            listView.addHeaderView(spacer, null, false);
            listView.setSelection(0);

            // The spacer keeps the header's height.
            header.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int height = bottom - top;
                    if (spacer.getLayoutParams().height != height) {
                        spacer.post(new Runnable() {
                            @Override
                            public void run() {
                                spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                            }
                        });
                    }
                }
            });

            // Before each frame, the header follows the spacer.
            final ViewTreeObserver.OnPreDrawListener follow = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int range = Math.max(0, header.getHeight() - minHeight);
                    int translation = -range;
                    if (spacer.getParent() == listView) {
                        translation = Math.max(-range, Math.min(0, spacer.getTop() - listView.getPaddingTop()));
                    }
                    animator.a(translation, range == 0 ? 0f : -translation / (float) range);
                    return true;
                }
            };
            listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnPreDrawListener(follow);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(follow);
                }
            });
            if (listView.isAttachedToWindow()) {
                listView.getViewTreeObserver().addOnPreDrawListener(follow);
            }
        }
    }
}
