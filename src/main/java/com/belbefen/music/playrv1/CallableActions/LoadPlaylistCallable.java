package com.belbefen.music.playrv1.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a playlist's songs, name and id. A locally stored copy is preferred over a network
 * request.
 */
public class LoadPlaylistCallable implements Callable<PlayListData>{
    public String plUid = "";
    public Context context = null;

    public LoadPlaylistCallable(String uid, Context context)
    {
        plUid = uid;
        this.context = context;
    }

    @Override
    public PlayListData call() {
        String url = UrlHelper.getApiV2SearchPath(context) + "playlists/" + plUid + "?basic=false";

        try
        {
            SystemPlayList systemPlayList;
            List<Song> songs = null;

            PlayList playList = PlayList.findByUid(plUid);
            // A null lookup means the playlist isn't stored locally. It is fetched instead, and
            // the same response string feeds both the playlist header and the song list.
            if(playList == null) {
                String playListResult = RequestMaker.makeServiceCall(url, Enums.Verbs.GET, null, context);

                JSONObject json = new JSONObject(playListResult);
                systemPlayList = ApiParser.ParseSystemPlaylist(json, 0);
                songs = ApiParser.ParseSongsResultFromApi(playListResult, DataHolder.getAppContext());
            } else {
                songs = playList.getSongs();
                systemPlayList = playList.getSystemPlaylist();
            }
            // Both sources must yield an ArrayList at runtime. Otherwise the cast throws
            // ClassCastException, which the JSONException handler does not catch.
            // A playlist parsed from the server is not stored and has no id yet: 0 keeps its
            // queue out of the stored-playlist screens.
            return new PlayListData((ArrayList<Song>)songs, systemPlayList.getName(), systemPlayList.getId() != null ? systemPlayList.getId() : 0L);
        }
        catch (JSONException | TimeoutException e)
        {e.printStackTrace();}

        // Null is returned only when parsing throws JSONException or the request times out.
        return null;
    }
}
