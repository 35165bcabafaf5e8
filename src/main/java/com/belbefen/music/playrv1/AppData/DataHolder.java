/*
 * Serves as the app's Application object and as a global static store. onCreate records the
 * instance as the shared context, starts the Sugar ORM and registers a connectivity receiver.
 * Several static helpers (setStringValueForKey, setLongValueForKey, SetMopubBannerKey,
 * GetTrendingPlaylists, getSynchronizerInstance, getAuthService) reach that context through
 * getAppContext, so they depend on onCreate having run first. Most other methods are getter and
 * setter pairs over one private SharedPreferences file, MyPreferences; every setter writes
 * synchronously with commit and every getter supplies its own default for an absent key. Static
 * fields hold playback state and lazily built shared objects, and SoundCloud client ids come from
 * SoundCloudKey rows chosen by the current five-minute time slot.
 */
package com.belbefen.music.playrv1.AppData;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import c.d.a.d.d.k.e_2;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belbefen.music.playrv1.ApplicationListeners.HeadsetIntentReceiver;
import com.belbefen.music.playrv1.Common.ApiSynchronizer;
import com.belbefen.music.playrv1.Common.Auth;
import com.belbefen.music.playrv1.Common.UtcDateTimeHelper;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SoundCloudKey;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Fragments.NavigationDrawerFragment;
import com.belbefen.music.playrv1.Network.NetworkChangeReceiver;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.lazylist.ImageLoader;
import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Class which is representing global application context passed to the all
 * application components.
 */
public class DataHolder extends Application {

    /**
     * Arrays.asList returns a fixed-size list, so callers can replace entries with set() but add
     * or remove throws UnsupportedOperationException; the field itself is non-final and can be
     * swapped for a whole new list.
     */
    public static List<String> knownGenres = Arrays.asList("art", "acid", "album", "anime", "audio", "anthem", "arabic", "artist", "ableton",
            "african", "big", "baby", "back", "band", "bass", "beat", "best", "banda", "beach", "beats", "city", "club", "cool", "cult",
            "chill", "choir", "cover", "crazy", "canada", "celtic", "dj", "day", "dub", "daft", "dark", "dead", "deep", "demo", "dope",
            "down", "ep", "edm", "easy", "edit", "epic", "ethnic", "electro", "electric", "eurodance", "exclusive", "fun", "feat", "feel",
            "film", "fire", "flow", "folk", "free", "funk", "first", "go", "goa", "god", "game", "girl", "green", "grime", "gabber",
            "garage", "glitch", "hit", "hot", "hard","high", "home", "happy", "heart", "heavy", "house", "hip hop", "idm", "ibiza",
            "indie", "intro", "indian", "indie pop", "indie rock", "industrial", "instrumental", "improvisation", "jam","jazz", "j-pop", "japan", "jazzy",
            "jungle", "jazz funk", "jazz fusion", "kid", "kick", "k-pop", "krautrock", "life", "live", "loop", "lost", "love", "latin",
            "light", "lo-fi", "logic", "london", "mc", "mix", "mind", "mambo", "metal", "music", "mashup", "mellow", "melody", "mexico",
            "new", "news", "nice", "night", "noise", "nu jazz", "nudisco", "new wave", "neurofunk", "national folk", "old", "opera", "other",
            "oldies", "oriental", "original", "oldschool", "orchestral", "other music", "other sounds", "pop", "prog", "punk", "paris", "party",
            "piano","polka", "power", "promo", "people", "r&b", "rap", "raw", "rain", "rave", "real", "rock", "radio", "ragga", "relax",
            "sad", "set", "ska", "sub", "sun", "show", "sick", "slow", "soca", "solo", "tech", "trap", "trip", "tune", "tango",
            "track", "trash", "techno", "terror", "top 40", "uk", "urban", "unsigned", "uplifting", "underground", "uplifting trance",
            "video", "vinyl", "vocal", "voice", "violin", "wave", "west", "word", "work", "world", "wobble");

