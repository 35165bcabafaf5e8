/*
 * Pauses playback when audio is about to leave the headphones, signalled either by a
 * headset-unplug broadcast or by the noisy-audio broadcast. In both cases the pause happens only
 * when a service exists, a track is loaded and playback is running, and it sets DataHolder's
 * system-paused flag. Plugging a headset back in only logs.
 */
package com.belbefen.music.playrv1.ApplicationListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belbefen.music.playrv1.AppData.DataHolder;

public class HeadsetIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

            // The extra is 0 for unplugged and 1 for plugged; a missing extra yields -1 and falls
            // to the default branch.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    if(DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                            !DataHolder.getMusicService().IsPlaybackPaused()) {
                        DataHolder.getMusicService().PausePlayer(false, true);
                        DataHolder.setSystemPaused(true);
                    }
                    Log.d("MusicIntentReceiver", "Headset is unplugged");
                    break;
                case 1:
                    Log.d("MusicIntentReceiver", "Headset is plugged");
                    break;
                default:
                    Log.d("MusicIntentReceiver", "I have no idea what the headset state is");
            }
            return;
        }

        // Any other action passes both checks and is ignored.
        if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {

            if(DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                    !DataHolder.getMusicService().IsPlaybackPaused()) {
                DataHolder.getMusicService().PausePlayer(false, true);
                DataHolder.setSystemPaused(true);
            }
            return;
        }
    }
}
