/*
 * Shows radio genres as tabbed pages in which the second page needs a signed-in user. Selecting
 * that page while unauthorized opens the login screen, and each resume while unauthorized moves
 * back to the first page. A "stations_data_source_changed" local broadcast rebinds the tab strip
 * and refreshes the adapter. The receiver is registered in onResume and unregistered in onPause,
 * so changes sent while paused are missed and picked up by the same refresh on the next resume.
 */
package com.belbefen.music.playrv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.belbefen.music.playrv1.Adapters.RadioSectionPagerAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;

public class RadioGenresActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.MainPage_Radio));
        setContentView(R.layout.activity_radio_genres);

        // The tab strip must be assigned before initPager, which binds it to the pager.
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabs.setShouldExpand(true);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight(8);

        // Marks the new radio as used and logs an analytics event each time this screen is
        // created.
        DataHolder.SetIsRadioNewUsed(this);
        Utils.SendGoogleEvent("", "Radio", "Open Radio Genres Activity", "", this);

        initPager();
    }

    @Override
    public void onResume(){
        super.onResume();
        registerReceivers();

        // Rebinding the strip and notifying the adapter on every resume covers data source changes
        // the receiver missed while it was unregistered.
        tabs.setViewPager(mViewPager);
        mSectionsPagerAdapter.notifyDataSetChanged();

        // Returning unauthorized, for example after backing out of the login screen that page 1
        // opened, lands on the first tab instead of the protected one.
        if(!DataHolder.getAuthService().isAuthorized())
            mViewPager.setCurrentItem(0);
    }

    @Override
    public void onPause(){
        super.onPause();
        unregisterReceivers();
    }

    public RadioSectionPagerAdapter mSectionsPagerAdapter;
    public PagerSlidingTabStrip tabs;
    public ViewPager mViewPager;

    public void initPager() {
        mSectionsPagerAdapter = new RadioSectionPagerAdapter(getSupportFragmentManager(), this);

        mViewPager = (ViewPager)findViewById(R.id.pager);

        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);

            tabs.setViewPager(mViewPager);
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {

                    // Position 1 is the page that requires authorization.
                    if(position == 1){
                        if(!DataHolder.getAuthService().isAuthorized()){
                            UIManager.OpenLoginActivity(RadioGenresActivity.this);
                        }
                    }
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

    //Brodcast Receivres
    public BroadcastReceiver dataSourceChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The adapter instance is the lock held while the strip is rebound and the adapter
            // notified.
            synchronized (mSectionsPagerAdapter) {
                tabs.setViewPager(mViewPager);
                mSectionsPagerAdapter.notifyDataSetChanged();
            }
        }
    };

    private void registerReceivers(){
        LocalBroadcastManager.getInstance(this).registerReceiver(dataSourceChanged, new IntentFilter("stations_data_source_changed"));
    }

    private void unregisterReceivers(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataSourceChanged);
    }
}
