/*
 * Persists a playlist through Sugar ORM and finds its songs with raw queries on the Song table
 * keyed by PLAY_LIST_ID. User playlists keep a sync status (NEW, UPDATE, DELETE, SYNCHRONIZED).
 * superSave, save and delete set that status so that later synchronization knows what to push. The
 * three Synchronize*SongTask runnables send this playlist's NEW, UPDATE and DELETE songs to the
 * server and store the uid and LastModification that come back. System playlists instead pull
 * their songs from the API through loadSystemSongs, either on a background thread or blocking
 * inside getSongs when nothing is cached. Static helpers query user playlists by status and
 * renumber their positions, and StartPlayPlaylist hands the song list to DataHolder and the music
 * service.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.TimeUtils;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayList extends SugarRecord {

    //region Fields

    public Enums.PlaylistType playListType;

    /**
     * Fetches the songs of a system playlist from the API endpoint for its category and stores
     * only the songs not already present locally. It makes a blocking network call, so it runs on
     * its own thread, either from LoadSongsAsync or from getSongs.
     */
    @Ignore
    public Runnable loadSystemSongs = new Runnable() {

        @Override
        public void run() {

            try {
                // NONE means no SystemPlayList has this playlist's uid, so there is no endpoint to
                // ask.
                Enums.DataResourceType resourceType = GetCategoryType();
                if (resourceType == Enums.DataResourceType.NONE) return;

                String requestURL = "";
                // Categories other than these four leave the URL empty, and the check below then
                // returns without a request.
                switch (resourceType) {
                    case SEARCH:
                        requestURL = UrlHelper.getApiV2SearchPath(DataHolder.getAppContext());
                        break;
                    case GENRE:
                        requestURL = UrlHelper.getApiV2GenresPath(DataHolder.getAppContext());
                        break;
                    case TRENDING:
                        requestURL = UrlHelper.getApiV2TrendingPath(DataHolder.getAppContext());
                        break;
                    case MOOD:
                        requestURL = UrlHelper.getApiV2MoodsPath(DataHolder.getAppContext());
                        break;
                }

                if (requestURL.isEmpty()) return;

                // The playlist uid goes into the path. For uid "abc" the request is the category
                // base path followed by "playlists/abc?basic=false".
                requestURL += "playlists/" + getUid() + "?basic=false";

                String data = RequestMaker.makeServiceCall(requestURL, Enums.Verbs.GET, null, DataHolder.getAppContext());

                List<Song> loadedSongs = ApiParser.ParseSongsResultFromApi(data, DataHolder.getAppContext());

                List<Song> tracksToInsert = new ArrayList<>();

                // getAllSongs has no status filter, so rows already marked DELETE also count as
                // present. Song.IsContainsOn decides what counts as a match.
                List<Song> currentTracks = getAllSongs();

                for (Song track : loadedSongs) {

                    if (!track.IsContainsOn(currentTracks)) {
                        // Setting the playlist id makes the new rows show up in this playlist's
                        // PLAY_LIST_ID queries.
                        track.setPlayListId(getId());

                        tracksToInsert.add(track);
                    }
                }

                // All new rows are written in one transaction. An empty list is passed as well.
                SugarRecord.saveInTx(tracksToInsert);

            }catch (TimeoutException e){e.printStackTrace();}
        }
    };

    /**
     * Starts as NEW. The status queries such as getNewPlayLists select rows by this value.
     */
    public Enums.EntityStatus status = Enums.EntityStatus.NEW;

    /**
     * Lazily filled cache for GetCategoryType. It is not stored, so each loaded instance looks its
     * category up again.
     */
    @Ignore
    public Enums.DataResourceType categoryType = null;

    /**
     * Sends every song of this playlist whose status is NEW to the server in one POST. The
     * response array is read back by index, and the i-th response object updates the i-th song
     * that was sent.
     */
    @Ignore
    public Runnable SynchronizeNewSongTask = new Runnable() {
        @Override
        public void run() {
            List<Song> songsToSync = PlayList.this.getNewSongs();

            if(songsToSync.size() == 0)
                return;

            // Each element has the form {Uid, Position, Song:{SongType, ResourceUniqueId,
            // ArtistName, SongName, DurationInSeconds, CoverUrl, StreamUrl, SongUrl,
            // UploaderUrl}}.
            JSONArray jsArray = new JSONArray();

            for (Song song: songsToSync
                    ) {
                try {

                    JSONObject loadSongObj = new JSONObject();

                    loadSongObj.put("Uid", song.getUid());
                    loadSongObj.put("Position", song.getPosition());

                    JSONObject innerSong = new JSONObject();

                    innerSong.put("SongType", String.valueOf(Enums.SongType.SoundCloudSong));

                    innerSong.put("ResourceUniqueId", String.valueOf(song.getSoundCloudId()));

                    innerSong.put("ArtistName", "");
                    innerSong.put("SongName", song.getClearTitle());
                    // The key asks for seconds, so the stored duration is scaled by
                    // TimeUtils.ONE_SECOND.
                    innerSong.put("DurationInSeconds", song.getDuration() / TimeUtils.ONE_SECOND);
                    innerSong.put("CoverUrl", song.getOriginalImage());
                    // The stream address is built from the song's SoundCloud id, not read from the
                    // song.
                    innerSong.put("StreamUrl", "https://api.soundcloud.com/tracks/" + song.getSoundCloudId() + "/stream");
                    innerSong.put("SongUrl", song.getTrackSoundCloudLink());
                    innerSong.put("UploaderUrl", song.getUserSoundCloudLink());

                    loadSongObj.put("Song", innerSong);

                    jsArray.put(loadSongObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Context context = DataHolder.getAppContext();
            String lastModification = "";

            try {
                // POST to the tracks path with this playlist's uid appended, so the new songs are
                // created under that playlist on the server.
                String result = RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(context) + getUid(), Enums.Verbs.POST, jsArray.toString(), context);

                if(!result.isEmpty()) {
                    JSONArray receivedArray = new JSONArray(result);

                    // The loop runs once per element sent. If the response array is shorter,
                    // getJSONObject throws a JSONException, the catch below takes it, and songs
                    // already handled keep their update.
                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject receivedObject = receivedArray.getJSONObject(i);

                        if (receivedObject != null) {
                            if (i < songsToSync.size()) {
                                Song item = songsToSync.get(i);

                                // The server's Uid replaces the local one. From then on the song
                                // passes the UID != '' filter of the update and delete queries.
                                item.setUid(receivedObject.getString("Uid"));
                                item.setLastModified(receivedObject.getString("LastModification"));

                                // Once the loop ends, this holds the LastModification of the last
                                // song that was matched.
                                lastModification = item.getLastModified();

                                item.setStatus(Enums.EntityStatus.SYNCHRONIZED);

                                item.baseSave();
                            } else break;
                        }
                    }
                }

                // The playlist takes the server timestamp and is saved with saveAfterSync, which
                // leaves its status as it is.
                if (!lastModification.isEmpty()) {
                    PlayList.this.setLastModified(lastModification);
                    PlayList.this.saveAfterSync();
                }

            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs even after a timeout or a JSON error. superSave recomputes the playlist
                // status from uid: NEW while uid is empty, UPDATE otherwise.
                PlayList.this.superSave();
            }
        }
    };

    /**
     * Same flow as SynchronizeNewSongTask, for songs with status UPDATE and a non-empty uid, sent
     * with PUT.
     */
    @Ignore
    public Runnable SynchronizeUpdateSongTask = new Runnable() {
        @Override
        public void run() {
            List<Song> songsToSync = PlayList.this.getUpdatedSongs();

            if (songsToSync.size() == 0)
                return;

            JSONArray jsArray = new JSONArray();

            for (Song song : songsToSync
                    ) {
                try {

                    JSONObject loadSongObj = new JSONObject();

                    loadSongObj.put("Uid", song.getUid());
                    loadSongObj.put("Position", song.getPosition());

                    JSONObject innerSong = new JSONObject();

                    innerSong.put("SongType", String.valueOf(Enums.SongType.SoundCloudSong));

                    innerSong.put("ResourceUniqueId", String.valueOf(song.getSoundCloudId()));

                    innerSong.put("ArtistName", "");
                    innerSong.put("SongName", song.getClearTitle());
                    innerSong.put("DurationInSeconds", song.getDuration() / TimeUtils.ONE_SECOND);
                    innerSong.put("CoverUrl", song.getOriginalImage());
                    innerSong.put("StreamUrl", "https://api.soundcloud.com/tracks/" + song.getSoundCloudId() + "/stream");
                    innerSong.put("SongUrl", song.getTrackSoundCloudLink());
                    innerSong.put("UploaderUrl", song.getUserSoundCloudLink());

                    loadSongObj.put("Song", innerSong);

                    jsArray.put(loadSongObj);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Context context = DataHolder.getAppContext();
            String lastModification = "";

            try {
                // Unlike the POST for new songs, the PUT goes to the bare tracks path with no
                // playlist uid appended.
                String result = RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(context), Enums.Verbs.PUT, jsArray.toString(), context);

                if (!result.isEmpty()) {
                    JSONArray receivedArray = new JSONArray(result);

                    for (int i = 0; i < jsArray.length(); i++) {
                        JSONObject receivedObject = receivedArray.getJSONObject(i);

                        if (receivedObject != null) {
                            if (i < songsToSync.size()) {
                                Song item = songsToSync.get(i);

                                item.setUid(receivedObject.getString("Uid"));
                                item.setLastModified(receivedObject.getString("LastModification"));

                                lastModification = item.getLastModified();

                                item.setStatus(Enums.EntityStatus.SYNCHRONIZED);

                                item.baseSave();
                            } else break;
                        }
                    }
                }

                if (!lastModification.isEmpty()) {
                    PlayList.this.setLastModified(lastModification);
                    PlayList.this.saveAfterSync();
                }

            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                PlayList.this.superSave();
            }

        }
    };

    /**
     * Sends one DELETE request per song whose status is DELETE and whose uid is non-empty. The
     * local row is removed only after the server answers that song.
     */
    @Ignore
    public Runnable SynchronizeDeleteSongTask = new Runnable() {
        @Override
        public void run() {
            List<Song> songsToSync = PlayList.this.getDeletedSongs();

            if (songsToSync.size() == 0)
                return;

            Context context = DataHolder.getAppContext();

            for (Song song : songsToSync
                    ) {
                try {

                    // The song's own server uid is appended to the tracks path. A timeout on one
                    // song is caught inside the loop, so the remaining songs are still tried.
                    String result = RequestMaker.makeServiceCall(UrlHelper.getApiTracksPath(context) + song.getUid(), Enums.Verbs.DELETE, "", context);

                    // An empty response leaves the row marked DELETE, so a later run tries it
                    // again.
                    if (result.isEmpty()) continue;

                    // Throws if the response is not a valid JSON object
                    new JSONObject(result);

                    // Runs only when the response parsed as a JSON object. A parse failure goes to
                    // the catch and keeps the row.
                    song.baseDelete(context);

                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    //endregion

    //region Constructors
    public PlayList() {
    }

    /**
     * Builds a local playlist that has never reached the server: uid and lastModified are empty
     * and status is NEW, so superSave keeps it NEW.
     */
    public PlayList(Long id, String name, int position, Enums.PlaylistType playListType) {
        this.id = id;
        this.name = name;
        this.position = position;
        lastModified = "";
        this.status = Enums.EntityStatus.NEW;
        uid = "";
        this.playListType = playListType;
    }

    //endregion

    //region Synchronize info fields

    //region Last modification

    /**
     * Время последней синхронизации плейлиста с сервером
     */
    public String lastModified;

    /**
     * The regular expression removes every run of characters other than digits, '-' and '?'. For
     * example "ab-1?c2" becomes "-1?2". lastModified must be non-null; the constructor sets it to
     * an empty string.
     */
    public String getLastModified() {
        // Keep only digits, '-' and '?'
        return lastModified.replaceAll("[^-?0-9]+","");
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    //endregion

    //region Uid

    /**
     * Уникальный идентификатор плейлиста на сервере.
     * Пустой, пока плейлист не синхронизирован с сервером.
     **/
    public String uid;

    /**
     * An empty uid marks a playlist the server has not created yet. superSave and
     * getUpdatedPlayLists/getDeletedPlayLists rely on that.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        uid = value;
    }

    //endregion

    //region Id

    public Long id;

    /**
     * A null id is replaced by -1 and kept. As a result, queries built with getId() on an unsaved
     * playlist read PLAY_LIST_ID = -1 rather than null.
     */
    @Override
    public Long getId() {

        if (id == null)
            id = -1L;

        return id;
    }

    //endregion

    //endregion

    //region Name

    public String name;

    /**
     * A null name is replaced by an empty string and kept, so callers such as findByName
     * comparisons and baseDelete can call string methods on the result.
     */
    public String getName() {

        if (name == null)
            name = "";

        return name;
    }

    public void setName(String value) {
        name = value;
    }

    //endregion

    //region Total duration
    public Long getTotalDuration() {
        // Sums the durations of the non-deleted songs. For a system playlist with nothing cached,
        // getSongs blocks on a network load first.
        long duration = 0L;

        for (Song song : getSongs())
            duration += song.getDuration();

        return duration;
    }

    public String getTotalDurationString() {
        // TimeUtils formats the summed duration for display.
        return TimeUtils.millisToNumbersStrung(getTotalDuration());
    }

    public String getCoverUrl() {
        // Picks the lowest-position, non-deleted song whose ORIGINAL_IMAGE is neither empty nor
        // the literal text 'null', and returns its small image. Returns an empty string when no
        // song qualifies.
        List<Song> songs = SugarRecord.findWithQuery(Song.class, String.format("Select * from Song where PLAY_LIST_ID = %s and ORIGINAL_IMAGE <> '' " +
                " and  ORIGINAL_IMAGE <> 'null' and STATUS != 'DELETE' ", getId()) + "Order by POSITION LIMIT 1");

        return songs.size() > 0 ? songs.get(0).getSmallImage() : "";
    }

    /**
     * Same selection as getCoverUrl, but returns the song's big image.
     */
    public String getBigCoverUrl() {
        List<Song> songs = SugarRecord.findWithQuery(Song.class, String.format("Select * from Song where PLAY_LIST_ID = %s and STATUS != 'DELETE' and" +
                " ORIGINAL_IMAGE <> ''" +
                " and  ORIGINAL_IMAGE <> 'null' ", getId()) + " Order by POSITION LIMIT 1");

        return songs.size() > 0 ? songs.get(0).getBigImage() : "";
    }
    //endregion

    //region Status

    /**
     * Статус плейлиста, используется при синхронизации.
     * Обновляется методом superSave().
     */
    public Enums.EntityStatus getStatus() {
        return status;
    }

    public void setStatus(Enums.EntityStatus status) {
        this.status = status;
    }

    /**
     * The result is cached in categoryType, including NONE. A SystemPlayList saved later is
     * therefore not picked up by this instance.
     */
    public Enums.DataResourceType GetCategoryType() {

        if (categoryType != null) return categoryType;

        SystemPlayList systemPlayList = getSystemPlaylist();

        if (systemPlayList == null)
            categoryType = Enums.DataResourceType.NONE;
        else
            categoryType = systemPlayList.GetCategoryType();

        return categoryType;
    }

    /**
     * Each call starts a new thread and returns at once. The caller is not told when the songs are
     * stored.
     */
    public void LoadSongsAsync() {
        Thread t = new Thread(loadSystemSongs);
        t.start();
    }

    //endregion

    //region Position
    public int position;

    //region getEntityPosition
    public int getPosition() {
        return position;
    }

    public void setPosition(int value) {
        position = value;
    }

    //endregion

    public static void RepairPositions() {

        // Renumbers the non-deleted user playlists 1..n in their current position order. For
        // example, positions 2, 5, 9 become 1, 2, 3. saveAfterSync keeps each status unchanged.
        List<PlayList> items = PlayList.GetAllByPositionAsc();

        for (int i = 1; i <= items.size(); i++) {

            PlayList currentItem = items.get(i - 1);

            currentItem.setPosition(i);

            currentItem.saveAfterSync();
        }

    }

    /**
     * The two indexes count from the top of a list sorted by position descending, and they are
     * first turned into ascending indexes. With 5 playlists, moving from 4 to 0 gives ascending 0
     * to 4. The moved playlist gets position 5 and the others at indexes 1..4 get positions 1..4,
     * so the moved one is now shown first. This assumes positions are 1..n.
     */
    public static void changeIndex(int fromPosition, int toPosition) {

        List<PlayList> items = PlayList.GetAllByPositionAsc();

        fromPosition = items.size() - fromPosition - 1;
        toPosition = items.size() - toPosition - 1;

        PlayList currentItem = items.get(fromPosition);

        currentItem.setPosition(toPosition + 1);

        // For a user playlist, save goes through superSave, so the moved playlist is marked NEW or
        // UPDATE for synchronization.
        currentItem.save();

        if (toPosition > fromPosition) {
            // Moving toward the end: each playlist between the old and new slot moves down one,
            // taking position i (its index plus 1, minus 1).
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                PlayList item = items.get(i);
                item.setPosition(i);
                item.superSave();
            }
        } else {
            // Moving toward the start: each playlist from the new slot up to the old one moves up
            // one, taking position i + 2 (its index plus 1, plus 1).
            for (int i = toPosition; i < fromPosition; i++) {
                PlayList item = items.get(i);
                item.setPosition(i + 2);
                item.superSave();
            }
        }

    }
    //endregion

    //region Methods

    public static List<PlayList> getNewPlayLists() {
        // Status is compared as its enum name. New playlists need no uid because the server has
        // not created them yet.
        return SugarRecord.find(PlayList.class, String.format("STATUS == '%s' and PLAY_LIST_TYPE == 'USER'", "NEW"));
    }

    public static List<PlayList> getUpdatedPlayLists() {
        // UPDATE and DELETE lists require a non-empty uid, because the server can only change a
        // playlist it already knows.
        return SugarRecord.find(PlayList.class, String.format("STATUS == '%s' and PLAY_LIST_TYPE == 'USER' and UID != ''", "UPDATE"));
    }

    public static List<PlayList> getDeletedPlayLists() {
        return SugarRecord.find(PlayList.class, String.format("STATUS == '%s' and PLAY_LIST_TYPE == 'USER' and UID != ''", "DELETE"));
    }

    public static List<PlayList> getNotSynchronized() {
        // Covers NEW, UPDATE and DELETE user playlists alike.
        return SugarRecord.find(PlayList.class, String.format("STATUS != '%s' and PLAY_LIST_TYPE == 'USER'", "SYNCHRONIZED"));
    }

    public static List<PlayList> getAllUserPlaylists() {
        // No status filter, so playlists marked DELETE are included.
        return SugarRecord.find(PlayList.class, String.format(" PLAY_LIST_TYPE == 'USER'"));
    }

    public static List<PlayList> GetAllByPositionAsc() {
        return SugarRecord.find(PlayList.class, String.format("STATUS != '%s' and PLAY_LIST_TYPE == 'USER' Order by POSITION", "DELETE"));
    }

    public static List<PlayList> GetAllUserPlaylistsByPositionDesc() {
        // Same set as GetAllByPositionAsc in reverse order. changeIndex expects its indexes to
        // refer to this order.
        return SugarRecord.find(PlayList.class, String.format("STATUS != '%s'  and PLAY_LIST_TYPE == 'USER' Order by POSITION desc", "DELETE"));
    }

    public static long CountUserPlaylists() {
        return SugarRecord.count(PlayList.class, "STATUS != 'DELETE' and PLAY_LIST_TYPE == 'USER'", null);
    }

    public static PlayList findByUid(String uid) {

        // Single quotes are doubled to escape them in the literal. String.valueOf turns a null uid
        // into the text "null", which is then searched for.
        List<PlayList> foundItems = SugarRecord.find(PlayList.class, String.format("UID = '%s' and STATUS != 'DELETE'", String.valueOf(uid).replace("'", "''")));

        return foundItems.size() > 0 ? foundItems.get(0) : null;
    }

    public static PlayList findByName(String name) {

        // Case-insensitive match, since the name is lower-cased on both sides. name must be
        // non-null.
        List<PlayList> foundItems = SugarRecord.find(PlayList.class, String.format("LOWER(name) = '%s' and STATUS != 'DELETE'", name.replace("'", "''").toLowerCase()));

        return foundItems.size() > 0 ? foundItems.get(0) : null;
    }

    /**
     * Deletes the playlist's songs and the playlist itself, then renumbers the remaining
     * non-deleted user playlists from 1. For a user playlist already synced, delete only marks it
     * DELETE, so it stays in the fetched list and is skipped by id.
     */
    public static void deleteAndUpdatePosition(int playListPosition, Context context, PlayList playList){

        List<PlayList> playlists = PlayList.GetAllByPositionAsc();
        List<Song> songs = playList.getSongs();

        for(Song song : songs){
            song.delete();
        }

        playList.delete();

        int index = 1;
        for(PlayList current : playlists){
            if(!current.getId().equals(playList.getId())){
                current.setPosition(index);
                current.saveAfterSync();
                ++index;
            }
        }
    }

    public static ArrayList<Song> getSongsById(long playListId) {
        ArrayList<Song> emptyList = new ArrayList<>();
        PlayList playList = SugarRecord.findById(PlayList.class, playListId);
        // An id with no matching playlist yields an empty sorted list instead of null.
        return Song.getSortedListByPosition(playList != null ? (ArrayList<Song>) playList.getSongs() : emptyList);
    }

    /**
     * метод,получающий список треков , которые ещё никогда не синхронизировались,
     *
     * @return - лист новых треков , которые нужно добавить на сервер.
     */
    public List<Song> getNewSongs() {
        // Unlike the update and delete queries, no uid is required, because new songs get their
        // uid from the server.
        return SugarRecord.find(Song.class, String.format("STATUS == '%s' and PLAY_LIST_ID ='%s'", "NEW", getId()));
    }

    public List<Song> getUpdatedSongs() {
        return SugarRecord.find(Song.class, String.format("STATUS == '%s' and UID != '' and PLAY_LIST_ID ='%s'", "UPDATE", getId()));
    }

    public List<Song> getDeletedSongs() {
        return SugarRecord.find(Song.class, String.format("STATUS == '%s' and UID != '' and PLAY_LIST_ID ='%s'", "DELETE", getId()));
    }

    public List<Song> getAllSongs()
    {
        // Returns every song row of the playlist, whatever its status.
        return SugarRecord.find(Song.class, String.format("PLAY_LIST_ID = %s",getId()));
    }

    public List<Song> getSongs() {
        return getSongs(false);
    }


    /**
     * With removeDuplicates set, a user playlist's songs that repeat a SoundCloud id are deleted
     * from storage, and only the lowest-position copy stays.
     */
    public List<Song> getSongs(boolean removeDuplicates) {

        List<Song> songList = new ArrayList<>();

        switch (getType()) {
            case USER:

                // User playlists keep their own order: non-deleted songs by POSITION.
                songList = SugarRecord.find(Song.class, String.format("STATUS != 'DELETE' and PLAY_LIST_ID = %s Order by POSITION", getId()));

                // Example: positions 1 (id 7), 2 (id 9), 3 (id 7). The song at position 3 is
                // deleted, and the list returned is positions 1 and 2.
                if (removeDuplicates) {

                    try {
                        // Duplicates (same SoundCloud id) beyond the first occurrence, by row id
                        Map<Long, Song> duplicates = new HashMap<>();
                        // First occurrence of each SoundCloud id
                        Map<Long, Song> firstCopies = new HashMap<>();

                        for (Song song : songList) {

                            Long soundCloudId = song.getSoundCloudId();

                            if (firstCopies.get(soundCloudId) == null)
                                firstCopies.put(soundCloudId, song);
                            else
                                duplicates.put(song.getId(), song);
                        }

                        if (duplicates.size() > 0) {

                            for (Song songToRemove : duplicates.values()) {
                                songToRemove.superDelete();
                            }

                            // HashMap values come back in no set order, which is why the kept
                            // songs are sorted by position again.
                            songList = new ArrayList<>(firstCopies.values());

                            Collections.sort(songList, new Comparator<Song>() {
                                @Override
                                public int compare(Song song1, Song song2) {
                                    return Integer.compare(song1.getPosition(), song2.getPosition());
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;

            case SYSTEM:

                String sql;

                // Trending playlists keep the server's order by POSITION. Other system playlists
                // show the most recently modified songs first.
                if (this.GetCategoryType() != Enums.DataResourceType.TRENDING) sql = String.format("STATUS != 'DELETE' and PLAY_LIST_ID = %s Order by LAST_MODIFIED desc", getId());
                else sql = String.format("STATUS != 'DELETE' and PLAY_LIST_ID = %s Order by POSITION", getId());

                songList = SugarRecord.find(Song.class, sql);

                // Nothing cached yet: load the songs from the server and wait for them
                if (songList == null || songList.size() == 0) {
                    // join makes this call block until the network load ends. The same query is
                    // then run again to read what loadSystemSongs stored.
                    Thread thread = new Thread(loadSystemSongs);
                    thread.start();
                    try {
                        thread.join();

                        songList = SugarRecord.find(Song.class, sql);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupted wait gives an empty list rather than a partial one.
                        songList = new ArrayList<>();
                    }
                }

                break;
        }


        // Any other playlist type returns the empty list created at the start.
        return songList;
    }

    public List<Song> getNotSyncedSongs() {

        // Covers NEW, UPDATE and DELETE songs.
        return SugarRecord.find(Song.class, String.format("STATUS != 'SYNCHRONIZED' and PLAY_LIST_ID = %s", getId()));

    }

    public long totalSongs() {
        // Counts non-deleted songs. addNewSong uses this count to place a new song at the end.
        return SugarRecord.count(Song.class, "PLAY_LIST_ID = ? and STATUS != 'DELETE'", new String[]{getId().toString()});
    }

    public SystemPlayList getSystemPlaylist() {
        // A system playlist shares its uid with the SystemPlayList record that holds its category.
        return SystemPlayList.FindByUID(getUid());
    }
    //endregion

    //region Secondary methods

    public boolean contains(Song song) {

        if (song == null)
            return false;

        // Matches by SoundCloud id among non-deleted songs, so a deleted copy of the same track
        // does not count. A null song gives false.
        List<Song> alreadyAddedSongs = SugarRecord.find(Song.class, String.format("STATUS != 'DELETE' and SOUND_CLOUD_ID = %s and PLAY_LIST_ID = %s", song.getSoundCloudId(), getId()));

        return alreadyAddedSongs.size() > 0;
    }

    public Song findSongBySoundCloudIdInCurrentPlayList(String soundCloudId) {
        // The id is quoted and has its single quotes doubled. A null id becomes the text "null".
        List<Song> alreadyAddedSongs = SugarRecord.find(Song.class,
                String.format("SOUND_CLOUD_ID = '%s' and STATUS != 'DELETE' and PLAY_LIST_ID = %s", String.valueOf(soundCloudId).replace("'", "''"), getId()));

        return alreadyAddedSongs.size() > 0 ? alreadyAddedSongs.get(0) : null;
    }

    public void addNewSong(Song song, Context context) {
        try {

            // The copy is placed after the last non-deleted song. With 4 songs it gets position 5.
            Song newSong = new Song(song.getId(), song.getSoundCloudId(), song.getClearTitle(), song.getOriginalImage(), (int) totalSongs() + 1,
                    getId(), song.getDuration(), song.getUserSoundCloudLink(), song.getTrackSoundCloudLink(), song.getPlaybackCount());

            newSong.superSave();

            // When this playlist is the one loaded in DataHolder, its track list is replaced so
            // the player sees the new song.
            if (DataHolder.getPlayListData() != null && DataHolder.getPlayListData().playLisId.equals(getId())) {

                DataHolder.getPlayListData().setTracks((ArrayList<Song>) this.getSongs());
            }



        } catch (Exception ex) {
        }

        // The broadcast is sent even when the save above threw, since the catch swallows every
        // exception.
        Intent intent = new Intent("update_tracks_action_occurred");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Removes the first song with the same SoundCloud id, passing Song.deleteAndUpdatePosition its
     * zero-based index (position minus 1) and a fresh PlayListData of this playlist.
     */
    public void removeSong(Song songForDeletion, Context context) {

        List<Song> songList = getSongs();

        for (int i = 0; i < songList.size(); i++) {

            Song song = songList.get(i);

            if (song.getSoundCloudId().equals(songForDeletion.getSoundCloudId())) {
                song.deleteAndUpdatePosition(
                        song.getPosition() - 1,
                        new PlayListData((ArrayList<Song>) getSongs(), getName(), getId()),
                        context);
                break;
            }
        }
    }

    /**
     * User playlists get their sync status recomputed by superSave. System playlists are stored as
     * they are. Returns the id that Sugar holds after the save.
     */
    @Override
    public long save() {

        if (getType() == Enums.PlaylistType.USER)
            superSave();
        else
            super.save();
        return super.getId();
    }

    /**
     * Stores the playlist without touching status. It is used after a server answer and when
     * renumbering, so those writes do not mark the playlist as changed.
     */
    public void saveAfterSync(){
        super.save();
    }

    /**
     * A user playlist that has reached the server is only marked DELETE and returns true. NEW user
     * playlists and system playlists are removed from storage at once.
     */
    @Override
    public boolean delete() {

        if (getType() == Enums.PlaylistType.USER && getStatus() != Enums.EntityStatus.NEW) {

            // Keep the record so the deletion can be synchronized with the server
            setStatus(Enums.EntityStatus.DELETE);
            super.save();

        } else
            return super.delete();
        return true;
    }

    /**
     * Removes the row for good. If playback is active, the music service's IsPng reports true, and
     * the loaded playlist has the same name (ignoring case), the player is paused and close/remove
     * broadcasts are sent.
     */
    public void baseDelete(Context context) {
        super.delete();
        if (DataHolder.getCurrentlyPlayed() != null && DataHolder.getPlayListData() != null
                && DataHolder.getMusicService() != null &&
                DataHolder.getMusicService().IsPng() && this.getName().toLowerCase().equals(DataHolder.getPlayListData().getName().toLowerCase())) {
            DataHolder.getMusicService().PausePlayer(true, false);

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));
        }
    }

    /**
     * Also turns a playlist marked DELETE back into NEW or UPDATE. For example, uid "" gives NEW
     * and uid "abc" gives UPDATE.
     */
    public void superSave() {

        /*
          Set the status manually. This hint will be used later in synchronization process
         */
        setStatus(getUid().isEmpty() ? Enums.EntityStatus.NEW : Enums.EntityStatus.UPDATE);

        super.save();
    }

    public Enums.PlaylistType getType() {
        return playListType;
    }

    public void setType(Enums.PlaylistType playListType) {
        this.playListType = playListType;
    }
    //endregion

    //region Player
    public void StartPlayPlaylist(boolean startRandomSong) {

        // Does nothing without a music service or when the playlist has no songs.
        if (DataHolder.getMusicService() == null) return;

        ArrayList<Song> songs = (ArrayList<Song>) this.getSongs();

        if (songs == null || songs.size() == 0)
            return;

        PlayListData data = new PlayListData(songs, this.getName(), this.getId());

        // The new playlist data is stored in DataHolder before the service is told which index to
        // play.
        DataHolder.setPlayListData(data);

        // Without a random start, index 0 plays the first song in getSongs order.
        int randomIndex = 0;

        // nextInt(n) picks from 0..n-1. If that is the song already playing and another song is in
        // the list, it starts over and draws again.
        if (startRandomSong) {

            int totalItems = data.getTracks().size();

            if (totalItems > 0) randomIndex = new Random().nextInt(totalItems);

            // Pick again if the random song is the one already playing and another song can be drawn
            if (DataHolder.getCurrentlyPlayed() != null && songs.size() > 1 && songs.get(randomIndex).getPath().equals(DataHolder.getCurrentlyPlayed().getPath())) {
                // This loop only checks that a different song exists. The recursive call then
                // reloads the songs, rebuilds the playlist data and draws a new index.
                for (Song song : songs) {
                    if (!song.getPath().equals(DataHolder.getCurrentlyPlayed().getPath())) {
                        StartPlayPlaylist(true);
                        return;
                    }
                }
            }

        }

        // The chosen index refers to the list just stored in DataHolder.
        DataHolder.getMusicService().SongPicked(randomIndex);
    }
    //endregion
}
