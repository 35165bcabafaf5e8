/*
 * Shows the user's own music as tabbed pages, with a tab strip bound to a pager that onCreate
 * builds, plus a menu action that creates a local playlist. Creating one needs write access to
 * external storage: when access is granted the dialog opens at once, otherwise the permission is
 * requested with the app's storage request code. A new intent replaces the stored intent and sends
 * a "play_state_changed" local broadcast. Each resume sends an analytics view event.
 */
package com.belbefen.music.playrv1;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.belbefen.music.playrv1.Adapters.MyMusicPagerAgapter;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;

public class MyMusicActivity extends NewDrawerActivity
         implements  SystemPlaylistsFragment.OnFragmentInteractionListener
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_music);

        initPager();

        setTitle(getString(R.string.MyMusic));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Utils.SendGoogleEvent("My Mysic", "view", "", "", this);
    }

    public MyMusicPagerAgapter mPlaylistsPagerAdapter;

    public PagerSlidingTabStrip tabs;
    public ViewPager mViewPager;


    public void initPager()
    {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.playlists_tabs);
        tabs.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabs.setShouldExpand(true);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight(8);
        // Unlike the other tabbed screens, tabs here also get a left and right padding of 1.
        tabs.setTabPaddingLeftRight(1);

        mPlaylistsPagerAdapter= new MyMusicPagerAgapter(getSupportFragmentManager(), this);

        mViewPager = (ViewPager)findViewById(R.id.playlists_pager);

        // When the layout has no playlists pager, the adapter is still created but nothing is
        // attached and the tab strip stays unbound.
        if (mViewPager != null) {
            mViewPager.setAdapter(mPlaylistsPagerAdapter);

            tabs.setViewPager(mViewPager);
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            tabs.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
        }
    }

    /**
     * Required by the fragment listener interface; interactions reported by those fragments are
     * ignored here.
     */
    @Override
    public void onFragmentInteraction(String index) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_playlist, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored before the broadcast is sent, so later getIntent calls return this intent rather
        // than the one that launched the activity.
        setIntent(intent);
        // The songs list reloads on this broadcast and plays an opened audio file, which it skipped
        // while the music service was not bound yet.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("play_state_changed"));
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_to_playlist) {

            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Without the grant, only the permission request is made on this tap, and the create
            // dialog is not opened.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                UIManager.OpenCreateLocalPlaylistDialog(this);
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Constants.MY_PERMISSIONS_REQUEST_STORAGE);
            }
         }

        // Every item, including the add-to-playlist action handled above, still goes on to the
        // base handler.
        return super.onOptionsItemSelected(item);
    }
}
