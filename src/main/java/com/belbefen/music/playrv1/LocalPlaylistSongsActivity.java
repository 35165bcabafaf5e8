/*
 * Shows a local playlist's songs, with the drawer indicator disabled and the My Playlists title,
 * and finishes itself when a "close_tracks_activity" local broadcast arrives. The receiver is
 * registered in onCreate and unregistered in onDestroy, so a close request is honoured even while
 * the screen is paused.
 */
package com.belbefen.music.playrv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalPlaylistSongsActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_album);
        this.disableDrawerIndicator(getString(R.string.MainPage_MyPlaylists));
        registerReceivers();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
    }

    //Brodcast Receivres
    public BroadcastReceiver closeTracksActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes without overriding the transition, so the default closing animation is
            // used.
            finish();
        }
    };

    private void registerReceivers(){
        LocalBroadcastManager.getInstance(this).registerReceiver(closeTracksActivity, new IntentFilter("close_tracks_activity"));
    }

    private void unregisterReceivers(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTracksActivity);
    }
}
