/*
 * Reacts to audio focus changes on DataHolder's music service. Regaining focus restores full
 * volume, and a duckable loss lowers it to a tenth. A permanent or transient loss pauses running
 * playback and sets the system-paused flag, which PhoneListener reads to resume play after a call.
 * Any exception thrown while handling a change is printed and swallowed.
 */
package com.belbefen.music.playrv1.ApplicationListeners;

import android.media.AudioManager;
import android.util.Log;

import com.belbefen.music.playrv1.AppData.DataHolder;

public class AudioFocusChangeListenerImpl implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "AudioFocusChange";
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "Focus changed");
        try {
        switch (focusChange) {
            // Only the volume is restored here; playback paused by an earlier loss stays paused.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (DataHolder.getMusicService() != null) {
                    DataHolder.getMusicService().SetVolume(1.0f);
                    Log.i(TAG, "AUDIOFOCUS_GAIN");
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                Log.i(TAG, "AUDIOFOCUS_LOSS");
                // The guard needs a service, a loaded track and running playback, so a player that
                // is already paused is never flagged as system-paused.
                if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                        !DataHolder.getMusicService().IsPlaybackPaused()) {
                    DataHolder.getMusicService().PausePlayer(false, true);
                    DataHolder.setSystemPaused(true);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                DataHolder.getMusicService().SetVolume(0.1f);
                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");

                if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                        !DataHolder.getMusicService().IsPlaybackPaused()) {
                    DataHolder.getMusicService().PausePlayer(false, true);
                    DataHolder.setSystemPaused(true);
                }
                break;

            default:
                break;
        }
    } catch(Exception e) {
        e.printStackTrace();
    }
    }

}
