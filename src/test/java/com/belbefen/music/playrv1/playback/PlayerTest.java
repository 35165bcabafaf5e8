/*
 * Plays a trending playlist's songs through the UI. tapSong() opens the playlist from the home
 * screen, starts recording played titles, taps a row, waits for playback and keeps the queued
 * tracks. The shared fields are filled by tapSong, so each test except the last calls it first.
 * openPlayer() taps the row of service().songPosn; tapRow adds the header rows. The tests check
 * continuous play under repeat-all, the pause, seek, next, previous, repeat and shuffle buttons,
 * the song menu and the queue screen. A final test checks that the player buttons leave repeat and
 * shuffle unchanged while the service cannot bind.
 */
package com.belbefen.music.playrv1.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.InnerPlaylistActivity;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.SplashActivity;
import com.belbefen.music.playrv1.SystemSongsActivity;
import com.belbefen.music.playrv1.WebViewActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.mopub.mobileads.MoPubView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/** Jobs 1, 4 and 5: a playlist's song played from SoundCloud, the player (MyPlayer) and the playing queue. */
public class PlayerTest extends PlaybackBase {
    /**
     * Set by tapSong; null before it runs.
     */
    private SystemSongsActivity songs;
    private ListView list;
    private List<String> played;
    private List<Song> tracks;

    private void tapSong(int row) {
        songs = openTrendingPlaylist();
        list = songs.findViewById(android.R.id.list);
        played = playedTitles();
        tapRow(list, row);
        play("the tapped song", () -> !played.isEmpty());
        tracks = DataHolder.getPlayListData().getTracks();
    }

