/*
 * Robolectric tests that drive the app's own playlists through its screens, dialogs, touch events
 * and entity methods, then check three places: the rows a list shows, the PlayList and Song rows
 * stored on the device, and the server's playlist API read back as JSON. Most tests first register
 * an account, whose sign-in and first download must finish before a screen is opened. Screens are
 * opened either from the drawer of a launched home screen or built straight from the intent the
 * previous screen started. The helpers at the end find rows, scroll, tap, drag and fling, and read
 * results; the test thread waits on background work with inherited waits and clock advances.
 */
package com.belbefen.music.playrv1.userlists;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.belbefen.music.playrv1.AddToPlaylistActivity;
import com.belbefen.music.playrv1.Adapters.AddToPlaylistAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.Common.Enums.EntityStatus;
import com.belbefen.music.playrv1.Common.Enums.Verbs;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.InnerPlaylistActivity;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.PlayoProActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.Services.ApiSynchronizer;
import com.belbefen.music.playrv1.TracksActivity;
import com.belbefen.music.playrv1.UserPlayListsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** The signed-in user's own playlists: their screen, their songs, the limits and their sync with the server. */
public class UserPlaylistsTest extends AppTest {

    /**
     * Covers the playlists screen from the drawer: tab titles with counts, the create prompt,
     * rename and delete from row menus, and delete from a playlist's own tracks screen.
     */
    @Test
    public void playlistsScreenCreatesRenamesAndDeletesPlaylists() {
        MainActivity home = launchHome();
        register();
        // The first download run by register stores the system playlists picked from here; this
        // one is marked liked before the screen opens, so the liked tab, page 1, counts and shows
        // it.
        SystemPlayList liked = SystemPlayList.listAll(SystemPlayList.class).get(0);
        liked.setIsLiked(true);
        UserPlayListsActivity lists = openPlaylists(home);
        assertEquals(string(R.string.PlayListPageTitle_LikedPlaylists) + " (1)", tab(lists, 1));
        assertEquals(liked.getName(), ((SystemPlayList) rows(list(lists, 1)).get(0)).getName());

        // With no playlists the create prompt opens by itself; an empty name keeps it open.
        Dialog create = shownDialog();
        // Three spaces give the empty-name toast, so the name is checked after trimming.
        enterName(create, "   ");
        assertEquals(string(R.string.CreatePlayListPage_CreateEmptyPlaylist), toast());
        assertTrue(create.isShowing());
        enterName(create, "Road trip");
        assertFalse(create.isShowing());
        assertEquals(string(R.string.PlayListPageTitle_MyPlaylists) + " (1)", tab(lists, 0));
        screenshot(lists, "userlists-created");

        // The menu's New playlist refuses a taken name in any case; the newest is listed first.
        lists.onOptionsItemSelected(((Toolbar) lists.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_add_to_playlist));
        Dialog second = shownDialog();
        // Differs from the stored name only in letter case, yet gets the duplicate toast.
        enterName(second, "ROAD TRIP");
        assertEquals(string(R.string.CreatePlayListPage_CreateDuplicatePlaylist), toast());
        enterName(second, "Gym");
        // names reads page 0's rows in adapter order, so Gym, made last, comes first.
        assertEquals(Arrays.asList("Gym", "Road trip"), names(lists));

        // Rename from the row menu: prefilled, another playlist's name refused.
        rowMenu(list(lists, 0), 0, R.id.rowActionButton, R.id.action_edit);
        Dialog rename = shownDialog();
        assertEquals("Gym", ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).getText().toString());
        screenshot(lists, rename, "userlists-rename");
        // Clashes with Road trip only when case is ignored, so the prompt stays open.
        enterName(rename, "road trip");
        assertTrue(rename.isShowing());
        enterName(rename, "Workout");
        assertEquals(Arrays.asList("Workout", "Road trip"), names(lists));

        // Delete from the row menu; the rest are numbered again from 1.
        rowMenu(list(lists, 0), 1, R.id.rowActionButton, R.id.action_delete);
        press(shownDialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Workout"), names(lists));
        assertEquals(1, PlayList.findByName("Workout").getPosition());

        // Deleted from its own tracks screen, the playlist's screen closes.
        ActivityController<TracksActivity> tracks = openTracks(lists, 0);
        tracks.get().findViewById(R.id.playlist_header_menu).performClick();
        pickMenuItem(R.id.action_delete);
        press(shownDialog(), BUTTON_POSITIVE);
        // isFinishing shows the tracks screen closed itself; the playlists screen behind it has
        // already updated its tab count to zero.
        assertTrue(tracks.get().isFinishing());
        assertEquals(string(R.string.PlayListPageTitle_MyPlaylists) + " (0)", tab(lists, 0));
    }

