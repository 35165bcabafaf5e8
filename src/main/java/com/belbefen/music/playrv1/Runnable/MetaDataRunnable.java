/*
 * Fetches the current stream title from a station's first source and, when a callback is set,
 * stores the title on the station and hands it to the callback with a list position. The
 * callback's title and position fields are filled before its run is called.
 */
package com.belbefen.music.playrv1.Runnable;

import android.util.Log;

import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Player.aacdecoder.IcyStreamMeta;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class MetaDataRunnable implements Runnable {
    public ShoutcastStation station;
    public MetaDataCallbackRunnable callback;
    public int position;
    public IcyStreamMeta streamMeta;

    public MetaDataRunnable(ShoutcastStation station, int position, MetaDataCallbackRunnable callback) {
        this.station = station;
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            streamMeta = new IcyStreamMeta();
            streamMeta.setStreamUrl(new URL(station.GetSourcesArray()[0]));
            streamMeta.refreshMeta();
            // Without a callback, the metadata is fetched but neither logged nor stored on the
            // station.
            if (callback != null) {
                String title = streamMeta.getStreamTitle();
                // A null title becomes an empty string, so the log, the station and the callback
                // always get a non-null value.
                callback.title = title != null ? title : "";
                Log.d("MetaData", callback.title);
                station.setCurrentlyPlayed(callback.title);

                callback.position = position;
                callback.run();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
