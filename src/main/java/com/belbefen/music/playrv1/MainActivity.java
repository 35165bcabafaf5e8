/*
 * Runs the app's start screen, a tabbed pager of trending sections, and the startup work that
 * onCreate does in order: default sort keys, starting the notification and sync services, image
 * loader setup, rating and usage-time bookkeeping, then a block or update prompt. The public
 * static flags destroyed, paused and active mirror this activity's lifecycle and can be read from
 * anywhere. Back opens an exit dialog, and the search item picks a search tab from the current
 * page. onDestroy stops the sync service and onStop releases the music service binding.
 */
package com.belbefen.music.playrv1;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.belbefen.music.playrv1.Adapters.TrendingSectionPagerAdpater;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.CustomUiControls.AppRater;
import com.belbefen.music.playrv1.Dialogs.BlockUpdatePrompt;
import com.belbefen.music.playrv1.Dialogs.ExitDialog;
import com.belbefen.music.playrv1.Dialogs.NotifUpdatePrompt;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv1.Services.ApiSynchronizer;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.Services.NotificationService;

public class MainActivity extends NewDrawerActivity
        implements SystemPlaylistsFragment.OnFragmentInteractionListener {

    /**
     * Starts true, becomes false at the very start of onCreate before super.onCreate runs, and
     * turns true again in onDestroy.
     */
    public static boolean destroyed = true;
    /**
     * Stays true until the first onResume; after that onPause sets it and onResume clears it.
     */
    public static boolean paused = true;
    /**
     * False by default; set in onStart before super.onStart and cleared in onStop after
     * super.onStop.
     */
    public static boolean active;

    @Override
    public void onNewIntent(Intent data){
        super.onNewIntent(data);
        // Each new intent, including the one passed on at the end of onCreate, returns the pager
        // to the first tab.
        if(mViewPager != null)
            mViewPager.setCurrentItem(0);
    }

    public TrendingSectionPagerAdpater mSectionsPagerAdapter;

    /**
     * Does the same tab reset as onNewIntent, but any exception from the pager is caught and
     * printed instead of propagating.
     */
    public void SetFirstTabAsActive() {
        if (mViewPager != null) {
            try {
                mViewPager.setCurrentItem(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        else if (id == R.id.search) {
            // When tab index 1 is showing, search opens with its tab 2 preselected; on any other
            // tab the default search screen opens. The method then returns false instead of
            // passing the item to the base handler.
            if(mViewPager.getCurrentItem() == 1)
                UIManager.OpenSearchActivityAndSelectTab(getContext(), 2);
            else
                UIManager.OpenSearchActivity(getContext());
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private Context getContext(){
        return this;
    }

    public void initPager() {
        // The adapter is built on the support fragment manager and attached to the pager, and the
        // tab strip is then bound to that pager so tab selection follows its pages; the page
        // listener's callbacks are empty.
        mSectionsPagerAdapter = new TrendingSectionPagerAdpater(getSupportFragmentManager(), this);

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setId(R.id.pager);

        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);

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
            // The indicator color is a string resource parsed by Color.parseColor, so that
            // resource must hold a parseable color string such as a #RRGGBB value.
            tabs.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
        }
    }

    public PagerSlidingTabStrip tabs;
    public ViewPager mViewPager;

    /**
     * Created in onCreate; onDestroy clears every pending callback and message on it, because a
     * null token matches all of them.
     */
    public Handler anNotificationsHandler;

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trending_playlists);

        // The tab strip must be styled and assigned before initPager, which binds it to the pager;
        // setShouldExpand spreads the tabs across the strip's full width.
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabs.setShouldExpand(true);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight(8);

        initPager();

        //set default order by properties
        DataHolder.setSystemPlaylistsOrderByString("LAST_MODIFIED");
        DataHolder.setRadioStationsOrderByString("NAME");

        // Both services are started before the block check below, which may stop them again right
        // away.
        startNotificationService();
        startSyncService();

        DataHolder.GetImageLoader(getContext().getApplicationContext());

        // A failure in the rating prompt is logged under the RATER tag and does not stop startup.
        try {
            AppRater.appLaunch(this);
        } catch (Exception e) {
            Log.e("RATER", e.toString());
        }

        DataHolder.UpdateFirstUsageTime(getContext());
        Utils.SendGoogleEvent("", "Opening Of Application", "Application", "", getContext());
        DataHolder.UpdateLastAdAppearanceTime(getContext());
        DataHolder.UpdateLastOpenAppTime(getContext());

        Notification blockNotification = Notification.GetBlockNotification();
        // A block notice takes precedence: its dialog is shown and the sync and notification
        // services started above are stopped. The update notice is checked and shown only when
        // there is no block notice.
        if(blockNotification != null) {
            BlockUpdatePrompt prompt = BlockUpdatePrompt.newInstance(blockNotification);
            Dialog dialog = prompt.Build(this);
            dialog.show();
            stopService(new Intent(this, ApiSynchronizer.class));
            stopService(new Intent(this, NotificationService.class));

        }else {
            Notification updateNotification = Notification.GetUpdateNotification();
            if (updateNotification != null) {
                NotifUpdatePrompt prompt = NotifUpdatePrompt.newInstance(updateNotification);
                Dialog dialog = prompt.Build(this);
                dialog.show();
            }
        }

        anNotificationsHandler = new Handler();

        // The tour is handed to runOnUiThread; since onCreate already runs on the UI thread, it
        // opens immediately.
        if(DataHolder.CheckIfToShowFlipper(getContext())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIManager.OpenTour(getContext());
                }
            });
        }

        // onServiceConnected hands the launching intent (a reminder's song) on; with the music
        // service already running nothing binds, so it is handed on here.
        if (GetService() != null) onNewIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Clears work still posted on the handler so none of it runs after destruction; a failure
        // while stopping the sync service is printed, not thrown.
        if(anNotificationsHandler != null)
            anNotificationsHandler.removeCallbacksAndMessages(null);
        try {
            stopSyncService();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stopMusicService(){
        stopService(new Intent(this, MusicService.class));
    }

    public void stopSyncService(){
        stopService(new Intent(this, ApiSynchronizer.class));
    }

    public void startNotificationService(){
        // Starts the notification service only when it is not already running and song
        // notifications are enabled according to DataHolder.
        if(!Utils.isMyServiceRunning(NotificationService.class, this) && DataHolder.GetIsSongNotificationsEnabled(this)) {
            Intent notificationService = new Intent(getApplicationContext(), NotificationService.class);
            startService(notificationService);
        }
    }

    public void startSyncService(){
        // Skips the start when the sync service is already running, so a second instance is not
        // requested.
        if(!Utils.isMyServiceRunning(ApiSynchronizer.class, this)) {
            Intent syncService = new Intent(getApplicationContext(), ApiSynchronizer.class);
            startService(syncService);
        }
    }

    @Override
    public void onFragmentInteraction(String index) {
        // The index arrives as text; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        int intIndex = Integer.parseInt(index);
        UIManager.OpenSystemTracksActivity(this, intIndex, getString(R.string.MainPage_FindMusic));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base handler runs first. The exit dialog is shown and false returned only when that
        // handler reports the key handled and the key is a first, non-repeating back press;
        // otherwise the base result is passed through.
        boolean result = super.onKeyDown(keyCode, event);

        if(result && (keyCode == KeyEvent.KEYCODE_BACK ))
        {
            if (event.getRepeatCount() == 0) {
                Dialog dialog = ExitDialog.newInstance().Build(this);
                dialog.show();
                return false;
            }
        }
        return result;
    }

    @Override
    public void onPause(){
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume(){
        super.onResume();
        paused = false;
    }

    @Override
    public void onStart(){
        active = true;
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        active = false;

        // Unbinds the music service connection from the base class only when it is bound, and
        // clears the flag so a later onStop does not unbind a second time.
        if(musicBound){
            unbindService(musicConnection);
            musicBound = false;
        }
    }
}
