/*
 * Drives the radio screens end to end under Robolectric, starting from the home screen: genres,
 * subgenres, stations, playback, likes, the trending tab and search. Helpers find rows by the text
 * of one view id among a ListView's laid-out children and tap them with performItemClick.
 * Popup-menu items are picked through the shadow popup's listener. Each lookup waits with waitFor
 * until the rows loaded in the background are shown. Each screen is built from the intent the
 * previous tap started, taken with nextStarted and opened with open, so every step depends on the
 * one before it. The h800dp qualifier makes the screen tall, so the lists lay out enough children
 * for rows() to see them.
 */
package com.belbefen.music.playrv1.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belbefen.music.playrv1.AppLoginActivity;
import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.RadioGenresActivity;
import com.belbefen.music.playrv1.RadioStationsActivity;
import com.belbefen.music.playrv1.RadioSubgenersActivity;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Entities.ShoutcastGenreStation;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.SyncAction;
import com.belbefen.music.playrv1.Fragments.RadioStationsFragment;
import com.orm.SugarRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The radio jobs from the launcher: genres, subgenres, stations, playing, likes, trending and search. */
@Config(qualifiers = "h800dp")
public class RadioTest extends AppTest {

    /**
     * Finds the list by the platform's list id. findViewById returns null while the screen has no
     * such view, which the recreate test checks for.
     */
    static ListView list(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The rows' texts of one view id, in list order. */
    static List<String> rows(ListView list, int textId) {
        // Reads only children that are laid out, so rows scrolled out of view are not counted.
        // Children without the given view id are skipped instead of adding an empty entry.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /**
     * Wraps waitFor so that a timeout reports the rows actually shown next to the expected ones.
     */
    void waitForRows(ListView list, int textId, List<String> expected) {
        try {
            waitFor("rows " + expected, () -> rows(list, textId).equals(expected));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: " + rows(list, textId));
        }
    }

    View row(ListView list, int textId, String text) {
        // Waits until the text appears, then scans for the child that shows it. The final throw
        // runs only if the list changed between the wait and the scan.
        waitFor("row " + text, () -> rows(list, textId).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    void tap(ListView list, View row) {
        // Works out the adapter position from the child view, because child index and position
        // differ once the list scrolls. The item id comes from the adapter at that position.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Opens a row's ⋮ menu and picks the item with the given title. */
    static void rowMenu(View row, int buttonId, String title) {
        // The click on the row's button shows the popup, and ShadowPopupMenu keeps the latest one,
        // so it must be read right after this click.
        row.findViewById(buttonId).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                // Calls the popup's click listener directly with the matching item, so no popup
                // window has to be touched.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The drawer's Radio row of any screen. */
    RadioGenresActivity openRadio(Activity from) {
        // Drawer row 1 is the Radio entry. Waiting for at least one genre row ensures the genre
        // list has loaded before callers look up or tap rows.
        tapDrawerRow(from, 1);
        RadioGenresActivity radio = open(RadioGenresActivity.class, nextStarted(RadioGenresActivity.class));
        waitFor("genres", () -> list(radio).getChildCount() > 0);
        return radio;
    }

    /**
     * Opens the three screens in order: a genre tap starts the subgenres screen and a subgenre tap
     * starts the stations screen. Each is built from the intent the tap started.
     */
    RadioStationsActivity openStations(RadioGenresActivity radio, String genre, String subgenre) {
        tap(list(radio), row(list(radio), R.id.radio_genre_name, genre));
        RadioSubgenersActivity sub = open(RadioSubgenersActivity.class, nextStarted(RadioSubgenersActivity.class));
        tap(list(sub), row(list(sub), R.id.radio_genre_name, subgenre));
        return open(RadioStationsActivity.class, nextStarted(RadioStationsActivity.class));
    }

    /** Waits while the player's clock runs on (the player works on its own looper, timed by the shared clock). */
    void whilePlaying(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, () -> {
            // Moving the clock 200 ms before each check is what lets playback and the stream
            // titles advance. A plain waitFor poll would only watch the screen.
            later(200);
            return condition.getAsBoolean();
        });
    }

    /**
     * The player bar's title text, which shows the stream's title once a station plays.
     */
    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.playr_title)).getText().toString();
    }

    @Test
    public void genresSubgenresAndStationsSortedByTheMenu() {
        MainActivity home = launchHome();
        RadioGenresActivity radio = openRadio(home);
        // Whole lists are compared, so the order of genres, subgenres and stations is checked as
        // well as their presence.
        waitForRows(list(radio), R.id.radio_genre_name, Arrays.asList("Pop", "Rock", "Jazz", "Electronica", "Talk"));
        screenshot(radio, "radio-genres");

        tap(list(radio), row(list(radio), R.id.radio_genre_name, "Pop"));
        RadioSubgenersActivity sub = open(RadioSubgenersActivity.class, nextStarted(RadioSubgenersActivity.class));
        waitForRows(list(sub), R.id.radio_genre_name, Arrays.asList("Dance Pop", "Top 40"));
        screenshot(sub, "radio-subgenres");

        tap(list(sub), row(list(sub), R.id.radio_genre_name, "Top 40"));
        RadioStationsActivity stations = open(RadioStationsActivity.class, nextStarted(RadioStationsActivity.class));
        ListView list = list(stations);
        waitForRows(list, R.id.station_name, Arrays.asList("Lantern FM", "Top 40 Central"));
        screenshot(stations, "radio-stations");
        // Lantern FM is stored already (a trending station): still one link row per station of the genre.
        assertEquals(2, SugarRecord.count(ShoutcastGenreStation.class, "GENRE_UID = ?", new String[]{"sg-pop-top40"}));

        // Views and names order these two alike: each is picked after the likes' order.
        for (int item : new int[]{R.id.sort_by_view_count, R.id.sort_by_name}) {
            // Sorting by likes first reverses the default order. Switching to views or names must
            // then visibly bring Lantern FM back to the top; from the default order the wait would
            // pass even with no re-sort.
            stations.onOptionsItemSelected(new RoboMenuItem(R.id.sort_by_like_count));
            waitForRows(list, R.id.station_name, Arrays.asList("Top 40 Central", "Lantern FM"));
            stations.onOptionsItemSelected(new RoboMenuItem(item));
            waitForRows(list, R.id.station_name, Arrays.asList("Lantern FM", "Top 40 Central"));
        }
    }

    @Test
    public void theTurnedRadioScreenShowsEachTabOnce() {
        launchHome();
        // Built through its own controller so it can be recreated the way a rotation recreates it.
        ActivityController<RadioGenresActivity> radio = Robolectric.buildActivity(RadioGenresActivity.class,
                new Intent(app(), RadioGenresActivity.class)).setup();
        waitFor("genres", () -> list(radio.get()).getChildCount() > 0);
        // Right after recreate the list may not exist yet, which is why the wait checks it for
        // null first.
        RadioGenresActivity turned = radio.recreate().get();
        waitFor("genres again", () -> list(turned) != null && list(turned).getChildCount() > 0);
        // Counts the fragments whose tag starts with "fragment:". Two means each tab's page exists
        // once, and recreation added no second copy beside the restored ones.
        assertEquals(2, turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().startsWith("fragment:")).count());
    }

    @Test
    public void playingAStationShowsItsTitleOnAirAndCountsAView() {
        MainActivity home = launchHome();
        RadioStationsActivity stations = openStations(openRadio(home), "Rock", "Classic Rock");
        ListView list = list(stations);
        View relay = row(list, R.id.station_name, "Classic Rock Relay");
        // Reads the views counter shown before the tap and adds one; the row must show this number
        // after the station plays.
        String views = String.valueOf(Long.parseLong(((TextView) relay.findViewById(R.id.station_views_counter)).getText().toString()) + 1);
        tap(list, relay); // the session's first station, which counts a view too

        // Either of two titles is accepted because the stream's title changes and playback may
        // start on either one.
        whilePlaying("the title on air", () -> Arrays.asList("Stone Relay - Iron Road", "Stone Relay - Midnight Engine").contains(title(stations)));
        screenshot(stations, "radio-playing");
        String first = title(stations);
        // The stream's title changes every 10 s; the player follows it.
        whilePlaying("the next title", () -> !title(stations).isEmpty() && !title(stations).equals(first));

        // The uid of DataHolder's current entry leads to the stored station, whose views action
        // must hold exactly 1 after one play.
        ShoutcastStation station = ShoutcastStation.GetStationByUid(DataHolder.getCurrentlyPlayed().getUid());
        assertEquals("Classic Rock Relay", station.getName());
        assertEquals(1L, (long) SyncAction.FindStationViewsActionByUid(station.getUid()).getValue());
        // The row's counter refreshes in the background, so the new value is waited for rather
        // than read once.
        waitFor("the row's views", () -> ((TextView) row(list, R.id.station_name, "Classic Rock Relay")
                .findViewById(R.id.station_views_counter)).getText().toString().equals(views));
    }

    @Test
    public void quickPlayFromTheGenreMenu() {
        MainActivity home = launchHome();
        RadioGenresActivity radio = openRadio(home);
        // Kept so the test can check that the preloader is hidden after a quick play that finds no
        // subgenre.
        View loading = radio.findViewById(R.id.loadingPanel);

        // Talk has no subgenres: nothing opens and the preloader goes away again.
        rowMenu(row(list(radio), R.id.radio_genre_name, "Talk"), R.id.category_row_item_button, "Play random");
        waitFor("the preloader hidden", () -> loading.getVisibility() != View.VISIBLE);
        // Drains every intent started so far; none may open the stations screen. An intent without
        // a component counts as not opening it.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
            assertFalse(RadioStationsActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));

        // Play most liked must open the stations screen and end with Dancefloor Radio as the
        // current entry and a stream title shown.
        rowMenu(row(list(radio), R.id.radio_genre_name, "Pop"), R.id.category_row_item_button, "Play most liked");
        RadioStationsActivity stations = open(RadioStationsActivity.class, nextStarted(RadioStationsActivity.class));
        whilePlaying("the most liked station playing", () -> DataHolder.getCurrentlyPlayed() != null
                && DataHolder.getCurrentlyPlayed().getTitle().equals("Dancefloor Radio") && !title(stations).isEmpty());
        screenshot(stations, "radio-quickplay");
    }

