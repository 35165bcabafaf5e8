/*
 * Searches the SHOUTcast live-search service for stations matching a term and merges the results
 * with stations already stored through Sugar ORM. The JSON reply is walked down response, data and
 * stationlist to the station array, which ApiParser turns into ShoutcastStation objects. Each
 * fetched station whose SHOUTCAST_ID is already stored is swapped for the stored record, which
 * takes over the live currently-played value. A non-200 status, a missing station key, a JSON
 * error or a timeout returns an empty list.
 */
package com.belbefen.music.playrv1.CallableActions;

import android.content.Context;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoutcastStationsSearchCallable implements Callable<List<ShoutcastStation>>{

    public String term = "";
    public Context context = null;

    public ShoutcastStationsSearchCallable(String term, Context context)
    {
        this.term = term;
        this.context = context;
    }

    @Override
    public List<ShoutcastStation> call() {

        JSONArray jsonStationsArray;
        List<ShoutcastStation> stations = new ArrayList<>();
        String getStationsUrl = null;
        try {

            // The ct parameter carries the encoded term, f asks for JSON and limit caps the result
            // at 50. The string starts with & because it is appended directly to the live search
            // path.
            String query = String.format("&ct=%s&f=json&limit=50", URLEncoder.encode(term, "UTF8"));
            getStationsUrl = UrlHelper.getShoutcastStationsLiveSearchPath() + query;
        } catch(UnsupportedEncodingException e)
        {e.printStackTrace();}

        try {
            NetworkResultWithCode networkResult = RequestMaker.makeServiceCallWithStatus(getStationsUrl, Enums.Verbs.GET, null, context);
            if(networkResult.getCode() != 200) return stations;

            String jsonStations = networkResult.getMessage();
            if(!jsonStations.isEmpty())
            {
                JSONObject json = new JSONObject(jsonStations);

                json = json.getJSONObject("response");
                if(json == null) return stations;

                json = json.getJSONObject("data");
                if(json == null) return stations;

                json = json.getJSONObject("stationlist");
                if(json == null) return stations;

                if(!json.has("station")) return stations;

                jsonStationsArray = json.getJSONArray("station");
                stations = ApiParser.ParseStationsFromShoutcast(jsonStationsArray);
                List<String> shoutcastIds = new ArrayList<>();
                for(ShoutcastStation fetchedStation : stations)
                {
                    shoutcastIds.add(fetchedStation.getShoutcastId().toString());
                }

                // Replace fetched stations with their locally stored copies, keeping the live "currently played" info
                List<String> placeholders = Collections.nCopies(shoutcastIds.size(), "?");
                // One ? placeholder is made per fetched id, so three stations give SHOUTCAST_ID in
                // (?,?,?) bound to their three id strings, which keeps the ids themselves out of
                // the SQL text.
                List<ShoutcastStation> storedStations = SugarRecord.find(ShoutcastStation.class,
                        String.format("SHOUTCAST_ID in (%s)", Utils.strJoin(placeholders, ",")),
                        shoutcastIds.toArray(new String[shoutcastIds.size()]));
                for(ShoutcastStation station : storedStations)
                {
                    // The index follows the position of the matching fetched station, so the
                    // stored record takes exactly that slot and the server's order is kept; only
                    // the first fetched entry with that id is replaced.
                    int indexToReplace = 0;
                    for(ShoutcastStation fetchedStation : stations)
                    {
                        if(fetchedStation.getShoutcastId().equals(station.getShoutcastId()))
                        {
                            station.setCurrentlyPlayed(fetchedStation.getCurrentlyPlayed());
                            stations.set(indexToReplace,station);
                            break;
                        }
                        indexToReplace++;
                    }
                }

            }

        } catch(JSONException | TimeoutException e)
        {
            e.printStackTrace();
        }

        return stations;
    }
}