    /**
     * Creates a playlist, finds two songs through the search screen, adds each through the add
     * screen, then returns to the playlist and checks its songs and summary.
     */
    @Test
    public void songsFoundBySearchAreAddedToAPlaylist() {
        MainActivity home = launchHome();
        register();
        UserPlayListsActivity lists = openPlaylists(home);
        // With no playlists yet, the create prompt is already showing when the screen opens.
        enterName(shownDialog(), "Road trip");
        ActivityController<TracksActivity> tracks = openTracks(lists, 0);
        // Even with no songs, the list holds the playlist's title layout.
        assertNotNull(tracksList(tracks.get()).findViewById(R.id.playlist_title_layout));
        screenshot(tracks.get(), "userlists-empty-playlist");

        // The empty playlist's menu offers the search.
        tracks.get().findViewById(R.id.playlist_header_menu).performClick();
        pickMenuItem(R.id.action_search);
        // Paused and stopped as when the search screen covers it; it is restarted after the songs
        // are added.
        tracks.pause().stop();
        SearchActivity search = open(SearchActivity.class, nextStarted(SearchActivity.class));
        AutoCompleteTextView field = search.findViewById(R.id.action_bar_auto_complete_view);
        field.setText("stone relay");
        // Sends the keyboard's search action, as the search key would, which submits the query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = ((ViewPager) search.findViewById(R.id.search_pager)).findViewById(android.R.id.list);
        // Results come back asynchronously, so the test polls until at least two rows are bound,
        // then lets pending UI work run.
        waitFor("songs found", () -> found.getAdapter() != null && rows(found).size() >= 2);
        later(100);
        // For each title, the first result row whose title contains it is chosen; get throws,
        // failing the test, if no row matches.
        for (String title : Arrays.asList("Iron Road", "Midnight Engine")) {
            int row = 0;
            while (!((Song) rows(found).get(row)).getTitle().contains(title)) row++;
            // Item 1 of the result row's menu starts the add screen, whose intent nextStarted then
            // takes.
            rowMenu(found, row, R.id.track_row_action_open_menu, 1);
            ActivityController<AddToPlaylistActivity> add = Robolectric.buildActivity(AddToPlaylistActivity.class, nextStarted(AddToPlaylistActivity.class)).setup();
            // Tapping the Road trip row adds the song and shows the Added toast.
            tapAddRow(add.get().findViewById(android.R.id.list), "Road trip");
            assertEquals(string(R.string.AddToMyPlayListPage_Added), toast());
            screenshot(add.get(), "userlists-add-to-playlist");
            add.get().findViewById(R.id.doneBtn).performClick();
            assertTrue(add.get().isFinishing());
            // Each add screen is torn down inside the loop, so the second song gets a screen of
            // its own.
            add.pause().stop().destroy();
        }

        // Restarted and resumed as on return from search, so the screen loads the stored songs
        // again.
        tracks.restart().resume();
        later(100);
        // Clear titles carry the artist before the song name, both songs in the order they were
        // added.
        assertEquals(Arrays.asList("Stone Relay - Iron Road", "Stone Relay - Midnight Engine"), titles(rows(tracksList(tracks.get()))));
        // The summary starts with the song count and the tracks word.
        assertTrue(((TextView) tracks.get().findViewById(R.id.playlist_header_summary)).getText().toString().startsWith("2 " + string(R.string.PlayListOption_Tracks)));
        screenshot(tracks.get(), "userlists-songs-added");
    }