    @Test
    public void likedStationsNeedSignInAndShowInTheLikedTab() {
        MainActivity home = launchHome();
        RadioStationsActivity stations = openStations(openRadio(home), "Electronica", "Ambient");
        ListView list = list(stations);

        // The expected likes come from the counter shown before liking, plus one.
        String likes = String.valueOf(Long.parseLong(((TextView) row(list, R.id.station_name, "Ambient Drift")
                .findViewById(R.id.station_likes_counter)).getText().toString()) + 1);
        // While signed out, Like starts the login screen, and no liked station is stored.
        rowMenu(row(list, R.id.station_name, "Ambient Drift"), R.id.station_row_action_open_menu, "Like");
        nextStarted(AppLoginActivity.class);
        assertTrue(ShoutcastStation.GetLikedStations().isEmpty());

        signIn();
        // After signIn the same menu item likes the station, and the counter must rise by exactly
        // one.
        rowMenu(row(list, R.id.station_name, "Ambient Drift"), R.id.station_row_action_open_menu, "Like");
        waitFor("likes + 1", () -> ((TextView) row(list, R.id.station_name, "Ambient Drift")
                .findViewById(R.id.station_likes_counter)).getText().toString().equals(likes));
        String uid = ShoutcastStation.GetLikedStations().get(0).getUid();
        DataHolder.getSynchronizerInstance().Upload(); // what the account sync does
        // After the upload, the like's sync action must be marked synchronized.
        assertEquals(Enums.EntityStatus.SYNCHRONIZED, SyncAction.FindStationLikeActionByUid(uid).getStatus());

        // Radio is opened from the stations screen's drawer. Page 1's title carries the number of
        // liked stations.
        RadioGenresActivity radio = openRadio(stations);
        ViewPager pager = radio.findViewById(R.id.pager);
        assertEquals("LIKED STATIONS (1)", pager.getAdapter().getPageTitle(1).toString());
        // The tab strip's first child holds one view per tab, and index 1 is the liked tab. The
        // 500 ms wait lets the pager settle before its list is looked up.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) radio.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        later(500);
        View row = row(stationsList(radio), R.id.station_name, "Ambient Drift");
        screenshot(radio, "radio-liked");

        // Removing the station must empty the tab and set its title count to 0. After a second
        // upload the same like action must be synchronized, and its value is then asserted to be
        // 1.
        rowMenu(row, R.id.station_row_action_open_menu, "Remove station");
        waitFor("the liked tab emptied", () -> rows(stationsList(radio), R.id.station_name).isEmpty()
                && pager.getAdapter().getPageTitle(1).toString().equals("LIKED STATIONS (0)"));
        DataHolder.getSynchronizerInstance().Upload();
        assertEquals(Enums.EntityStatus.SYNCHRONIZED, SyncAction.FindStationLikeActionByUid(uid).getStatus());
        assertEquals(1L, (long) SyncAction.FindStationLikeActionByUid(uid).getValue());
    }