    /**
     * Fixed image file names; GetRandomBluredImage picks from its own separate list and never
     * returns these two.
     */
    public static final String EmptyPlaceholderBluredImage  = "cover_blur_default.jpg";
    public static final String EmptyPlaceholder  = "placeholder_bw_256.png";
    /**
     * Read and written through getCurrentlyPlayed and setCurrentlyPlayed; it is null until the
     * first song is set.
     */
    public static Song currentlyPlayed;
    /**
     * Monitor taken only by GetUniversalTime and UpdateUniversalTime, so a read of
     * ServerUniversalTime never overlaps its write; no other accessor in this class locks on it.
     */
    public static Object inputLock = new Object();
    public static boolean systemPaused;
    /**
     * getMusicService and setMusicService read and write this field, not musicService below.
     */
    public static MusicService serivce;
    /**
     * Created on first call to getMusicIntentReceiver and reused after that.
     */
    public static HeadsetIntentReceiver musicIntentReceiver;
    /**
     * In-memory sort keys with these starting values; they are changed only through the static
     * setters and reset when the process restarts.
     */
    public static String systemPlaylistsOrderByString = "LAST_MODIFIED";
    public static String radioStationsOrderByString = "NAME";
    public static PlayListData playListData;
    public static MusicService musicService;
    public static Context mContext;
    public static NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Built lazily by getSynchronizerInstance with the application context.
     */
    public static ApiSynchronizer sinchronizerInstance;
    public static e_2 googleApiClient;
    public static boolean isDeveloperMode;
    public static String lastVisibleClass;
    public static FirebaseAnalytics firebaseAnalytics; // Tracker for google analytics
    public static Auth authService;
    public static ImageLoader imageLoader;
    /**
     * Null until the first GetRandomBluredImage call fills it with nine names.
     */
    public static List<String> bluredImages;
    public static int NOTIFY_ID = 1;// This is the id we use for our notification
    public static final int SongsOnPlaylistLimit = 200;

    /**
     * Notification action strings; GetLastShowedNotificationType falls back to
     * NOTIFICATION_TRENDING_SONG when nothing has been saved.
     */
    public static final String NOTIFICATION_TRENDING_SONG = "com.belbefen.music.playrv1.Notification1";
    public static final String NOTIFICATION_PLAYLIST = "com.belbefen.music.playrv1.Notification3";
    public static final String NOTIFICATION_PAUSE_RESUME = "com.belbefen.music.playrv1.Notification2";


    /**
     * Asks the package manager for this package's info with no extra flags and returns its
     * versionName.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            // Any exception, such as the package manager's NameNotFoundException, is swallowed and
            // leaves the result as "".
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) { }
        return versionName;
    }

    /**
     * With no stored value the default 0 yields the epoch Date, so elapsed time since the last
     * notification looks very large on first use.
     */
    public static Date GetLastNotificationShow(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("lastNotificationShow", 0);
        return new Date(time);
    }

    /**
     * commit writes to disk synchronously on the calling thread; its boolean result is ignored, as
     * in every setter here.
     */
    public static void UpdateLastNotificationShow(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastNotificationShow", new Date().getTime());
        editor.commit();
    }

    /**
     * Returned in milliseconds; SetNotificationStartInMs overrides the default.
     */
    public static long GetNotificationStartInMs(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        //3 days = 259200000 ms
        return  prefs.getLong("notificationStartInMs", 259200000);
    }

    /**
     * The string is parsed with Long.parseLong, so null or non-numeric text throws
     * NumberFormatException before anything is put, and the uncommitted editor is dropped.
     */
    public static void SetNotificationStartInMs(String ms, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notificationStartInMs", Long.parseLong(ms));
        editor.commit();
    }


    /**
     * Default applies until SetNotificationReminderInMs stores a value.
     */
    public static long GetNotificationReminderInMs(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        //6 hour = 21600000 ms
        return prefs.getLong("notificationReminderInMs", 21600000);
    }

    /**
     * Same parsing rule as SetNotificationStartInMs: "21600000" stores 21600000, while "6h" throws
     * and writes nothing.
     */
    public static void SetNotificationReminderInMs(String ms, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("notificationReminderInMs", Long.parseLong(ms));
        editor.commit();
    }


    /**
     * One-way flag: SetProNotifUsed can only set it true and no method here clears it.
     */
    public static boolean GetIsProNotifUsed(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("isProNotifUsed", false);
    }

    public static void SetProNotifUsed(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isProNotifUsed", true);
        editor.commit();
    }

