/*
 * Builds the server addresses the app calls. Each getter that takes a Context passes a relative
 * path to getApiUrl, which joins it to the API root read from shared preferences; the getters
 * without parameters return fixed absolute addresses. setApiRoot is the only method that writes
 * the stored root, and changing it signs the user out and reopens the splash screen.
 * getApiRoot(Context) reads preferences on every call, so these getters follow a changed root at
 * once, with no cached copy to clear.
 */
package com.belbefen.music.playrv1.Common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.UIManager;

/**
 * Central list of endpoint paths and external links. Paths taking a Context go through
 * getApiUrl; the Shoutcast and partner links are absolute and ignore the API root.
 */
public class UrlHelper {
    public static String getProPackageString() {
        return "com.belbefen.music.playrv2";
    }

    /**
     * This and the two partner links below are absolute and fixed, so setApiRoot never changes
     * them.
     */
    public static String getYoPlayerLink() {
        return "http://2956.yo-player.com/";
    }

    public static String getWorldofmusicLink() {
        return "http://2956.worldofmusic.mobi/";
    }

    public static String getToneshubLink() {
        return "http://app.toneshub.com/?cid=2956";
    }

    public static String getPlaylistsViewsPath(Context context) {
        return getApiUrl(context, "v2/me/views/");
    }

    public static String getPlaylistsLikesPath(Context context) {
        return getApiUrl(context, "v2/me/likes/");
    }

    public static String getStationsLikesPath(Context context) {
        return getApiUrl(context, "v2/me/likes/stations/");
    }

    public static String getStationsSearchPath(Context context) {
        return getApiUrl(context, "me/search/stations");
    }

    public static String getApiV2SearchPath(Context context) {
        return getApiUrl(context, "v2/search/");
    }

    public static String getApiStationsViewsPath(Context context) {
        return getApiUrl(context, "v2/me/views/stations");
    }

    public static String getApiV2GenresPath(Context context) {
        return getApiUrl(context, "v2/genres/");
    }

    public static String getApiV2TrendingPath(Context context) {
        return getApiUrl(context, "v2/trendings/");
    }

    public static String getApiV2MoodsPath(Context context) {
        return getApiUrl(context, "v2/moods/");
    }

    public static String getApiV2ResetPasswordPath(Context context) {
        return getApiUrl(context, "auth/resetPassword/");
    }

    public static String getApiV2ResavePasswordPath(Context context) {
        // getApiUrl drops this leading "/" when the root ends in "/", so the result has the same
        // shape as the paths without a slash.
        return getApiUrl(context, "/auth/resavePassword/");
    }

    public static String getApiPlayListsPath(Context context) {
        return getApiUrl(context, "me/playlists/");
    }

    public static String getApiTracksPath(Context context) {
        return getApiUrl(context, "me/playlistsongs/");
    }

    public static String getApiDevicesPath(Context context) {
        return getApiUrl(context, "me/devices/");
    }

    public static String getApiGenresPath(Context context) {
        return getApiUrl(context, "genres/");
    }

    public static String getBlockedTermsPath(Context context) {
        return getApiUrl(context, "v2/blocked");
    }

    public static String getShoutcastGenresPath(Context context) {
        return getApiUrl(context, "v2/shoutcast/genres");
    }

    public static String getShoutcastStationsPath(Context context) {
        return getApiUrl(context, "v2/shoutcast/stations/");
    }

    public static String getShoutcastStationsTop500Path() {
        // The key is read from Constants on each call and appended after the limit parameter.
        return "http://api.shoutcast.com/legacy/Top500?limit=50&k=" + Constants.GetShoutcastKey();
    }

    public static String getShoutcastStationsUndocumentedSourceUrl() {
        return "https://www.shoutcast.com/Player/GetStreamUrl";
    }

    public static String getShoutcastStationsSourceUrl(long stationId) {
        // The station id is appended as a decimal number, so id 12345 gives a query ending in
        // "id=12345".
        return "http://yp.shoutcast.com/sbin/tunein-station.pls?id=" + stationId;
    }

    public static String getShoutcastStationsLiveSearchPath() {
        return "http://api.shoutcast.com/station/nowplaying?k=" + Constants.GetShoutcastKey();
    }

    /**
     * Fixed default root, used when no context is given or nothing is stored under "api_root_url".
     * It ends in "/", which getApiUrl needs in order to strip a path's leading slash.
     */
    public static String getApiRoot() {
        return "https://apiv1.musicapi.example/";
    }

    /**
     * The root in use: the one setApiRoot stored ("api_root_url"), else the fixed root. Without a
     * context the fixed root is returned.
     */
    public static String getApiRoot(Context context) {
        if (context == null) return getApiRoot();
        return context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("api_root_url", getApiRoot());
    }

    /**
     * The API root in use (getApiRoot(context)) followed by the path. A path starting with "/"
     * does not double the root's trailing "/".
     */
    public static String getApiUrl(Context context, String path) {
        String root = getApiRoot(context);
        // Example: a root ending in "/" joined with "/soundcloud/allKeys" loses one slash and
        // gives root + "soundcloud/allKeys". In every other case the two parts are joined
        // unchanged, so no slash is ever added.
        if (root.endsWith("/") && path.startsWith("/")) {
            return root + path.substring(1);
        }
        return root + path;
    }

    /**
     * Stores a new API root and restarts the session against it. Neither apiRootValue nor context
     * may be null, since equals is called on the value and the context's preferences are opened.
     */
    public static void setApiRoot(String apiRootValue,Context context) {
        // The value is compared with the root in use, so setting the current value changes nothing
        // and keeps the user signed in. That includes the fixed default when nothing is stored.
        if(apiRootValue.equals(getApiRoot(context))){
            return;
        }
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("api_root_url", apiRootValue);
        // commit writes synchronously, so getApiRoot already returns the new root by the time the
        // next two calls run.
        editor.commit();

        // Sign-out runs before the splash screen opens, so that screen starts without the session
        // held under the old root.
        DataHolder.getAuthService().SignOut(true);
        UIManager.OpenSplashActivity(context);
    }

    public static String getAllSoundCloudKeysPath(Context context) {
        // As with the resave-password path, this leading slash and the one on the next path are
        // stripped by getApiUrl.
        return getApiUrl(context, "/soundcloud/allKeys");
    }

    public static String getAdditionalSoundCloudKeyPath(Context context) {
        return getApiUrl(context, "/soundcloud/additional");
    }

    public static String getApiSoundCloudKeyPath(Context context) {
        return getApiUrl(context, "soundcloud/currentkey");
    }

    public static String getApiSoundCloudAllKeysPath(Context context) {
        return getApiUrl(context, "soundcloud/allkeys");
    }

    public static String getApiV2SongsSearchPath(Context context) {
        return getApiUrl(context, "me/search/songs");
    }
    public static String getApiServerTimePath(Context context){
        return getApiUrl(context, "time/");
    }
    public static String getApiPlatformsPath(Context context){
        return getApiUrl(context, "platforms/");
    }
}
