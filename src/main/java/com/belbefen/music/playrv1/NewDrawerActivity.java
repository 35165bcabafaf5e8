/*
 * Wraps each subclass screen in a navigation drawer with a toolbar and a collapsible player
 * footer, and ties that screen to the MusicService held in DataHolder. onCreate starts and binds
 * the service, builds the drawer and player, creates an interstitial and starts a repeating memory
 * check. Subclasses then call setContentView, which inflates their layout into the drawer frame
 * and fills the drawer menu. Notification extras and Branch link data both become a PlayListData
 * stored in DataHolder followed by a SongPicked call on the service, so both paths are retried
 * once the service connection arrives. onResume and onPause pair up receiver registration, the
 * isActive flag, and the ad and promotion prompts.
 */
package com.belbefen.music.playrv1;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import c.d.b.c_2;
import c.d.b.h.d_2;

import com.google.android.exoplayer2.Player;
import com.google.gson.GsonBuilder;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.belbefen.music.playrv1.Adapters.DrawerListAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.CallableActions.LoadPlaylistCallable;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.NotifAdsDialog;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Fragments.NavigationDrawerFragment;
import com.belbefen.music.playrv1.Fragments.SystemTracksListFragment;
import com.belbefen.music.playrv1.Runnable.StartPlayStationRunnable;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must call super.onCreate before setContentView, because the setContentView override
 * inflates into frameLayout, which onCreate assigns. setContentView must also run before onResume,
 * which calls notifyDataSetChanged on the adapter that setContentView creates.
 */
public class NewDrawerActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener  {

    /**
     * The service is started only when Utils reports it is not running. A failed start is logged
     * and handed to the d_2 component obtained from c_2; if that component is absent, a
     * NullPointerException is thrown instead.
     */
    public void startMusicService() {
        final Intent playIntent = new Intent(this, MusicService.class);

        if( ! Utils.isMyServiceRunning(MusicService.class, getApplicationContext())){
            try {
                startService(playIntent);
            }
            catch (Exception e){
                e.printStackTrace();
                d_2 crashlytics = c_2.e().a(d_2.class);
                if(crashlytics == null){
                    throw new NullPointerException("FirebaseCrashlytics component is not present.");
                } else {
                    crashlytics.a.g.a(Thread.currentThread(), e);
                }
            }
        }

        // Binding happens only while DataHolder holds no service. At this point DataHolder still
        // has no service, so tryToLoadFromBranch stops before playing anything, and
        // onServiceConnected repeats the call.
        if(DataHolder.getMusicService() == null) {
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
            tryToLoadFromBranch();
        }
    }

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy;
     * onDestroy uses it to decide whether unbindService may be called.
     */
    public boolean musicBound = false;
    public ServiceConnection musicConnection = new ServiceConnection() {

        // The service is published in DataHolder first, so the Branch load and the replay of the
        // launch intent through onNewIntent can reach it. Because onCreate never calls
        // onNewIntent, launch-intent notification extras are first handled here.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicBound = true;
            DataHolder.setMusicService(binder.getService());
            tryToLoadFromBranch();
            onNewIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };
    /**
     * May return null until the first connection, so callers check the result before use.
     */
    public MusicService GetService(){
        return DataHolder.getMusicService();
    }

    /**
     * Set true in onResume and false in onPause, so an interstitial that finishes loading while
     * the screen is paused is not shown.
     */
    public boolean isActive = true;
    public    DrawerLayout fullLayout;
    public    Toolbar toolbar;
    public    FrameLayout frameLayout;
    /**
     * Holds the layout passed to the latest setContentView; cancelLastAction and onResume compare
     * it against specific layouts.
     */
    public    int currentLayoutResID;
    public    NavigationDrawerFragment drawerFragment;
    public    ActionBarDrawerToggle mDrawerToggle;
    public    String[] menuTitles;
    public ListView drawerList;
    public DrawerListAdapter adapter;
    public    RelativeLayout footer;
    public ImageLoader imageLoader;
    public MyPlayer mPlayer;
    public Handler memoryHandler_;
    public MoPubInterstitial mInterstitial;

    public void createAdRequest() {
        mInterstitial.load();
    }

    public NewDrawerActivity(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        grantAccess();
        startMusicService();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // The drawer layout is inflated without a parent and attached only in setContentView, so
        // the views found below exist before any subclass content is added.
        fullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_new_main, null);

