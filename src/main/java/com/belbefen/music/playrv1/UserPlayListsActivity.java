/*
 * Shows the user's playlists in a two-page ViewPager fed by PlaylistsPagerAdapter, with a
 * PagerSlidingTabStrip drawing the tabs over it. onCreate inflates the layout, builds the pager,
 * then registers the counter receiver, which stays registered until onDestroy. The options menu
 * adds one action that opens the create-playlist dialog.
 */
package com.belbefen.music.playrv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.belbefen.music.playrv1.Adapters.PlaylistsPagerAdapter;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;

/**
 * The signed-in user's playlists: tab 0 holds the own playlists, tab 1 the liked ones. Both tab
 * titles carry a count, which is redrawn when a playlist is created, deleted, liked or unliked.
 */
public class UserPlayListsActivity extends NewDrawerActivity
        implements SystemPlaylistsFragment.OnFragmentInteractionListener {

    /**
     * tabs and mViewPager are set by initPager and read again by playlistsCounterChanged.
     */
    public PlaylistsPagerAdapter mPlaylistsPagerAdapter;
    public PagerSlidingTabStrip tabs;
    public ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_lists);

        initPager();

        setTitle(getString(R.string.MainPage_MyPlaylists));

        // Registered until onDestroy, so counts changed on a screen above this one are shown on
        // return.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistsCounterChanged, new IntentFilter("change_playlists_counter_occured"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistsCounterChanged);
    }

    /**
     * Must run after setContentView, since it looks its views up in the inflated layout. If the
     * layout has no pager, mViewPager stays null: no adapter is attached, the indicator colour is
     * not set, and the counter receiver does nothing.
     */
    public void initPager() {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabs.setShouldExpand(true);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight(8);
        tabs.setTabPaddingLeftRight(1);

        mPlaylistsPagerAdapter = new PlaylistsPagerAdapter(getSupportFragmentManager(), this);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        if (mViewPager != null) {
            mViewPager.setAdapter(mPlaylistsPagerAdapter);

            // The strip builds its tabs from the pager's adapter, so the adapter is attached
            // first.
            tabs.setViewPager(mViewPager);
            tabs.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
        }
    }

    public BroadcastReceiver playlistsCounterChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reattaching the pager redraws the tab titles with the new counts.
            if (mViewPager != null) {
                // tabs is non-null here whenever mViewPager is, because initPager dereferences
                // tabs before it looks up the pager.
                tabs.setViewPager(mViewPager);
                mPlaylistsPagerAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onFragmentInteraction(String id) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_playlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, such as the close icon, fall through to NewDrawerActivity.
        if (item.getItemId() == R.id.action_add_to_playlist) {
            UIManager.OpenCreatePlaylistDialog(this, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