    /**
     * Plays a playlist song, renames the playlist from its header, reorders by drag, deletes songs
     * by menu and by fling, and checks how the queue and the stored positions follow.
     */
    @Test
    public void playlistSongsPlayReorderAndGo() {
        MainActivity home = launchHome();
        register();
        // Creates the playlist as the create prompt's positive button would, without showing any
        // dialog.
        UIManager.performPositiveAction("Road trip", home, null);
        long id = PlayList.findByName("Road trip").getId();
        List<Song> catalogue = catalogueSongs(4);
        // The playlist is loaded again by id for each add, so every add works on the current
        // stored row.
        for (Song song : catalogue) PlayList.findById(PlayList.class, id).addNewSong(song, home);
        String a = catalogue.get(0).getClearTitle(), b = catalogue.get(1).getClearTitle(), c = catalogue.get(2).getClearTitle(), d = catalogue.get(3).getClearTitle();
        ActivityController<TracksActivity> tracks = openTracks(openPlaylists(home), 0);
        ListView songs = tracksList(tracks.get());
        assertEquals(Arrays.asList(a, b, c, d), titles(rows(songs)));

        // Renamed from the header menu, the header shows the new name.
        tracks.get().findViewById(R.id.playlist_header_menu).performClick();
        pickMenuItem(R.id.action_edit);
        enterName(shownDialog(), "Night drive");
        assertEquals("Night drive", ((TextView) tracks.get().findViewById(R.id.playlist_header_title)).getText().toString());

        // A tap plays the song, with this playlist as the queue.
        View row = child(songs, 1);
        // Child 1 is song b; the click carries its adapter position, which includes any header
        // rows.
        songs.performItemClick(row, songs.getPositionForView(row), 0);
        waitUntilPlaying(catalogue.get(1).getPath(), b);
        assertEquals(b, DataHolder.getMusicService().playedSong.getTitle());
        // The queue's id equals the stored playlist's id, which is what ties the queue to this
        // playlist.
        assertEquals(id, (long) DataHolder.getPlayListData().playLisId);

        // Dragged by its handle onto the third song, the first song moves there, stored and in the queue.
        drag(songs, 0, 2);
        assertEquals(Arrays.asList(b, c, a, d), titles(rows(songs)));
        assertEquals(Arrays.asList(b, c, a, d), titles(DataHolder.getPlayListData().getTracks()));
        assertEquals(Arrays.asList(1, 2, 3, 4), positions(PlayList.findById(PlayList.class, id)));
        screenshot(tracks.get(), "userlists-reordered");

        // The row menu's Delete from playlist asks first.
        rowMenu(songs, 1, R.id.track_row_action_open_menu, 6);
        press(shownDialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList(b, a, d), titles(rows(songs)));
        assertEquals(Arrays.asList(1, 2, 3), positions(PlayList.findById(PlayList.class, id)));

        // A sideways fling asks too: Cancel keeps the song, Delete removes it. Without the song above the
        // playing one, Next plays the song that followed it.
        row = child(songs, 1);
        // Row 1 is now a, which is started playing before the song above it is flung away.
        songs.performItemClick(row, songs.getPositionForView(row), 0);
        waitUntilPlaying(catalogue.get(0).getPath(), a);
        fling(songs, 0);
        press(shownDialog(), BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(b, a, d), titles(rows(songs)));
        fling(songs, 0);
        press(shownDialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList(a, d), titles(rows(songs)));
        // After b goes the queue is [a, d] with a at index 0, so Next moves songPosn to 1, which
        // is d, before d begins playing.
        tracks.get().findViewById(R.id.nexImageBtn).performClick();
        assertEquals(1, DataHolder.getMusicService().songPosn); // before the song ends and the queue moves on
        waitUntilPlaying(catalogue.get(3).getPath(), d);

        // Without its last song the playlist's screen closes.
        fling(songs, 1);
        press(shownDialog(), BUTTON_POSITIVE);
        assertEquals(Arrays.asList(a), titles(rows(songs)));
        fling(songs, 0);
        press(shownDialog(), BUTTON_POSITIVE);
        assertTrue(tracks.get().isFinishing());
        assertEquals(0, PlayList.findById(PlayList.class, id).totalSongs());
    }

    /**
     * Lets the sync service upload new playlists, then edits, reorders and deletes them, lets a
     * later round send those changes, and signs in on wiped state to check the same user downloads
     * the result.
     */
    @Test
    public void syncServiceUploadsChangesAndASecondDeviceDownloadsThem() throws Exception {
        MainActivity home = launchHome();
        String email = register();
        // Made as the screens make them, before the sync service's first round.
        UIManager.performPositiveAction("Road trip", home, null);
        UIManager.performPositiveAction("Old", home, null);
        List<Song> catalogue = catalogueSongs(3);
        for (Song song : catalogue) PlayList.findByName("Road trip").addNewSong(song, home);
        // With a 10-second interval, advancing the clock by 10000 ms makes the next round due.
        DataHolder.SetAccountSyncTimeInSeconds(10, app()); // the server's 15 minutes, shortened for the clock
        // Only create is called; the first round runs from it, and the test waits for it below.
        ServiceController<ApiSynchronizer> sync = Robolectric.buildService(ApiSynchronizer.class).create();
        // synced needs a server uid and no unsynced songs; roundOver needs no busy AsyncTask pool
        // thread, so the round's task has ended.
        waitFor("first round", () -> synced("Road trip") && synced("Old") && roundOver());
        assertEquals(Arrays.asList("Road trip", "Old"), serverNames());
        assertEquals(titles(catalogue), serverSongs(PlayList.findByName("Road trip").getUid()));

        // Reordered, a song removed, renamed, the other deleted: the next round sends them all.
        PlayList road = PlayList.findByName("Road trip");
        // Three songs [s0, s1, s2] become [s1, s2, s0]; removing index 0 then drops s1, leaving
        // [s2, s0], which is the expected server order below.
        Song.changeIndex(0, 2, road.getSongs());
        // The PlayListData wraps a copy of the current song list together with the playlist's name
        // and id.
        road.getSongs().get(0).deleteAndUpdatePosition(0, new PlayListData(new ArrayList<>(road.getSongs()), road.getName(), road.getId()), home);
        // Loaded again after the removal, so the rename is saved onto the current row.
        road = PlayList.findByName("Road trip");
        road.setName("Night drive");
        road.save();
        PlayList.deleteAndUpdatePosition(0, home, PlayList.findByName("Old"));
        later(10000);
        // The local count of one shows Old's deletion was sent and its row removed, not just
        // marked.
        waitFor("second round", () -> PlayList.getAllUserPlaylists().size() == 1 && synced("Night drive") && roundOver());
        List<String> expected = Arrays.asList(catalogue.get(2).getClearTitle(), catalogue.get(0).getClearTitle());
        assertEquals(Arrays.asList("Night drive"), serverNames());
        assertEquals(expected, serverSongs(PlayList.findByName("Night drive").getUid()));
        // The service is stopped before its state is wiped.
        sync.destroy();

        // A second device: a fresh app state signed in as the same user gets them on sign-in.
        freshAppState();
        // Signing in with the same address and password downloads the user's playlists.
        DataHolder.getAuthService().PasswordSignIn(email, PASSWORD);
        waitForSignIn();
        PlayList downloaded = PlayList.findByName("Night drive");
        assertEquals(EntityStatus.SYNCHRONIZED, downloaded.getStatus());
        assertEquals(expected, titles(downloaded.getSongs()));
        assertEquals(Arrays.asList(1, 2), positions(downloaded));
        // Bound again because the wipe cleared the app's statics.
        bindMusicService();
        UserPlayListsActivity lists = open(UserPlayListsActivity.class, new Intent(app(), UserPlayListsActivity.class));
        assertEquals(Arrays.asList("Night drive"), names(lists));
        // The playlist's row shows the downloaded count of two with the tracks word.
        assertEquals("2 " + string(R.string.PlayListOption_Tracks), ((TextView) child(list(lists, 0), 0).findViewById(R.id.system_playlist_total_tracks)).getText());
        screenshot(lists, "userlists-second-device");
    }

