/*
 * Holds app-wide constants and the limits that depend on the build. A build counts as premium when
 * the client_id string resource equals one fixed value; premium raises the song limit from 100 to
 * 500 and the playlist limit from 20 to 100. The Shoutcast key comes from DataHolder, with a fixed
 * fallback when no app context exists yet. desiredAssets lists the native-ad parts to request.
 */
package com.belbefen.music.playrv1.Common;

import com.mopub.nativeads.RequestParameters;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.R;

import java.util.EnumSet;

public class Constants {
    public static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;

    public static final String GoogleClientId = "YOUR_GOOGLE_CLIENT_ID";
    public static final String GoogleSecret = "YOUR_GOOGLE_CLIENT_SECRET";
    public static final String GoogleTokenPath = "https://accounts.google.com/o/oauth2/token";

    public static boolean IsPremium() {
        /*
            Without an app context the build is treated as not premium
         */
        if (DataHolder.getAppContext() == null) {
            return false;
        }

        // Premium status follows from the client_id resource alone, so a build with a different
        // client_id gets the lower limits.
        return DataHolder.getAppContext().getString(R.string.client_id).equals("UxraPre");
    }

    public static String GetShoutcastKey() {
        // Before the app context is available, the fixed fallback key is returned instead of the
        // stored one.
        if (DataHolder.getAppContext() == null) {
            return "YOUR_SHOUTCAST_KEY";
        }

        return DataHolder.GetShoutCastKey(DataHolder.getAppContext());
    }

    public static int GetSongsLimitNumber() {
        if (IsPremium()) return 500;

        return 100;
    }

    public static int GetPlaylistsLimitNumber() {
        if (IsPremium()) return 100;

        return 20;
    }

    //Native ads
    /* Desired assets for a native ad request. */
    public static final EnumSet desiredAssets = EnumSet.of(
            RequestParameters.NativeAdAsset.TITLE,
            RequestParameters.NativeAdAsset.TEXT,
            RequestParameters.NativeAdAsset.MAIN_IMAGE,
            RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
}
