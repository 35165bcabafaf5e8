/*
 * Shows the inner playlist layout as a screen that slides in and out with push-down animations. It
 * closes in three ways: the done button, the back key, or a "close_tracks_activity" local
 * broadcast. The receiver is registered in onCreate and unregistered in onDestroy, so it stays
 * live for the whole lifetime of the activity, not only while it is in the foreground. Each close
 * path calls finish and then sets the same closing animation pair.
 */
package com.belbefen.music.playrv1;

import androidx.appcompat.app.AppCompatActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Common.UIManager;

public class InnerPlaylistActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The settings item is consumed with no action; every other item goes to the base class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the opening animation pair applies to this
        // activity's entry.
        this.overridePendingTransition(R.anim.onen_push_down_in,
                R.anim.open_push_down_out);
        setContentView(R.layout.activity_inner_playlist);

        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.close_push_down_in,
                        R.anim.close_push_down_out);
            }
        });

        registerReceivers();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back closes the screen; held-key repeats, where the repeat count
        // is above zero, are ignored. Every key, back included, returns false, so no key is
        // reported as handled here.
        if((keyCode == KeyEvent.KEYCODE_BACK ))
        {
            if (event.getRepeatCount() == 0) {
                this.finish();
                overridePendingTransition(R.anim.close_push_down_in,
                        R.anim.close_push_down_out);
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inner_playlist, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drawables are unbound from the root layout and a collection is requested before the
        // receiver is unregistered.
        UIManager.UnbindDrawables(findViewById(R.id.inner_playlist_layout));
        Runtime.getRuntime().gc();
        unregisterReceivers();
    }

    //Brodcast Receivres
    public BroadcastReceiver closeTracksActivity = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finish and the closing transition are passed to runOnUiThread, which runs them at
            // once when already on the UI thread and posts them otherwise.
            runOnUiThread(new Runnable()
            {
                public void run() {
                    finish();
                    overridePendingTransition(R.anim.close_push_down_in,R.anim.close_push_down_out);
                }
            });
        }
    };

    private void registerReceivers(){
        LocalBroadcastManager.getInstance(this).registerReceiver(closeTracksActivity, new IntentFilter("close_tracks_activity"));
    }

    private void unregisterReceivers(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeTracksActivity);
    }
}
