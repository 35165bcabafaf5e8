/*
 * Hosts the screen for adding local songs to playlists and keeps a reference to an
 * AddLocalSongToPlaylistFragment once it attaches. The done button and the back key both go
 * through doneAction. doneAction closes the screen with a push-down animation and sends the
 * update_tracks_action_occurred local broadcast to any receivers registered for it. The add button
 * opens the dialog for creating a local playlist.
 */
package com.belbefen.music.playrv1;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Fragments.AddLocalSongToPlaylistFragment;
import com.belbefen.music.playrv1.Fragments.AddToPlaylistFragment;

public class AddLocalSongToPlaylistActivity extends AppCompatActivity
        implements AddToPlaylistFragment.OnFragmentInteractionListener {
    public AddLocalSongToPlaylistFragment addLocalSongToPlaylistFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Plays the opening slide animation, and doneAction plays the matching closing pair.
        overridePendingTransition(R.anim.onen_push_down_in, R.anim.open_push_down_out);

        setContentView(R.layout.activity_add_local_to_playlist);

        final TextView navTitleTv = (TextView) findViewById(R.id.navTitle);
        navTitleTv.setText(R.string.PlayListPageTitle_MyPlaylists);

        final ImageView doneBtn = (ImageView) findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneAction();
            }
        });

        final ImageView addBtn = (ImageView) findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIManager.OpenCreateLocalPlaylistDialog(AddLocalSongToPlaylistActivity.this);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only an exact class match is kept, so a subclass of AddLocalSongToPlaylistFragment would
        // not be stored.
        if (fragment.getClass().equals(AddLocalSongToPlaylistFragment.class)) {
            addLocalSongToPlaylistFragment = (AddLocalSongToPlaylistFragment) fragment;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // A repeat count of 0 limits this to the first event of a held key, so holding back does
        // not call doneAction again and again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            doneAction();
        }

        // Returns false for every key, back included, so no key is reported as consumed, even
        // after doneAction ran.
        return false;
    }

    private void doneAction() {
        finish();

        // Called right after finish() so that this pair replaces the default exit animation.
        overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);

        // The callers are click and key handlers already on the UI thread, so runOnUiThread runs
        // the broadcast at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(AddLocalSongToPlaylistActivity.this).sendBroadcast(new Intent("update_tracks_action_occurred"));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_to_playlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no action, and any other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needed to satisfy AddToPlaylistFragment.OnFragmentInteractionListener, and this screen
     * ignores the callback.
     */
    @Override
    public void onFragmentInteraction(String id) {

    }
}
