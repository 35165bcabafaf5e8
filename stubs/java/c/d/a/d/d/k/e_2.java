// Stand-in for the Google Play services API client, called by its short name c.d.a.d.d.k.e_2.
// The app only declares a field of this type and never uses it.
package c.d.a.d.d.k;

public abstract class e_2 {
}
