/*
 * Pauses and resumes playback around phone calls. Ringing or going off-hook pauses running
 * playback and sets DataHolder's system-paused flag, and going off-hook also mutes the player.
 * Returning to idle resumes only when that flag is set, whether a call, a focus loss or a headset
 * event set it. Any exception is printed and swallowed.
 */
package com.belbefen.music.playrv1.ApplicationListeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belbefen.music.playrv1.AppData.DataHolder;

public class PhoneListener extends PhoneStateListener{
    public Context context;

    public PhoneListener(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        try {
        switch(state)
        {
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("CallRecorder", "CALL_STATE_RINGING");

                if(DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                        !DataHolder.getMusicService().IsPlaybackPaused()) {
                    DataHolder.getMusicService().PausePlayer(false, true);
                    DataHolder.setSystemPaused(true);
                }

                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:

                // If ringing already paused playback, IsPlaybackPaused() is true here and this
                // whole branch, mute included, is skipped.
                if(DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                        !DataHolder.getMusicService().IsPlaybackPaused()) {
                    DataHolder.getMusicService().PausePlayer(false, true);
                    DataHolder.setSystemPaused(true);
                    DataHolder.getMusicService().SetVolume(0.0f);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:

                // When the call ends, playback that a call (or another system event) paused goes on,
                // at full volume again.
                if(DataHolder.isSystemPaused())
                {
                    DataHolder.setSystemPaused(false);
                    DataHolder.getMusicService().SetVolume(1.0f);
                    DataHolder.getMusicService().ForceStartPlay();
                }
                break;
        }

    } catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