        frameLayout = (FrameLayout) fullLayout.findViewById(R.id.drawer_frame);

        toolbar = (Toolbar)fullLayout.findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
       getSupportActionBar().setHomeButtonEnabled(true);
       getSupportActionBar().setDisplayShowCustomEnabled(true);

        //Navigation drawer
        drawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        imageLoader = new ImageLoader(this);

        // The returned toggle later drives the drawer indicator, syncState and configuration
        // changes.
        mDrawerToggle = drawerFragment.setUp(fullLayout, toolbar, imageLoader);

        footer = (RelativeLayout)fullLayout.findViewById(R.id.footer_include);
        mPlayer = new MyPlayer(this, footer, fullLayout, frameLayout, imageLoader);
        mPlayer.initUiElements();
        mPlayer.initializePlayer();

        // If the service is already buffering for an earlier screen, the preloader shows right
        // away; any exception while reading the state is only logged.
        try{
            if(DataHolder.getMusicService()!= null) {
                if (DataHolder.getMusicService().GetPlayerState() == Player.STATE_BUFFERING) {
                    mPlayer.showPreloader();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        footer.setVisibility(View.INVISIBLE);

        // The interstitial is created even with an empty ad unit id; onResume loads it only when
        // the id is non-empty and Utils allows an ad.
        String adUnitId = DataHolder.GetAdvertiserId(this);
        mInterstitial = new MoPubInterstitial(this, adUnitId);
        mInterstitial.setInterstitialAdListener(this);

        // Created on the main thread, so every rescheduled memory check also runs there.
        memoryHandler_ = new Handler();
        checkAppMemory();

        mPlayer.registerReceivers();

        // A launch intent with to_open_player set to true opens the player expanded;
        // tryToLoadFromBranch sets the same extra.
        try {
            Intent intent = getIntent();
            if(intent != null){
                boolean mustOpenPlayer = intent.getBooleanExtra("to_open_player", false);
                if(mustOpenPlayer) {
                    mPlayer.ScrollPlayerUp();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Covers the case where an earlier screen already bound the service: startMusicService
        // then skips binding, and onServiceConnected never fires for this activity.
        tryToLoadFromBranch();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

        // Shows the ad only if it is ready, Utils allows an ad now, and the screen is in the
        // foreground; the show time is then recorded through DataHolder.
        if (interstitial.isReady())
        {
            if(Utils.CheckIfShowAd(getContext()) && isActive ){
                interstitial.show();
                DataHolder.UpdateLastAdAppearanceTime(getContext());
            }
        }
    }

    /**
     * A failed load is ignored; the next onResume issues a new request if the ad conditions still
     * hold.
     */
    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    public final float CHECK_MEMORY_FREQ_SECONDS = 15.0f;
    public final float LOW_MEMORY_THRESHOLD_PERCENT = 5.0f;

    /**
     * Computes the share of the maximum heap that the runtime has not yet reserved and calls
     * handleLowMemory at or below 5 percent. It then reschedules itself on memoryHandler_, and
     * onDestroy removes the pending call. Example: with maxMemory 256 MB and totalMemory 246 MB,
     * freePercent is (1 - 246/256) * 100, about 3.9, which triggers the cleanup.
     */
    public void checkAppMemory() {
        try {
            long max = Runtime.getRuntime().maxMemory();
            long total = Runtime.getRuntime().totalMemory();
            long used = total;
            float freePercent = (1.0f - (float)used / (float)max) * 100;

            if (freePercent <= LOW_MEMORY_THRESHOLD_PERCENT) {
                handleLowMemory();
            }
            // Rescheduling happens whether or not memory was low; an exception thrown before this
            // point is logged and ends the repeating checks.
            memoryHandler_.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAppMemory();
                }
            }, (long) CHECK_MEMORY_FREQ_SECONDS * 10000);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears this activity's image loader and then the shared one from DataHolder; the local
     * variable below shadows the field, so the second clearCache targets the shared loader.
     */
    public void handleLowMemory() {
        // Clear the image caches and force the garbage collector to run
        imageLoader.clearCache();
        Runtime.getRuntime().gc();
        ImageLoader imageLoader = DataHolder.GetImageLoader(getApplicationContext());
        imageLoader.clearCache();
    }

    private void grantAccess(){
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial, only MyMusicActivity asks again; other screens stay silent.
            // The request code is matched in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                if(getContext().getClass().equals(MyMusicActivity.class))
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_REQUEST_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }
    }

    /**
     * Only the storage request code is handled; on a grant the activity is recreated from its
     * current intent through restart. An empty grantResults array, as from a cancelled request, is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            restart();
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs for intents delivered to a live activity and also from onServiceConnected with the
     * launch intent. It first collapses the inner playlist view; then, if the extras hold
     * notificationData, it loads that playlist and picks the song at notificationDataSongPosition,
     * which defaults to 0.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
           mPlayer.hideInnerPlayList();
       }
       catch (Exception e) {
           e.printStackTrace();
       }

        if(intent == null) return;

        try {
            Bundle dataBundle = intent.getExtras();
            String notificationJson = "";
            if(dataBundle != null && dataBundle.getString("notificationData") != null) {
                notificationJson = dataBundle.getString("notificationData");
                int pos = dataBundle.getInt("notificationDataSongPosition", 0);

                GsonBuilder builder = new GsonBuilder();
                // With this setting Gson fills only fields annotated with @Expose; all other
                // fields of PlayListData keep their defaults.
                builder.excludeFieldsWithoutExposeAnnotation();
                PlayListData plData = builder.create().fromJson(notificationJson, PlayListData.class);
                DataHolder.setPlayListData(plData);
                // If the service is not bound yet, only the playlist is stored and no song is
                // picked.
                if (GetService() != null) GetService().SongPicked(pos);
                // Removing the extras from the activity's stored intent means a later
                // onNewIntent(getIntent()) from onServiceConnected finds no notificationData and
                // does not handle this notification again.
                getIntent().removeExtra("notificationData");
                getIntent().removeExtra("notificationDataSongPosition");

                // A null action maps to the empty string because switching on a null String throws
                // NullPointerException; any other action sends no event.
                switch (intent.getAction() != null ? intent.getAction() : "") {
                    case "com.belbefen.music.playrv1.Notification1":
                        Utils.SendGoogleEvent("", "Song Notifications", "Trending song", "Click", getContext());
                        break;
                    case "com.belbefen.music.playrv1.Notification2":
                        Utils.SendGoogleEvent("", "Song Notifications", "Paused song", "Click", getContext());
                        break;
                    case "com.belbefen.music.playrv1.Notification3":
                        Utils.SendGoogleEvent("", "Song Notifications", "Playlist song", "Click", getContext());
                        break;
                }
            }

            // Checked whether or not notification data was present.
            boolean mustOpenPlayer = intent.getBooleanExtra("to_open_player", false);
            if(mustOpenPlayer) {
                mPlayer.ScrollPlayerUp();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Both preloader methods do nothing when the current layout has no loadingPanel view.
     */
    public void ShowCenterPreloader(){
        View preloader = NewDrawerActivity.this.findViewById(R.id.loadingPanel);

        if(preloader != null) {
            preloader.setVisibility(View.VISIBLE);
        }
    }

    public void HideCenterPreloader(){
        View preloader = NewDrawerActivity.this.findViewById(R.id.loadingPanel);

        if(preloader != null) {
            preloader.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back first closes an open drawer, then collapses an expanded player, and only otherwise
     * falls through to the default handling; repeats from holding Back are not intercepted.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (fullLayout.isDrawerOpen(drawerFragment.getView()))
            {
                closeDrawer();
                return false;
            }
            if(mPlayer != null && mPlayer.isPlayerUp) {
                mPlayer.isUp = false;
                mPlayer.ScrollPlayerDown();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private Context getContext(){return this;}

    /**
     * Closes the drawer, then after 200 ms opens the screen for the tapped row on the main thread.
     * Rows 0 to 5 and 7 map to screens; any other position does nothing, and a row for the screen
     * already shown is ignored. For example, row 2 does nothing on ExploreActivity, while on
     * MainActivity it opens the categories screen.
     */
    private void selectItem(int position) {

        closeDrawer();
        int delay = 200; //millisecond

        final Handler handler = new Handler (Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                switch (position){
                    case 0: if(getContext().getClass() != MainActivity.class) UIManager.OpenMainActivity(NewDrawerActivity.this);
                        break;
                    case 1: if(getContext().getClass() != RadioGenresActivity.class) UIManager.OpenRadioGenresActivity(NewDrawerActivity.this);
                        break;
                    case 2: if(getContext().getClass() != ExploreActivity.class) UIManager.OpenCategoriesActivity(NewDrawerActivity.this);
                        break;
                    case 3: if(getContext().getClass() != UserPlayListsActivity.class) UIManager.OpenPlayListsActivity(NewDrawerActivity.this);
                        break;
                    case 4: if(getContext().getClass() != SearchActivity.class) UIManager.OpenSearchActivity(NewDrawerActivity.this);
                        break;
                    case 5: if(getContext().getClass() != MyMusicActivity.class) UIManager.OpenMyMusicActivity(NewDrawerActivity.this);
                        break;
                    case 7: if(getContext().getClass() != AboutActivity.class) UIManager.OpenAboutActivity(NewDrawerActivity.this);
                        break;
                }
                // The handler is local to this call, so clearing it leaves handlers from earlier
                // taps untouched.
                handler.removeCallbacks(this);
                handler.removeCallbacksAndMessages(null);
            }
        }, delay);

    }

    /**
     * Replaces the drawer icon with an up arrow, or with the remove icon on PlayoProActivity, and
     * sets the title when the text is non-empty; enableDrawerIndicator reverses the indicator
     * change.
     */
    public void disableDrawerIndicator(String text){
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        if(getClass().equals(PlayoProActivity.class))
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_remove);
        else
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if(text != null && !text.isEmpty()) setTitleWithColor(text);
    }

    public void enableDrawerIndicator(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    private void closeDrawer(){
        fullLayout.closeDrawer(drawerFragment.getView());
    }

    /**
     * Keeps the drawer, toolbar and footer around every subclass layout: the subclass layout is
     * appended into drawer_frame, and fullLayout becomes the actual content. A second call appends
     * another layout into the same frame and builds a new adapter.
     */
    @Override
    public void setContentView(int layoutResID){

        currentLayoutResID = layoutResID;

        getLayoutInflater().inflate(layoutResID, frameLayout, true);

        menuTitles = getResources().getStringArray(R.array.menus_array);
        //Populating navigation drawer list
        drawerList = (ListView)fullLayout.findViewById(R.id.left_drawer);

        adapter = new DrawerListAdapter(getContext(),layoutResID , menuTitles);

        drawerList.setAdapter(adapter);
        // Row clicks pass the row position to selectItem.
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectItem(position);
            }
        });

        super.setContentView(fullLayout);
    }

    public void setTitleWithColor(String text){
        getSupportActionBar().setTitle(text);
    }

    /**
     * Finishes the activity unless the current layout is activity_explore; the drawer indicator is
     * restored in both cases.
     */
    public void cancelLastAction(){
        if(currentLayoutResID != R.layout.activity_explore)
            finish();

        enableDrawerIndicator();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * PlayoProActivity gets no options menu, because returning false suppresses it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        if(!getClass().equals(PlayoProActivity.class)) {
            getMenuInflater().inflate(R.menu.menu_drawer, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle your other action bar items...

        if(item.getItemId() == R.id.search){
            // From the two radio screens, search opens with tab index 2 selected; elsewhere it
            // opens without a tab argument.
            if(!getContext().getClass().equals(RadioGenresActivity.class) && !getContext().getClass().equals(RadioSubgenersActivity.class))
            {
                UIManager.OpenSearchActivity(getContext());
            }
            else {
                UIManager.OpenSearchActivityAndSelectTab(getContext(), 2);
            }
        }
        // The search item is not consumed and is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The finally block runs super.onDestroy even if a cleanup step throws. Setting mPlayer to
     * null makes the delayed collapse posted in onPause skip its work. Removing memoryHandler_
     * callbacks ends the repeating memory check.
     */
    @Override
    public void onDestroy() {
        try {
            if (mInterstitial != null) {
                mInterstitial.destroy();
            }
            mPlayer.unregisterReceivers();
            mPlayer = null;
            // Unbinds only when this activity's connection is bound; the service reference in
            // DataHolder is left as is.
            if (musicBound) {
                unbindService(musicConnection);
                musicBound = false;
            }
           if(imageLoader != null) imageLoader.clearCache();
            UIManager.UnbindDrawables(findViewById(R.id.drawer_layout));
            Runtime.getRuntime().gc();
            if(memoryHandler_ != null) memoryHandler_.removeCallbacksAndMessages(null);
        }
        finally {
            super.onDestroy();
        }
    }

    /**
     * Recreates the screen with the same intent, extras included.
     */
    private void restart(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Registered for login_success only while the screen is resumed; on receipt it refreshes the
     * drawer list.
     */
    public BroadcastReceiver loginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * On open_drawer_action it only hides the soft keyboard; the drawer itself is not touched
     * here.
     */
    public BroadcastReceiver openDrawerAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.HideKeypadGlobal(((Activity)getContext()));
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Records the class name of the screen being stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        DataHolder.setLastVisibleClass(this.getClass().getName());
    }

    /**
     * Unregisters the receivers that onResume registered, keeping the two calls balanced. The
     * player collapses 500 ms later unless the intent carries to_open_player with any value,
     * because hasExtra ignores the value. The player's own receivers are released immediately.
     */
    @Override
    public void onPause() {
        super.onPause();
        isActive = false;
        closeDrawer();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginSuccess);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(openDrawerAction);

        if(mPlayer != null) {
            Handler collapseHandler = new Handler();
            collapseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mPlayer != null) {
                        Intent intent = getIntent();
                        if(intent == null || !intent.hasExtra("to_open_player") )
                            mPlayer.ScrollPlayerDown();
                    }

                    collapseHandler.removeCallbacksAndMessages(null);
                }
            }, 500);


            mPlayer.UnregisterReceiversOnPause();
        }
    }

    /**
     * An ad request is made only when Utils allows it and the ad id is non-empty. Usage is counted
     * on every layout except activity_about, and the player UI is rebuilt when both a service and
     * a current song exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        if(getApplicationContext() != null) DataHolder.setAppContext(getApplicationContext());
        if(Utils.CheckIfShowAd(getContext()) && !DataHolder.GetAdvertiserId(getApplicationContext()).isEmpty())   createAdRequest();

        if(currentLayoutResID != R.layout.activity_about) DataHolder.IncreaseActivityUsage(getContext());

        if(GetService() != null && DataHolder.getCurrentlyPlayed() != null) {
            mPlayer.rebuildUserInterface();
        }

        DataHolder.UpdateLastSeenTime(this);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(loginSuccess, new IntentFilter("login_success"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(openDrawerAction, new IntentFilter("open_drawer_action"));

        HideCenterPreloader();

        if(mPlayer != null) {
            mPlayer.RegisterReceiversOnResume();
        }

        // The ad dialog and the PlayoPro promotion are exclusive within one call. The promotion
        // opens only for non-premium users, when no ad dialog was shown, the pro notification is
        // unused, Utils allows it, and the screen is not PlayoProActivity itself.
        boolean alreadyShownNotif = false;

        if (Utils.CheckIfShowTypeAdNotification(this)){
            Notification adNotification = Notification.GetRandomAdNotification();
            if(adNotification != null){
                alreadyShownNotif = true;
                NotifAdsDialog.newInstance(adNotification).Build(this).show();
            }
        }

        if(!Constants.IsPremium() && !alreadyShownNotif && !DataHolder.GetIsProNotifUsed(this)) {
            if(Utils.CheckIfShowPlayoProNotification(this))
              if(!getClass().equals(PlayoProActivity.class)) UIManager.OpenPlayoProActivity(this);
        }

        // Relies on the adapter created in setContentView.
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays from Branch link data that names a song, search term, playlist or station, and
     * otherwise returns. It is called from onCreate, startMusicService and onServiceConnected, so
     * it stops early when the linked song is already current or no service exists. When it
     * proceeds, it marks the intent with to_open_player, so the player opens expanded and onPause
     * does not collapse it.
     */
    private void tryToLoadFromBranch() {
        if (!Branch.a(this)) return;

        JSONObject docData;
        try {
            docData = Branch.g().b();

            if(
                    !docData.has("song_uid") &&
                            !docData.has("term") &&
                            !docData.has("playlist_uid")  &&
                            !docData.has("station_json")
            ) {
                return;
            }

            if(getIntent() != null) {
                getIntent().putExtra("to_open_player", true);
            }


            // The current song's numeric id is compared as text with song_uid; a match means the
            // link is already playing.
            if(DataHolder.getCurrentlyPlayed() != null && docData.has("song_uid")) {
                if(DataHolder.getCurrentlyPlayed().getSoundCloudId().toString().equals(docData.getString("song_uid"))){
                    return;
                }
            }


            final MusicService musicService = DataHolder.getMusicService();

            if(musicService == null) return;

            if(docData.has("station_json")) {
                tryLoadRadioStationFromBranch(docData, musicService);
            }
            else{
                // The playlist or the search loads over the network, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            tryLoadSongOrPLaylistFromBranch(docData, musicService);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread, and playlist_uid takes priority over term. A playlist loads through
     * LoadPlaylistCallable on a one-thread pool; a term loads through the search loader into a
     * PlayListData with id -3. song_uid then selects within those tracks, with positions treated
     * as one-based, so a match at position 4 picks index 3; no match picks index 0.
     */
    private void tryLoadSongOrPLaylistFromBranch(JSONObject docData, MusicService musicService) throws InterruptedException, ExecutionException, JSONException {
        String songUid = docData.has("song_uid") ? docData.getString("song_uid") : "";
        String playListUid = docData.has("playlist_uid") ? docData.getString("playlist_uid") : "";
        String term = docData.has("term") ? docData.getString("term") : "";

        if(playListUid.isEmpty() && songUid.isEmpty() && term.isEmpty()) return;

        ArrayList<Song> tracks = new ArrayList<Song>();

        PlayListData data = null;

        if(!playListUid.isEmpty()) {
            LoadPlaylistCallable loadPLCallable = new LoadPlaylistCallable(playListUid, this);

            ExecutorService pool_ = Executors.newFixedThreadPool(1);
            Future<PlayListData> future_ = pool_.submit(loadPLCallable);
            // shutdown lets the single submitted task finish and then releases the pool thread.
            pool_.shutdown();
            // get() blocks the calling (worker) thread until the playlist has loaded.
            data = future_.get();

            // A null playlist stops here, before anything is stored or played.
            if (data == null) return;

            tracks = data.getTracks();
        }
        else if(!term.isEmpty()) {
            tracks = SystemTracksListFragment.LoadSongsFromSearch(term, this);
            data = new PlayListData(tracks,term, -3L);
        }

        Song toPlay = null;
        if(!songUid.isEmpty()) {
            if(tracks != null && tracks.size() > 0) {
                // A non-numeric song_uid makes parseLong throw NumberFormatException, which the
                // thread in tryToLoadFromBranch logs.
                Long songId = Long.parseLong(songUid);
                for (Song item : tracks) {
                    if (item.getSoundCloudId().equals(songId)) {
                        toPlay = item;
                        break;
                    }
                }
            }
        }

        // The playlist is stored before SongPicked so the service picks from it.
        DataHolder.setPlayListData(data);

        musicService.SongPicked(toPlay != null ?  toPlay.getPosition() - 1 : 0);

        // Playlists with a positive id open their track screen. Search results (id -3) and null
        // data instead open the player through the open_player_action_occurred broadcast, sent 500
        // ms later on the main thread.
        if(data != null && data.playLisId > 0){
            UIManager.OpenSystemTracksActivity( this, data.playLisId,
                    data.getName());
        }
        else {

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    NewDrawerActivity.this.runOnUiThread(new Runnable() {
                        public void run() {

                            LocalBroadcastManager.getInstance(NewDrawerActivity.this).sendBroadcast(new Intent("open_player_action_occurred"));
                            handler.removeCallbacksAndMessages(null);
                        }
                    });
                }
            }, 500);
        }
    }

    private void tryLoadRadioStationFromBranch(JSONObject docData, MusicService musicService) throws JSONException {
        String stationJSON =  docData.has("station_json") ? docData.getString("station_json") : "";
        if(stationJSON.isEmpty()) return;


        List<ShoutcastStation> results = new ArrayList<ShoutcastStation>();
        ShoutcastStation current = null;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            current = gsonBuilder.create().fromJson(stationJSON, ShoutcastStation.class);
            if(current != null) results.add(current);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        Thread thread = new Thread(new StartPlayStationRunnable(results.get(0), results.get(0).getName(), musicService, null));
        thread.start();
    }

}
