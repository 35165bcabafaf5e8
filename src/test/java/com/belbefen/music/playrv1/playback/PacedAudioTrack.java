package com.belbefen.music.playrv1.playback;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's audio track counts every written frame as played at once, so a track would end the
 * moment its data is in. This one plays at the pace of the test's clock: while the track plays, its
 * head moves on by the clock's elapsed time (never past the data written), and it stands still while
 * paused.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long playedFrames;
    private long lastPoll = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        boolean playing = track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (playing && lastPoll >= 0) playedFrames += (now - lastPoll) * track.getSampleRate() / 1000;
        lastPoll = playing ? now : -1;
        playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
        return (int) playedFrames;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }
}