    /** The playing song tapped again opens the player. */
    private void openPlayer() {
        tapRow(list, service().songPosn);
        SlidingUpPanelLayout panel = songs.findViewById(R.id.sliding_layout_id);
        waitFor("the player to open", () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Test
    public void tappedSongPlaysAndTheListPlaysOn() {
        // The recorders are registered before the tap so they catch broadcasts from the first
        // song.
        List<Intent> positions = record("duration_position_changed");
        List<Intent> buffering = record("buffer_progress_changed");
        tapSong(1);
        screenshot(songs, "playback-playing");
        assertEquals(tracks.get(1).getTitle(), played.get(0));
        // The small title view shows getClearTitle, not the raw title.
        assertEquals(tracks.get(1).getClearTitle(), ((TextView) songs.findViewById(R.id.small_title_view)).getText().toString());
        // Repeat all: the list goes on to its end and starts over.
        play("the list to start over", () -> played.size() >= 3);
        // Starting at row 1, repeat-all plays 1, 2 and then wraps to 0; the queue holds three
        // songs, as the queue test's count shows.
        assertEquals(Arrays.asList(tracks.get(1).getTitle(), tracks.get(2).getTitle(), tracks.get(0).getTitle()), played.subList(0, 3));
        // At least one position broadcast has passed one second.
        assertTrue(positions.stream().anyMatch(i -> i.getLongExtra("player_position_value", 0) > 1000));
        assertFalse(buffering.isEmpty());
    }

    @Test
    public void playerButtonsChangeWhatPlays() {
        tapSong(0);
        MusicService service = service();
        songs.findViewById(R.id.stopPlayBtn).performClick();
        // The first 500 ms let the pause settle. The position must then stay the same through two
        // more seconds, since the paced audio track holds its head still while paused.
        playFor(500);
        long pausedAt = service.GetPosn(false);
        playFor(2000);
        assertTrue(service.IsPlaybackPaused());
        assertEquals(pausedAt, service.GetPosn(false));
        songs.findViewById(R.id.stopPlayBtn).performClick();
        // Pressing the same button again resumes; the position must move at least 500 ms past
        // where it paused.
        play("the song to go on", () -> service.GetPosn(false) > pausedAt + 500);

        // The playing song tapped again plays on.
        ExoPlayer player = service.newPlayer;
        openPlayer();
        assertSame(player, service.newPlayer);
        assertTrue(service.IsPng());
        screenshot(songs, "playback-player-open");

        SeekBar seekBar = songs.findViewById(R.id.playerDurationSeekBar);
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1);
        seeking.onStopTrackingTouch(seekBar);
        // Progress 1 maps to a hundredth of the duration: a 241000 ms song would seek to 2410 ms.
        assertEquals(tracks.get(0).getDuration() / 100, service.GetPosn(false));

        songs.findViewById(R.id.nexImageBtn).performClick();
        play("the next song", () -> played.size() == 2);
        assertEquals(tracks.get(1).getTitle(), played.get(1));
        songs.findViewById(R.id.prevImageBtn).performClick();
        play("the previous song", () -> played.size() == 3);
        assertEquals(tracks.get(0).getTitle(), played.get(2));

        // Repeat goes round all, one, none (what each does: PlaybackRulesTest).
        songs.findViewById(R.id.repeatImageBtn).performClick();
        // Repeat starts at All, so three clicks go One, None and back to All.
        assertEquals(Enums.RepeatState.One, service.GetRepeatState());
        songs.findViewById(R.id.repeatImageBtn).performClick();
        assertEquals(Enums.RepeatState.None, service.GetRepeatState());
        songs.findViewById(R.id.repeatImageBtn).performClick();
        assertEquals(Enums.RepeatState.All, service.GetRepeatState());

        songs.findViewById(R.id.shuffleImageBtn).performClick();
        assertTrue(service.GetShuffle());
        songs.findViewById(R.id.nexImageBtn).performClick();
        // songPosn changes as soon as the button is clicked, before the new song plays.
        assertNotEquals(0, service.songPosn);
        play("a shuffled song", () -> played.size() == 4);
        // The song that actually played is the track at the shuffled position.
        assertEquals(tracks.get(service.songPosn).getTitle(), played.get(3));
    }

    @Test
    public void playerMenuAndQueue() {
        tapSong(0);
        Song song = DataHolder.getCurrentlyPlayed();
        openPlayer();
        // No ad ever fills the banner slot.
        assertEquals(0, ((MoPubView) songs.findViewById(R.id.bannerAdView)).getChildCount());

        // The song menu, with the SoundCloud pages as the server's setting allows, and the partner links.
        DataHolder.SetCompanyAdButtonIsEnabled(true, app());
        songs.findViewById(R.id.small_menu_button).performClick();
        pickMenuItem(1);
        Intent page = nextStarted(WebViewActivity.class);
        WebViewActivity web = open(WebViewActivity.class, page);
        assertEquals(song.getTrackSoundCloudLink(), shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        pickMenuItem(4);
        Intent lyrics = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lyrics.getAction());
        assertTrue(lyrics.getDataString().startsWith(UrlHelper.getWorldofmusicLink()));

        // The queue shows the playing list; a tap plays that song, Done closes it.
        songs.findViewById(R.id.open_playlists_player_button).performClick();
        InnerPlaylistActivity queue = open(InnerPlaylistActivity.class, nextStarted(InnerPlaylistActivity.class));
        ListView rows = queue.findViewById(R.id.inner_tracks_fragment);
        // The queue shows all three songs of the playing list.
        waitFor("the queue", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        screenshot(queue, "playback-queue");
        Song last = (Song) rows.getAdapter().getItem(2);
        tapRow(rows, 2);
        play("the song tapped in the queue", () -> played.size() == 2);
        assertEquals(last.getTitle(), played.get(1));
        // getPosition is counted from 1, while songPosn is counted from 0.
        assertEquals(last.getPosition() - 1, service().songPosn);
        queue.findViewById(R.id.doneBtn).performClick();
        assertTrue(queue.isFinishing());
    }

    @Test
    public void playerButtonsWaitForTheMusicService() {
        // The music service is not bound (yet): next, repeat and shuffle change nothing.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MusicService.class));
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        MainActivity home = open(MainActivity.class, nextStarted(MainActivity.class));
        home.findViewById(R.id.nexImageBtn).performClick();
        home.findViewById(R.id.repeatImageBtn).performClick();
        home.findViewById(R.id.shuffleImageBtn).performClick();
        // The state is read from the activity's own player fields: repeat stays at its default
        // All, and shuffle stays off.
        assertEquals(Enums.RepeatState.All, home.mPlayer.repeatState);
        assertFalse(home.mPlayer.isShuffleOn);
    }
}
