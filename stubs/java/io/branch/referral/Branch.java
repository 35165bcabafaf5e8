// Stand-in for the Branch deep-link SDK (io.branch.referral.Branch). It shares its session with
// f.a.a.f_2, the same class under its obfuscated name: initSession takes the link data from the
// link the app was opened with and reports them, asynchronously on the main looper as the real SDK
// does after its network call.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import f.a.a.f_2;

public class Branch extends f_2 {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    private Branch() {
    }

    /** The shared instance. */
    public static Branch a(Context context, boolean isReferrable) {
        synchronized (f_2.class) {
            if (!(instance instanceof Branch)) {
                instance = new Branch();
            }
            return (Branch) instance;
        }
    }

    /** Starts the session from the link the activity was opened with (null: no link). */
    public void initSession(Uri data, Activity activity) {
        startSession(data);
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
}
