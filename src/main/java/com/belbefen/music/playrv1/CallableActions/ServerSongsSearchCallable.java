/*
 * Searches the app's server for songs matching a term and returns them as a list. The term is
 * URL-encoded into a term query parameter on the songs search path. The response body reaches
 * ApiParser only when the status is 200. An empty term, a missing context, a non-200 status, a
 * timeout or an encoding failure each return the empty list created at the start.
 */
package com.belbefen.music.playrv1.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

public class ServerSongsSearchCallable implements Callable<ArrayList<Song>>{
    public String term = "";
    public Context context = null;

    public ServerSongsSearchCallable(String term, Context context)
    {
        this.term = term;
        this.context = context;
    }
    @Override
    public ArrayList<Song> call() {
        ArrayList<Song> result = new ArrayList<>();
        // This check runs before any URL is built, so an empty term never causes a request.
        if(term.isEmpty() || context == null) return result;

        String url = UrlHelper.getApiV2SongsSearchPath(context);

        try {
            NetworkResultWithCode networkResult = RequestMaker.makeServiceCallWithStatus(url + "?term="
                    + URLEncoder.encode(term, "UTF8"), Enums.Verbs.GET, null, context);
            if(context == null) return result;
            if(networkResult.getCode() != 200) return result;

            result = ApiParser.ParseSongsResultFromApi(networkResult.getMessage(), context);

        } catch (UnsupportedEncodingException | TimeoutException e) {
            e.printStackTrace();
        }

        return result;
    }
}
