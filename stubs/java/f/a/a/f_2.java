// Stand-in for the Branch deep-link SDK, called by its obfuscated name f.a.a.f_2 (the same class as
// io.branch.referral.Branch, which extends this one and shares its session). The session's link
// data are the query parameters of the link the app was opened with (see BranchUniversalObject for
// the links this stand-in makes); a launch without such a link has empty link data. The link opens
// one screen: the first that asks a(activity) after the session started.
package f.a.a;

import android.app.Activity;
import android.net.Uri;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class f_2 {

    /** Hears the link made for a BranchUniversalObject, or the error that stopped it. */
    public interface c_2 {
        void onLinkCreate(String url, i_2 error);
    }

    protected static f_2 instance;
    private static JSONObject linkData = new JSONObject();
    private static WeakReference<Activity> linkedActivity = null;

    protected f_2() {
    }

    public static synchronized f_2 g() {
        if (instance == null) {
            instance = new f_2();
        }
        return instance;
    }

    /**
     * Whether the activity is the screen that this launch's link opens: the launch was opened with a
     * link that carries link data, and the activity is the first to ask since (asking again, from the
     * same screen, still says so).
     */
    public static synchronized boolean a(Activity activity) {
        if (linkData.length() == 0) return false;
        if (linkedActivity == null) linkedActivity = new WeakReference<Activity>(activity);
        return linkedActivity.get() == activity;
    }

    /** The link data of the latest session: a copy, empty when the launch carried none. */
    public synchronized JSONObject b() {
        return copy(linkData);
    }

    /** Starts a session from the link the app was opened with (null: no link). */
    protected static synchronized void startSession(Uri link) {
        JSONObject data = new JSONObject();
        if (link != null && link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                try {
                    data.put(name, link.getQueryParameter(name));
                } catch (JSONException ignored) {
                    // only a null name fails, and a query has none
                }
            }
        }
        linkData = data;
        linkedActivity = null;
    }

    private static JSONObject copy(JSONObject data) {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
