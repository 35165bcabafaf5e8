/*
 * These tests launch the app through the shared launchHome step and check three things: that the
 * home pager fills from the server, that each tabbed screen keeps the same pages when it is made
 * again, and which screen each drawer row opens, first signed out and then signed in. Screens are
 * reached by reading the application's queue of started activities through nextStarted, which
 * consumes the queue up to its match. Tests can tap from a screen found earlier because
 * homeController and the opened activities stay alive for the whole test.
 */
package com.belbefen.music.playrv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Services.ApiSynchronizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The start: the launcher's SplashActivity fetches the settings and catalogue, then the home screen shows them, and
 * each row of the drawer opens its screen (screenshots under target/screenshots/).
 */
public class AppStartTest extends AppTest {

    /**
     * Gives 0 while the page is not yet created or has no adapter, so a waitFor poll can call it
     * before the pager has made the fragment.
     */
    static int rows(ListFragment page) {
        return page == null || page.getListAdapter() == null ? 0 : page.getListAdapter().getCount();
    }

    @Test
    public void launchReachesHomeWithTrendingPlaylistsAndStations() {
        MainActivity home = launchHome();
        // Keeps running the main looper until the first page's adapter has rows, since the server
        // calls finish on background threads.
        waitFor("trending playlists", () -> rows(home.mSectionsPagerAdapter.fragments[0]) > 0);
        screenshot(home, "home");
        home.mViewPager.setCurrentItem(1);
        waitFor("trending stations", () -> rows(home.mSectionsPagerAdapter.fragments[1]) > 0);
        screenshot(home, "home-radio");

        // The platforms/ settings are stored, the sync service runs, analytics went to the Firebase stand-in.
        assertEquals("sc-directory-key", DataHolder.GetShoutCastKey(home));
        boolean syncStarted = false;
        // Drains every queued started service until the queue gives null; the OR keeps a match
        // whatever the order and whatever other services are queued.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            syncStarted |= i.getComponent().getClassName().equals(ApiSynchronizer.class.getName());
        assertTrue(syncStarted);
        assertTrue(DataHolder.firebaseAnalytics != null);
    }

    @Test
    public void turnedScreensShowEachTabOnce() {
        launchHome();
        for (Class<? extends FragmentActivity> type : Arrays.asList(ExploreActivity.class, SearchActivity.class,
                MyMusicActivity.class, UserPlayListsActivity.class)) {
            // setup() takes the activity through create, start and resume and makes it visible, so
            // its pager has added its fragments.
            ActivityController<? extends FragmentActivity> screen = Robolectric.buildActivity(type, new Intent(app(), type)).setup();
            long tabs = pages(screen.get());
            assertTrue(type.getSimpleName(), tabs > 1);
            // Turned, the screen is made again: its pages, and none of the restored ones besides.
            assertEquals(type.getSimpleName(), tabs, pages(screen.recreate().get()));
        }
    }

    private static long pages(FragmentActivity screen) {
        // Runs the looper first so pending fragment transactions are committed before the
        // fragments are counted.
        idle();
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().startsWith("fragment:")).count();
    }

    /**
     * Builds the screen from the very intent the app started, so its extras reach it, and returns
     * it so later rows can be tapped from that screen.
     */
    private <T extends Activity> T reach(Activity from, int row, Class<T> type, String name) {
        tapDrawerRow(from, row);
        T screen = open(type, nextStarted(type));
        screenshot(screen, "drawer-" + name);
        return screen;
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        MainActivity home = launchHome();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Eight rows, indices 0 to 7; row 6 is checked below as the disabled spacer.
        assertEquals(8, drawer.getCount());
        TextView signIn = home.findViewById(R.id.account_sign_in);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        drawerShot(home, "drawer");
        home.findViewById(R.id.drawer_top_header_view).performClick();
        // The header tap while signed out starts the login screen; consuming it here keeps it from
        // being matched by the next reach.
        nextStarted(AppLoginActivity.class);

        reach(home, 1, RadioGenresActivity.class, "radio");
        reach(home, 2, ExploreActivity.class, "explore");
        reach(home, 3, AppLoginActivity.class, "playlists-signed-out");
        reach(home, 4, SearchActivity.class, "search");
        reach(home, 5, MyMusicActivity.class, "my-music");
        AboutActivity about = reach(home, 7, AboutActivity.class, "about");
        // Row 6 is the spacer; row 0 on home opens nothing, from another screen it goes home.
        assertFalse(drawer.getAdapter().isEnabled(6));
        // Empties the queue so that only intents from the taps on rows 0 and 6 are checked below.
        shadowOf(app()).clearNextStartedActivities();
        tapDrawerRow(home, 0);
        tapDrawerRow(home, 6);
        // Intents without a component, or aimed at another package, pass; any intent for one of
        // the app's own screens fails.
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            assertTrue(String.valueOf(i), i.getComponent() == null || !i.getComponent().getPackageName().equals(app().getPackageName()));
        // Home is paused and stopped, as when another screen covers it, before row 0 is tapped on
        // the About screen.
        homeController.pause().stop();
        tapDrawerRow(about, 0);
        nextStarted(MainActivity.class);

        // Signed in, the header shows the account's name and row 3 opens the user's playlists.
        signIn();
        // The About screen stays open, so the signed-in drawer is reached from it.
        RadioGenresActivity radio = reach(about, 1, RadioGenresActivity.class, "radio-signed-in");
        assertEquals("Test User", ((TextView) radio.findViewById(R.id.account_user_name)).getText().toString());
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.account_sign_in).getVisibility());
        drawerShot(radio, "drawer-signed-in");
        // Row 3 led to login while signed out; signed in, it now starts the user's playlists
        // screen.
        reach(radio, 3, UserPlayListsActivity.class, "playlists");
    }
}
