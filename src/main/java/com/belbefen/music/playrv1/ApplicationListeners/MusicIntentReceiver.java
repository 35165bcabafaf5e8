/*
 * Turns media-button broadcasts into commands on DataHolder's music service. Only
 * ACTION_MEDIA_BUTTON intents carrying a key-down event are handled, so each press acts once
 * rather than on both down and up. Play/pause toggles on IsPng(), play forces a start, pause
 * pauses, and next and previous skip. The headset hook and stop keys are received but trigger
 * nothing.
 */
package com.belbefen.music.playrv1.ApplicationListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.belbefen.music.playrv1.AppData.DataHolder;

public class MusicIntentReceiver extends BroadcastReceiver {

    public int headsetSwitch = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        {
            // With no service there is nothing to control, so the broadcast is dropped before the
            // intent is read.
            if (DataHolder.getMusicService() == null) return;

            try {
                String intentAction = intent.getAction();
                if (!intentAction.equals(Intent.ACTION_MEDIA_BUTTON))
                    return;

                KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if(event.getAction() != KeyEvent.ACTION_DOWN)
                    return;

                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (DataHolder.getMusicService().IsPng()) {
                            // The listener pauses in this document pass false and set the
                            // system-paused flag. A button pause passes true and leaves the flag
                            // alone, so the end of a phone call does not resume it.
                            DataHolder.getMusicService().PausePlayer(true, true);
                        } else {
                            DataHolder.getMusicService().ForceStartPlay();
                        }
                        break;
                    case KeyEvent.KEYCODE_HEADSETHOOK:

                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        DataHolder.getMusicService().ForceStartPlay();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:

                            DataHolder.getMusicService().PausePlayer(true, true);

                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:

                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        DataHolder.getMusicService().PlayNext(true);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        DataHolder.getMusicService().PlayPrev();

                }
            } catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
