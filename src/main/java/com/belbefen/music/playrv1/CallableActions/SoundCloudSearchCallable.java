/*
 * Searches SoundCloud's search API for songs matching a term and parses them with ApiParser. The
 * request carries the client id from DataHolder and asks for up to 199 public results with a
 * duration between 120000 and 600000. The term goes out either as a genre filter or as a text
 * query. An empty term, a missing context, a non-200 status, a timeout or an encoding failure
 * returns an empty list.
 */
package com.belbefen.music.playrv1.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public class SoundCloudSearchCallable implements Callable<ArrayList<Song>>{
    public String term = "";
    public Context context = null;

    public SoundCloudSearchCallable(String term, Context context)
    {
        this.term = term;
        this.context = context;
    }
    @Override
    public ArrayList<Song> call() {
        String queryString = "";
        ArrayList<Song> result = new ArrayList<>();
        if(term.isEmpty() || context == null) return result;

        List<String> genres = DataHolder.getKnownGenres();
        // List membership uses String equality, so a genre typed in different case goes out as a
        // text query.
        if(genres.contains(term)) queryString = "&genres=";
        else queryString = "&q=";

        try {
            NetworkResultWithCode networkResult = RequestMaker.makeServiceCallWithStatus("https://api-v2.soundcloud.com/search?" +
                    "client_id=" + DataHolder.GetSoundCloudId() + "&limit=199&filter=public&duration[from]=120000&duration[to]=600000"
                    + queryString + URLEncoder.encode(term, "UTF8"), Enums.Verbs.GET, null, context);

            if(context == null) return result;
            if(networkResult.getCode() != 200) return result;

            result = ApiParser.ParseSoundCloudSongs(networkResult.getMessage(), context);

        } catch (UnsupportedEncodingException | TimeoutException e) {
            e.printStackTrace();
        }

        return result;
    }
}
