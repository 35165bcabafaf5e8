package com.belbefen.music.playrv1.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.*;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Notification;
import com.facebook.ads.internal.adapters.i_2;
import com.facebook.ads.internal.h.f_2;
import com.facebook.ads.internal.view.c.b.q;
import com.facebook.ads.internal.view.component.a.a_2;
import com.facebook.ads.internal.view.component.a.b_2;
import com.facebook.ads.internal.view.component.a.c_2;
import com.facebook.ads.internal.view.component.a.d_2;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubAdAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ads and their gates, the ad notices, the PRO screen and the ad layout helpers, run through their stand-ins. The PRO
 * screen the playlist limits open: UserPlaylistsTest.
 */
public class AdsTest extends AppTest {

    private static final long DAY = 24L * 3600 * 1000;

    private SharedPreferences prefs() {
        return app().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** Sets the usage the gates read: days since the first use, screens and seconds since the last ad. */
    private void usage(double days, int screens, long secondsSinceAd) {
        long now = System.currentTimeMillis();
        prefs().edit().putLong("FirstUsageDate", now - (long) (days * DAY)).putInt("ActivityUsage", screens)
                .putLong("LastAdAppearanceTime", now - secondsSinceAd * 1000).commit();
    }

    static class CountingInterstitial extends MoPubInterstitial {
        int loads;
        CountingInterstitial(Activity activity) { super(activity, "ad-unit"); }
        @Override public void load() { loads++; super.load(); }
    }

    /** Opens a drawer screen and counts the interstitial requests its resume makes. */
    private int interstitialRequests() {
        ActivityController<RadioGenresActivity> c = Robolectric.buildActivity(RadioGenresActivity.class,
                new Intent(app(), RadioGenresActivity.class)).create().start();
        CountingInterstitial ad = new CountingInterstitial(c.get());
        ad.setInterstitialAdListener(c.get());
        c.get().mInterstitial = ad;
        c.postCreate(null).resume().visible();
        idle();
        assertFalse(c.get().isFinishing());
        c.pause().stop().destroy();
        return ad.loads;
    }

    @Test
    public void gatesDecideWhenAdsAreRequestedAndScreensCarryOn() {
        MainActivity home = launchHome();
        // Server settings: an ad at most every 300 s, after 3 screens, from the first day on; no ad unit ids.
        assertEquals(300, DataHolder.GetAdDurationInSecondsBetween(app()));
        assertFalse(Utils.CheckIfShowAd(app()));
        usage(2, 3, 400);
        assertTrue(Utils.CheckIfShowAd(app()));
        usage(2, 2, 400);
        assertFalse(Utils.CheckIfShowAd(app()));
        usage(2, 3, 200);
        assertFalse(Utils.CheckIfShowAd(app()));
        usage(0.5, 3, 400);
        assertFalse(Utils.CheckIfShowAd(app()));

        // The interstitial is asked for only with the gate open and an ad unit id; it never fills.
        usage(2, 3, 400);
        assertEquals(0, interstitialRequests());
        DataHolder.SetAdvertiserId("ad-unit", app());
        assertEquals(1, interstitialRequests());
        usage(2, 1, 400);
        assertEquals(0, interstitialRequests());

        // The player's banner: asked for on play only with a banner id.
        MoPubView[] banner = {null};
        int[] bannerLoads = {0};
        home.mPlayer.moPubView = banner[0] = new MoPubView(home) {
            @Override public void loadAd() { bannerLoads[0]++; super.loadAd(); }
        };
        banner[0].setTag(0);
        Intent play = new Intent("play_state_changed").putExtra("player_state", Enums.PlayerState.Play);
        LocalBroadcastManager.getInstance(home).sendBroadcast(play);
        idle();
        assertEquals(0, bannerLoads[0]);
        prefs().edit().putString("mopubBannerKey", "banner-unit").commit();
        LocalBroadcastManager.getInstance(home).sendBroadcast(play);
        idle();
        assertEquals(1, bannerLoads[0]);
        assertEquals(0, banner[0].getTag());

        // Native ads: the trending list goes through the ad adapter and keeps its rows.
        ListView list = home.mSectionsPagerAdapter.fragments[0].getListView();
        waitFor("trending playlists", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertTrue(list.getAdapter() instanceof MoPubAdAdapter);

        // The launch's first ad: with it enabled the splash waits for the ad's answer, then goes on.
        DataHolder.SetIsFirstAdEnabled(true, app());
        homeController.pause().stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        nextStarted(MainActivity.class);
        assertTrue(splash.isAdFinishedToLoad && splash.closeAfterAdWaiting != null && splash.isFinishing());
    }

    @Test
    public void adNoticeFromTheServerShowsOnce() throws Exception {
        launchHome();
        assertEquals(1, Notification.CountAdNotifications());
        new Notification("Old", "Old notice", "", "OK", "Ad", "1.0", "notice-removed", "2024-01-01").save();
        // Due once a day from the first day on (server settings).
        long twoDaysAgo = System.currentTimeMillis() - 2 * DAY;
        prefs().edit().putLong("FirstUsageDate", twoDaysAgo).putLong("LastSeenAdNotificationTime", twoDaysAgo).commit();
        assertTrue(Utils.CheckIfShowTypeAdNotification(app()));

        // A settings refresh drops the notice the server no longer sends.
        DataHolder.ClearLastSynchronizerRunTime(app());
        DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
        assertNull(Notification.FindNotificationByUid("notice-removed"));

        ExploreActivity explore = open(ExploreActivity.class, new Intent(app(), ExploreActivity.class));
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("The PRO edition plays without ads.", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        screenshot(explore, notice, "ads-notice");
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.belbefen.music.playrv2", nextStartedData());
        assertFalse(Utils.CheckIfShowTypeAdNotification(app()));

        // Shown once: it stays used through the next settings refresh, even when the time is due again.
        DataHolder.ClearLastSynchronizerRunTime(app());
        DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();
        prefs().edit().putLong("LastSeenAdNotificationTime", twoDaysAgo).commit();
        open(RadioGenresActivity.class, new Intent(app(), RadioGenresActivity.class));
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertEquals(0, Notification.CountAdNotifications());
    }

    private String nextStartedData() {
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getData() != null) return i.getDataString();
        return null;
    }

    @Test
    public void proScreenOpensFromTheTimedCheck() {
        launchHome();
        assertFalse(Constants.IsPremium());
        // Due a week after it was last seen, from the first day on.
        long eightDaysAgo = System.currentTimeMillis() - 8 * DAY;
        prefs().edit().putLong("FirstUsageDate", eightDaysAgo).putLong("LastSeenPlayoProTime", eightDaysAgo).commit();
        open(RadioGenresActivity.class, new Intent(app(), RadioGenresActivity.class));
        PlayoProActivity pro = open(PlayoProActivity.class, nextStarted(PlayoProActivity.class));
        screenshot(pro, "ads-pro-screen");
        assertTrue(PlayoProActivity.active);
        assertFalse(Utils.CheckIfShowPlayoProNotification(app()));
        pro.findViewById(R.id.playo_pro_upgrade_button).performClick();
        assertEquals("market://details?id=com.belbefen.music.playrv2", nextStartedData());
        assertTrue(DataHolder.GetIsProNotifUsed(app()));
    }

    @Test
    public void adLayoutHelperBuildsEachLayout() {
        Context context = app();
        View media = new View(context);
        // Wide media in portrait leaves room below it: the button-at-the-bottom layout.
        b_2 wide = c_2.a(context, new f_2(), null, media, new i_2(), new i_2(), 0,
                Configuration.ORIENTATION_PORTRAIT, 1000, 500, new q(context), new View(context));
        assertTrue(wide instanceof d_2);
        // The media sits in its holder with the text below it (not over it: the media is not narrow).
        assertSame(media, ((d_2) wide).d.a);
        assertSame(((d_2) wide).d, wide.getTextContainer().getParent());
        wide.a("Advertiser", "Social", "Install", "Title", "Subtitle", 0.5);
        assertEquals("Install", wide.getCtaButton().getText().toString());
        assertEquals((int) (0.5 * (d_2.c - 2 * b_2.a)), media.getLayoutParams().height);
        // Tall media in portrait, and any media in landscape: the stacked layout.
        assertTrue(c_2.a(context, new f_2(), null, new View(context), new i_2(), new i_2(), 0,
                Configuration.ORIENTATION_PORTRAIT, 800, 1000) instanceof a_2);
        assertTrue(c_2.a(context, new f_2(), null, new View(context), new i_2(), new i_2(), 0,
                Configuration.ORIENTATION_LANDSCAPE, 1000, 500) instanceof a_2);
    }
}
