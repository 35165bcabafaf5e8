/*
 * Searches the app's server for radio stations by term and parses the JSON array it returns into
 * ShoutcastStation objects. A non-200 status, an empty body, a JSON error or a timeout yields an
 * empty list rather than null.
 */
package com.belbefen.music.playrv1.CallableActions;

import android.content.Context;

import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class ServerStationsSearchCallable implements Callable<List<ShoutcastStation>>{

    public String term = "";
    public Context context = null;

    public ServerStationsSearchCallable(String term, Context context)
    {
        this.term = term;
        this.context = context;
    }

    @Override
    public List<ShoutcastStation> call() throws UnsupportedEncodingException {

        JSONArray jsonStationsArray;
        List<ShoutcastStation> stations = new ArrayList<>();
        // The term is encoded outside the try block, so an UnsupportedEncodingException escapes
        // from call() instead of being caught below. A null term also throws here, from
        // URLEncoder.encode.
        String getStationsUrl = UrlHelper.getStationsSearchPath(context) + "?term=" + URLEncoder.encode(term, "UTF8");

        try {
            NetworkResultWithCode networkResult = RequestMaker.makeServiceCallWithStatus(getStationsUrl, Enums.Verbs.GET, null, context);
            if(networkResult.getCode() != 200) return stations;

            String jsonStations = networkResult.getMessage();
            // The body must be a JSON array; for example [{...},{...}] gives two stations, while
            // anything that is not an array throws JSONException and leaves the list empty.
            if(!jsonStations.isEmpty())
            {
                jsonStationsArray = new JSONArray(jsonStations);
                stations = ApiParser.ParseStations(jsonStationsArray);
            }

        }
        catch(JSONException | TimeoutException e)
        {
            e.printStackTrace();
        }

        return stations;
    }
}
