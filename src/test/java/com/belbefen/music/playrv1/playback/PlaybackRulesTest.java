package com.belbefen.music.playrv1.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Entities.SoundCloudKey;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Services.MusicService;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The rules of what plays next (shuffle, repeat, the list's end), and job 2: recovery up to the retry limit. */
public class PlaybackRulesTest extends PlaybackBase {

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() throws Exception {
        bindMusicService();
        MusicService service = service();
        List<String> played = playedTitles();
        service.SetRepeatState(Enums.RepeatState.One);
        pick("device songs", 0, deviceSong("a", 2), deviceSong("b", 1), deviceSong("c", 8));
        play("a", () -> played.size() == 1);
        // Repeat one: the song that ends starts over.
        play("a's end", () -> service.GetPosn(false) > 1500);
        play("a again", () -> service.GetPosn(false) < 500 && service.IsPng());
        assertEquals(Arrays.asList("a"), played);
        assertEquals(0, service.songPosn);

        // Previous before the first song goes to the last, next after the last to the first.
        service.PlayPrev();
        play("c", () -> played.size() == 2);
        assertEquals("c", played.get(1));
        // More than 5 s into a song, previous starts it over.
        service.Seek(6000);
        service.PlayPrev();
        assertEquals(2, service.songPosn);
        assertTrue(service.GetPosn(false) < 1000);
        service.PlayNext(true);
        play("a", () -> played.size() == 3);
        assertEquals("a", played.get(2));

        // Shuffle: next and previous pick another song at random, never the one playing.
        service.SetShuffle(true);
        for (int i = 0; i < 12; i++) {
            int before = service.songPosn;
            if (i % 2 == 0) service.PlayNext(true);
            else service.PlayPrev();
            assertNotEquals(before, service.songPosn);
        }
    }

    @Test
    public void withoutRepeatTheListStopsOnItsFirstSong() {
        bindMusicService();
        saveKeys("sc-key-a");
        MusicService service = service();
        List<String> played = playedTitles();
        service.SetRepeatState(Enums.RepeatState.None);
        pick("online", 0, soundCloudSong(300101, "The Lanterns - Summer Lights"), soundCloudSong(300102, "Mira Vale - Paper Boats"));
        play("the list to end", () -> played.size() >= 2 && service.songPosn == 0 && service.GetPlayerState() == Player.STATE_READY);
        playFor(2000);
        assertEquals(Arrays.asList("The Lanterns - Summer Lights", "Mira Vale - Paper Boats"), played);
        assertTrue(service.IsPlaybackPaused());
    }

    @Test
    public void refusedKeyIsRenewedAndBrokenTrackReplaced() {
        launchHome();
        for (SoundCloudKey key : SoundCloudKey.GetAllKeys()) {
            key.setSoundCloudKey("refused-key");
            key.save();
        }
        List<String> played = playedTitles();
        List<Intent> processed = record("broken_track_processed");
        service().SetRepeatState(Enums.RepeatState.One);
        // 399999 is no SoundCloud track: its stream can't be had, and a search by its title finds 300102.
        pick("online", 0, soundCloudSong(399999, "Mira Vale - Paper Boats"), soundCloudSong(300101, "The Lanterns - Summer Lights"));
        play("the replacement to play", () -> !played.isEmpty());
        assertEquals("mira vale - paper boats", played.get(0).toLowerCase());
        assertEquals(300102L, (long) DataHolder.getPlayListData().getTracks().get(0).getSoundCloudId());
        assertEquals(1, processed.size());
        assertTrue(Arrays.asList("sc-key-d", "sc-key-e").contains(DataHolder.GetSoundCloudId()));
    }

    @Test
    public void retriesStopAtTheLimit() {
        // No key stored: the default id is refused, and a renewed key finds no slot to go in.
        launchHome();
        SugarRecord.deleteAll(SoundCloudKey.class);
        Set<ExoPlayer> sources = players(player -> { });
        pick("online", 0, soundCloudSong(300101, "The Lanterns - Summer Lights"));
        play("the error toast", () -> ShadowToast.shownToastCount() > 0);
        playFor(3000);
        assertEquals(app().getString(R.string.ToastPrompt_SoundCloudServerError), ShadowToast.getTextOfLatestToast());
        assertEquals(1 + MusicService.retriesNumber, sources.size());
        assertFalse(service().IsPng());

        // A broken track alone in its list, whose title finds nothing else: the player stops.
        saveKeys("sc-key-a");
        pick("online", 0, soundCloudSong(399998, "Nobody - Nothing Like It"));
        play("the second toast", () -> ShadowToast.shownToastCount() > 1);
        playFor(3000);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(2 + MusicService.retriesNumber, sources.size());
        assertFalse(service().IsPng());
    }
}
