/*
 * Pushes queued local changes to a remote API and pulls server state back into the local Sugar ORM
 * tables. Most jobs are public Runnable fields that build a JSON body, call RequestMaker and write
 * the reply back. Upload, Download and ParseAppSettingsAndWait start them on new threads. Upload
 * and Download hold the shared lock, so a push and a pull through one instance never overlap.
 * Batched uploads match the server's reply to local rows by array index, so reply element i is
 * taken to describe the i-th item sent. ParseAppSettingsAndWait refreshes catalog data at most
 * once per 1800 seconds and clears that timestamp on failure so the next call retries.
 */
package com.belbefen.music.playrv1.Common;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SoundCloudKey;
import com.belbefen.music.playrv1.Entities.SyncAction;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiSynchronizer {
    /**
     * Upload and Download both synchronize on this monitor; ParseAppSettingsAndWait and the
     * Runnables do not take it.
     */
    public Object lock = new Object();
    /**
     * Set once by the constructor and passed to every UrlHelper, RequestMaker and DataHolder call
     * below.
     */
    public Context mContext;

    /**
     * Download calls this from its finally block, so the listener for this local action also hears
     * about interrupted pulls. It is not sent when Download returns early for lack of network.
     */
    private void callCloseSplashEvent() {
        Intent intent = new Intent("close_splash_event");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public Runnable synchronizeBlockedStringsView = new Runnable() {
        @Override
        public void run() {
            String result = "";
            try {
                // The raw reply body goes to DataHolder unparsed; on a timeout
                // SetBlockedStringsArray is never called.
                result = RequestMaker.makeServiceCall(UrlHelper.getBlockedTermsPath(mContext), Enums.Verbs.GET, null, mContext);
                DataHolder.SetBlockedStringsArray(result, mContext);

            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends the pending station view counts as one array of {Uid, Views} objects, then deletes
     * each SyncAction that the reply confirms, so confirmed counts are not sent again.
     */
    public Runnable synchronizeStationsViews = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            // With nothing queued, no request is made.
            List<SyncAction> actions = ShoutcastStation.AllViewsActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                item = new JSONObject();
                try {
                    item.put("Uid", action.getUid());
                    item.put("Views", action.getValue());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String response = RequestMaker.makeServiceCall(UrlHelper.getApiStationsViewsPath(mContext), Enums.Verbs.POST, entityJsonList.toString(), mContext);
                // An empty reply deletes nothing, so every action stays queued for the next run.
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    // Matching is positional. With three actions sent and a three-element reply,
                    // actions 0, 1 and 2 are deleted in that order. A shorter reply makes
                    // getJSONObject throw JSONException, which ends the loop; deletions already
                    // made stay.
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            // Keeps the index within the action list even if the payload and the
                            // list differ in length.
                            if (i >= actions.size())
                                break;

                            actions.get(i).delete();
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same flow as the station view job, but the actions come from SystemPlayList and go to the
     * playlist views path.
     */
    public Runnable synchronizePlaylistViews = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<SyncAction> actions = SystemPlayList.AllViewsActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                item = new JSONObject();
                try {
                    item.put("Uid", action.getUid());
                    item.put("Views", action.getValue());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String response = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsViewsPath(mContext), Enums.Verbs.POST, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= actions.size())
                                break;

                            actions.get(i).delete();
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uploads new playlist likes by Uid only. Confirmed actions are marked with
     * setPlaylistLikeSynchronized instead of being deleted.
     */
    public Runnable synchronizePlaylistsNewLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<SyncAction> actions = SyncAction.FindNewPlaylistsLikeActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                item = new JSONObject();
                try {
                    item.put("Uid", action.getUid());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String response = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext), Enums.Verbs.POST, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= actions.size())
                                break;

                            // Marks by the action's Uid, taken from the action at the same index
                            // as the reply element.
                            SyncAction.setPlaylistLikeSynchronized(actions.get(i).getUid());
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Unlike the playlist version, each like is sent as the full station record looked up from
     * local storage, with the fields named below.
     */
    public Runnable synchronizeStationsNewLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<SyncAction> actions = SyncAction.FindNewStationsLikeActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                // Each queued action's Uid is resolved to its stored ShoutcastStation before the
                // item is built.
                ShoutcastStation station = ShoutcastStation.GetStationByUid(action.getUid());
                item = new JSONObject();
                try {
                    item.put("Uid", station.getUid());
                    item.put("Name", station.getName());
                    item.put("MediaType", station.getMediaType());
                    item.put("Image", station.getImage());
                    item.put("ShoutcstId", station.getShoutcastId());
                    item.put("BitRate", station.getBitRate());
                    item.put("Listeners", station.getListeners());
                    // "Likes" is sent as the constant 1, not the station's stored like count.
                    item.put("Likes", 1);
                    item.put("Views", station.getViews());
                    item.put("Sources", station.getSources());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String response = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext), Enums.Verbs.POST, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= actions.size())
                                break;

                            SyncAction.setStationLikeSynchronized(actions.get(i).getUid());
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * POSTs every new playlist as {Uid, Name, Position}. The reply at the same index supplies the
     * server's Uid and LastModification, which are written onto that local playlist.
     */
    public Runnable synchronizeNewPlayListsTask = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<PlayList> newEntityList = PlayList.getNewPlayLists();
            if (newEntityList.size() == 0)
                return;

            for (PlayList entity : newEntityList) {
                item = new JSONObject();
                try {
                    item.put("Uid", entity.getUid());
                    item.put("Name", entity.getName());
                    item.put("Position", entity.getPosition());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                String response = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext), Enums.Verbs.POST, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= newEntityList.size())
                                break;

                            PlayList localPlayList = newEntityList.get(i);
                            // If the reply element lacks "Uid" or "LastModification", getString
                            // throws JSONException and the loop stops; playlists already saved
                            // keep their update.
                            localPlayList.setUid(it.getString("Uid"));
                            localPlayList.setLastModified(it.getString("LastModification"));
                            // The status moves to SYNCHRONIZED before the save, so the saved row
                            // carries the new state.
                            localPlayList.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                            localPlayList.saveAfterSync();
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same payload and reply handling as the new-playlist job, but sent with PUT for playlists
     * that getUpdatedPlayLists returns.
     */
    public Runnable synchronizeUpdatePlayListsTask = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<PlayList> updatedPlayLists = PlayList.getUpdatedPlayLists();
            if (updatedPlayLists.size() == 0)
                return;


            for (PlayList entity : updatedPlayLists) {
                item = new JSONObject();
                try {
                    item.put("Uid", entity.getUid());
                    item.put("Name", entity.getName());
                    item.put("Position", entity.getPosition());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            try {
                // PUT goes to the same path the new-playlist job POSTs to; only the verb differs.
                String response = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext), Enums.Verbs.PUT, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= updatedPlayLists.size())
                                break;

                            PlayList localPlayList = updatedPlayLists.get(i);
                            localPlayList.setUid(it.getString("Uid"));
                            localPlayList.setLastModified(it.getString("LastModification"));
                            localPlayList.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                            localPlayList.saveAfterSync();
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same body shape and path as the new-playlist-likes job, sent with PUT; confirmed actions are
     * marked synchronized the same way.
     */
    public Runnable synchronizePlaylistsHideLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<SyncAction> actions = SyncAction.FindAllPlaylistsHideLikeActions();

            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                item = new JSONObject();
                try {
                    item.put("Uid", action.getUid());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // PUT on the likes path, where new likes use POST.
                String response = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext), Enums.Verbs.PUT, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= actions.size())
                                break;

                            SyncAction.setPlaylistLikeSynchronized(actions.get(i).getUid());
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the same full station records as the new-station-likes job, with Likes fixed at 1,
     * and sends them with PUT.
     */
    public Runnable synchronizeStationsHideLikesTask = new Runnable() {
        @Override
        public void run() {
            JSONObject item;
            JSONArray entityJsonList = new JSONArray();
            List<SyncAction> actions = SyncAction.FindAllStationHideLikeActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                ShoutcastStation station = ShoutcastStation.GetStationByUid(action.getUid());
                item = new JSONObject();
                try {
                    item.put("Uid", station.getUid());
                    item.put("Name", station.getName());
                    item.put("MediaType", station.getMediaType());
                    item.put("Image", station.getImage());
                    item.put("ShoutcstId", station.getShoutcastId());
                    item.put("BitRate", station.getBitRate());
                    item.put("Listeners", station.getListeners());
                    item.put("Likes", 1);
                    item.put("Views", station.getViews());
                    item.put("Sources", station.getSources());
                    entityJsonList.put(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // PUT on the station likes path; reply handling matches the POST job.
                String response = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext), Enums.Verbs.PUT, entityJsonList.toString(), mContext);
                if (!response.isEmpty()) {
                    JSONArray respones = new JSONArray(response);
                    JSONObject it;
                    for (int i = 0; i < entityJsonList.length(); i++) {
                        it = respones.getJSONObject(i);
                        if (it != null) {
                            if (i >= actions.size())
                                break;

                            SyncAction.setStationLikeSynchronized(actions.get(i).getUid());
                        }
                    }
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Removes station likes one request at a time. The DELETE URL ends in the station's
     * ShoutcastId, not the action's Uid. Each request has its own try, so a timeout on one action
     * does not stop the rest.
     */
    public Runnable synchronizeStationsDeleteLikesTask = new Runnable() {
        @Override
        public void run() {
            List<SyncAction> actions = SyncAction.FindAllStationUnLikeActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                ShoutcastStation station = ShoutcastStation.GetStationByUid(action.getUid());

                try {
                    // The empty string is passed as the request body for DELETE.
                    String response = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext) + station.getShoutcastId(), Enums.Verbs.DELETE, "", mContext);
                    if (!response.isEmpty()) {
                        // Parsing only validates the response
                        new JSONObject(response);
                        // The action is marked only after the reply parses as a JSON object; a
                        // JSONException leaves it queued.
                        SyncAction.setStationLikeSynchronized(action.getUid());
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Same per-action DELETE loop as the station version, but the URL ends in the action's own
     * Uid.
     */
    public Runnable synchronizePlaylistsDeleteLikesTask = new Runnable() {
        @Override
        public void run() {
            List<SyncAction> actions = SyncAction.FindAllPlaylistsUnLikeActions();
            if(actions.size() == 0)
                return;

            for (SyncAction action : actions) {
                try {
                    // The Uid is appended directly to the likes path with no separator.
                    String response = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext) + action.getUid(), Enums.Verbs.DELETE, "", mContext);
                    if (!response.isEmpty()) {
                        new JSONObject(response);
                        SyncAction.setPlaylistLikeSynchronized(action.getUid());
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Sends one DELETE per playlist marked deleted locally. The local row is removed only after
     * the reply parses as a JSON object, so failed deletes are retried by the next Upload.
     */
    public Runnable synchronizeDeletePlayListsTask = new Runnable() {
        @Override
        public void run() {
            List<PlayList> deletedPlayLists = PlayList.getDeletedPlayLists();
            if (deletedPlayLists.size() == 0)
                return;

            for (PlayList entity : deletedPlayLists) {
                try {
                    String response = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext) + entity.getUid(), Enums.Verbs.DELETE, "", mContext);
                    if (!response.isEmpty()) {
                        new JSONObject(response);
                        // Local deletion happens after the server confirms, which keeps the
                        // playlist listed by getDeletedPlayLists until then.
                        entity.baseDelete(mContext);
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Pulls server state in four stages: playlists and their songs, removal of local playlists the
     * server no longer lists, then playlist likes, then station likes. Any empty reply from a
     * stage returns and skips the stages after it.
     */
    public Runnable synchronizeChanges = new Runnable() {
        @Override
        public void run() {
            try {
                // The list reply carries a Uid and LastModification per playlist; full detail is
                // fetched per playlist below.
                String response = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext), Enums.Verbs.GET, "", mContext);
                if (response.isEmpty())
                    return;

                JSONArray responses;
                try {
                    // A list that does not parse ends the pull before any local change.
                    responses = new JSONArray(response);
                } catch (JSONException e) {
                    return;
                }

                // Full detail is fetched only for playlists missing locally or whose stored
                // LastModified differs from the server value.
                for (int i = 0; i < responses.length(); i++) {
                    JSONObject item = responses.getJSONObject(i);

                    String uid = item.getString("Uid");
                    // Runs of characters other than digits, '-' and '?' are stripped, and the
                    // equality test below compares the stored value against this stripped string.
                    String lastModification = item.getString("LastModification").replaceAll("[^-?0-9]+", "");
                    PlayList find = PlayList.findByUid(uid);

                    if (find != null) {
                        if (find.getLastModified().equals(lastModification))
                            continue;
                    }

                    // "?basic=false" asks for the detailed form, whose body also holds the
                    // "PlaylistSongsList" array parsed below.
                    response = RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(mContext) + uid + "?basic=false", Enums.Verbs.GET, "", mContext);

                    if (response.isEmpty()) {
                        // An empty detail reply ends this loop, but the removal pass and the likes
                        // stages still run.
                        break;
                    }
                    PlayList playList = ApiParser.ParsePlayList(new JSONObject(response));
                    // A null parse returns from run entirely, skipping removals, likes and the
                    // position repair.
                    if (playList == null)
                        return;

                    playList.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                    // A new playlist is saved, then read back by Uid so its local id can be set as
                    // the playlist id of every song in the reply.
                    if (find == null) {
                        playList.saveAfterSync();
                        // The re-read gives the local row id that each song needs.
                        find = PlayList.findByUid(uid);

                        List<Song> songs = ApiParser.ParseSongs(new JSONObject(response).getJSONArray("PlaylistSongsList"));

                        for (Song song : songs) {
                            song.setPlayListId(find.getId());
                            song.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                            song.baseSave();
                        }
                    } else {
                        // Reusing the stored id makes the save overwrite the existing row instead
                        // of adding a second one.
                        playList.setId(find.getId());
                        playList.saveAfterSync();

                        List<Song> songs = ApiParser.ParseSongs(new JSONObject(response).getJSONArray("PlaylistSongsList"));
                        Song storedSong;
                        find = PlayList.findByUid(uid);
                        // A song whose stored LastModified matches is skipped. A changed song
                        // reuses the stored id, and an unknown Uid is saved as a new row.
                        for (Song song : songs) {
                            storedSong = Song.findByUid(song.getUid());
                            if (storedSong != null) {
                                if (storedSong.getLastModified().equals(song.getLastModified())) {
                                    continue;
                                } else {
                                    song.setId(storedSong.getId());
                                }
                            }

                            song.setStatus(Enums.EntityStatus.SYNCHRONIZED);
                            song.setPlayListId(find.getId());
                            song.baseSave();
                        }

                        // Removes local songs that have a non-empty Uid missing from the server's
                        // list. With server songs {a, b} and local songs {a, c, ""}, only c is
                        // deleted; a song with an empty Uid is kept.
                        if(find != null){
                            List<Song> localSongs = find.getSongs();
                            List<String> uids = new ArrayList<String>();
                            for (Song song : songs) {
                                uids.add(song.getUid());
                            }

                            for (Song localSong: localSongs) {
                                // Songs without a Uid are never deleted here.
                                if(!localSong.getUid().isEmpty()){
                                    if(!uids.contains(localSong.getUid())){
                                        localSong.baseDelete(mContext);
                                    }
                                }
                            }
                        }
                    }
                }

                // Collects the non-empty Uids of local user playlists. Every Uid the server listed
                // is then removed, so the ones left are playlists the server no longer has.
                List<String> localUids = new ArrayList<>();
                for (PlayList item : PlayList.GetAllUserPlaylistsByPositionDesc()) {
                    if(!item.getUid().isEmpty()){
                        localUids.add(item.getUid());
                    }
                }

                // With local {p1, p2, p3} and server {p1, p3}, only p2 remains, and it is deleted
                // below with all of its songs.
                for (int i = 0; i < responses.length(); i++) {
                    JSONObject item = responses.getJSONObject(i);
                    String uid = item.getString("Uid");

                    if(localUids.contains(uid)){
                        localUids.remove(uid);
                    }
                }

                // Songs are removed with superDelete before the playlist itself goes through
                // baseDelete.
                for (String uid : localUids) {
                    PlayList item = PlayList.findByUid(uid);
                    if(item != null){
                        List<Song> songs = item.getSongs();
                        if(songs != null && songs.size() > 0){
                            for (Song song: songs) {
                                song.superDelete();
                            }
                        }
                    }

                    item.baseDelete(mContext);
                }

                // The playlist stage is complete, so the restore flag is cleared here, before the
                // likes stages that may still return early.
                DataHolder.SetIsRestoreDataNeeded(mContext, false);
                // Renumbering runs on its own thread and is not joined, so it can overlap with the
                // likes stages below and outlast this Runnable.
                new Thread(repairPositions).start();

                //likes
                response = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext), Enums.Verbs.GET, "", mContext);
                if (response.isEmpty())
                    return;

                // For each liked playlist on the server: a known one gets setBaseLiked(false); an
                // unknown one is saved together with its PlayList and then gets
                // setBaseLiked(false).
                List<SystemPlayList> activeLikes = ApiParser.ParseSystemPlaylists(new JSONArray(response));
                for (SystemPlayList systemPlayList : activeLikes) {
                    SystemPlayList find = SystemPlayList.FindByUID(systemPlayList.getUid());
                    if(find != null){
                        find.setBaseLiked(false);
                        continue;
                    }

                    systemPlayList.save();
                    systemPlayList.getPlayList().save();
                    systemPlayList.setBaseLiked(false);
                }

                // The "removed" list is handled the same way, but with setBaseLiked(true).
                response = RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(mContext) + "removed", Enums.Verbs.GET, "", mContext);
                if (response.isEmpty())
                    return;

                List<SystemPlayList> removedLikes = ApiParser.ParseSystemPlaylists(new JSONArray(response));
                for (SystemPlayList systemPlayList : removedLikes) {
                    SystemPlayList find = SystemPlayList.FindByUID(systemPlayList.getUid());
                    if(find != null){
                        find.setBaseLiked(true);
                        continue;
                    }

                    systemPlayList.save();
                    systemPlayList.getPlayList().save();
                    systemPlayList.setBaseLiked(true);
                }

                // Both lists are passed together so local unlike actions can be reconciled against
                // every playlist the server reported.
                List<SystemPlayList> update = new ArrayList<>();
                update.addAll(activeLikes);
                update.addAll(removedLikes);

                SystemPlayList.DeletePlaylistUnlikedActionsOnSynchronization(update);

                // Station likes follow the same active-then-removed pattern, with
                // SetBaseLiked(false) for active likes and true for removed ones.
                response = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext), Enums.Verbs.GET, "", mContext);
                if (response.isEmpty())
                    return;

                List<ShoutcastStation> stationActiveLikes = ApiParser.ParseStations(new JSONArray(response));
                for (ShoutcastStation station : stationActiveLikes) {
                    ShoutcastStation find = ShoutcastStation.GetStationByUid(station.getUid());
                    if(find != null){
                        find.SetBaseLiked(false);
                        continue;
                    }

                    station.save();
                    station.SetBaseLiked(false);
                }

                // Appending "removed" to the station likes path gives the removed-likes list.
                response = RequestMaker.makeServiceCall(UrlHelper.getStationsLikesPath(mContext) + "removed", Enums.Verbs.GET, "", mContext);
                if (response.isEmpty())
                    return;

                List<ShoutcastStation> stationRemovedLikes = ApiParser.ParseStations(new JSONArray(response));
                for (ShoutcastStation station : stationRemovedLikes) {
                    ShoutcastStation find = ShoutcastStation.GetStationByUid(station.getUid());
                    if(find != null){
                        find.SetBaseLiked(true);
                        continue;
                    }

                    station.save();
                    station.SetBaseLiked(true);
                }

                List<ShoutcastStation> stationUpdate = new ArrayList<>();
                stationUpdate.addAll(stationActiveLikes);
                stationUpdate.addAll(stationRemovedLikes);
                ShoutcastStation.DeleteStationUnlikedActionsOnSynchronization(stationUpdate);
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns at once, without sending the splash broadcast, when the network is unavailable.
     */
    public void Download() {
        if (!Utils.IsNetworkAvailable()) {
            return;
        }

        // The pull runs on a new thread, but join makes the caller block until it ends, so this
        // method is synchronous while it holds the lock.
        synchronized (lock) {
            Thread thread = new Thread(synchronizeChanges);
            try {
                thread.start();
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The broadcast is sent after the join, so the listener hears of it only once the
                // pull has ended or the wait was interrupted.
                callCloseSplashEvent();
            }
        }
    }

    /**
     * Fetches platform settings for this app version and device type. The key-list job then starts
     * unless parsing failed while keys are already stored. Parsed: the job starts. Not parsed with
     * zero keys: the job starts. Not parsed with keys present: return.
     */
    public Runnable parseSettingsJson = new Runnable() {
        @Override
        public void run() {
            String result;
            try {
                // The version name and the fixed deviceType value go in the query string.
                result = RequestMaker.makeServiceCall(UrlHelper.getApiPlatformsPath(mContext) + "?version=" + DataHolder.getVersionName(mContext) + "&deviceType=AndroidDevice", Enums.Verbs.GET, null, mContext);
                boolean parsed = Utils.ParsePlatforms(result, DataHolder.getAppContext());
                // Clearing the last run time lets the next ParseAppSettingsAndWait call run again
                // instead of waiting out the 1800-second window.
                if(!parsed)
                    DataHolder.ClearLastSynchronizerRunTime(mContext);

                // Without fresh settings, the stored keys are left as they are; with none stored,
                // the key fetch is still tried.
                if(!parsed && SoundCloudKey.GetTotal() != 0)
                    return;

                // This thread is not joined, so ParseAppSettingsAndWait can return before the keys
                // are saved.
                new Thread(parseSoundCloudIds).start();
            } catch (TimeoutException e) {
                e.printStackTrace();
                DataHolder.ClearLastSynchronizerRunTime(mContext);
            } catch (JSONException e) {
                e.printStackTrace();
                DataHolder.ClearLastSynchronizerRunTime(mContext);
            }
        }
    };

    /**
     * Replaces the stored SoundCloudKey rows with the server list.
     */
    public Runnable parseSoundCloudIds = new Runnable() {
        @Override
        public void run() {
            String resturl = UrlHelper.getApiSoundCloudAllKeysPath(mContext);

            NetworkResultWithCode result;
            try {
                result = RequestMaker.makeServiceCallWithStatus(resturl, Enums.Verbs.GET, null, mContext);

                // Only a 200 reply is used; any other code keeps the stored keys.
                if (result.getCode() != 200)
                    return;

                List<SoundCloudKey> entities = ApiParser.ParseSoundCloudKeys(result.getMessage(), mContext);
                // An empty parsed list keeps the old keys. Otherwise all rows are deleted and the
                // new list is saved in one Sugar transaction, with the delete itself outside that
                // transaction.
                if (entities.size() > 0) {
                    if (SoundCloudKey.GetTotal() > 0)
                        SugarRecord.deleteAll(SoundCloudKey.class);

                    SugarRecord.saveInTx(entities);
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Loads mood categories through parseCategoriesResult. A non-200 reply, a timeout or any other
     * exception clears the last run time so the next settings pass retries.
     */
    public Runnable parseMoodsV2 = new Runnable() {
        @Override
        public void run() {
            String resturl = UrlHelper.getApiV2MoodsPath(mContext);

            NetworkResultWithCode result;
            try {
                result = RequestMaker.makeServiceCallWithStatus(resturl, Enums.Verbs.GET, null, mContext);

                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                    return;
                }

                parseCategoriesResult(result.getMessage(), Enums.DataResourceType.MOOD);
            } catch (TimeoutException e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Same flow as the mood job with the TRENDING type, which also makes parseCategoriesResult
     * start song loading for new categories.
     */
    public Runnable parseTrendingV2 =  new Runnable() {
        @Override
        public void run() {
            String resturl = UrlHelper.getApiV2TrendingPath(mContext);

            NetworkResultWithCode result;
            try {
                result = RequestMaker.makeServiceCallWithStatus(resturl, Enums.Verbs.GET, null, mContext);

                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                    return;
                }

                parseCategoriesResult(result.getMessage(), Enums.DataResourceType.TRENDING);
            } catch (TimeoutException e) {
                e.printStackTrace();
                DataHolder.ClearLastSynchronizerRunTime(mContext);
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Merges one category type into local storage. New categories are batch-saved. Known ones with
     * a different LastModification have their playlist data deleted and their fields overwritten.
     * Unchanged ones are left alone.
     */
    private void parseCategoriesResult(String result, Enums.DataResourceType type) throws JSONException {
        JSONArray array = new JSONArray(result);
        List<Category> allEntities = new ArrayList<>();
        Category find;
        for (int i = 0; i < array.length(); i++) {
            Category entity = ApiParser.ParseCategory(array.getJSONObject(i), mContext, type);
            // Lookup is by Uid alone, so the same Uid arriving under another type updates the
            // existing row, including its type.
            find = Category.GetCategoryByUid(entity.getUid());
            if (find == null) {
                allEntities.add(entity);
                continue;
            }

            // Old playlist data is deleted before the fields change, so a later load fills the
            // category from scratch.
            if (!find.getLastModification().equals(entity.getLastModification())) {
                find.DeleteCategoryPlaylistsData();
                find.setLastModification(entity.getLastModification());
                find.setPath(entity.getPath());
                find.setTotal(entity.getTotal());
                find.setType(entity.getType());
                find.setImage(entity.getImage());
                find.setName(entity.getName());
                find.save();
            }
        }

        // A single saveInTx covers all new categories. Song loading is then started for each
        // playlist of a new TRENDING category; changed existing categories start no loading here.
        if (allEntities.size() > 0) {
            SugarRecord.saveInTx(allEntities);

            for (Category category : allEntities) {
                // The loop covers every new category, but only the TRENDING type acts on them.
                if(type == Enums.DataResourceType.TRENDING){
                    for (SystemPlayList list : category.getAllPlaylists(mContext)) {
                        list.getPlayList().LoadSongsAsync();
                    }
                }
            }
        }
    }

    /**
     * Merges radio genres. A new Uid is batch-saved; a known Uid with a different LastModified has
     * its station connections deleted and its fields copied from the server. Failures clear the
     * last run time.
     */
    public Runnable parseRadioGenres = new Runnable() {
        @Override
        public void run() {
            String resturl = UrlHelper.getShoutcastGenresPath(mContext);

            NetworkResultWithCode result;
            try {
                result = RequestMaker.makeServiceCallWithStatus(resturl, Enums.Verbs.GET, null, mContext);

                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                    return;
                }

                // The reply body must be a JSON array; anything else throws and is handled by the
                // catch below.
                List<ShoutCastGenre> all = ApiParser.ParseShoutacastGenres(new JSONArray(result.getMessage()), "");

                ShoutCastGenre find;
                List<ShoutCastGenre> toSave = new ArrayList<>();
                for (ShoutCastGenre entity : all) {
                    find = ShoutCastGenre.GetGenreByUid(entity.getUid());
                    if (find == null) {
                        toSave.add(entity);
                    } else {
                        // Matching LastModified values leave the stored genre and its station
                        // connections untouched.
                        if (!entity.getLastModified().equals(find.getLastModified())) {
                            find.DeleteAllGenreStationConnections();
                            find.setName(entity.getName());
                            find.setShoutcastParentUid(entity.getShoutcastParentUid());
                            find.setShoutcastGenreId(entity.getShoutcastGenreId());
                            find.setViews(entity.getViews());
                            find.setTotalLikes(entity.getTotalLikes());
                            find.setTotalStations(entity.getTotalStations());
                            find.save();
                        }
                    }
                }

                // New genres are saved in one transaction; nothing is written when none are new.
                if (toSave.size() > 0)
                    SugarRecord.saveInTx(toSave);
            } catch (TimeoutException e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Same flow as the mood job, with the GENRE type.
     */
    public Runnable parseGenresV2 = new Runnable() {
        @Override
        public void run() {
            String resturl = UrlHelper.getApiV2GenresPath(mContext);

            NetworkResultWithCode result;
            try {
                result = RequestMaker.makeServiceCallWithStatus(resturl, Enums.Verbs.GET, null, mContext);

                if (result.getCode() != 200) {
                    DataHolder.ClearLastSynchronizerRunTime(mContext);
                    return;
                }

                parseCategoriesResult(result.getMessage(), Enums.DataResourceType.GENRE);
            } catch (TimeoutException e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            } catch (Exception e) {
                DataHolder.ClearLastSynchronizerRunTime(mContext);
                e.printStackTrace();
            }
        }
    };

    /**
     * Pushes local changes in a fixed order, running each task on its own thread and joining it
     * before the next. The order is new, updated, then deleted playlists; then likes (new,
     * removed, hidden), each for playlists before stations; then per-playlist song tasks.
     */
    public void Upload(){
        synchronized (lock) {
            // Unlike Download, the network check happens after the lock is taken.
            if (!Utils.IsNetworkAvailable()) {
                return;
            }
            try {
                // New playlists go first because their reply writes the server Uid onto each one,
                // and the song stage below skips playlists with an empty Uid.
                Thread playListSync = new Thread(synchronizeNewPlayListsTask);
                playListSync.start();
                playListSync.join();

                playListSync = new Thread(synchronizeUpdatePlayListsTask);
                playListSync.start();
                playListSync.join();

                playListSync = new Thread(synchronizeDeletePlayListsTask);
                playListSync.start();
                playListSync.join();

                Thread likesThread = new Thread(synchronizePlaylistsNewLikesTask);
                likesThread.start();
                likesThread.join();

                likesThread = new Thread(synchronizeStationsNewLikesTask);
                likesThread.start();
                likesThread.join();

                likesThread = new Thread(synchronizePlaylistsDeleteLikesTask);
                likesThread.start();
                likesThread.join();

                likesThread = new Thread(synchronizeStationsDeleteLikesTask);
                likesThread.start();
                likesThread.join();

                likesThread = new Thread(synchronizePlaylistsHideLikesTask);
                likesThread.start();
                likesThread.join();

                likesThread = new Thread(synchronizeStationsHideLikesTask);
                likesThread.start();
                likesThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Song sync runs only for a playlist that is not in DELETE status, has unsynced songs
            // and has a non-empty Uid. The three song tasks run in new, delete, update order, each
            // awaited.
            List<PlayList> lists = PlayList.getAllUserPlaylists();
            for (PlayList item : lists) {
                if (item.getStatus() != Enums.EntityStatus.DELETE)
                    if (item.getNotSyncedSongs().size() > 0 && !item.getUid().isEmpty())
                        try {
                            // The tasks are Runnables held on each PlayList, so each playlist
                            // syncs its own songs.
                            Thread thread = new Thread(item.SynchronizeNewSongTask);
                            thread.start();
                            thread.join();

                            thread = new Thread(item.SynchronizeDeleteSongTask);
                            thread.start();
                            thread.join();

                            thread = new Thread(item.SynchronizeUpdateSongTask);
                            thread.start();
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
            }
        }
    }

    /**
     * Refreshes catalog data at most once per 1800 seconds. If the last run was 1000 s ago it
     * returns; at 2000 s it proceeds.
     */
    public void ParseAppSettingsAndWait() throws InterruptedException {
        // The elapsed milliseconds are divided by 1000 to give whole seconds.
        long seconds = (new Date().getTime() - DataHolder.GetLastSynchronizerRunTime(mContext).getTime()) / 1000;
        if (seconds < 1800){
            return;
        }

        // The time is stamped before any work starts, so a second call inside the window returns
        // early. Failing jobs clear the stamp so the next call retries.
        DataHolder.UpdateLastSynchronizerRunTime(mContext);

        Thread settingsThread = new Thread(parseSettingsJson);
        settingsThread.start();

        Thread trendingThread = new Thread(parseTrendingV2);
        trendingThread.start();

        Thread moodsThread = new Thread(parseMoodsV2);
        moodsThread.start();

        Thread genresThread = new Thread(parseGenresV2);
        genresThread.start();

        // The view and blocked-term jobs are started but never joined, so they may still be
        // running when this method returns.
        new Thread(synchronizePlaylistViews).start();
        new Thread(synchronizeStationsViews).start();
        new Thread(synchronizeBlockedStringsView).start();

        Thread radioGenresThread = new Thread(parseRadioGenres);
        radioGenresThread.start();

        // All five joined threads are already running, so the join order only changes which wait
        // comes first.
        radioGenresThread.join();
        genresThread.join();
        moodsThread.join();
        trendingThread.join();
        settingsThread.join();
    }

    public ApiSynchronizer(Context context) {
        mContext = context;
    }

    /**
     * Renumbers every playlist, in ascending position order, to 1..n and saves each one. Songs are
     * renumbered 1..m, but a song is saved only when its position changes. Positions 3, 7, 9
     * become 1, 2, 3.
     */
    public Runnable repairPositions = new Runnable() {
        @Override
        public void run() {
            try{
                // The order comes from the current stored positions, so relative order is kept
                // while gaps and duplicates are removed.
                List<PlayList> query = PlayList.GetAllByPositionAsc();
                PlayList playList;
                int position = 1;
                // The position counter is 1-based, so each element is read at position - 1.
                while (position <= query.size()){
                    playList = query.get(position - 1);
                    playList.setPosition(position);
                    playList.saveAfterSync();
                    int songPosition = 1;
                    // Songs are numbered in the order getSongs(true) returns them.
                    List<Song> songs = playList.getSongs(true);
                    while (songPosition <= songs.size()){
                        Song song = songs.get(songPosition - 1);
                        // Skipping songs already in place avoids needless writes.
                        if(song.getPosition() != songPosition) {
                            song.setPosition(songPosition);
                            song.superSave();
                        }
                        songPosition++;
                    }
                    position++;
                }
            }catch (Exception e){
                // Any exception ends the pass; playlists and songs already renumbered stay saved.
                e.printStackTrace();
            }
        }
    };
}
