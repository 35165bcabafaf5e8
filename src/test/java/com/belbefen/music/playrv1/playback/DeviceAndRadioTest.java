/*
 * Two tests of sources other than online streams, each driving the bound MusicService through the
 * PlaybackBase helpers. The first cuts the network before picking, so the online song at index 0
 * raises the no-internet toast; picking index 1 then plays the device song alone. It then destroys
 * the service and lets the clock run to check that no position update is still queued. The second
 * plays a station turned into a song and stops it, then picks a second stream of the same station
 * that ends in the error toast with the player gone.
 */
package com.belbefen.music.playrv1.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Services.MusicService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Job 3: a device song through the local data source, and a radio station's source. */
public class DeviceAndRadioTest extends PlaybackBase {

    @Test
    public void deviceSongPlaysEvenOffline() throws Exception {
        bindMusicService();
        List<String> played = playedTitles();
        // The connectivity manager now reports no active network; this is set before the pick so
        // the online song finds none.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pick("mixed", 0, soundCloudSong(300101, "The Lanterns - Summer Lights"), deviceSong("My Recording", 2));
        waitFor("the offline toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app().getString(R.string.MainPage_NoInternetConnetion), ShadowToast.getTextOfLatestToast());
        // Index 1 is the device song, whose file path needs no network.
        service().SongPicked(1);
        play("the device song", () -> !played.isEmpty());
        assertEquals(Arrays.asList("My Recording"), played);

        // Destroyed, the service stops its position updates.
        MusicService service = service();
        service.onDestroy();
        // A second of clock time gives a re-posting update loop the chance to show up in
        // hasCallbacks.
        later(1000);
        assertFalse(service.positionUpdateHandler.hasCallbacks(service.positionUpdateRunnable));
    }

    @Test
    public void stationPlaysAndABrokenSourceStops() {
        bindMusicService();
        List<String> played = playedTitles();
        // The same station object yields both picks; only the stream URL passed to
        // ConvertStationToSongEntity differs.
        ShoutcastStation station = new ShoutcastStation("Lantern FM", "audio/wav", 990001L, 128, 10, "st-990001", "", 0L, 0L, "");
        pick("Pop", 0, station.ConvertStationToSongEntity("http://yp.shoutcast.com/stream/990001"));
        play("the station", () -> !played.isEmpty());
        assertTrue(service().IsPng());
        // A station is not paused but stopped: its player goes.
        service().PausePlayer(true, true);
        assertNull(service().newPlayer);

        pick("Pop", 0, station.ConvertStationToSongEntity("http://yp.shoutcast.com/stream/1"));
        play("the error toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app().getString(R.string.SomeErrorOccured), ShadowToast.getTextOfLatestToast());
        play("the player to stop", () -> service().newPlayer == null);
        // One title only: playedTitles adds a title when a player starts playing, and the failing
        // station's player never did.
        assertEquals(1, played.size());
    }
}