    /** The list of the screen's station fragment (a tab of a pager or the whole screen). */
    static ListView stationsList(androidx.fragment.app.FragmentActivity activity) {
        // Returns the first station fragment that has a view, so on a screen with several the
        // fragment manager's order decides which one is used.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RadioStationsFragment && f.getView() != null) return ((RadioStationsFragment) f).getListView();
        }
        throw new AssertionError("no station list");
    }

    @Test
    public void trendingStationsOnTheHomeScreenShowWhatIsOnAir() {
        MainActivity home = launchHome();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        // On the home screen the trending stations are the second tab.
        tabs.getChildAt(1).performClick();
        ListView list = stationsList(home);
        // The four most listened stations, each with the title its stream carries.
        waitFor("trending rows with their titles", () -> rows(list, R.id.station_name).size() == 4
                && !rows(list, R.id.radio_station_ct).contains(""));
        // Order is not checked here, only that all four names appear. The title check accepts
        // either of two titles, because that stream's title changes.
        assertTrue(rows(list, R.id.station_name).containsAll(Arrays.asList("Dancefloor Radio", "Lantern FM", "Classic Rock Relay", "Ambient Drift")));
        assertTrue(rows(list, R.id.radio_station_ct).contains("Juno Park - Dance All Night")
                || rows(list, R.id.radio_station_ct).contains("Juno Park - Party Lines"));
        later(1000); // the pager's scroll to the tab
        screenshot(home, "radio-trending");

        // Turned, the screen is made again: one page per tab, none of the restored pages besides.
        MainActivity turned = homeController.recreate().get();
        waitFor("the turned screen's trending rows", () -> stationsList(turned) != null
                && rows(stationsList(turned), R.id.station_name).size() == 4);
        assertEquals(2, turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getTag() != null && f.getTag().startsWith("fragment:")).count());
    }

    @Test
    public void searchFindsAStationAndPlaysIt() {
        MainActivity home = launchHome();
        RadioGenresActivity radio = openRadio(home);
        // The search item on the genres screen must start search with selectedIndex 2, the
        // stations tab.
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        Intent intent = nextStarted(SearchActivity.class);
        assertEquals(2, intent.getIntExtra("selectedIndex", 0));
        SearchActivity search = open(SearchActivity.class, intent);
        AutoCompleteTextView field = search.findViewById(R.id.action_bar_auto_complete_view);
        field.setText("alder");
        // Starts the search the way the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = stationsList(search);
        waitForRows(list, R.id.station_name, Arrays.asList("Smooth Alder Jazz"));
        screenshot(search, "radio-search");

        // The directory's hit has no stream yet (RadioRulesTest: where it comes from).
        tap(list, row(list, R.id.station_name, "Smooth Alder Jazz"));
        // Tapping the hit must find its stream and play it. The wait needs the station as
        // DataHolder's current entry and a stream title in the player bar.
        whilePlaying("the station playing", () -> DataHolder.getCurrentlyPlayed() != null
                && DataHolder.getCurrentlyPlayed().getTitle().equals("Smooth Alder Jazz") && !title(search).isEmpty());
    }
}
