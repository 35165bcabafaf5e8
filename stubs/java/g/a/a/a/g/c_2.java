// Stand-in for the sticky-header library's header animator, called by its short name
// g.a.a.a.g.c_2. It moves the header with the list; a subclass's getAnimatorBuilder() says how the
// header's parts move and fade along the way.
package g.a.a.a.g;

import android.view.View;

public class c_2 {

    private View header;
    private a_2 animatorBuilder;

    public View getHeader() {
        return header;
    }

    /** How the header's parts move and fade; the default moves nothing but the header. */
    public a_2 getAnimatorBuilder() {
        return new a_2();
    }

    /** Called by the builder with the header it sticks to a list. */
    public void a(View header) {
        this.header = header;
        this.animatorBuilder = getAnimatorBuilder();
    }

    /**
     * Called by the builder when the list moved: translation is the header's offset (0 at rest, down
     * to minus its collapsible height), progress how far it has collapsed, from 0 to 1.
     */
    public void a(float translation, float progress) {
        header.setTranslationY(translation);
        animatorBuilder.a(translation, progress);
    }
}