    /**
     * Builds a slot index from the current UTC time as hour times 100 plus minute divided by 5;
     * for 14:37 that is 1400 + 7 = 1407. Hours 0 to 23 and minute buckets 0 to 11 give 288
     * distinct indexes between 0 and 2311. ReplaceCurrentSoundCloudKey computes the same index, so
     * both methods address the same SoundCloudKey row within one five-minute slot.
     */
    public static String GetSoundCloudId() {

        int keyIndex, hourPart;

        //UTC time
        Date utcTime = UtcDateTimeHelper.GetUTCdatetimeAsDate();
        Calendar mCal = Calendar.getInstance();
        if (utcTime == null || mCal == null){
            // nextInt(11) yields 0 to 10, which coincides with the time-based indexes of the first
            // 55 minutes after midnight; for example 7 is the same row as 00:35.
            keyIndex = (new Random().nextInt(11));
        }else{
            mCal.setTime(utcTime);
            // HOUR_OF_DAY and MINUTE are read in the Calendar's default time zone after setTime.
            hourPart = mCal.get(Calendar.HOUR_OF_DAY)*100;
            keyIndex = hourPart + ((mCal.get(Calendar.MINUTE))/5);
        }

        // If no SoundCloudKey row exists for the index, the literal below is returned instead of a
        // stored key.
        SoundCloudKey key =  SoundCloudKey.FindByIndex(keyIndex);
        String soundCloudId = "";

        if (key == null){
            soundCloudId = "YOUR_SOUNDCLOUD_CLIENT_ID";
        }else{
            soundCloudId = key.getSoundCloudKey();
        }
        return soundCloudId;
    }



    /**
     * Overwrites the key of the row that GetSoundCloudId would pick right now, using the identical
     * index formula. If the five-minute slot changes between reading and replacing, a different
     * row is written. When no row exists for the index nothing is created or saved.
     */
    public static void ReplaceCurrentSoundCloudKey(String newKey){
        //UTC time
        int keyIndex, hourPart;

        Date utcTime = UtcDateTimeHelper.GetUTCdatetimeAsDate();
        Calendar mCal = Calendar.getInstance();
        if (utcTime == null || mCal == null){
            keyIndex = (new Random().nextInt(11));
        }else{
            mCal.setTime(utcTime);
            hourPart = mCal.get(Calendar.HOUR_OF_DAY)*100;
            keyIndex = hourPart + ((mCal.get(Calendar.MINUTE))/5);
        }

        SoundCloudKey key =  SoundCloudKey.FindByIndex(keyIndex);

        if (key != null){
            key.setSoundCloudKey(newKey);
            // save() on the SoundCloudKey entity persists the changed key, so later
            // GetSoundCloudId calls in the same slot return newKey.
            key.save();
        }

    }

    /**
     * Stores the id under soundCloudId in preferences; GetSoundCloudId reads SoundCloudKey rows,
     * not this preference.
     */
    public static void SetSoundCloudId(String soundCloudId, String lastModified, Context context) {
        // Null or empty ids are ignored, so a stored id cannot be cleared through this method.
        if (soundCloudId == null || soundCloudId.isEmpty())
            return;

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("soundCloudId", soundCloudId);

        // A null lastModified leaves any earlier soundCloudIdLastModified value in place while the
        // id itself is replaced.
        if (lastModified != null) {
            editor.putString("soundCloudIdLastModified", lastModified);
        }
        editor.commit();
    }

    // get random image from array
    public static String GetRandomBluredImage() {
        // The nine names are added only once; afterwards the same static list is reused.
        if (bluredImages == null) {
            bluredImages = new ArrayList<>();
            bluredImages.add("cover_blur_1.jpg");
            bluredImages.add("cover_blur_2.jpg");
            bluredImages.add("cover_blur_3.jpg");
            bluredImages.add("cover_blur_4.jpg");
            bluredImages.add("cover_blur_5.jpg");
            bluredImages.add("cover_blur_6.jpg");
            bluredImages.add("cover_blur_7.jpg");
            bluredImages.add("cover_blur_8.jpg");
            bluredImages.add("cover_blur_9.jpg");
        }

        Random r = new Random();
        int Low = 0;
            int High = bluredImages.size();
        // With Low = 0 this is nextInt(size), giving 0 to 8 for nine names; an empty list would
        // make nextInt(0) throw IllegalArgumentException.
        int Result = r.nextInt(High-Low) + Low;
        return bluredImages.get(Result);
    }

    /**
     * Stored as given, including null; GetUserEmail returns "" when no value exists.
     */
    public static void SaveUserEmail(String email, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UserEmail", email);
        editor.commit();
    }

    /**
     * Defaults to true, so a restore counts as needed until SetIsRestoreDataNeeded stores false.
     */
    public static boolean GetIsRestoreDataNeeded(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return  prefs.getBoolean("isRestoreDataNeeded", true);
    }

