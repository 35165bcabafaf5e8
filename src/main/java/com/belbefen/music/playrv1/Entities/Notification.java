/*
 * Stores notification records through SugarRecord and selects them by the type values "Ad",
 * "Block" and "Update". Ad lookups also use the used flag, and ad, block and update lookups match
 * the app's version name from DataHolder. DeleteRemovedNotifications keeps only rows whose uid is
 * in a given list. Query strings are built with String.format, and uid values are quoted with
 * DatabaseUtils.sqlEscapeString.
 */
package com.belbefen.music.playrv1.Entities;

import android.database.DatabaseUtils;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Notification extends SugarRecord {
    public String title;
    public String message;
    public String url;
    public String actionButtonName;
    public String type;
    public String version;
    public String uid;
    /**
     * The full constructor sets this to false; the ad count and the random ad pick only consider
     * rows where it is 0.
     */
    public boolean isUsed;
    public String lastModified;

    public Song song;

    public Notification() {

    }

    public Notification(String title, String message, String url, String actionButtonName, String type, String version, String uid, String lastModified) {
        this.title = title;
        this.message = message;
        this.url = url;
        this.actionButtonName = actionButtonName;
        this.type = type;
        this.version = version;
        this.uid = uid;
        this.lastModified = lastModified;
        isUsed = false;
    }

    /**
     * This counts unused ads of every version, while GetRandomAdNotification also filters by the
     * current version, so the count can be larger than the set it picks from.
     */
    public static long CountAdNotifications() {
        //"TYPE == 'Ad' and IS_USED == 0"
        return SugarRecord.count(Notification.class, String.format("TYPE == '%s' and IS_USED == 0", "Ad"), null);
    }

    /**
     * Every stored row whose UID is not among the given notifications' uids is deleted.
     * String.valueOf turns a null uid into the text null before it is quoted.
     */
    public static void DeleteRemovedNotifications(List<Notification> notifications) {
        ArrayList<String> uids = new ArrayList<>();
        for (Notification notification: notifications) {
            uids.add(DatabaseUtils.sqlEscapeString(String.valueOf(notification.getUid())));
        }

        SugarRecord.deleteAll(Notification.class, String.format("UID not in (%s)", Utils.strJoin(uids, ",")));
    }

    /**
     * Returns the first row whose UID equals the quoted value, or null when none matches.
     */
    public static Notification FindNotificationByUid(String uid) {
        List<Notification> notifications = SugarRecord.find(Notification.class, String.format("UID == %s", DatabaseUtils.sqlEscapeString(String.valueOf(uid))));

        if (notifications.size() > 0) {
            return notifications.get(0);
        }

        return null;
    }

    /**
     * The first Block row for the running version name, or null.
     */
    public static Notification GetBlockNotification() {
        List<Notification> notifications = SugarRecord.find(Notification.class,
                String.format("TYPE == '%s' and VERSION == '%s'",
                        "Block",
                        DataHolder.getVersionName(DataHolder.getAppContext())));

        if (notifications.size() > 0) {
            return notifications.get(0);
        }

        return null;
    }

    public static Notification GetRandomAdNotification() {
        //"TYPE == 'Ad' and IS_USED == 0"
        List<Notification> notifications = SugarRecord.find(Notification.class,
                String.format("TYPE == '%s' and IS_USED == 0 and VERSION == '%s'",
                        "Ad",
                        DataHolder.getVersionName(DataHolder.getAppContext())));


        if (notifications != null && notifications.size() > 0) {
            Random rand = new Random();

            // nextInt gives a uniform index from 0 to size-1, so each matching ad is equally
            // likely.
            int i = rand.nextInt(notifications.size());
            return notifications.get(i);
        }

        return null;
    }

    /**
     * The first Update row for the running version name, or null.
     */
    public static Notification GetUpdateNotification() {
        List<Notification> notifications = SugarRecord.find(Notification.class,
                String.format("TYPE == '%s' and VERSION == '%s'",
                        "Update",
                        DataHolder.getVersionName(DataHolder.getAppContext())));


        if (notifications.size() > 0) {
            return notifications.get(0);
        }

        return null;
    }

    public String getActionButtonName() {
        return actionButtonName;
    }

    public String getLastModified() {
        // Every run of characters other than digits, '-' and '?' is removed: "12:34" becomes
        // "1234". A null lastModified throws.
        return lastModified.replaceAll("[^-?0-9]+", "");
    }

    public String getMessage() {
        return message;
    }

    public Song getSong() {
        return song;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setActionButtonName(String actionButtonName) {
        this.actionButtonName = actionButtonName;
    }

    public void setIsUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSong(Song song) {
        this.song = song;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
