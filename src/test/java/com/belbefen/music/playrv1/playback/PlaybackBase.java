package com.belbefen.music.playrv1.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SoundCloudKey;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.SystemSongsActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.orm.SugarRecord;

import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Steps the playback tests share. The player's threads wait on Robolectric's paused clock, so
 * playing means letting the clock run (play); the audio track keeps the clock's pace
 * (PacedAudioTrack), so a song stays where it is while the clock stands (waitFor).
 */
@Config(shadows = PacedAudioTrack.class)
public abstract class PlaybackBase extends AppTest {

    /** Lets the clock run in 100 ms steps, real threads getting a moment each step, until the condition holds. */
    protected void play(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            later(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void playFor(long ms) {
        long until = SystemClock.uptimeMillis() + ms;
        play(ms + " ms", () -> SystemClock.uptimeMillis() >= until);
    }

    protected MusicService service() {
        return DataHolder.getMusicService();
    }

    private void on(String action, Consumer<Intent> receiver) {
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(new Intent(intent));
            }
        }, new IntentFilter(action));
    }

    /** Every local broadcast of the action from now on. */
    protected List<Intent> record(String action) {
        List<Intent> got = new ArrayList<>();
        on(action, got::add);
        return got;
    }

    /**
     * The players the service builds from now on, one a source it announces with
     * MEDIA_PLAYER_DATA_SOURCE_CHANGED (the broadcast may also come from an earlier test's service,
     * which adds none), each handed to the listener once.
     */
    protected Set<ExoPlayer> players(Consumer<ExoPlayer> listener) {
        Set<ExoPlayer> players = Collections.newSetFromMap(new IdentityHashMap<>());
        on("MEDIA_PLAYER_DATA_SOURCE_CHANGED", intent -> {
            ExoPlayer player = service().newPlayer;
            if (player != null && players.add(player)) listener.accept(player);
        });
        return players;
    }

    /** The title of each song whose player starts playing from now on, once a player. */
    protected List<String> playedTitles() {
        List<String> titles = new ArrayList<>();
        players(player -> {
            Song song = service().playedSong;
            player.addListener(new Player.Listener() {
                boolean played;

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (isPlaying && !played) titles.add(song.getTitle());
                    played |= isPlaying;
                }
            });
        });
        return titles;
    }

    /** From the home screen, the first trending playlist's songs. */
    protected SystemSongsActivity openTrendingPlaylist() {
        ViewPager pager = launchHome().findViewById(R.id.pager);
        waitFor("trending playlists", () -> rows(pager.findViewById(android.R.id.list)) > 1);
        tapRow(pager.findViewById(android.R.id.list), 0);
        SystemSongsActivity songs = open(SystemSongsActivity.class, nextStarted(SystemSongsActivity.class));
        waitFor("the playlist's songs", () -> rows(songs.findViewById(android.R.id.list)) > 3);
        return songs;
    }

    private static int rows(ListView list) {
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Taps the list's row (0 = the first under the headers). */
    protected static void tapRow(ListView list, int row) {
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Queues the songs as the list screens do and picks the one at the index. */
    protected void pick(String name, int index, Song... songs) {
        DataHolder.setPlayListData(new PlayListData(new ArrayList<>(Arrays.asList(songs)), name, -1L));
        service().SongPicked(index);
    }

    /** A device song: a WAV file, played from its plain file path. */
    protected Song deviceSong(String title, int seconds) throws IOException {
        File file = writeWav(new File(app().getFilesDir(), title + ".wav"), seconds);
        Song song = new Song();
        song.setLocalType();
        song.setTitle(title);
        song.setArtist("Me");
        song.setDuration(seconds * 1000L);
        song.setAlbumId(0L);
        song.setPath(file.getAbsolutePath());
        return song;
    }

    /** The SoundCloud key for every five-minute slot of the day, as the launch's key sync stores them. */
    protected static void saveKeys(String key) {
        List<SoundCloudKey> keys = new ArrayList<>();
        for (int slot = 0; slot < 24 * 12; slot++) keys.add(new SoundCloudKey(key, slot / 12 * 100 + slot % 12));
        SugarRecord.saveInTx(keys);
    }

    protected static Song soundCloudSong(long id, String title) {
        return new Song(null, id, title, "https://apiv1.musicapi.example/images/track-" + id + "-large.png", 1, -1L,
                241000L, "https://soundcloud.com/user", "https://soundcloud.com/user/track", 1L);
    }
}
