// Stand-in for the Firebase app registry, called by its short name c.d.b.c_2: e() gives the
// default app, a(Class) one of its components. The only component asked for is the crash
// reporter c.d.b.h.d_2.
package c.d.b;

import c.d.b.h.d_2;

public class c_2 {

    private static final c_2 DEFAULT = new c_2();
    private final d_2 crashReporter = new d_2();

    private c_2() {
    }

    public static c_2 e() {
        return DEFAULT;
    }

    public <T> T a(Class<T> component) {
        return component == d_2.class ? component.cast(crashReporter) : null;
    }
}
