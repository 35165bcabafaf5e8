package com.belbefen.music.playrv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Entities.PlayList;

/**
 * Tracks of one user playlist. The layout holds TracksListFragment, which reads the "PLAY_LIST_ID"
 * extra itself, and the playlist header it fills. With "IS_START_PLAY" the playlist starts playing
 * from its first track.
 */
public class TracksActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks);
        this.disableDrawerIndicator(getString(R.string.MainPage_MyPlaylists));

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("IS_START_PLAY", false)) {
            PlayList playList = PlayList.findById(PlayList.class, extras.getLong("PLAY_LIST_ID"));
            if (playList != null) {
                playList.StartPlayPlaylist(false);
            }
        }

        // Registered here and removed only in onDestroy, so a broadcast can also close this
        // activity while it is paused.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    // Sent when the last song of the playlist is deleted.
    public BroadcastReceiver closeTracksActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(closeTracksActivity, new IntentFilter("close_tracks_activity"));
    }

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTracksActivity);
    }
}