    // ---- rules ----

    @Test
    public void limitsStopThe21stPlaylistAndThe101stSong() {
        register();
        // Twenty playlists reach the limit; List 1 is filled to 100 songs and List 2 to one fewer.
        for (int i = 1; i <= 20; i++) UIManager.performPositiveAction("List " + i, app(), null);
        fill(PlayList.findByName("List 1"), 100);
        fill(PlayList.findByName("List 2"), 99);
        bindMusicService();

        // The 21st playlist: the limit's toast and the upsell, from the playlists screen and the add screen.
        UserPlayListsActivity lists = open(UserPlayListsActivity.class, new Intent(app(), UserPlayListsActivity.class));
        lists.onOptionsItemSelected(((Toolbar) lists.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_add_to_playlist));
        enterName(shownDialog(), "One more");
        // The limit's toast, formatted with 20, is followed by the upsell screen, and the count
        // stays at 20.
        assertEquals(String.format(string(R.string.PlaylistsLimit), 20), toast());
        nextStarted(PlayoProActivity.class);
        assertEquals(20, PlayList.CountUserPlaylists());
        // Opens the add screen for a song made up here that belongs to no playlist.
        UIManager.OpenConnectPlayLists(lists, new Song(0L, 300101L, "The Lanterns - Summer Lights", "", 0, 0L, 214000L, "", "", 0L));
        ActivityController<AddToPlaylistActivity> add = Robolectric.buildActivity(AddToPlaylistActivity.class, nextStarted(AddToPlaylistActivity.class)).setup();
        // The add screen's button for a new playlist meets the same limit, and no create dialog is
        // left showing.
        add.get().findViewById(R.id.addBtn).performClick();
        assertEquals(String.format(string(R.string.PlaylistsLimit), 20), toast());
        nextStarted(PlayoProActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The 101st song: refused with the upsell; the 100th goes in and can come out again.
        ListView targets = add.get().findViewById(android.R.id.list);
        // List 1 already holds 100, so the tap shows the songs limit toast and the upsell, and the
        // count stays at 100.
        tapAddRow(targets, "List 1");
        assertEquals(String.format(string(R.string.AddToMyPlayListPage_SongsLimit), 100), toast());
        nextStarted(PlayoProActivity.class);
        assertEquals(100, PlayList.findByName("List 1").totalSongs());
        // Tapping a row toggles: the first tap takes List 2 to 100, the second takes the song out
        // again, back to 99.
        View list2 = tapAddRow(targets, "List 2");
        assertEquals(100, PlayList.findByName("List 2").totalSongs());
        tapAddRow(targets, "List 2");
        assertEquals(99, PlayList.findByName("List 2").totalSongs());
        // Bound again (as when scrolled back to), the row shows the song as not in the playlist.
        View rebound = targets.getAdapter().getView(targets.getPositionForView(list2), list2, targets);
        assertEquals(View.INVISIBLE, rebound.findViewById(R.id.add_to_playlist_select_icon).getVisibility());
    }

    @Test
    public void positionsStayOneToNAfterEachChange() {
        // Positions are 1 to 4 in creation order; removing B renumbers C and D to 2 and 3, so E
        // gets 4 and not 5.
        for (String name : Arrays.asList("A", "B", "C", "D")) UIManager.performPositiveAction(name, app(), null);
        PlayList.deleteAndUpdatePosition(1, app(), PlayList.findByName("B"));
        UIManager.performPositiveAction("E", app(), null);
        List<String> order = new ArrayList<>();
        for (PlayList p : PlayList.GetAllByPositionAsc()) order.add(p.getPosition() + p.getName());
        assertEquals(Arrays.asList("1A", "2C", "3D", "4E"), order);

        PlayList a = PlayList.findByName("A");
        fill(a, 4);
        List<String> s = titles(a.getSongs());
        // Moving index 0 to 3 turns [s0, s1, s2, s3] into [s1, s2, s3, s0]; moving index 3 to 1
        // then gives [s1, s0, s2, s3].
        Song.changeIndex(0, 3, a.getSongs());
        assertEquals(Arrays.asList(s.get(1), s.get(2), s.get(3), s.get(0)), titles(a.getSongs()));
        Song.changeIndex(3, 1, a.getSongs());
        assertEquals(Arrays.asList(s.get(1), s.get(0), s.get(2), s.get(3)), titles(a.getSongs()));
        List<Song> now = a.getSongs();
        // Removing index 2, which is s2, leaves [s1, s0, s3]; fill tops the playlist back up to
        // four, and positions 1 to 4 show no gap was left.
        now.get(2).deleteAndUpdatePosition(2, new PlayListData(new ArrayList<>(now), a.getName(), a.getId()), app());
        assertEquals(Arrays.asList(s.get(1), s.get(0), s.get(3)), titles(a.getSongs()));
        fill(a, 4);
        assertEquals(Arrays.asList(1, 2, 3, 4), positions(a));
    }

    @Test
    public void syncStatesDecideWhatReachesTheServer() throws Exception {
        register();
        // Before any upload: a renamed new playlist is still sent once as new; a deleted one and a
        // removed song never leave the device.
        for (String name : Arrays.asList("Kept", "Draft", "Scrapped")) UIManager.performPositiveAction(name, app(), null);
        PlayList draft = PlayList.findByName("Draft");
        // Renamed through setName and save before any upload, the playlist keeps status NEW.
        draft.setName("Final");
        draft.save();
        assertEquals(EntityStatus.NEW, PlayList.findByName("Final").getStatus());
        PlayList.deleteAndUpdatePosition(2, app(), PlayList.findByName("Scrapped"));
        assertNull(PlayList.findByName("Scrapped"));
        fill(PlayList.findByName("Kept"), 2);
        Song gone = PlayList.findByName("Kept").getSongs().get(1);
        // The song was never uploaded, so delete removes its row outright instead of marking it.
        gone.delete();
        assertNull(Song.findById(Song.class, gone.getId()));
        bindMusicService();
        UserPlayListsActivity lists = open(UserPlayListsActivity.class, new Intent(app(), UserPlayListsActivity.class));
        // This copy is loaded before the upload and given to the delete dialog later, so that
        // dialog works from an object loaded before the sync.
        PlayList keptAsLoaded = PlayList.findByName("Kept");
        // Upload is called directly and finishes before the asserts that follow read its result.
        DataHolder.getSynchronizerInstance().Upload();
        assertEquals(EntityStatus.SYNCHRONIZED, PlayList.findByName("Final").getStatus());
        assertEquals(Arrays.asList("Kept", "Final"), serverNames());
        // Only one song reaches the server, since the removed one was never sent.
        assertEquals(1, serverSongs(PlayList.findByName("Kept").getUid()).size());

        // After the sync, while the screen still holds the copies it loaded before: a rename is sent as an
        // update; a removed song and a deleted playlist stay marked until they are sent.
        rowMenu(list(lists, 0), 0, R.id.rowActionButton, R.id.action_edit);
        enterName(shownDialog(), "Final 2");
        assertEquals(EntityStatus.UPDATE, PlayList.findByName("Final 2").getStatus());
        PlayList kept = PlayList.findByName("Kept");
        Song song = kept.getSongs().get(0);
        // Now that the song was synced, delete only marks it DELETE; the next Upload sends it and
        // then removes the row.
        song.delete();
        assertEquals(EntityStatus.DELETE, Song.findById(Song.class, song.getId()).getStatus());
        DataHolder.getSynchronizerInstance().Upload();
        assertEquals(Arrays.asList("Kept", "Final 2"), serverNames());
        assertEquals(0, serverSongs(kept.getUid()).size());
        assertNull(Song.findById(Song.class, song.getId()));
        // Built from the old copy with index 1, the dialog still marks the stored row with that id
        // as DELETE.
        UserPlaylistDeleteDialog.newInstance(keptAsLoaded, 1).Build(lists).show();
        press(shownDialog(), BUTTON_POSITIVE);
        assertEquals(EntityStatus.DELETE, PlayList.findById(PlayList.class, kept.getId()).getStatus());
        DataHolder.getSynchronizerInstance().Upload();
        assertEquals(Arrays.asList("Final 2"), serverNames());
        assertNull(PlayList.findById(PlayList.class, kept.getId()));

        // Download: a change made elsewhere comes down, a playlist gone from the server goes, an unsent one stays.
        String uid = PlayList.findByName("Final 2").getUid();
        // A PUT of a one-item JSON array to the playlists path renames the playlist on the server,
        // as another device would.
        call(Verbs.PUT, "", new JSONArray().put(new JSONObject().put("Uid", uid).put("Name", "Renamed elsewhere").put("Position", 1)).toString());
        // Made after the server change, with no uid yet; Download must leave it alone.
        UIManager.performPositiveAction("Offline", app(), null);
        DataHolder.getSynchronizerInstance().Download();
        assertEquals(uid, PlayList.findByName("Renamed elsewhere").getUid());
        // A DELETE with the uid as path removes the playlist on the server, and the next Download
        // drops it locally.
        call(Verbs.DELETE, uid, "");
        DataHolder.getSynchronizerInstance().Download();
        assertNull(PlayList.findByUid(uid));
        assertEquals(EntityStatus.NEW, PlayList.findByName("Offline").getStatus());
    }

    @Test
    public void theQueueScreenTiesAQueueOnlyToTheUserPlaylistItWasMadeFrom() {
        UIManager.performPositiveAction("Road trip", app(), null);
        PlayList road = PlayList.findByName("Road trip");
        fill(road, 2);
        // Device songs queued from a media store playlist whose id is also the stored playlist's id.
        Song device = new Song(0L, 0L, "Device song", "", 1, road.getId(), 60000L, "", "", 0L);
        device.setLocalType();
        device.setPath("/music/device.mp3");
        DataHolder.setPlayListData(new PlayListData(new ArrayList<>(Arrays.asList(device)), "On this device", road.getId()));
        assertFalse(queueDraggable());
        // The same id with the playlist's own songs and name makes the handle visible.
        DataHolder.setPlayListData(new PlayListData(new ArrayList<>(road.getSongs()), road.getName(), road.getId()));
        assertTrue(queueDraggable());

        // A queue of search results has no stored playlist: its screen stays open when a playlist is made.
        DataHolder.setPlayListData(new PlayListData(new ArrayList<>(road.getSongs()), "Paper", -1L));
        ActivityController<InnerPlaylistActivity> queue = Robolectric.buildActivity(InnerPlaylistActivity.class,
                new Intent(app(), InnerPlaylistActivity.class).putExtra("InnerPlaylist", true)).setup();
        // The playlist is created while the queue screen is shown, and the short clock advance
        // gives any resulting refresh time to run.
        UIManager.performPositiveAction("Gym", queue.get(), null);
        later(50);
        assertFalse(queue.get().isFinishing());
        queue.pause().stop().destroy();
    }

    @Test
    public void aClosedPlaylistsScreenNoLongerTakesPlaylistRefreshes() {
        MainActivity home = launchHome();
        register();
        UIManager.performPositiveAction("Road trip", home, null);
        // Opened and closed once, then opened again.
        tapDrawerRow(home, 3);
        Robolectric.buildActivity(UserPlayListsActivity.class, nextStarted(UserPlayListsActivity.class)).setup().pause().stop().destroy();
        UserPlayListsActivity lists = openPlaylists(home);
        // Creating Gym on the second instance sends the playlist refresh that the destroyed
        // instance must no longer receive.
        lists.onOptionsItemSelected(((Toolbar) lists.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_add_to_playlist));
        enterName(shownDialog(), "Gym");
        assertEquals(Arrays.asList("Gym", "Road trip"), names(lists));
        // The refresh reached no list of the closed screen.
        assertTrue(ShadowLog.getLogsForTag("SETLISTADAPTER").isEmpty());
    }

    @Test
    public void aSongTakenOutAddedAndTakenOutAgainOnTheAddScreenLeavesThePlaylist() {
        register();
        UIManager.performPositiveAction("Road trip", app(), null);
        fill(PlayList.findByName("Road trip"), 1);
        // Uploaded first, so that taking the song out marks it deleted rather than removing its
        // row.
        DataHolder.getSynchronizerInstance().Upload();
        bindMusicService();
        UserPlayListsActivity lists = open(UserPlayListsActivity.class, new Intent(app(), UserPlayListsActivity.class));
        // Opens the add screen for the song the playlist already holds.
        UIManager.OpenConnectPlayLists(lists, PlayList.findByName("Road trip").getSongs().get(0));
        ListView targets = open(AddToPlaylistActivity.class, nextStarted(AddToPlaylistActivity.class)).findViewById(android.R.id.list);
        // Out (kept marked deleted until the next sync), in again, and out again.
        tapAddRow(targets, "Road trip");
        tapAddRow(targets, "Road trip");
        assertEquals(1, PlayList.findByName("Road trip").totalSongs());
        tapAddRow(targets, "Road trip");
        assertEquals(0, PlayList.findByName("Road trip").totalSongs());
    }

    @Test
    public void shuffleOfAPlaylistHoldingOnlyThePlayingSongPlaysIt() {
        MainActivity home = launchHome();
        register();
        UIManager.performPositiveAction("Twice", home, null);
        Song song = catalogueSongs(1).get(0);
        // Two copies of one song, as a playlist can hold.
        PlayList.findByName("Twice").addNewSong(song, home);
        PlayList.findByName("Twice").addNewSong(song, home);
        ActivityController<TracksActivity> tracks = openTracks(openPlaylists(home), 0);
        ListView songs = tracksList(tracks.get());
        View row = child(songs, 0);
        songs.performItemClick(row, songs.getPositionForView(row), 0);
        waitUntilPlaying(song.getPath(), song.getClearTitle());
        // Shuffle over two entries of the song already playing plays that song again, and the
        // queue stays this playlist's.
        tracks.get().findViewById(R.id.playlist_header_shuffle_button).performClick();
        waitUntilPlaying(song.getPath(), song.getClearTitle());
        assertEquals("Twice", DataHolder.getPlayListData().getName());
    }

    // ---- steps ----

    static final String PASSWORD = "secret1";

    /** Registers a new account through the app's Auth, which signs it in and runs the first download. */
    String register() {
        // nanoTime makes each call's address distinct, so every call registers a new account.
        String email = "lists" + System.nanoTime() + "@example.com";
        DataHolder.getAuthService().EmailRegistration(email, PASSWORD);
        // Returns only after the sign-in that the registration starts has finished.
        waitForSignIn();
        return email;
    }

    /** The drawer's My playlists row, as a signed-in user taps it. */
    UserPlayListsActivity openPlaylists(MainActivity home) {
        // Row 3 of the drawer opens the playlists screen, built from the intent the tap started.
        tapDrawerRow(home, 3);
        return open(UserPlayListsActivity.class, nextStarted(UserPlayListsActivity.class));
    }

    /**
     * Taps a row of page 0, My playlists, and builds the tracks screen from the started intent;
     * the clock advance lets its list load before the caller reads it.
     */
    ActivityController<TracksActivity> openTracks(UserPlayListsActivity lists, int row) {
        ListView list = list(lists, 0);
        View view = child(list, row);
        list.performItemClick(view, list.getPositionForView(view), 0);
        ActivityController<TracksActivity> tracks = Robolectric.buildActivity(TracksActivity.class, nextStarted(TracksActivity.class)).setup();
        later(100);
        return tracks;
    }

    /**
     * Opens the queue screen for the queue currently set, reads the drag handle of its first row,
     * and tears the screen down before answering.
     */
    boolean queueDraggable() {
        Intent intent = new Intent(app(), InnerPlaylistActivity.class).putExtra("InnerPlaylist", true);
        ActivityController<InnerPlaylistActivity> queue = Robolectric.buildActivity(InnerPlaylistActivity.class, intent).setup();
        later(50);
        // The queue's rows live in the list of the fragment with this id.
        ListView list = ((ListFragment) queue.get().getSupportFragmentManager().findFragmentById(R.id.inner_tracks_fragment)).getListView();
        View handle = child(list, 0).findViewById(R.id.drag_handle);
        queue.pause().stop().destroy();
        // The handle was found before the screen was destroyed; a row with no handle view counts
        // as not draggable.
        return handle != null && handle.getVisibility() == View.VISIBLE;
    }

    View tapAddRow(ListView list, String name) {
        // Reads the adapter's playLists field for the index of the named row; get throws if no row
        // has that name.
        List<PlayList> shown = ((AddToPlaylistAdapter) list.getAdapter()).playLists;
        int at = 0;
        while (!shown.get(at).getName().equals(name)) at++;
        // Scrolls the row into sight, then reads it as a child relative to the first visible
        // position.
        list.setSelection(at);
        later(50);
        View row = list.getChildAt(at - list.getFirstVisiblePosition());
        // Checks the found view shows the named playlist before it is clicked.
        assertEquals(name, ((TextView) row.findViewById(R.id.add_to_playlist_title)).getText().toString());
        row.performClick();
        later(50);
        return row;
    }

    /** Drags the row by its handle (touch down on it, moves, release) onto the other row. */
    void drag(ListView list, int from, int to) {
        // Scrolls so the upper row of the pair sits a quarter of the list's height below the top
        // before the rows' views are read.
        list.setSelectionFromTop(list.getHeaderViewsCount() + Math.min(from, to), list.getHeight() / 4);
        later(100);
        View row = child(list, from), target = child(list, to), handle = row.findViewById(R.id.drag_handle);
        // Touch coordinates are in the list's space: the handle's centre is the row's offset plus
        // the handle's offset in the row plus half its size, so a row at top 200 with a handle at
        // top 10 and 40 high gives y = 230.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The drop point is three quarters of the way down the target row.
        float end = target.getTop() + target.getHeight() * 0.75f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 20 ms apart, each cover a tenth of the distance; from y 230 to 530 that is 30
        // px per step, and the release comes 220 ms after the touch down.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (end - y) * i / 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, end, 0));
        later(100);
    }

    /** A quick sideways swipe across the row. */
    void fling(ListView list, int row) {
        View view = child(list, row);
        // Starts a quarter of the way across the list; in a list 800 wide the moves reach 300,
        // 400, 500 and 600, and the release at 600 follows 50 ms after the touch down.
        float y = view.getTop() + view.getHeight() / 2f, x = list.getWidth() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * list.getWidth() / 8f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + list.getWidth() / 2f, y, 0));
        later(50);
    }

    /**
     * Clicks the row's menu button to open its popup, then picks the given item from it.
     */
    void rowMenu(ListView list, int row, int button, int item) {
        child(list, row).findViewById(button).performClick();
        pickMenuItem(item);
    }

    String toast() {
        // The short advance lets a toast posted by the last action show before the latest toast is
        // read.
        later(10);
        return ShadowToast.getTextOfLatestToast();
    }

    String string(int id) {
        return app().getString(id);
    }

    String tab(UserPlayListsActivity lists, int i) {
        // The tab strip's first child holds one view per tab, and i picks the tab.
        return ((TextView) ((ViewGroup) lists.tabs.getChildAt(0)).getChildAt(i)).getText().toString();
    }

    ListView list(UserPlayListsActivity lists, int page) {
        // Page 0 is My playlists and page 1 the liked playlists, as the tab titles in the first
        // test show.
        return ((ListFragment) lists.mPlaylistsPagerAdapter.getItem(page)).getListView();
    }

    ListView tracksList(TracksActivity tracks) {
        return ((ListFragment) tracks.getSupportFragmentManager().findFragmentById(R.id.tracks_list_fragment)).getListView();
    }

    /** The items of the list's rows, without its header views. */
    List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        // The adapter counts header and footer views too: with one header, three songs and no
        // footer the count is 4, and i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            rows.add(list.getAdapter().getItem(i));
        return rows;
    }

    /** The row's view, scrolled into sight when it is not. */
    View child(ListView list, int row) {
        // Row indexes skip header views; with one header, row 5 and first visible position 4, the
        // child read is at index 2.
        int at = row + list.getHeaderViewsCount();
        if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
            list.setSelection(at);
            later(50);
        }
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    List<String> names(UserPlayListsActivity lists) {
        List<String> names = new ArrayList<>();
        for (Object row : rows(list(lists, 0))) names.add(((PlayList) row).getName());
        return names;
    }

    List<String> titles(List<?> songs) {
        List<String> titles = new ArrayList<>();
        // Clear titles are the form every comparison in these tests uses.
        for (Object song : songs) titles.add(((Song) song).getClearTitle());
        return titles;
    }

    List<Integer> positions(PlayList playList) {
        List<Integer> positions = new ArrayList<>();
        for (Song song : playList.getSongs()) positions.add(song.getPosition());
        return positions;
    }

    /** Songs of the catalogue's trending playlists, loaded from the server when none are stored. */
    List<Song> catalogueSongs(int count) {
        List<Song> songs = new ArrayList<>();
        // Reads only stored playlists of type SYSTEM and skips titles already taken, so every song
        // returned has a distinct clear title; the assert fails if too few are stored.
        for (PlayList system : PlayList.find(PlayList.class, "PLAY_LIST_TYPE = ?", "SYSTEM"))
            for (Song song : system.getSongs())
                if (songs.size() < count && !titles(songs).contains(song.getClearTitle())) songs.add(song);
        assertEquals(count, songs.size());
        return songs;
    }

    /** Adds made-up songs through the app's own add until the playlist holds count songs. */
    void fill(PlayList playList, int count) {
        // Starts from the current total, so a playlist already at count gets nothing; with 2 songs
        // and count 4 it adds Filler 2 and Filler 3.
        for (int i = (int) playList.totalSongs(); i < count; i++)
            playList.addNewSong(new Song(0L, 900000L + i, "Filler " + i, "", 0, 0L, 60000L, "", "", 0L), app());
    }

    boolean synced(String name) {
        PlayList playList = PlayList.findByName(name);
        // Synced means the playlist exists, has a server uid and has no songs still waiting to be
        // sent.
        return playList != null && !playList.getUid().isEmpty() && playList.getNotSyncedSongs().isEmpty();
    }

    /** Whether the sync round's background task has ended. */
    boolean roundOver() {
        // Zero active threads in the AsyncTask pool means the round's background task has ended.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    String call(Verbs verb, String path, String body) throws Exception {
        // The path is appended to the playlists API address: empty for the whole collection, a uid
        // for a single playlist.
        return RequestMaker.makeServiceCall(UrlHelper.getApiPlayListsPath(app()) + path, verb, body, app());
    }

    List<String> serverNames() throws Exception {
        // The collection GET returns an array of playlist objects, whose names are kept in the
        // order the server sends them.
        JSONArray lists = new JSONArray(call(Verbs.GET, "", ""));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lists.length(); i++) names.add(lists.getJSONObject(i).getString("Name"));
        return names;
    }

    List<String> serverSongs(String uid) throws Exception {
        // With basic=false the playlist comes back with its PlaylistSongsList, and each entry's
        // Song object carries the SongName read here.
        JSONArray songs = new JSONObject(call(Verbs.GET, uid + "?basic=false", "")).getJSONArray("PlaylistSongsList");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) titles.add(songs.getJSONObject(i).getJSONObject("Song").getString("SongName"));
        return titles;
    }

    /** As a newly installed app: empty database tables, no preferences, no app state in memory. */
    void freshAppState() {
        // Deletes every row from each of the app's tables in this database file, skipping SQLite's
        // own tables and android_metadata; the tables themselves are kept.
        SQLiteDatabase db = app().openOrCreateDatabase("playrv1.db", 0, null);
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null);
        while (tables.moveToNext()) db.delete(tables.getString(0), null, null);
        tables.close();
        db.close();
        // Each file name less its .xml ending is a preferences name; commit clears it
        // synchronously, before the caller signs in again.
        for (String file : new File(app().getApplicationInfo().dataDir, "shared_prefs").list())
            app().getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
        // Clearing the statics also drops the app context, so DataHolder is given it again.
        clearAppStatics();
        DataHolder.setAppContext(app());
    }
}
