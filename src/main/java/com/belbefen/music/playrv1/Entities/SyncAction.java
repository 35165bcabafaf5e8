/*
 * Records user like and view actions on playlists and stations in a Sugar ORM table so they can be
 * synchronized later. Each row pairs a uid with an action, a status and a numeric value. The
 * finders select rows by action name, status and value, matching the enums in SQL by their names.
 * The two set*Synchronized methods update a like once it has been handled: a row marked DELETE is
 * removed, any other becomes SYNCHRONIZED.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.Common.Enums;

import java.util.List;

public class SyncAction extends SugarRecord {


    /**
     * Stored by enum name; the queries compare it with LIKE, STATION_LIKE, VIEWS and
     * STATION_VIEWS.
     */
    public Enums.EntityAction action;
    /**
     * The queries match this upper-case field as the UID column.
     */
    public String Uid;
    /**
     * The shown like queries select rows with VALUE 1 or 0 only.
     */
    public Long value;
    public Enums.EntityStatus status;


    public SyncAction() {
    }

    public SyncAction( String uid, Enums.EntityAction action,  Enums.EntityStatus status,Long value) {

        this.Uid = uid;
        this.action = action;
        this.status = status;
        this.value = value;

    }

    /**
     * A playlist counts as liked while any LIKE row for its uid has a status other than DELETE,
     * whatever its value; rows with a NULL status never match.
     */
    public static boolean CheckIfPlaylistLiked(String playlistUid) {

        List<SyncAction> actions = find(SyncAction.class, "UID = ? and ACTION = ? and STATUS != ?", String.valueOf(playlistUid), "LIKE", "DELETE");

        return actions.size() > 0;

    }


    /**
     * Same rule for stations, using STATION_LIKE rows.
     */
    public static boolean CheckIfStationLiked(String stationUid) {

        List<SyncAction> actions = find(SyncAction.class, "UID = ? and ACTION = ? and STATUS != ?", String.valueOf(stationUid), "STATION_LIKE", "DELETE");

        return actions.size() > 0;

    }


    /**
     * NEW LIKE rows with value 1. The UnLike query below takes DELETE rows with value 0, and the
     * station versions repeat both for STATION_LIKE.
     */
    public static List<SyncAction> FindAllPlaylistsHideLikeActions() {
        return find(SyncAction.class, String.format("ACTION = 'LIKE' and STATUS = '%s' and VALUE = 1", "NEW"));
    }

    public static List<SyncAction> FindAllPlaylistsUnLikeActions() {
        return find(SyncAction.class, String.format("ACTION = 'LIKE' and STATUS = '%s' and VALUE = 0", "DELETE"));
    }

    public static List<SyncAction> FindAllStationHideLikeActions() {
        return find(SyncAction.class, String.format("ACTION = 'STATION_LIKE' and STATUS = '%s' and VALUE = 1", "NEW"));
    }

    public static List<SyncAction> FindAllStationUnLikeActions() {
        return find(SyncAction.class, String.format("ACTION = 'STATION_LIKE' and STATUS = '%s' and VALUE = 0", "DELETE"));
    }


    /**
     * Ignores status, so a row marked DELETE is found too. With several rows only the first
     * returned is used, and null means none.
     */
    public static SyncAction FindLikeActionByUid(String uid) {
        List<SyncAction> actions = find(SyncAction.class, "UID = ? and ACTION = 'LIKE'", String.valueOf(uid));
        SyncAction action = null;

        if (actions.size() > 0)
            action = actions.get(0);

        return action;
    }

    /**
     * NEW LIKE rows with value 0, the counterpart of the value 1 rows from
     * FindAllPlaylistsHideLikeActions.
     */
    public static List<SyncAction> FindNewPlaylistsLikeActions() {
        return find(SyncAction.class, String.format("ACTION = 'LIKE' and STATUS = '%s' and VALUE = 0", "NEW"));
    }

    public static List<SyncAction> FindNewStationsLikeActions() {
        return find(SyncAction.class, String.format("ACTION = 'STATION_LIKE' and STATUS = '%s' and VALUE = 0", "NEW"));
    }

    public static SyncAction FindStationLikeActionByUid(String uid) {
        List<SyncAction> actions = find(SyncAction.class, "UID = ? and ACTION = 'STATION_LIKE'", String.valueOf(uid));
        SyncAction action = null;

        if (actions.size() > 0)
            action = actions.get(0);

        return action;
    }

    /**
     * SQLite treats == as =, so this matches the same way as the other finders.
     */
    public static SyncAction FindStationViewsActionByUid(String uid) {
        List<SyncAction> actions = find(SyncAction.class, "UID == ? and ACTION == 'STATION_VIEWS'", String.valueOf(uid));
        SyncAction action = null;

        if (actions.size() > 0)
            action = actions.get(0);

        return action;
    }

    public static SyncAction FindViewsActionByUid(String uid) {
        List<SyncAction> actions = find(SyncAction.class, "UID == ? and ACTION == 'VIEWS'", String.valueOf(uid));
        SyncAction action = null;

        if (actions.size() > 0)
            action = actions.get(0);

        return action;
    }

    /**
     * Acts on the first LIKE row for the uid: a DELETE row is removed from the table and any other
     * status becomes SYNCHRONIZED. Without a row nothing happens. setStationLikeSynchronized does
     * the same for STATION_LIKE rows.
     */
    public static void setPlaylistLikeSynchronized(String playlistUid) {
        SyncAction action = FindLikeActionByUid(playlistUid);

        if (action == null) {
            return;
        }

        if (action.getStatus() == Enums.EntityStatus.DELETE) {
            action.delete();
        } else {
            action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
            action.save();
        }
    }

    public static void setStationLikeSynchronized(String stationUid) {
        SyncAction action = FindStationLikeActionByUid(stationUid);

        if (action == null) {
            return;
        }

        if (action.getStatus() == Enums.EntityStatus.DELETE) {
            action.delete();
        } else {
            action.setStatus(Enums.EntityStatus.SYNCHRONIZED);
            action.save();
        }
    }

    public Enums.EntityAction getAction() {
        return action;
    }

    public void setAction(Enums.EntityAction action) {
        this.action = action;
    }

    public Enums.EntityStatus getStatus() {
        return status;
    }

    public void setStatus(Enums.EntityStatus status) {
        this.status = status;
    }

    public String getUid() {
        return Uid;
    }

    public void setUid(String uid) {
        this.Uid = uid;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

}
