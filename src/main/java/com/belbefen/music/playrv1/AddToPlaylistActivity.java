/*
 * Hosts the screen for adding tracks to the user's playlists and keeps a reference to the
 * AddToPlaylistFragment once it attaches. Done and back both go through doneAction, which closes
 * the screen with a push-down animation and sends the update_tracks_action_occurred local
 * broadcast. The add button gates playlist creation. A signed-out user is sent to login. A user at
 * the playlist limit gets a toast and, if not premium, the pro screen. Only when both checks pass
 * does the create-playlist dialog open.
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

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Fragments.AddToPlaylistFragment;

public class AddToPlaylistActivity
        extends AppCompatActivity
        implements AddToPlaylistFragment.OnFragmentInteractionListener {
    public AddToPlaylistFragment addToPlaylistFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.onen_push_down_in, R.anim.open_push_down_out);

        setContentView(R.layout.activity_add_to_playlist);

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
                // The sign-in check comes first, so a signed-out user is never counted against the
                // limit or shown the dialog.
                final boolean isAuthorized = DataHolder.getAuthService().isAuthorized();
                if (!isAuthorized) {
                    UIManager.OpenLoginActivity(AddToPlaylistActivity.this);
                    return;
                }

                final long ownPlaylistsCount = PlayList.CountUserPlaylists();
                // The limit applies once the count equals it: with a limit of 10, owning 10
                // playlists blocks creating another.
                if (ownPlaylistsCount >= Constants.GetPlaylistsLimitNumber()) {
                    // The PlaylistsLimit string is formatted with the limit number as its only
                    // argument.
                    Utils.ShowToastMessage(
                            AddToPlaylistActivity.this,
                            String.format(getString(R.string.PlaylistsLimit),
                                    Constants.GetPlaylistsLimitNumber()));
                    // Premium users see only the toast, and others are also sent to the pro
                    // screen. In both cases the return below keeps the dialog from opening.
                    if (!Constants.IsPremium()) {
                        UIManager.OpenPlayoProActivity(AddToPlaylistActivity.this);
                    }
                    return;
                }

                UIManager.OpenCreatePlaylistDialog(AddToPlaylistActivity.this, null);
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only an exact class match is kept, so a subclass of AddToPlaylistFragment would not be
        // stored.
        if (fragment.getClass().equals(AddToPlaylistFragment.class)) {
            this.addToPlaylistFragment = (AddToPlaylistFragment) fragment;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // A repeat count of 0 limits this to the first event of a held back key, so doneAction
        // runs once per press.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getRepeatCount() == 0)) {
            doneAction();
        }

        // Returns false for every key, back included, so no key is reported as consumed.
        return false;
    }

    private void doneAction() {
        finish();

        // Called right after finish() so that this pair replaces the default exit animation.
        overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);

        // Callers are already on the UI thread, so the broadcast is sent at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(AddToPlaylistActivity.this).sendBroadcast(new Intent("update_tracks_action_occurred"));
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
     * Needed to satisfy the fragment's listener interface, and the callback is ignored here.
     */
    @Override
    public void onFragmentInteraction(String id) {

    }
}
