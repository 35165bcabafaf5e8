/*
 * Persists a radio station as a Sugar ORM record and keeps its user actions in separate SyncAction
 * rows keyed by the station uid. Views build up as a pending count in a STATION_VIEWS action.
 * Likes move a STATION_LIKE action between NEW, DELETE and SYNCHRONIZED states, with a value of 0
 * or 1 that decides whether GetLikedStations lists the station. Genre listings go through the
 * ShoutcastGenreStation link rows, the share method puts the exposed fields into a short link
 * built asynchronously, and ConvertStationToSongEntity maps the station onto a Song. position and
 * currentlyPlayed are marked @Ignore, so they are not stored.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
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
import java.util.UUID;

public class ShoutcastStation extends SugarRecord {

    /**
     * Comma-separated stream sources, which GetSourcesArray splits without trimming.
     */
    @Expose
    public String sources;
    @Expose
    public Long views;
    @Expose
    public Long shoutcastId;
    @Expose
    public String mediaType;
    @Expose
    public String name;
    @Expose
    public int Listeners;
    @Expose
    public int bitRate;
    @Expose
    public String uid;
    @Expose
    public String image;
    @Expose
    public String lastModified;
    @Expose
    public Long likes;
    /**
     * Not stored in the table and not exposed to Gson; ConvertStationToSongEntity copies it into
     * the Song.
     */
    @Ignore
    public int position;
    @Ignore
    public String currentlyPlayed;

    /**
     * With no network the callback runs at once with an empty link. Otherwise the link arrives
     * later through the listener, and when link creation reports an error only a toast is shown
     * and the callback does not run.
     */
    public void GenerateShareLink(Context context, ShareRunnable callback) {
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            if (callback != null) {
                callback.link = "";
                callback.run();
            }
            return;
        }

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        // Only @Expose fields are written, so position and currentlyPlayed never appear in the
        // shared JSON.
        String stationJson = gsonBuilder.create().toJson(this);

        String stationImage = this.getImage();
        // getImage already turns null into "", so the empty check is what selects the placeholder
        // under the API root.
        String shareImage = stationImage == null || stationImage.isEmpty() ? UrlHelper.getApiRoot() + "images/placeholder.png" : stationImage;

        BranchUniversalObject branchObject = new BranchUniversalObject();
        // The title is the share-title string resource formatted with the station name after
        // Utils.CapitalizeString.
        branchObject.c_4 = String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(this.getName()));
        branchObject.e = shareImage;
        branchObject.h = BranchUniversalObject.b_2.PUBLIC;
        branchObject.f_4.put("station_json", stationJson);

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.g = "playo";
        linkProperties.b = "android station";

        branchObject.generateShortUrl(context, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error != null) {
                    Utils.ShowToastMessage(context, error.getMessage());
                } else if (callback != null) {
                    // The last path segment of the short link is appended as the share key
                    String[] urlParts = url.split("/");
                    // Example: a short link "a/b/K1" becomes "a/b/K1?key=K1". String.split drops
                    // trailing empty parts, so a link made only of slashes yields no parts and an
                    // empty link is passed instead.
                    if (urlParts.length > 0) {
                        callback.link = url + "?key=" + urlParts[urlParts.length - 1];
                    } else {
                        callback.link = "";
                    }
                    callback.run();
                }
            }
        });
    }

    /**
     * Sugar ORM uses this no-argument constructor when it reads rows back.
     */
    public ShoutcastStation() {
    }

    /**
     * image, position and currentlyPlayed are left unset here; the listeners argument goes into
     * the Listeners field.
     */
    public ShoutcastStation(String name, String mediaType, Long shoutcastId, int bitRate, int listeners, String uid, String lastModified, Long likes, Long views, String sources) {
        this.name = name;
        this.mediaType = mediaType;
        this.shoutcastId = shoutcastId;
        this.bitRate = bitRate;
        this.Listeners = listeners;
        this.uid = uid;
        this.lastModified = lastModified;
        this.likes = likes;
        this.views = views;
        this.sources = sources;
    }

    public static List<SyncAction> AllViewsActions() {
        // Returns SyncAction rows, not stations: each STATION_VIEWS action whose pending count,
        // built up by IncreaseNumberOfViews, is above 0.
        return SugarRecord.find(SyncAction.class, "ACTION == 'STATION_VIEWS' and VALUE > 0");
    }

    public static void DeleteStationUnlikedActionsOnSynchronization(List<ShoutcastStation> stations) {

        List<String> stationUids = new ArrayList<>();

        // Double quotes inside the uid are doubled so the quoted value stays intact
        for (ShoutcastStation station : stations) {
            stationUids.add(String.format("\"%s\"", String.valueOf(station.getUid()).replace("\"", "\"\"")));
        }

        // Example: stations with uids A and B give UID not in ("A","B"), so every like action for
        // any other uid is removed; view actions are left untouched.
        SugarRecord.deleteAll(SyncAction.class, String.format("UID not in (%s) and ACTION = 'STATION_LIKE'", Utils.strJoin(stationUids, ",")));
    }

    public static List<ShoutcastStation> GetLikedStations() {
        // The inner join lists only stations that have a local row and an active like (status not
        // DELETE, value 0), newest action first by its id.
        return SugarRecord.findWithQuery(ShoutcastStation.class, "select SHOUTCAST_STATION.* from SHOUTCAST_STATION inner join SYNC_ACTION on SHOUTCAST_STATION.UID = SYNC_ACTION.UID where SYNC_ACTION.ACTION = 'STATION_LIKE' and SYNC_ACTION.STATUS != 'DELETE' and SYNC_ACTION.VALUE = 0 order by SYNC_ACTION.ID desc");
    }

    public static ShoutcastStation GetStationByUid(String stationUid) {
        // A null uid is searched as the text "null"; when several rows match, the first one wins.
        List<ShoutcastStation> stations = SugarRecord.find(ShoutcastStation.class, "UID == ?", String.valueOf(stationUid));

        if (stations != null && stations.size() > 0) {
            return stations.get(0);
        }

        return null;
    }

    public static List<ShoutcastStation> GetStationsByGenreUid(String genreUid, boolean sortByLastModified) {

        String orderByColumn = !sortByLastModified ? DataHolder.getRadioStationsOrderByString() : "LAST_MODIFIED";
        String orderByDirection = orderByColumn == "NAME" ? "ASC" : "DESC";

        // The lookup takes two steps: load the link rows for the genre, then fetch the stations
        // whose uid is in that list. Link rows with no matching station drop out, and a uid linked
        // twice still returns one station.
        List<ShoutcastGenreStation> genreStations = SugarRecord.find(ShoutcastGenreStation.class, "GENRE_UID == ?", String.valueOf(genreUid));

        List<String> stationUids = new ArrayList<>();

        // Double quotes inside the uid are doubled so the quoted value stays intact
        for (ShoutcastGenreStation genreStation : genreStations) {
            stationUids.add(String.format("\"%s\"", String.valueOf(genreStation.getStationUid()).replace("\"", "\"\"")));
        }

        // The order column and direction are formatted straight into the SQL after the uid list.
        return SugarRecord.find(ShoutcastStation.class, String.format("UID in (%s) ORDER BY %s %s", Utils.strJoin(stationUids, ","), orderByColumn, orderByDirection));
    }

    public Song ConvertStationToSongEntity(String sourceUrl) {
        Song entitySong = new Song();

        entitySong.setRadioType();
        entitySong.setTitle(this.getName());
        entitySong.setUid(this.getUid());
        entitySong.setPath(sourceUrl);
        entitySong.setDuration(0L);
        entitySong.setOriginalImage(this.getImage());
        // Replaces each "large.jpg" in the image URL with "t300x300.jpg", so "x-large.jpg" becomes
        // "x-t300x300.jpg"; an image without that text is used as is, and getImage never returns
        // null here.
        entitySong.setBigImage(this.getImage().replace("large.jpg", "t300x300.jpg"));
        entitySong.setSmallImage(this.getImage());
        entitySong.setOriginalImage(this.getImage());
        entitySong.setPosition(this.getPosition());
        entitySong.setSoundCloudId(this.getShoutcastId());

        return entitySong;
    }

    public String[] GetSourcesArray() {
        // null gives an empty array, but an empty string gives one empty element; "a, b" keeps the
        // leading space in " b".
        if (sources == null)
            return new String[]{};

        return sources.split(",");
    }

    public void IncreaseNumberOfViews() {

        // The first view creates a NEW action with count 1; each later view adds 1 to the stored
        // count (2 becomes 3) and leaves the status as it was.
        SyncAction viewsUpdate = SyncAction.FindStationViewsActionByUid(this.getUid());

        if (viewsUpdate == null) {
            viewsUpdate = new SyncAction(this.getUid(), Enums.EntityAction.STATION_VIEWS, Enums.EntityStatus.NEW, 1L);
        } else {
            viewsUpdate.setValue(viewsUpdate.getValue() + 1L);
        }

        viewsUpdate.save();
    }

    public boolean IsLiked() {
        return SyncAction.CheckIfStationLiked(this.getUid());
    }

    /**
     * Records like state as already synchronized: value 1 when true, for a like the server lists
     * as removed (hidden from the liked list), and 0 otherwise, for an active like, which
     * GetLikedStations lists. The likes counter is left as it is.
     */
    public void SetBaseLiked(boolean isLiked) {

        // An existing like action is reused, and a local NEW or DELETE state is overwritten with
        // SYNCHRONIZED and the given value.
        SyncAction actionToUpdate = SyncAction.FindStationLikeActionByUid(this.getUid());

        if (actionToUpdate == null) {
            actionToUpdate = new SyncAction(this.getUid(), Enums.EntityAction.STATION_LIKE, Enums.EntityStatus.SYNCHRONIZED, isLiked ? 1L : 0L);
        } else {
            actionToUpdate.setValue(isLiked ? 1L : 0L);
            actionToUpdate.setStatus(Enums.EntityStatus.SYNCHRONIZED);
        }

        actionToUpdate.save();
    }

    public void SetIsLiked(boolean isLike) {

        // A station without a uid gets a random one before the lookup, so the like action has a
        // key; the save below writes the new uid.
        if (this.getUid() == null || this.getUid().isEmpty()) {
            this.setUid(UUID.randomUUID().toString());
        }

        SyncAction actionToUpdate = SyncAction.FindStationLikeActionByUid(this.getUid());

        // The likes counter changes and the station is saved on every call, even when the action
        // row is left as it is.
        if (isLike) {
            this.likes = this.likes + 1;
            this.save();

            // Like transitions: with no action, a NEW one with value 0 is created; NEW stays as
            // is; DELETE or SYNCHRONIZED becomes NEW and falls through to the value reset.
            if (actionToUpdate == null) {
                actionToUpdate = new SyncAction(this.getUid(), Enums.EntityAction.STATION_LIKE, Enums.EntityStatus.NEW, 0L);
                actionToUpdate.save();
                return;
            }

            if (actionToUpdate.getStatus() == Enums.EntityStatus.NEW) {
                return;
            }

            actionToUpdate.setStatus(Enums.EntityStatus.NEW);
        } else {
            // The counter never goes below 0 on an unlike.
            if (this.likes > 0) {
                this.likes = this.likes - 1;
            }
            this.save();

            // Unlike transitions: with no action, a DELETE one is created; DELETE stays; NEW is
            // removed; SYNCHRONIZED becomes DELETE.
            if (actionToUpdate == null) {
                actionToUpdate = new SyncAction(this.getUid(), Enums.EntityAction.STATION_LIKE, Enums.EntityStatus.DELETE, 0L);
                actionToUpdate.save();
                return;
            }

            if (actionToUpdate.getStatus() == Enums.EntityStatus.DELETE) {
                return;
            }

            // A like that was never synchronized is simply dropped
            if (actionToUpdate.getStatus() == Enums.EntityStatus.NEW) {
                actionToUpdate.delete();
                return;
            }

            actionToUpdate.setStatus(Enums.EntityStatus.DELETE);
        }

        // Both fall-through paths reset the value to 0. A synchronized row with value 1, which
        // GetLikedStations hides, therefore becomes NEW with 0 on a like and is listed again.
        actionToUpdate.setValue(0L);

        actionToUpdate.save();
    }

    public void SetIsLikedWithEvent(boolean isLiked) {
        // A station never saved (id null or 0) is stored first so it has a row before the like is
        // recorded; SetIsLiked then saves it again.
        if (this.getId() == null || this.getId() == 0) {
            this.save();
        }

        this.SetIsLiked(isLiked);

        // Both broadcasts go out only after SetIsLiked has saved the station and its like action.
        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("stations_data_source_changed"));

        LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getCurrentlyPlayed() {
        // Never returns null; an unset value reads as an empty string.
        if (currentlyPlayed == null) {
            return "";
        }
        return currentlyPlayed;
    }

    public String getImage() {

        // Returning "" instead of null lets ConvertStationToSongEntity call replace on the image
        // without a null check.
        if (image == null) {
            return "";
        }

        return image;
    }

    public String getLastModified() {
        return lastModified;
    }

    public Long getLikes() {
        return likes;
    }

    public int getListeners() {
        return Listeners;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public Long getShoutcastId() {
        return shoutcastId;
    }

    public String getSources() {
        return sources;
    }

    public String getUid() {
        return uid;
    }

    public Long getViews() {
        return views;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setCurrentlyPlayed(String currentlyPlayed) {
        // null is stored as "" and other values are trimmed, so "  Song - Artist  " becomes "Song
        // - Artist".
        if (currentlyPlayed == null) {
            currentlyPlayed = "";
        }

        this.currentlyPlayed = currentlyPlayed.trim();
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLikes(Long likes) {
        this.likes = likes;
    }

    public void setListeners(int listeners) {
        Listeners = listeners;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setShoutcastId(Long shoutcastId) {
        this.shoutcastId = shoutcastId;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setViews(Long views) {
        this.views = views;
    }
}
