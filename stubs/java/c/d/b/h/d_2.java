// Stand-in for the Firebase crash reporter, called by its short name c.d.b.h.d_2 through the
// field chain a.g.a(Thread, Throwable) that records a caught exception. Like analytics, it records
// nothing here.
package c.d.b.h;

public class d_2 {

    public final Core a = new Core();

    public static class Core {
        public final Controller g = new Controller();
    }

    public static class Controller {
        public void a(Thread thread, Throwable error) {
        }
    }
}
