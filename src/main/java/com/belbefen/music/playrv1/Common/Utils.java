package com.belbefen.music.playrv1.Common;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.SearchHistoryItem;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Widget.PlayoAppWidget;
import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: network state, toasts, analytics, the ad, notice and
 * PRO gates, the platforms settings, screen measures and small text helpers.
 */
public class Utils {

    /**
     * Prefix of the search suggestions request; the URL-encoded term is appended. The reply is a
     * JSON array ["term", ["suggestion 1", "suggestion 2", ...]].
     */
    public static String suggestQueryUrl = "https://suggestqueries.google.com/complete/search?client=firefox&q=";

    // Network ------------------------------------------------------------------------------------

    /**
     * Checks the active network through the application context. Without a context (nothing has
     * called DataHolder.setAppContext yet) the state cannot be read and false is returned.
     */
    public static boolean IsNetworkAvailable() {
        Context context = DataHolder.getAppContext();
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Asks SoundCloud whether the client id is accepted: one small search request with that
     * client_id. Only a 200 counts as authorized; 401, other codes and failures give false.
     * Blocks, so it runs on worker threads only.
     */
    public static boolean CheckIfKeyIsAuthorized(String soundCloudKey, Context context) {
        if (soundCloudKey == null || soundCloudKey.isEmpty()) {
            return false;
        }
        try {
            String url = "https://api-v2.soundcloud.com/search?client_id=" + URLEncoder.encode(soundCloudKey, "UTF-8") + "&limit=1&offset=0&q=music";
            return RequestMaker.makeServiceCallWithStatus(url, Enums.Verbs.GET, null, context).getCode() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Toasts ---------------------------------------------------------------------------------------

    /**
     * Shows a short toast. Callers include worker threads, so the toast is always posted to the
     * main looper.
     */
    public static void ShowToastMessage(Context context, final String message) {
        if (context == null || message == null) {
            return;
        }

        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The generic "some error occurred" toast; safe to call from any thread.
     */
    public static void ShowErrorToastMessage(Context context) {
        if (context == null) {
            return;
        }
        ShowToastMessage(context, context.getString(R.string.SomeErrorOccured));
    }

    // Analytics ----------------------------------------------------------------------------------

    /**
     * Logs one analytics event through DataHolder's FirebaseAnalytics tracker. The category is
     * the event name (reduced to the letters, digits and underscores event names allow); screen,
     * action and label travel as parameters. Analytics never interrupts the caller.
     */
    public static void SendGoogleEvent(String screen, String category, String action, String label, Context context) {
        if (context == null) {
            return;
        }
        try {
            String eventName = category == null ? "" : category.trim().replaceAll("[^A-Za-z0-9_]+", "_");
            if (eventName.isEmpty() || !Character.isLetter(eventName.charAt(0))) {
                eventName = "event_" + eventName;
            }
            if (eventName.length() > 40) {
                eventName = eventName.substring(0, 40);
            }

            Bundle params = new Bundle();
            params.putString("screen", limitParam(screen));
            params.putString("action", limitParam(action));
            params.putString("label", limitParam(label));

            DataHolder.getTracker(context).logEvent(eventName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String limitParam(String value) {
        if (value == null) {
            return "";
        }
        return value.length() > 100 ? value.substring(0, 100) : value;
    }

    // Services and widget ------------------------------------------------------------------------

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager.RunningServiceInfo service = findRunningService(serviceClass, context);
        return service != null;
    }

    public static boolean isServiceRunningOnForeground(Class<?> serviceClass, Context context) {
        ActivityManager.RunningServiceInfo service = findRunningService(serviceClass, context);
        return service != null && service.foreground;
    }

    private static ActivityManager.RunningServiceInfo findRunningService(Class<?> serviceClass, Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return null;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service != null && serviceClass.getName().equals(service.service.getClassName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * Asks every placed PlayoAppWidget to redraw itself (play state, title, artwork).
     */
    public static void UpdateWidget(Context context) {
        if (context == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) {
            return;
        }
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayoAppWidget.class));
        if (ids == null || ids.length == 0) {
            return;
        }

        Intent intent = new Intent(context, PlayoAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * When no queue is held, the songs of the first stored trending playlist that has any become
     * the queue, so the widget and the media buttons have something to play. With no such
     * playlist (or no database yet) the queue stays null.
     */
    public static void fillDefaultPlaylistData() {
        if (DataHolder.getPlayListData() != null) {
            return;
        }
        try {
            List<SystemPlayList> trendingPlaylists = DataHolder.GetTrendingPlaylists(DataHolder.getAppContext());
            if (trendingPlaylists == null) {
                return;
            }
            for (SystemPlayList systemPlayList : trendingPlaylists) {
                List<Song> songs = systemPlayList.getPlayList().getSongs();
                if (songs != null && songs.size() > 0) {
                    DataHolder.setPlayListData(new PlayListData(new ArrayList<Song>(songs), systemPlayList.getName(), -1L));
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Ad, notice and PRO gates ---------------------------------------------------------------------

    /**
     * Interstitial gate. Never for the premium edition. Otherwise all three server settings must
     * be met: at least adShowAfterDays days since the first use, at least adShowAfterScreens
     * screens since the last ad, and at least adDurationInSecondsBetween seconds since the last
     * ad. Their defaults of 0 set no limit.
     */
    public static boolean CheckIfShowAd(Context context) {
        if (Constants.IsPremium() || context == null) {
            return false;
        }

        long now = new Date().getTime();

        long daysSinceFirstUsage = (now - DataHolder.getFirstUsageTime(context).getTime()) / TimeUtils.ONE_DAY;
        if (daysSinceFirstUsage < DataHolder.GetAdShowAfterDays(context)) {
            return false;
        }

        if (DataHolder.getActivityUsage(context) < DataHolder.GetAdShowAfterScreens(context)) {
            return false;
        }

        long secondsSinceLastAd = (now - DataHolder.getLastAdAppearanceTime(context).getTime()) / 1000;
        return secondsSinceLastAd >= DataHolder.GetAdDurationInSecondsBetween(context);
    }

    /**
     * Gate of the ad notification dialog. Never for the premium edition, and off while the
     * frequency setting is 0 (its default, until the platforms settings set it). Otherwise at
     * least adNotificationStartTimeInSeconds must have passed since the first use and at least
     * adNotificationFrequencyTimeInSeconds since the last ad notification was seen.
     */
    public static boolean CheckIfShowTypeAdNotification(Context context) {
        if (Constants.IsPremium() || context == null) {
            return false;
        }
        return isNoticeDue(context,
                DataHolder.GetAdNotificationStartTimeInSeconds(context),
                DataHolder.GetAdNotificationFrequencyTimeInSeconds(context),
                DataHolder.GetLastSeenAdNotificationTime(context));
    }

    /**
     * Gate of the PRO upsell screen, built like the ad notification gate from
     * playoProStartTimeInSeconds, playoProFrequencyTimeInSeconds and the last time the PRO screen
     * was seen. Never for the premium edition; off while the frequency is 0.
     */
    public static boolean CheckIfShowPlayoProNotification(Context context) {
        if (Constants.IsPremium() || context == null) {
            return false;
        }
        return isNoticeDue(context,
                DataHolder.GetPlayoProStartTimeInSeconds(context),
                DataHolder.GetPlayoProFrequencyTimeInSeconds(context),
                DataHolder.GetLastSeenPlayoProTime(context));
    }

    private static boolean isNoticeDue(Context context, long startTimeInSeconds, long frequencyInSeconds, Date lastSeen) {
        if (frequencyInSeconds <= 0) {
            return false;
        }

        long now = new Date().getTime();
        long secondsSinceFirstUsage = (now - DataHolder.getFirstUsageTime(context).getTime()) / 1000;
        if (secondsSinceFirstUsage < startTimeInSeconds) {
            return false;
        }

        long secondsSinceLastSeen = (now - lastSeen.getTime()) / 1000;
        return secondsSinceLastSeen >= frequencyInSeconds;
    }

    // Platforms settings ---------------------------------------------------------------------------

    /**
     * Stores the platforms/ reply: one JSON object whose keys are the preference names that
     * DataHolder's setters write. Each key present is stored through its setter; absent keys leave
     * the stored value as it is. A "Notifications" array (notices in the form that
     * ApiParser.ParseNotification reads) replaces the stored notices. Returns false for an empty
     * reply (the request failed) and throws JSONException for a reply that is not such an object or
     * holds a value of the wrong type.
     */
    public static boolean ParsePlatforms(String json, Context context) throws JSONException {
        if (json == null || json.trim().isEmpty() || context == null) {
            return false;
        }

        JSONObject settings = new JSONObject(json);

        if (settings.has("advertiserId"))
            DataHolder.SetAdvertiserId(settings.getString("advertiserId"), context);
        if (settings.has("mopubBannerKey"))
            DataHolder.SetMopubBannerKey(settings.getString("mopubBannerKey"));
        if (settings.has("nativeAdvertiserId"))
            DataHolder.SetNativeAdvertiserId(settings.getString("nativeAdvertiserId"), context);
        if (settings.has("nativeSearchAdvertiserId"))
            DataHolder.SetNativeSearchAdvertiserId(settings.getString("nativeSearchAdvertiserId"), context);
        if (settings.has("IsFirstAdEnabled"))
            DataHolder.SetIsFirstAdEnabled(settings.getBoolean("IsFirstAdEnabled"), context);
        if (settings.has("IsCustomSearchAdsEnabled"))
            DataHolder.SaveIsCustomSearchAdsEnabled(settings.getBoolean("IsCustomSearchAdsEnabled"), context);

        if (settings.has("adDurationInSecondsBetween"))
            DataHolder.SetAdDurationInSecondsBetween(String.valueOf(settings.getInt("adDurationInSecondsBetween")), context);
        if (settings.has("adShowAfterScreens"))
            DataHolder.SetAdShowAfterScreens(String.valueOf(settings.getInt("adShowAfterScreens")), context);
        if (settings.has("adShowAfterDays"))
            DataHolder.SetAdShowAfterDays(String.valueOf(settings.getInt("adShowAfterDays")), context);
        if (settings.has("adNotificationStartTimeInSeconds"))
            DataHolder.SetAdNotificationStartTimeInSeconds(settings.getLong("adNotificationStartTimeInSeconds"), context);
        if (settings.has("adNotificationFrequencyTimeInSeconds"))
            DataHolder.SetAdNotificationFrequencyTimeInSeconds(settings.getLong("adNotificationFrequencyTimeInSeconds"), context);
        if (settings.has("playoProStartTimeInSeconds"))
            DataHolder.SetPlayoProStartTimeInSeconds(settings.getLong("playoProStartTimeInSeconds"), context);
        if (settings.has("playoProFrequencyTimeInSeconds"))
            DataHolder.SetPlayoProFrequencyTimeInSeconds(settings.getLong("playoProFrequencyTimeInSeconds"), context);
        if (settings.has("raterShowAfterAppLaunches"))
            DataHolder.SetRaterShowAfterAppLaunches(String.valueOf(settings.getInt("raterShowAfterAppLaunches")), context);

        if (settings.has("shoutCastKey"))
            DataHolder.SetShoutCastKey(settings.getString("shoutCastKey"), context);
        if (settings.has("googleApiId"))
            DataHolder.SetGoogleApiId(settings.getString("googleApiId"), context);

        if (settings.has("companyAdButtonIsEnabled"))
            DataHolder.SetCompanyAdButtonIsEnabled(settings.getBoolean("companyAdButtonIsEnabled"), context);
        if (settings.has("findThisLyricButtonEnabled"))
            DataHolder.SetFindThisLyricButtonEnabled(settings.getBoolean("findThisLyricButtonEnabled"), context);
        if (settings.has("watchThisVideoButtonEnabled"))
            DataHolder.SetWatchThisVideoButtonEnabled(settings.getBoolean("watchThisVideoButtonEnabled"), context);
        if (settings.has("thisRingtoneButtonEnabled"))
            DataHolder.SetThisRingtoneButtonEnabled(settings.getBoolean("thisRingtoneButtonEnabled"), context);
        if (settings.has("IsSongNotificationsEnabled"))
            DataHolder.SetIsSongNotificationsEnabled(settings.getBoolean("IsSongNotificationsEnabled"), context);

        if (settings.has("notificationStartInMs"))
            DataHolder.SetNotificationStartInMs(String.valueOf(settings.getLong("notificationStartInMs")), context);
        if (settings.has("notificationReminderInMs"))
            DataHolder.SetNotificationReminderInMs(String.valueOf(settings.getLong("notificationReminderInMs")), context);
        if (settings.has("keysSyncTimeInSeconds"))
            DataHolder.SetKeysSyncTimeInSeconds(settings.getInt("keysSyncTimeInSeconds"), context);
        if (settings.has("accountSyncTimeInSeconds"))
            DataHolder.SetAccountSyncTimeInSeconds(settings.getInt("accountSyncTimeInSeconds"), context);
        if (settings.has("ServerUniversalTime"))
            DataHolder.UpdateUniversalTime(context, new Date(settings.getLong("ServerUniversalTime")));
        if (settings.has("Notifications"))
            storeNotifications(ApiParser.ParseNotifications(settings.getJSONArray("Notifications")));

        return true;
    }

    /**
     * Keeps the stored notices (Ad, Block, Update) in step with the server's list: notices the
     * server no longer sends are deleted, the others updated or inserted by uid. A stored notice
     * keeps its used flag, so an ad notice already shown is not shown again.
     */
    private static void storeNotifications(List<Notification> notifications) {
        // Entries that failed to parse come back as null.
        notifications.removeAll(Collections.singleton(null));
        Notification.DeleteRemovedNotifications(notifications);
        for (Notification notification : notifications) {
            Notification stored = Notification.FindNotificationByUid(notification.getUid());
            if (stored != null) {
                notification.setId(stored.getId());
                notification.setIsUsed(stored.isUsed());
            }
            notification.save();
        }
    }

    // Keyboard -------------------------------------------------------------------------------------

    public static void HideKeypadGlobal(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        if (inputMethodManager != null && view != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void ShowKeyPad(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // Measures -------------------------------------------------------------------------------------

    public static float ConvertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    public static float ConvertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    public static int DpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int GetScreenHeightOnPx(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int GetScreenWidthOnPx(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * The system status bar height in px; 0 when the platform names no such dimension.
     */
    public static int GetStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The theme's action bar height in dp (56 when the theme does not set one).
     */
    public static int GetActionBarHeightOnDp(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int px = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
            return Math.round(ConvertPixelsToDp(px, context));
        }
        return 56;
    }

    /**
     * Tints the drawable with a "#RRGGBB" (or "#AARRGGBB") colour. A null drawable is skipped.
     */
    public static void applyNewColor(Drawable drawable, String colorString) {
        if (drawable == null) {
            return;
        }
        drawable.setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.SRC_ATOP);
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    // Text -----------------------------------------------------------------------------------------

    /**
     * Strips the given characters from both ends of the text, and whitespace too when
     * trimWhitespace is set: Trim(" - Song Title", "-", true) gives "Song Title".
     */
    public static String Trim(String text, String characters, boolean trimWhitespace) {
        if (text == null) {
            return null;
        }
        int start = 0;
        int end = text.length();
        while (start < end && isTrimmed(text.charAt(start), characters, trimWhitespace)) {
            start++;
        }
        while (end > start && isTrimmed(text.charAt(end - 1), characters, trimWhitespace)) {
            end--;
        }
        return text.substring(start, end);
    }

    private static boolean isTrimmed(char c, String characters, boolean trimWhitespace) {
        return (characters != null && characters.indexOf(c) >= 0) || (trimWhitespace && Character.isWhitespace(c));
    }

    /**
     * Upper-cases the first letter of every word; the other letters stay as they are.
     */
    public static String CapitalizeString(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        char[] chars = text.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toUpperCase(chars[i]);
                wordStart = false;
            }
        }
        return String.valueOf(chars);
    }

    public static String CapitalizeFirstLetter(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String strJoin(String[] parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts[i]);
        }
        return builder.toString();
    }

    public static String strJoin(List<String> parts, String separator) {
        return strJoin(parts.toArray(new String[0]), separator);
    }

    /**
     * Short count text: 950 stays "950", 1234 gives "1.2K", 2000000 gives "2M". Digits follow the
     * default locale (see ArabicToRegularNumbersString).
     */
    public static String formatStringNumber(long number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        String[] suffixes = {"K", "M", "B", "T"};
        double value = number / 1000.0;
        int index = 0;
        while (value >= 999.95 && index < suffixes.length - 1) {
            value /= 1000.0;
            index++;
        }
        long tenths = Math.round(value * 10);
        String text = tenths % 10 == 0 ? String.format("%d", tenths / 10) : String.format("%.1f", tenths / 10.0);
        return text + suffixes[index];
    }

    /**
     * Replaces Arabic-Indic and Extended Arabic-Indic digits (and the Arabic decimal and thousands
     * separators) with their ASCII forms.
     */
    public static String ArabicToRegularNumbersString(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c >= '\u0660' && c <= '\u0669') {
                chars[i] = (char) ('0' + (c - '\u0660'));
            } else if (c >= '\u06F0' && c <= '\u06F9') {
                chars[i] = (char) ('0' + (c - '\u06F0'));
            } else if (c == '\u066B') {
                chars[i] = '.';
            } else if (c == '\u066C') {
                chars[i] = ',';
            }
        }
        return String.valueOf(chars);
    }

    /**
     * Duration text: "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String FormatTimeFromMs(long milliseconds) {
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // Media and assets -------------------------------------------------------------------------------

    /**
     * The MediaStore album art URI of a device album.
     */
    public static Uri GetAlbumImageUrl(Long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static Drawable getAssetImage(Context context, String fileName) throws IOException {
        InputStream stream = context.getAssets().open(fileName);
        try {
            return Drawable.createFromStream(stream, null);
        } finally {
            stream.close();
        }
    }

    /**
     * With show set, adds the "nothing to show" header (root id playlist_title_layout) to the list,
     * once; callers remove it again by that id. Without it, the header is removed. The header view
     * is kept on the list (tag playlist_title_layout), so it is never added twice.
     */
    public static void AddNoItemsToShowView(Activity activity, ListView listView, boolean show) {
        if (activity == null || listView == null) {
            return;
        }

        View header = (View) listView.getTag(R.id.playlist_title_layout);
        if (header != null) {
            listView.removeHeaderView(header);
        }
        if (!show) {
            return;
        }

        if (header == null) {
            header = LayoutInflater.from(activity).inflate(R.layout.fragment_play_list_title, listView, false);
            header.setId(R.id.playlist_title_layout);
            listView.setTag(R.id.playlist_title_layout, header);
        }
        listView.addHeaderView(header, null, false);
    }

    // Search history -----------------------------------------------------------------------------

    /**
     * Every stored search term, newest first, in a list the caller may change.
     */
    public static List<SearchHistoryItem> GetHistory() {
        return new ArrayList<>(SugarRecord.listAll(SearchHistoryItem.class, "DATE DESC"));
    }

    /**
     * Stores the term, or stamps an already stored one with the current time so that it sorts as
     * the newest. Terms match without regard to case: the songs tab saves a search lowercased, the
     * other tabs as typed.
     */
    public static void SaveHistory(String term) {
        if (term == null || term.trim().isEmpty()) {
            return;
        }

        List<SearchHistoryItem> stored = SugarRecord.find(SearchHistoryItem.class, "TEXT = ? COLLATE NOCASE", term);
        SearchHistoryItem item;
        if (stored != null && stored.size() > 0) {
            item = stored.get(0);
            item.updateDate();
        } else {
            item = new SearchHistoryItem(term);
        }
        SugarRecord.save(item);
    }
}
