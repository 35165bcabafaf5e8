/*
 * Resolves a SoundCloud track id to a URL in two requests. The first request fetches the track by
 * id, and ApiParser extracts candidate URLs from the reply. The second request fetches the chosen
 * candidate, and the url field of its JSON reply is read. The returned list holds at most that one
 * URL. It is empty when the first reply is empty, when no candidates are found or when the second
 * reply has no url field.
 */
package com.belbefen.music.playrv1.CallableActions;

import android.content.Context;
import android.text.TextUtils;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class URLCollectorCallable implements Callable<List<String>> {

    public String songId;
    public Context context;

    public URLCollectorCallable(String songId, Context context)
    {
        this.songId = songId;
        this.context = context;
    }

    @Override
    public List<String> call() throws JSONException, TimeoutException {

        List<String> values = new ArrayList<>();

        String url = "https://api-v2.soundcloud.com/tracks?ids=" + songId + "&client_id=" + DataHolder.GetSoundCloudId();

        String response = RequestMaker.makeServiceCall(url, Enums.Verbs.GET, null, context);
        if(response.isEmpty()) return values;

        List<String> urls = ApiParser.ParseAPIV2Urls(response, context);
        if(urls.size() > 0) {
            // The entry at index 1 of the parsed URLs (the only one, when there is just one) is
            // requested with the client id appended.
            response = RequestMaker.makeServiceCall(urls.get(urls.size() > 1 ? 1 : 0) + "?client_id=" + DataHolder.GetSoundCloudId()
                    , Enums.Verbs.GET, null, context);
            if(!TextUtils.isEmpty(response))
            {
                JSONObject json = new JSONObject(response);
                if(json.has("url")) values.add(json.getString("url"));
            }

        }

        return values;

    }
}
