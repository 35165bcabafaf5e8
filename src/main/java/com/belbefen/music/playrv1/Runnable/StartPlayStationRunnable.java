/*
 * Finds the stream URLs for a station and starts it through the music service. The saved copy of
 * the station replaces the passed one when its uid matches. Sources come from the station's stored
 * list, else from a playlist parsed at its source URL, else from a POST fallback. The sources
 * found are saved back on the station and turned into one song per source. The songs are then set
 * as the shared play list before the service is told to play the first item. A callback runs only
 * when that start switches to a different station.
 */
package com.belbefen.music.playrv1.Runnable;

import android.content.Context;
import android.util.Pair;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.PlsParser;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class StartPlayStationRunnable implements Runnable {
    public ShoutcastStation station;
    public Context context;
    public String subgenreName;
    public Runnable callback;

    public StartPlayStationRunnable(ShoutcastStation station, String subgenreName, Context context, Runnable callback) {
        this.station = station;
        this.context = context;
        this.subgenreName = subgenreName;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Starts empty, so a failed playlist parse falls through to the POST fallback below.
        String[] sources = new String[]{};
        // Using the saved copy keeps its stored sources and other saved fields; the passed station
        // is used only when no saved one has this uid.
        ShoutcastStation localStation = ShoutcastStation.GetStationByUid(station.getUid());
        if (localStation != null) {
            station = localStation;
        }
        if (station.getSources().isEmpty()) {
            try {
                PlsParser plsParser = new PlsParser(UrlHelper.getShoutcastStationsSourceUrl(station.getShoutcastId()));
                // An IOException leaves sources empty, which leads to the fallback below.
                sources = plsParser.getUrls().toArray(new String[] {});
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            sources = station.GetSourcesArray();
        }

        // As a last resort, the POST reply with quotes stripped becomes the only source. An empty
        // reply or a timeout shows an error and returns before the playlist is touched.
        if (sources.length == 0) {
            String resultStr = "";
            try {
                resultStr = RequestMaker.makeServiceCallWithStatus(
                    UrlHelper.getShoutcastStationsUndocumentedSourceUrl(),
                    Enums.Verbs.POST,
                    "station=" + station.getShoutcastId(),
                    new Pair<>("Content-Type", "application/x-www-form-urlencoded"),
                    context).getMessage().replace("\"", "");
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            if (resultStr.isEmpty()) {
                Utils.ShowErrorToastMessage(context);
                return;
            }
            sources = new String[]{resultStr};

            station.setSources(resultStr);
            station.save();
        } else {
            // Sources found earlier are saved comma-joined; for example, URLs a and b are stored
            // as "a,b".
            station.setSources(Utils.strJoin(sources, ","));
            station.save();
        }

        // Each source becomes one song, in the order of the sources array.
        ArrayList<Song> items = new ArrayList<>();
        for (String source : sources) {
            items.add(station.ConvertStationToSongEntity(source));
        }

        // The list is named after the capitalized subgenre, and -4 is passed as its play list id.
        DataHolder.setPlayListData(new PlayListData(items, Utils.CapitalizeString(subgenreName), (long) -4));

        if (DataHolder.getMusicService() != null) {
            // This is read before SongPicked, so the check below compares against the song playing
            // before the switch.
            Song previouslyPlayed = DataHolder.getCurrentlyPlayed();
            // Index 0 is the song built from the first source.
            DataHolder.getMusicService().SongPicked(0);
            // Views are counted and the callback runs unless this station was already the one
            // played (SongPicked only posts the switch). Nothing here runs when the music service
            // is null.
            if (previouslyPlayed == null || !previouslyPlayed.getUid().equals(station.getUid())) {
                station.IncreaseNumberOfViews();

                if (callback != null) {
                    callback.run();
                }
            }
        }
    }
}