    public static void SetIsRestoreDataNeeded(Context context, boolean isNeeded) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRestoreDataNeeded", isNeeded);
        editor.commit();
    }

    public static String GetUserEmail(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return  prefs.getString("UserEmail", "");
    }

    /**
     * Kept apart from UserEmail, so the two addresses can differ.
     */
    public static void SaveUserLastLoginEmail(String email, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UserLastLoginEmail", email);
        editor.commit();
    }

    public static String GetUserLastLoginEmail(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return  prefs.getString("UserLastLoginEmail", "");
    }

    /**
     * Defaults to false until SetCompanyAdButtonIsEnabled stores a value.
     */
    public static boolean GetCompanyAdButtonIsEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("companyAdButtonIsEnabled", false);
    }

    public static void SetCompanyAdButtonIsEnabled(boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("companyAdButtonIsEnabled", isEnabled);
        editor.commit();
    }

    public static String GetGoogleApiId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getString("googleApiId","");
    }

    /**
     * Null or empty ids are skipped, so once stored the value can only be replaced by another
     * non-empty id.
     */
    public static void SetGoogleApiId(String googleApiId, Context context) {
        if (googleApiId == null || googleApiId.isEmpty())
            return;

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("googleApiId", googleApiId);
        editor.commit();
    }

    /**
     * Defaults to 240 seconds when nothing has been stored.
     */
    public static int GetKeysSyncTimeInSeconds(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getInt("keysSyncTimeInSeconds", 240);
    }

    public static void SetKeysSyncTimeInSeconds(int time, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("keysSyncTimeInSeconds", time);
        editor.commit();
    }

    public static boolean GetIsSongNotificationsEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("IsSongNotificationsEnabled", false);
    }

    public static void SetIsSongNotificationsEnabled(boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsSongNotificationsEnabled", isEnabled);
        editor.commit();
    }

    /**
     * Uses the given context directly rather than its application context; both reach the same
     * MyPreferences file. Defaults to true and returns a boxed Boolean.
     */
    public static Boolean GetIsCustomSearchAdsEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("IsCustomSearchAdsEnabled", true);
    }

    /**
     * isEnabled is auto-unboxed for putBoolean, so passing null throws NullPointerException before
     * anything is written.
     */
    public static void SaveIsCustomSearchAdsEnabled(Boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsCustomSearchAdsEnabled", isEnabled);
        editor.commit();
    }

    public static boolean GetIsFirstAdEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("IsFirstAdEnabled", false);
    }

    public static void SetIsFirstAdEnabled(boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("IsFirstAdEnabled", isEnabled);
        editor.commit();
    }

    /**
     * These ad settings all default to 0 and are stored by the string-parsing setters further
     * down.
     */
    public static int GetAdDurationInSecondsBetween(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getInt("adDurationInSecondsBetween", 0);
    }

    public static int GetAdShowAfterScreens(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getInt("adShowAfterScreens", 0);
    }

    public static int GetAdShowAfterDays(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getInt("adShowAfterDays", 0);
    }

    /**
     * Long values default to 0; SetAdNotificationFrequencyTimeInSeconds stores them.
     */
    public static long GetAdNotificationFrequencyTimeInSeconds(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("adNotificationFrequencyTimeInSeconds", 0);
    }

    public static long GetAdNotificationStartTimeInSeconds(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("adNotificationStartTimeInSeconds", 0);
    }

    /**
     * Defaults to 600 seconds, ten minutes, when never set.
     */
    public static int GetAccountSyncTimeInSeconds(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getInt("accountSyncTimeInSeconds", 600);
    }

    public static void SetAccountSyncTimeInSeconds(int time, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("accountSyncTimeInSeconds", time);
        editor.commit();
    }

    public static int GetRaterShowAfterAppLaunches(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getInt("raterShowAfterAppLaunches", 0);
    }

    /**
     * Integer.parseInt throws NumberFormatException on null or non-numeric input such as "5x", and
     * nothing is written.
     */
    public static void SetRaterShowAfterAppLaunches(String launches, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("raterShowAfterAppLaunches", Integer.parseInt(launches));
        editor.commit();
    }

    /**
     * Input must parse as an int: "30" stores 30, "30.5" throws and writes nothing.
     */
    public static void SetAdDurationInSecondsBetween(String seconds, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adDurationInSecondsBetween", Integer.parseInt(seconds));
        editor.commit();
    }

    /**
     * The boxed Long is unboxed for putLong, so null throws NullPointerException; the same holds
     * for the other Long setters below.
     */
    public static void SetAdNotificationFrequencyTimeInSeconds(Long seconds, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("adNotificationFrequencyTimeInSeconds", seconds);
        editor.commit();
    }

    public static void SetAdNotificationStartTimeInSeconds(Long seconds, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("adNotificationStartTimeInSeconds", seconds);
        editor.commit();
    }

    /**
     * Parsed like SetAdDurationInSecondsBetween; the stored int is what GetAdShowAfterScreens
     * returns.
     */
    public static void SetAdShowAfterScreens(String screens, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adShowAfterScreens", Integer.parseInt(screens));
        editor.commit();
    }

    public static void SetAdShowAfterDays(String days, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("adShowAfterDays", Integer.parseInt(days));
        editor.commit();
    }

    /**
     * Paired with GetPlayoProStartTimeInSeconds, which defaults to 0.
     */
    public static void SetPlayoProStartTimeInSeconds(Long seconds, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("playoProStartTimeInSeconds", seconds);
        editor.commit();
    }

    public static void SetPlayoProFrequencyTimeInSeconds(Long seconds, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("playoProFrequencyTimeInSeconds", seconds);
        editor.commit();
    }

    /**
     * Return 0 when nothing has been stored.
     */
    public static long GetPlayoProStartTimeInSeconds(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("playoProStartTimeInSeconds", 0);
    }

    public static long GetPlayoProFrequencyTimeInSeconds(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("playoProFrequencyTimeInSeconds", 0);
    }

    /**
     * Button flags in this group default to false until their setters store a value.
     */
    public static boolean GetFindThisLyricButtonEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("findThisLyricButtonEnabled", false);
    }

    /**
     * One-way flag: SetIsRadioNewUsed only ever stores true.
     */
    public static boolean GetIsRadioNewUsed(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("isRadioNewUsed", false);
    }

    public static void SetIsRadioNewUsed(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRadioNewUsed", true);
        editor.commit();
    }

    public static void SetFindThisLyricButtonEnabled(boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("findThisLyricButtonEnabled", isEnabled);
        editor.commit();
    }

    public static boolean GetWatchThisVideoButtonEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("watchThisVideoButtonEnabled", false);
    }

    public static void SetWatchThisVideoButtonEnabled(boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("watchThisVideoButtonEnabled", isEnabled);
        editor.commit();
    }

    public static boolean GetThisRingtoneButtonEnabled(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getBoolean("thisRingtoneButtonEnabled", false);
    }

    public static void SetThisRingtoneButtonEnabled(boolean isEnabled, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("thisRingtoneButtonEnabled", isEnabled);
        editor.commit();
    }

    /**
     * Returns "" until SetAdvertiserId stores a value.
     */
    public static String GetAdvertiserId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getString("advertiserId","");
    }

    /**
     * A null context returns "" instead of throwing; otherwise the stored key, or the literal
     * default if none was saved.
     */
    public static String GetShoutCastKey(Context context){

        if (context == null)
            return "";

        SharedPreferences prefs = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getString("shoutCastKey","YOUR_SHOUTCAST_KEY");
    }

    /**
     * Unlike GetShoutCastKey, this has no null check and calls getApplicationContext directly.
     */
    public static void SetShoutCastKey(String shoutCastKey, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("shoutCastKey", shoutCastKey);
        editor.commit();
    }

    public static void SetAdvertiserId(String advertiserId, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("advertiserId", advertiserId);
        editor.commit();
    }

    /**
     * Stored as given; trimming happens only when reading.
     */
    public static void SaveLastSearchedTerm(String searched, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("SearchedTerm", searched);
        editor.commit();
    }

    public static String GetLastSearchedTerm(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Leading and trailing whitespace is removed on read, so "  jazz " comes back as "jazz".
        return  prefs.getString("SearchedTerm", "").trim();
    }

    /**
     * True until SetFlipperPassed stores false; no method here sets it back.
     */
    public static boolean CheckIfToShowFlipper(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return  prefs.getBoolean("ifToShowFlipper", true);
    }

    public static void SetFlipperPassed(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ifToShowFlipper", false);
        editor.commit();
    }

    /**
     * Adds one to the stored count, starting from 0; UpdateLastAdAppearanceTime resets it to 0 in
     * the same commit that records an ad.
     */
    public static void IncreaseActivityUsage(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ActivityUsage", prefs.getInt("ActivityUsage",0) + 1);
        editor.commit();
    }

    public static int getActivityUsage(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return  prefs.getInt("ActivityUsage",0);
    }

    /**
     * Defaults to the current time, not the epoch, so with no record the elapsed time since the
     * last ad is about zero rather than decades.
     */
    public static Date getLastAdAppearanceTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("LastAdAppearanceTime", new Date().getTime());
        return new Date(time);
    }

    /**
     * Both puts share one commit, so the timestamp and the reset ActivityUsage counter are saved
     * together.
     */
    public static void UpdateLastAdAppearanceTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastAdAppearanceTime", new Date().getTime());
        editor.putInt("ActivityUsage",0);
        editor.commit();
    }

    /**
     * An absent value gives the epoch Date.
     */
    public static Date GetLastSeenTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("LastSeenDate", 0);
        return new Date(time);
    }

    public static void UpdateLastSeenTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastSeenDate", new Date().getTime());
        editor.commit();
    }

    public static Date GetLastSeenAdNotificationTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("LastSeenAdNotificationTime", 0);
        return new Date(time);
    }

    public static void UpdateLastSeenAdNotificationTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastSeenAdNotificationTime", new Date().getTime());
        editor.commit();
    }

    public static Date GetLastSeenPlayoProTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("LastSeenPlayoProTime", 0);
        return new Date(time);
    }

    public static void UpdateLastSeenPlayoProTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastSeenPlayoProTime", new Date().getTime());
        editor.commit();
    }

    /**
     * Like getLastAdAppearanceTime, an absent value returns the current moment rather than the
     * epoch.
     */
    public static Date GetLastOpenAppTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("LastOpenAppTime", new Date().getTime());
        return new Date(time);
    }

    public static void UpdateLastOpenAppTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastOpenAppTime", new Date().getTime());
        editor.commit();
    }


    /**
     * Returns the epoch until UpdateFirstUsageTime has run once.
     */
    public static Date getFirstUsageTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        long time = prefs.getLong("FirstUsageDate", 0);
        return new Date(time);
    }

    /**
     * Fills only keys still at 0, so repeated calls never move a recorded time. On a first run all
     * three keys get roughly the same current time, which makes the last-seen ad notification and
     * pro times count from first use instead of from the epoch.
     */
    public static void UpdateFirstUsageTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getLong("FirstUsageDate", 0) == 0) {
            editor.putLong("FirstUsageDate", new Date().getTime());
            // Each later commit on this same editor saves all puts made so far, so multiple
            // commits repeat earlier values without changing them.
            editor.commit();
        }
        if (prefs.getLong("LastSeenAdNotificationTime", 0) == 0) {
            editor.putLong("LastSeenAdNotificationTime", new Date().getTime());
            editor.commit();
        }

        if (prefs.getLong("LastSeenPlayoProTime", 0) == 0) {
            editor.putLong("LastSeenPlayoProTime", new Date().getTime());
            editor.commit();
        }
    }


    // Methods for managin application costants and variables
    public static void SaveLastShowedNotificationType(Context context, String notType) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NotificationType", notType);
        editor.commit();
    }

    /**
     * Falls back to NOTIFICATION_TRENDING_SONG when no type has been saved.
     */
    public static String GetLastShowedNotificationType(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return  prefs.getString("NotificationType", NOTIFICATION_TRENDING_SONG);
    }

    public static Date GetUniversalTime(Context context)
    {
        // Returns the stored server instant unchanged, not advanced by elapsed time; a stored 0
        // means never set and the device's current time is used.
        synchronized (inputLock) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            long serverTime = prefs.getLong("ServerUniversalTime", 0);
            if (serverTime == 0 ) {
                return new Date();
            }else{
                return new Date(serverTime);
            }
        }
    }

    /**
     * universalTime must not be null, since getTime() is called on it; the write holds inputLock
     * so GetUniversalTime never reads halfway.
     */
    public static void UpdateUniversalTime(Context context, Date universalTime)
    {
        synchronized (inputLock) {
            SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ServerUniversalTime", universalTime.getTime());
            editor.commit();
        }
    }

    public static String GetLastJsonParseTime(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // The regex deletes every run of characters other than digits, '-' and '?', so "t=15 s"
        // becomes "15"; an absent value stays "".
        return  prefs.getString("lastJsonStringParseTime", "").replaceAll("[^-?0-9]+", "");
    }

    public static void UpdateLastJsonParseTime(Context context, String lastTimeJsonWasParsed) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastJsonStringParseTime", lastTimeJsonWasParsed);
        editor.commit();
    }


    // Methods for storing last sunchronization time
    public static void SetLastApiSynchronizationTime(Context context,String lastSinchrinizationTime) {
        // Stores the string as given under lastApiSynchronizationTime.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastApiSynchronizationTime", lastSinchrinizationTime);
        editor.commit();
    }

    /**
     * A null context or application context returns the epoch, the same as a synchronizer that has
     * never run.
     */
    public static Date GetLastSynchronizerRunTime(Context context){

        if (context == null || context.getApplicationContext() == null ){
            return new Date(0);
        }

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        long runTime =   prefs.getLong("lastSynchronizerRunTime",0);
        return new Date (runTime);
    }

    public static void UpdateLastSynchronizerRunTime(Context context){

        // Null contexts make this a no-op, so nothing is recorded.
        if (context == null || context.getApplicationContext() == null ){return;}
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastSynchronizerRunTime",(new Date()).getTime());
        editor.commit();
    }

    /**
     * Storing 0 makes GetLastSynchronizerRunTime return the epoch again, exactly as before any
     * run.
     */
    public static void ClearLastSynchronizerRunTime(Context context){

        if (context == null || context.getApplicationContext() == null ){return;}
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastSynchronizerRunTime",0);
        editor.commit();
    }

    /**
     * Returns "" both for a null context and for an absent key, so callers cannot tell the two
     * apart.
     */
    public static String getStringValueForKey(String key, Context context) {
        if (context == null)
            return "";
        return context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE).getString(key,"");
    }

    public static void setStringValueForKey(String value, String key, Context context) {
      // context serves only as a null guard; the write goes through getAppContext(), which must
      // already have been set by onCreate.
      if (context == null) return;
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Null contexts are ignored; the string is stored without inspection.
     */
    public static void SetBlockedStringsArray(String encodedArray,Context context){
        if (context == null || context.getApplicationContext() == null ){return;}
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("BlockedStringsArray", encodedArray);
        editor.commit();
    }

    public static String GetBlockedStringsArray(Context context){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        // With nothing stored, readers get the two-character string "[]", an empty bracket pair.
        String defaultValue = "[]";
        return prefs.getString("BlockedStringsArray", defaultValue);
    }

    /**
     * Takes no context and reads through getAppContext(); before onCreate sets it, the literal
     * default is returned.
     */
    public static String GetMopubBannerKey() {

        if (getAppContext() == null) {
            return "YOUR_MOPUB_BANNER_AD_UNIT_ID";
        }
        SharedPreferences prefs = getAppContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getString("mopubBannerKey","YOUR_MOPUB_BANNER_AD_UNIT_ID");
    }

    /**
     * No null check: calling this before onCreate has set the app context throws
     * NullPointerException.
     */
    public static void SetMopubBannerKey(String bannerKey) {
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        editor.putString("mopubBannerKey", bannerKey);
        editor.commit();
    }

    /**
     * Null context returns ""; otherwise the given context's MyPreferences file is read.
     */
    public static String GetNativeAdvertiserId(Context context) {
    	
    	if (context == null) {return "";}
    	
        SharedPreferences prefs = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getString("nativeAdvertiserId","");
    }

    public static void SetNativeAdvertiserId(String advertiserId, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nativeAdvertiserId", advertiserId);
        editor.commit();
    }

    /**
     * Same null handling as GetNativeAdvertiserId, for a separate key.
     */
    public static String GetNativeSearchAdvertiserId(Context context) {

        if (context == null) {return "";}

        SharedPreferences prefs = context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        return prefs.getString("nativeSearchAdvertiserId","");
    }

    public static void SetNativeSearchAdvertiserId(String advertiserId, Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nativeSearchAdvertiserId", advertiserId);
        editor.commit();
    }

    /**
     * These sort strings live only in memory and start as the field initializers above.
     */
    public static String getSystemPlaylistsOrderByString() {
        return systemPlaylistsOrderByString;
    }

    public static void setSystemPlaylistsOrderByString(String orderByString) {
        systemPlaylistsOrderByString = orderByString;
    }

    public static String getRadioStationsOrderByString() {
        return radioStationsOrderByString;
    }

    public static void setRadioStationsOrderByString(String orderByString) {
        radioStationsOrderByString = orderByString;
    }

    /**
     * The context argument is ignored; getAppContext() is passed on. Returns null, not an empty
     * list, when no TRENDING category is found.
     */
    public static List<SystemPlayList> GetTrendingPlaylists(Context context)
    {
        Category category = Category.SearchByType("TRENDING");

        if (category != null){
            return category.getAllPlaylists(getAppContext());
        }
        return null;
    }


    /**
     * Returns the shared static list itself, so changes made through it are seen by every caller.
     */
    public static List<String> getKnownGenres() {
        return knownGenres;
    }

    public static void setCurrentlyPlayed(Song song) {
        DataHolder.currentlyPlayed = song;
    }

    public static Song getCurrentlyPlayed() {
        return currentlyPlayed;
    }

    public static boolean isSystemPaused() {
        return systemPaused;
    }

    public static void setSystemPaused(boolean isPaused) {
        DataHolder.systemPaused = isPaused;
    }

    /**
     * Created on first call and reused; creation is not synchronized.
     */
    public static HeadsetIntentReceiver getMusicIntentReceiver()  {
        if (musicIntentReceiver == null) {
            musicIntentReceiver = new HeadsetIntentReceiver();
        }
        return  musicIntentReceiver;
    }

    public static PlayListData getPlayListData() {
        return playListData;
    }

    public static void setPlayListData(PlayListData listData) {
        DataHolder.playListData = listData;
    }

    /**
     * Writes serivce, which getMusicService reads back.
     */
    public static void setMusicService(MusicService service) {
        DataHolder.serivce = service;
    }

    public static MusicService getMusicService() {
        return serivce;
    }

    /**
     * First call builds the synchronizer with getAppContext(); if that runs before onCreate, it
     * receives a null context.
     */
    public static ApiSynchronizer getSynchronizerInstance() {
        if (sinchronizerInstance == null) {
            sinchronizerInstance = new ApiSynchronizer(DataHolder.getAppContext());
        }
        return  sinchronizerInstance;
    }

    public static void setAppContext(Context context)
    {
        DataHolder.mContext = context;
    }

    public static Context getAppContext() {return DataHolder.mContext;}

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that anything later in startup, and every static helper using
        // getAppContext(), sees this instance.
        setAppContext(this);
        SugarContext.init(this);
        // Connectivity changes reach only receivers registered at run time (API 24 on), so the
        // app-wide rebroadcast to "network_state_changed" is registered here.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The instance is created once, but its context is reset to the application context on every
     * call.
     */
    public static Auth getAuthService() {
        if (authService == null) {
            authService = new Auth(getAppContext());
        }
        authService.setContext(DataHolder.getAppContext());
        return  authService;
    }

    public static void setLastVisibleClass(String className) {
        DataHolder.lastVisibleClass = className;
    }

    public static String getLastVisibleClass() {
        return lastVisibleClass;
    }

    /**
     * Only the first caller's context is used to build the loader; contexts passed later are
     * ignored.
     */
    public static ImageLoader GetImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(context);
        }
        return imageLoader;
    }


    /**
     * Replaces firebaseAnalytics with FirebaseAnalytics.getInstance for the given context.
     */
    public static void InitGoogleTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Initializes the tracker on first use, so callers need not call InitGoogleTracker first.
     */
    public static FirebaseAnalytics getTracker(Context context) {
        if (firebaseAnalytics == null) {
            InitGoogleTracker(context);
        }
        return firebaseAnalytics;
    }

    /**
     * In-memory flag only; it is false again after a process restart.
     */
    public static boolean isIsDeveloperMode() {
        return isDeveloperMode;
    }

    public static void setIsDeveloperMode(boolean isDeveloperMode) {
        DataHolder.isDeveloperMode = isDeveloperMode;
    }


    /**
     * -1 is the sentinel for both a null context and an absent key; a key stored as another type
     * makes getLong throw ClassCastException.
     */
    public static Long getLongValueForKey(String key, Context context) {

        if (context == null)
            return -1L;

        return context.getSharedPreferences("MyPreferences",Context.MODE_PRIVATE).getLong(key,-1);
    }

    /**
     * value is unboxed for putLong, so null throws; like setStringValueForKey, the write uses
     * getAppContext() and context only guards against null.
     */
    public static void setLongValueForKey(Long value, String key, Context context) {
        if (context == null) return;
        SharedPreferences.Editor editor = getAppContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
