/*
 * Stores a system playlist as a SugarRecord row and tracks likes and views through separate
 * SyncAction rows keyed by the same UID. The static finders build SQL text from UIDs and category
 * ids, doubling quotes so values stay inside string literals. Like and view changes are written as
 * SyncAction rows with a status and a value, and the like queries read those rows back. Each
 * instance loads or creates its own PlayList on first use and caches it. Sharing builds a short
 * link asynchronously and hands the result to a ShareRunnable callback.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.TimeUtils;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.List;

public class SystemPlayList extends SugarRecord {

    public String name;

    public String uid;

    public String lastModified;

    public int likesCounter;

    public long numberOfViews;

    /**
     * Shadows the record id so getId can replace a missing value with -1 and setId keeps both
     * copies equal.
     */
    public Long id;

    public String image;

    public Long totalDuration;

    public Long totalSongs;

    public String inlineImage;

    /**
     * Cached by getPlayList and, being ignored, never stored as a column.
     */
    @Ignore
    public PlayList playList;

    public SystemPlayList() {
    }

    /**
     * numberOfViews goes through its setter while the other fields are assigned directly.
     */
    public SystemPlayList(String name, String uid, String lastModified,
                          int likesCounter, long numberOfViews, String image, String inlineImage, Long totalDuration, Long totalSongs) {
        this.name = name;
        this.uid = uid;
        this.lastModified = lastModified;
        this.likesCounter = likesCounter;
        this.setNumberOfViews(numberOfViews);
        this.image = image;
        this.inlineImage = inlineImage;
        this.totalDuration = totalDuration;
        this.totalSongs = totalSongs;
    }

    /**
     * Matches VIEWS actions with a positive value, which IncreaseNumberOfViews keeps raising by
     * one per view.
     */
    public static List<SyncAction> AllViewsActions() {
        return SugarRecord.find(SyncAction.class, "ACTION == 'VIEWS' and VALUE > 0");
    }

    /**
     * Wraps a value as a SQL string literal, so rock'n becomes 'rock''n'; a null value turns into
     * the text 'null' through String.valueOf.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Deletes every LIKE action, whatever its status, whose UID is absent from the given
     * playlists.
     */
    public static void DeletePlaylistUnlikedActionsOnSynchronization(List<SystemPlayList> systemPlayLists) {
        ArrayList<String> uids = new ArrayList<>();
        for (SystemPlayList systemPlayList : systemPlayLists) {
            uids.add(quoteLiteral(systemPlayList.getUid()));
        }
        String uidsStr = Utils.strJoin(uids, ",");

        SugarRecord.deleteAll(SyncAction.class, String.format("UID not in (%s) and ACTION = 'LIKE'", uidsStr));
    }

    /**
     * Returns only the stored rows whose UID appears in the given list, matched by a quoted IN
     * clause.
     */
    public static List<SystemPlayList> FindAllExistingPlaylists(List<SystemPlayList> systemPlayLists) {
        ArrayList<String> uids = new ArrayList<>();
        for (SystemPlayList systemPlayList : systemPlayLists) {
            uids.add(quoteLiteral(systemPlayList.getUid()));
        }
        String uidsStr = Utils.strJoin(uids, ",");

        return SugarRecord.find(SystemPlayList.class, String.format("UID in (%s)", uidsStr));
    }

    /**
     * Several rows with the same UID give the first one found; no row gives null.
     */
    public static SystemPlayList FindByUID(String uid) {
        // quotes are doubled so the value stays a SQL string literal
        List<SystemPlayList> playList = SugarRecord.find(SystemPlayList.class, String.format("UID == '%s'", String.valueOf(uid).replace("'", "''")));
        if (playList != null && playList.size() > 0) {
            return playList.get(0);
        }
        return null;
    }

    /**
     * An active like is a LIKE action with value 0 that is not pending deletion; rows come newest
     * action first by action id.
     */
    public static List<SystemPlayList> GetLikedPlaylists() {
        String query = "select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST " +
                "inner join SYNC_ACTION on SYSTEM_PLAY_LIST.UID = SYNC_ACTION.UID " +
                "where SYNC_ACTION.ACTION = 'LIKE' " +
                "and SYNC_ACTION.STATUS != 'DELETE' " +
                "and SYNC_ACTION.VALUE = 0 order by SYNC_ACTION.ID desc";
        return SugarRecord.findWithQuery(SystemPlayList.class, query);
    }

    /**
     * Joins through CATEGORY_PLAYLIST and keeps the single row with the highest LIKES_COUNTER, or
     * null when the category has none.
     */
    public static SystemPlayList GetMostLiked(String category) {
        String query = "Select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST " +
                "inner join CATEGORY_PLAYLIST on SYSTEM_PLAY_LIST.UID = CATEGORY_PLAYLIST.PLAYLIST_UID " +
                " WHERE CATEGORY_PLAYLIST.CATEGORY_UID = '" + String.valueOf(category).replace("'", "''") + "' order by SYSTEM_PLAY_LIST.LIKES_COUNTER desc LIMIT 1";

        List<SystemPlayList> playLists = SugarRecord.findWithQuery(SystemPlayList.class, query);
        return (playLists.size() > 0) ? playLists.get(0) : null;
    }

    /**
     * Same join as GetMostLiked but ranked by NUMBER_OF_VIEWS.
     */
    public static SystemPlayList GetMostPopular(String category) {
        String query = "Select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST " +
                "inner join CATEGORY_PLAYLIST on SYSTEM_PLAY_LIST.UID = CATEGORY_PLAYLIST.PLAYLIST_UID " +
                " WHERE CATEGORY_PLAYLIST.CATEGORY_UID = '" + String.valueOf(category).replace("'", "''") + "' order by SYSTEM_PLAY_LIST.NUMBER_OF_VIEWS desc LIMIT 1";

        List<SystemPlayList> playLists = SugarRecord.findWithQuery(SystemPlayList.class, query);
        return (playLists.size() > 0) ? playLists.get(0) : null;
    }

    public static List<SystemPlayList> GetNotSyncedHideLikesPlaylists() {
        List<SyncAction> syncActions = SyncAction.FindAllPlaylistsHideLikeActions();
        return playListsByActions(syncActions);
    }

    public static List<SystemPlayList> GetNotSyncedLikedPlaylists() {
        List<SyncAction> syncActions = SyncAction.FindNewPlaylistsLikeActions();
        return  playListsByActions(syncActions);
    }

    public static List<SystemPlayList> GetNotSyncedUnLikedPlaylists() {
        List<SyncAction> syncActions = SyncAction.FindAllPlaylistsUnLikeActions();
        return playListsByActions(syncActions);
    }

    /**
     * Mirrors GetLikedPlaylists with value 1, the value setBaseLiked stores for a like the server
     * lists as removed.
     */
    public static List<SystemPlayList> GetRemovedLikedPlaylists() {
        String query = "select SYSTEM_PLAY_LIST.* from SYSTEM_PLAY_LIST " +
                         "inner join SYNC_ACTION on SYSTEM_PLAY_LIST.UID = SYNC_ACTION.UID " +
                         "where SYNC_ACTION.ACTION = 'LIKE' " +
                         "and SYNC_ACTION.STATUS != 'DELETE' " +
                         "and SYNC_ACTION.VALUE = 1 order by SYNC_ACTION.ID desc";
        return SugarRecord.findWithQuery(SystemPlayList.class, query);
    }

    /**
     * Builds a quoted IN list from the actions' UIDs.
     */
    public static List<SystemPlayList> playListsByActions(List<SyncAction> syncActions) {
        ArrayList<String> uids = new ArrayList<>();
        for (SyncAction syncAction: syncActions) {
            uids.add(quoteLiteral(syncAction.getUid()));
        }
        String uidsStr = Utils.strJoin(uids, ",");
        // With no actions the join is empty, so this returns an empty list instead of running a
        // query with an empty IN clause.
        if (uidsStr.isEmpty()) {
            return new ArrayList<>();
        }
        return SugarRecord.find(SystemPlayList.class, String.format("UID in (%s)", uidsStr));
    }

    /**
     * getPlayList may create and save a playlist before any delete runs.
     */
    public void DeleteAllSongs() {
        PlayList playList = getPlayList();
        if (playList == null) return;

        // A playlist id below 1 skips the delete, so no song rows are matched by that id.
        if (playList.getId() < 1) return;

        SugarRecord.deleteAll(Song.class, String.format("PLAY_LIST_ID = %s", String.valueOf(playList.getId())));
    }

    /**
     * Matches by UID rather than identity and returns the first hit, or null.
     */
    public SystemPlayList FindOnList(List<SystemPlayList> systemPlayLists) {
        for (SystemPlayList systemPlayList: systemPlayLists) {
            if (systemPlayList.getUid().equals(getUid())) {
                return systemPlayList;
            }
        }
        return null;
    }

    /**
     * Follows the playlist to its category link, then to the category; either lookup failing gives
     * null.
     */
    public Category GetCategory() {
        CategoryPlaylist categoryPlaylist = CategoryPlaylist.FindBySystemPlaylistUID(getUid());
        if (categoryPlaylist == null) return null;
        return Category.GetCategoryByUid(categoryPlaylist.getCategoryUid());
    }

    public Enums.DataResourceType GetCategoryType() {
        Category category = GetCategory();
        // A playlist with no category is reported as SEARCH.
        return (category == null) ? Enums.DataResourceType.SEARCH : category.getType();
    }

    /**
     * A view is counted twice: in a VIEWS action for syncing, created with value 1 or raised by
     * one, and in the local numberOfViews, with both saved.
     */
    public void IncreaseNumberOfViews() {
        SyncAction syncAction = SyncAction.FindViewsActionByUid(getUid());
        if (syncAction == null) {
            syncAction = new SyncAction(getUid(), Enums.EntityAction.VIEWS, Enums.EntityStatus.NEW, 1L);
        } else {
            syncAction.setValue(syncAction.getValue() + 1L);
        }
        syncAction.save();

        this.numberOfViews++;
        this.save();
    }

    public void StartPlayPlaylist(boolean shuffle) {
        // Exceptions, including any raised while loading or creating the playlist, are printed and
        // swallowed.
        try {
            PlayList playList = getPlayList();
            playList.StartPlayPlaylist(shuffle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces every "large" in the image URL, so "x-large.jpg" becomes "x-t300x300.jpg". A missing
     * image gives null.
     */
    public String getBigImage() {
        return this.image == null ? null : this.image.replace("large", "t300x300");
    }

    @Override
    public Long getId() {
        // A null id is replaced with -1 and kept, so later calls return the same value.
        if (id == null) {
            id = -1L;
        }
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLastModified() {
        // Strips every character except digits, '-' and '?', so "12:34" returns "1234".
        return this.lastModified.replaceAll("[^-?0-9]+", "");
    }

    public int getLikesCounter() {
        return likesCounter;
    }

    public String getName() {
        // A null name is stored as an empty string before formatting.
        if (this.name == null) {
            this.name = "";
        }
        // Two names are matched ignoring case and given fixed spellings; all others go through
        // CapitalizeString.
        if (this.name.toLowerCase().equals("mtv")) {
            return "MTV";
        }
        if (this.name.toLowerCase().equals("itunes")) {
            return "iTunes";
        }
        return Utils.CapitalizeString(this.name);
    }

    public Long getNumberOfViews() {
        return numberOfViews;
    }

    public PlayList getPlayList() {
        // Loads the playlist by UID once and caches it in the ignored field.
        if (playList != null) return playList;

        playList = PlayList.findByUid(uid);
        if (playList == null) {
            // With no stored playlist, a new SYSTEM playlist with status NEW and position 1 is
            // created from this record and saved at once.
            playList = new PlayList();

            playList.setName(name);
            playList.setLastModified(lastModified);
            playList.setPosition(1);
            playList.setUid(uid);
            playList.setStatus(Enums.EntityStatus.NEW);
            playList.setType(Enums.PlaylistType.SYSTEM);
            playList.save();
        }

        return playList;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    public String getTotalDurationString() {
        // totalDuration is treated as seconds and scaled by ONE_SECOND before formatting, so a
        // null duration fails on unboxing.
        return TimeUtils.millisToNumbersStrung(this.getTotalDuration() * TimeUtils.ONE_SECOND);
    }

    public Long getTotalSongs() {
        return totalSongs;
    }

    public String getUid() {
        return uid;
    }

    public boolean isLiked() {
        return SyncAction.CheckIfPlaylistLiked(this.getUid());
    }

    public void generateShareLink(final Context context, final ShareRunnable callback) {

        // Offline, the user sees a toast and the callback, if present, runs with an empty link so
        // the caller is not left waiting.
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            if (callback != null) {
                callback.link = "";
                callback.run();
            }
            return;
        }

        String uid = getUid();

        String image = getBigImage();
        // A missing or empty image falls back to a placeholder under the API root.
        if (image == null || image.isEmpty()) {
            image = UrlHelper.getApiRoot() + "images/placeholder.png";
        }

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject();
        branchUniversalObject.c_4 = String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(getName()));
        branchUniversalObject.e = image;
        branchUniversalObject.h = BranchUniversalObject.b_2.PUBLIC;
        branchUniversalObject.f_4.put("song_uid", "");
        branchUniversalObject.f_4.put("playlist_uid", uid);
        branchUniversalObject.f_4.put("term", "");

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.g = "facebook";
        linkProperties.b = "sharing";

        branchUniversalObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // On error only a toast is shown and the callback is not run.
                if (error != null) {
                    Utils.ShowToastMessage(context, error.getMessage());
                } else if (callback != null) {
                    // the last path segment of the short link is appended as the key
                    String[] parts = url.split("/");
                    if (parts.length > 0) {
                        callback.link = url + "?key=" + parts[parts.length - 1];
                    } else {
                        callback.link = "";
                    }

                    callback.run();
                }
            }
        });
    }

    /**
     * Records the server-side like state as already SYNCHRONIZED, with value 1 for true (a like
     * the server lists as removed, see GetRemovedLikedPlaylists) and 0 for false (an active like,
     * see GetLikedPlaylists), creating the action if absent.
     */
    public void setBaseLiked(boolean removed) {
        // Unlike setIsLiked, this always overwrites the value and status and never broadcasts.
        SyncAction action = SyncAction.FindLikeActionByUid(getUid());
        if (action == null) {
            action = new SyncAction(getUid(), Enums.EntityAction.LIKE, Enums.EntityStatus.SYNCHRONIZED, removed ? 1L : 0L);
        } else {
            action.setValue(removed ? 1L : 0L);
            action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
        }
        action.save();
    }

    /**
     * Moves the LIKE action between NEW and DELETE: a like that was never synced is simply deleted
     * when unliked, and repeating the current state does nothing.
     */
    public void setIsLiked(boolean liked) {
        SyncAction action = SyncAction.FindLikeActionByUid(getUid());
        if (liked) {
            if (action == null) {
                // A fresh action is saved and the method returns, so creating one sends no
                // broadcast.
                action = new SyncAction(getUid(), Enums.EntityAction.LIKE, Enums.EntityStatus.NEW, 0L);
                action.save();
                return;
            } else {
                if (action.getStatus() == Enums.EntityStatus.NEW) {
                    return;
                }
                // An existing action that was DELETE or SYNCHRONIZED is marked NEW again.
                action.setStatus(Enums.EntityStatus.NEW);
            }
        } else {
            if (action == null) {
                // Unliking with no action on record stores a DELETE action so the removal can
                // still be sent.
                action = new SyncAction(getUid(), Enums.EntityAction.LIKE, Enums.EntityStatus.DELETE, 0L);
                action.save();
                return;
            } else {
                if (action.getStatus() == Enums.EntityStatus.DELETE) {
                    return;
                }
                // A NEW like has not been sent yet, so removing its row undoes it.
                if (action.getStatus() == Enums.EntityStatus.NEW) {
                    action.delete();
                    return;
                }
                action.setStatus(Enums.EntityStatus.DELETE);
            }
        }

        // Only updates to an existing action reach this point; the value is reset to 0, the
        // active-like value that GetLikedPlaylists reads.
        action.setValue(0L);
        action.save();

        // Tells local listeners that the liked-playlist count may have changed.
        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));
    }

    @Override
    public void setId(Long id) {
        // Sets both the local field and the SugarRecord id so getId and the record layer agree.
        this.id = id;
        super.setId(id);
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLikesCounter(int likesCounter) {
        this.likesCounter = likesCounter;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfViews(long numberOfViews) {
        this.numberOfViews = numberOfViews;
    }

    public void setPlayList(PlayList playList) {
        this.playList = playList;
    }

    public void setTotalDuration(Long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public void setTotalSongs(Long totalSongs) {
        this.totalSongs = totalSongs;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
