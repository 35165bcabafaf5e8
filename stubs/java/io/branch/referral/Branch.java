// Stand-in for the Branch deep-link SDK (io.branch.referral.Branch). The session's link data are the
// query parameters of the link the app was opened with (see BranchUniversalObject for the links this
// stand-in makes); a launch without such a link has empty link data. initSession takes the link data
// from that link and reports them, asynchronously on the main looper as the real SDK does after its
// network call. The link opens one screen: the first that asks a(activity) after the session started.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private static Branch instance;
    private static JSONObject linkData = new JSONObject();
    private static WeakReference<Activity> linkedActivity = null;

    private Branch() {
    }

    /** The shared instance. */
    public static synchronized Branch a(Context context, boolean isReferrable) {
        return g();
    }

    /** The shared instance. */
    public static synchronized Branch g() {
        if (instance == null) {
            instance = new Branch();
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

    /** Starts the session from the link the activity was opened with (null: no link). */
    public void initSession(Uri data, Activity activity) {
        synchronized (Branch.class) {
            JSONObject session = new JSONObject();
            if (data != null && data.isHierarchical()) {
                for (String name : data.getQueryParameterNames()) {
                    try {
                        session.put(name, data.getQueryParameter(name));
                    } catch (JSONException ignored) {
                        // only a null name fails, and a query has none
                    }
                }
            }
            linkData = session;
            linkedActivity = null;
        }
    }

    /** Reports the session's link data (an empty object when the launch carried no link). */
    public void initSession(final BranchReferralInitListener listener, Activity activity) {
        final JSONObject data = b();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitFinished(data, null);
            }
        });
    }

    private static JSONObject copy(JSONObject data) {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
