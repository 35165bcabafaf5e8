package com.belbefen.music.playrv1.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.DevMode;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.SystemSongsActivity;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Fragments.SystemTracksListFragment;
import com.belbefen.music.playrv1.Services.MusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search from the launcher: songs, playlists and stations tabs, suggestions, history, blocked terms, new intents. */
public class SearchTest extends AppTest {

    private ActivityController<SearchActivity> screen;

    /** Runs the screen for ms as a device does, a frame drawn every 16 ms (a pager's scroll moves as it draws). */
    private void frames(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < ms; t += 16) {
            later(16);
            root.draw(new Canvas(bitmap));
        }
    }

    /** The text of the view id in each row, as the list's adapter builds the rows. */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(id);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    private int position(ListView list, int id, String text) {
        later(20);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView t = list.getAdapter().getView(i, null, list).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return i;
        }
        throw new AssertionError("no row " + text + " in " + texts(list, id));
    }

    /** The row showing text under the view id: the list's own child when laid out. */
    private View row(ListView list, int id, String text) {
        int i = position(list, id, text);
        View shown = list.getChildAt(i - list.getFirstVisiblePosition());
        return shown != null ? shown : list.getAdapter().getView(i, null, list);
    }

    private void tap(ListView list, int id, String text) {
        int i = position(list, id, text);
        list.performItemClick(row(list, id, text), i, list.getAdapter().getItemId(i));
    }

    private ListView page(SearchActivity search, int tab) {
        ListFragment page = search.mSearchPagerAdapter.fragments[tab];
        return page == null || page.getView() == null ? null : page.getListView();
    }

    /** Waits until the tab's rows show exactly these texts under the view id. */
    private ListView shows(SearchActivity search, int tab, int id, String... expected) {
        List<String> want = Arrays.asList(expected);
        waitFor("tab " + tab + " showing " + want, () -> texts(page(search, tab), id).equals(want));
        later(50);
        return page(search, tab);
    }

    private ListView history(SearchActivity search, String... expected) {
        List<String> want = Arrays.asList(expected);
        waitFor("history " + want, () -> search.historyListFragment.isAdded() && search.historyListFragment.getView() != null
                && texts(search.historyListFragment.getListView(), R.id.history_search_textview).equals(want));
        return search.historyListFragment.getListView();
    }

    private SearchActivity open(Intent intent) {
        screen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        later(100);
        return screen.get();
    }

    private SearchActivity fromDrawer(MainActivity home) {
        tapDrawerRow(home, 4);
        return open(nextStarted(SearchActivity.class));
    }

    private void toolbarSearch(NewDrawerActivity from) {
        from.onOptionsItemSelected(((Toolbar) from.findViewById(R.id.app_bar)).getMenu().findItem(R.id.search));
    }

    private void menu(SearchActivity search, int item) {
        search.onOptionsItemSelected(((Toolbar) search.findViewById(R.id.app_bar)).getMenu().findItem(item));
        later(50);
    }

    /** Types the term and presses the keyboard's search key. */
    private void search(SearchActivity search, String term) {
        search.myAutoComplete.setText(term);
        search.myAutoComplete.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void tab(SearchActivity search, int tab) {
        ((ViewGroup) search.tabs.getChildAt(0)).getChildAt(tab).performClick();
        frames(search, 700);
    }

    /** Job 1, from the drawer: songs found on the server and SoundCloud; a tap plays the result list. */
    @Test
    public void songsFoundFromTheDrawerPlayAsTheQueue() {
        SearchActivity search = fromDrawer(launchHome());
        search(search, "paper");
        // Server and SoundCloud hits merged by SoundCloud id, the server's first: SoundCloud's copy of the first
        // song is a double, its cover (few plays) it leaves out, the server's stays.
        ListView songs = shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats", "Sam Reed - Paper Boats Cover");
        screenshot(search, "search-songs");
        tap(songs, R.id.song_title, "Sam Reed - Paper Boats Cover");
        MusicService service = DataHolder.getMusicService();
        waitFor("the tapped song picked", () -> service.songPosn == 1);
        assertSame(((SystemTracksListFragment) search.mSearchPagerAdapter.fragments[0]).songList, DataHolder.getPlayListData().getTracks());
        assertEquals("Paper", DataHolder.getPlayListData().getName());
    }

    /** Job 2, from the home screen's search item: the playlists tab, and a found playlist's songs. */
    @Test
    public void playlistsTabOpensAFoundPlaylistsSongs() {
        MainActivity home = launchHome();
        toolbarSearch(home);
        SearchActivity search = open(nextStarted(SearchActivity.class));
        search(search, "engine");
        tab(search, 1);
        ListView playlists = shows(search, 1, R.id.system_playlist_name, "Rock Anthems");
        screenshot(search, "search-playlists");
        tap(playlists, R.id.system_playlist_name, "Rock Anthems");
        SystemSongsActivity songs = open(SystemSongsActivity.class, nextStarted(SystemSongsActivity.class));
        SystemTracksListFragment tracks = (SystemTracksListFragment) songs.getSupportFragmentManager().findFragmentById(R.id.system_tracks_list_fragment);
        List<String> want = Arrays.asList("Stone Relay - Iron Road", "Stone Relay - Midnight Engine");
        waitFor("the playlist's songs", () -> tracks.getView() != null && texts(tracks.getListView(), R.id.song_title).equals(want));
        screenshot(songs, "search-playlist-songs");
    }

    /** Job 3, from the home screen's radio page: the stations tab searches the directory and the server. */
    @Test
    public void stationsTabOpensFromTheRadioPageAndFindsStations() {
        MainActivity home = launchHome();
        home.mViewPager.setCurrentItem(1);
        toolbarSearch(home); // from the home screen's radio page search opens on the stations tab
        SearchActivity search = open(nextStarted(SearchActivity.class));
        assertEquals(2, search.mViewPager.getCurrentItem());
        search(search, "lantern");
        shows(search, 2, R.id.station_name, "Lantern FM");
        screenshot(search, "search-stations");
    }

    /** Job 4: suggestions while typing, filtered by the box, and a chosen one searched. */
    @Test
    public void aChosenSuggestionIsSearched() {
        SearchActivity search = fromDrawer(launchHome());
        AutoCompleteTextView box = search.myAutoComplete;
        screen.windowFocusChanged(true); // the user types into the shown window
        box.requestFocus();
        box.setText("en");
        waitFor("suggestions for en", () -> search.items.length > 0 && search.items[0].equals("en") && box.getAdapter() == search.adapter);
        assertTrue(Arrays.asList(search.items).contains("evening, rain")); // a suggestion with a comma stays whole
        // Cut back to one letter: no new request, the box filters the suggestions it has by word starts.
        box.setText("e");
        waitFor("the filtered suggestions", () -> search.adapter.getCount() < search.items.length);
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        List<String> shown = texts(dropDown, R.id.text_item_id);
        assertTrue(shown.toString(), shown.contains("midnight engine") && !shown.contains("ambient drift"));
        tap(dropDown, R.id.text_item_id, "evening, rain");
        shows(search, 0, R.id.song_title, "Wren Avenue - Evening, Rain");
        screenshot(search, "search-suggestion-chosen");
    }

    /** Job 4 and the history's rules: one entry a term, only for hits, newest first; reused, deleted one by one or all. */
    @Test
    public void historyEntriesAreSearchedAgainAndDeleted() {
        SearchActivity search = fromDrawer(launchHome());
        search(search, "paper");
        shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats", "Sam Reed - Paper Boats Cover");
        search(search, "Lantern");
        shows(search, 0, R.id.song_title, "The Lanterns - Summer Lights", "The Lanterns - Golden Hour");
        tab(search, 1); // the playlists tab saves the term as typed, the songs tab lowercased: one entry
        shows(search, 1, R.id.system_playlist_name, "Top Hits", "Pop Gold", "Party Starters");
        search(search, "z".repeat(60)); // the box keeps 50 letters; nothing found: not kept
        assertEquals(50, search.myAutoComplete.length());
        shows(search, 1, R.id.system_playlist_name);

        menu(search, R.id.action_clear_text); // the clear button empties the box and shows the history, newest first
        assertEquals("", search.myAutoComplete.getText().toString());
        ListView history = history(search, "lantern", "paper");
        screenshot(search, "search-history");
        tap(history, R.id.history_search_textview, "paper");
        assertEquals("paper", search.myAutoComplete.getText().toString());
        tab(search, 0);
        shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats", "Sam Reed - Paper Boats Cover");
        assertFalse(search.historyListFragment.isAdded());

        menu(search, R.id.action_clear_text);
        history = history(search, "paper", "lantern"); // the entry searched again is the newest
        row(history, R.id.history_search_textview, "lantern").findViewById(R.id.history_delete_button).performClick();
        history(search, "paper");
        search.myAutoComplete.setText("pa");
        menu(search, R.id.action_search_menu); // its popup's item asks, and Clear deletes all and empties the box
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(50);
        history(search);
        assertEquals("", search.myAutoComplete.getText().toString());
        screen.pause().stop().destroy();
        history(open(new Intent(app(), SearchActivity.class).putExtra("selectedIndex", 0)));
    }

    /** Job 5 and the blocked terms' rule: the server's list, matched whole; "dev_mode" opens DevMode. */
    @Test
    public void blockedTermsAreRefusedAndDevModeOpens() {
        MainActivity home = launchHome();
        waitFor("the server's blocked terms stored", () -> DataHolder.GetBlockedStringsArray(home).contains("\"forbidden\""));
        SearchActivity search = fromDrawer(home);
        search(search, "paper");
        shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats", "Sam Reed - Paper Boats Cover");
        // A blocked term, matched whole after trimming and lowercasing: the results empty, no search runs.
        search(search, "  Forbidden ");
        shows(search, 0, R.id.song_title);
        search(search, "blocked song");
        // A term holding a blocked word is not blocked; an empty term does nothing.
        search(search, "forbidden fruit");
        waitFor("a search for forbidden fruit", () -> DataHolder.GetLastSearchedTerm(search).equals("forbidden fruit"));
        assertEquals(0, serverLogCount("songs?term=forbidden -> ") + serverLogCount("songs?term=blocked+song -> "));
        search(search, "   ");
        assertEquals("forbidden fruit", DataHolder.GetLastSearchedTerm(search));

        search(search, "Dev_Mode");
        nextStarted(DevMode.class);
    }

    /** Job 6: a song row's "hear more versions" link reaches the open screen as a new intent, searched anew. */
    @Test
    public void aSearchLinkReachesTheOpenScreenAsANewIntent() throws Exception {
        SearchActivity search = fromDrawer(launchHome());
        search(search, "paper");
        ListView songs = shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats", "Sam Reed - Paper Boats Cover");
        row(songs, R.id.song_title, "Mira Vale - Paper Boats").findViewById(R.id.track_row_action_open_menu).performClick();
        pickMenuItem(5); // hear more versions
        Intent link = nextStarted(SearchActivity.class);
        assertEquals("Mira Vale - Paper Boats", link.getStringExtra("term"));
        // The screen on top takes the link itself (singleTop) and searches its term.
        ActivityInfo info = app().getPackageManager().getActivityInfo(new ComponentName(app(), SearchActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        tab(search, 1);
        screen.newIntent(link);
        frames(search, 700);
        assertEquals(0, search.mViewPager.getCurrentItem());
        assertEquals("Mira Vale - Paper Boats", search.myAutoComplete.getText().toString());
        shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats");
        screenshot(search, "search-link");
        // The same link again clears the results and searches anew.
        screen.newIntent(link);
        frames(search, 700);
        shows(search, 0, R.id.song_title, "Mira Vale - Paper Boats");
    }
}
