/*
 * Drives the app's online catalogue end to end under Robolectric. Screens are launched and tapped
 * through AppTest helpers, and list rows are found by polling until an adapter holds enough items.
 * Results are checked against three places: the local store (SystemPlayList, SyncAction, Song,
 * Category), the player that DataHolder holds, and the server reached through RequestMaker. Likes
 * and views are queued as local SyncAction records that Upload marks SYNCHRONIZED or deletes,
 * while Download brings changes made on the server back. Shares are caught as chooser intents, and
 * their links are replayed through a fresh splash and home screen to see what plays. Offline cases
 * null the active network in the connectivity shadow and then restore the saved NetworkInfo.
 */
package com.belbefen.music.playrv1.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.belbefen.music.playrv1.Adapters.SongAdapter;
import com.belbefen.music.playrv1.Adapters.SystemPlaylistAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.AppLoginActivity;
import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.ExploreActivity;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.SplashActivity;
import com.belbefen.music.playrv1.SystemPlaylistsActivity;
import com.belbefen.music.playrv1.SystemSongsActivity;
import com.belbefen.music.playrv1.UserPlayListsActivity;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SyncAction;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Fragments.CategoryFragment;
import com.belbefen.music.playrv1.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv1.Fragments.SystemTracksListFragment;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The online catalogue: explore, a playlist's songs, likes, views, shares and their sync. */
public class CatalogueTest extends AppTest {

    /**
     * Polls until the supplied list exists, has an adapter and holds at least rows items besides
     * its header views, then calls later(20) and looks the list up again. The supplier is read on
     * every poll because a fragment may create its ListView after the screen opens.
     */
    private ListView rows(String what, Supplier<ListView> list, int rows) {
        waitFor(what, () -> {
            ListView l = list.get();
            // getCount includes header views, so they are subtracted: one header plus three items
            // gives 4 - 1 = 3, which passes for rows of 3.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() - l.getHeaderViewsCount() >= rows;
        });
        later(20);
        return list.get();
    }

    /** The row at the adapter position, scrolled into view. */
    private View row(ListView list, int position) {
        // setSelection brings the position on screen. getChildAt takes an index among the visible
        // children, so the first visible position is subtracted: position 7 with 5 first visible
        // gives child 2.
        list.setSelection(position);
        later(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row at the adapter position, as the list's own click does. */
    private void tapRow(ListView list, int position) {
        // Passes the same view, position and id that the ListView passes to its item click
        // listener. Listeners therefore see header-shifted positions exactly as a real tap would
        // give them.
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    /**
     * The trending playlists are the first android list view under the home pager, and at least
     * two rows are needed.
     */
    private ListView trendingRows(MainActivity home) {
        return rows("trending playlists", () -> home.findViewById(R.id.pager).findViewById(android.R.id.list), 2);
    }

    /**
     * Opens the songs screen and returns only once its track list shows the given number of songs.
     */
    private SystemSongsActivity openSongs(Intent intent, int songs) {
        SystemSongsActivity screen = open(SystemSongsActivity.class, intent);
        rows("songs", () -> tracks(screen).getListView(), songs);
        return screen;
    }

    /**
     * The track list is a fragment declared in the layout, so it is looked up by view id rather
     * than by tag.
     */
    private static SystemTracksListFragment tracks(SystemSongsActivity screen) {
        return (SystemTracksListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.system_tracks_list_fragment);
    }

    /**
     * Reads the view count from a fresh lookup by uid, not from an object a list may still hold.
     */
    private static long views(String uid) {
        return SystemPlayList.FindByUID(uid).getNumberOfViews();
    }

    @Test
    public void exploreGenreOpensPlaylistAndPlaysASong() {
        // Drawer row 2 is the one this test expects to start ExploreActivity.
        tapDrawerRow(launchHome(), 2);
        ExploreActivity explore = open(ExploreActivity.class, nextStarted(ExploreActivity.class));
        CategoryFragment genreTab = (CategoryFragment) explore.mSectionsPagerAdapter.fragments[0];
        ListView genres = rows("genres", genreTab::getListView, 4);
        rows("moods", ((ListFragment) explore.mSectionsPagerAdapter.fragments[1])::getListView, 2);
        screenshot(explore, "catalogue-explore");
        // Scans the genre tab's categories for the uid gen-pop. Its index is tapped as the row
        // position, which assumes the genre list has no header views.
        int pop = 0;
        while (!genreTab.categories.get(pop).getUid().equals("gen-pop")) pop++;
        tapRow(genres, pop);

        SystemPlaylistsActivity playlists = open(SystemPlaylistsActivity.class, nextStarted(SystemPlaylistsActivity.class));
        SystemPlaylistsFragment fragment = playlists.systemPlaylistsFragment;
        ListView playlistRows = rows("pop playlists", fragment::getListView, 2);
        screenshot(playlists, "catalogue-genre-playlists");
        // The sort menu orders the playlists by likes (most first) or by name.
        sortBy(playlists, R.id.sort_by_like_count, "Top Hits", "Pop Gold");
        sortBy(playlists, R.id.sort_by_playlist_name, "Pop Gold", "Top Hits");
        // Read after the name sort, index 1 is Top Hits, and row 1 of the list is that same
        // playlist.
        String uid = fragment.systemPlayLists.get(1).getUid();
        long before = views(uid);
        tapRow(playlistRows, 1);

        SystemSongsActivity songs = openSongs(nextStarted(SystemSongsActivity.class), 2);
        screenshot(songs, "catalogue-playlist-songs");
        // The songs screen receives the playlist's local database id, not its uid.
        assertEquals(SystemPlayList.FindByUID(uid).getId().longValue(), songs.getIntent().getLongExtra("playlistId", 0));
        ListView songRows = tracks(songs).getListView();
        // Song rows sit below the list's header views. Adding 1 taps the second song, so the
        // player's position becomes 1.
        tapRow(songRows, songRows.getHeaderViewsCount() + 1);
        assertEquals(1, DataHolder.getMusicService().songPosn);
        // Playing from the list hands the fragment's song list to the player as its tracks.
        assertEquals(tracks(songs).songList, DataHolder.getPlayListData().getTracks());

        // Each opening counts one view, also when the list still holds the playlist as it was loaded.
        assertEquals(before + 1, views(uid));
        tapRow(playlistRows, 1);
        openSongs(nextStarted(SystemSongsActivity.class), 2);
        assertEquals(before + 2, views(uid));
    }

    /**
     * Calls onOptionsItemSelected directly with the toolbar's menu item rather than tapping it. It
     * then waits until adapter items 0..names.length-1 carry the given names in order; adapter
     * positions are used with no header offset.
     */
    private void sortBy(SystemPlaylistsActivity playlists, int item, String... names) {
        playlists.onOptionsItemSelected(playlists.toolbar.getMenu().findItem(item));
        waitFor("sorted playlists", () -> {
            ListAdapter rows = playlists.systemPlaylistsFragment.getListView().getAdapter();
            for (int i = 0; i < names.length; i++)
                if (!names[i].equals(((SystemPlayList) rows.getItem(i)).getName())) return false;
            return true;
        });
    }

    @Test
    public void likeAPlaylistSignedInAndSyncIt() throws Exception {
        MainActivity home = launchHome();
        ListView trending = trendingRows(home);
        SystemPlaylistsFragment list = (SystemPlaylistsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SystemPlaylistsFragment).findFirst().get();
        // The playlist object is captured before the tap. The later isLiked checks run on this
        // same instance, so the like must reach the object the trending list holds.
        SystemPlayList playlist = list.systemPlayLists.get(0);
        tapRow(trending, 0);
        SystemSongsActivity songs = openSongs(nextStarted(SystemSongsActivity.class), 2);
        View likeButton = songs.findViewById(R.id.playlist_header_like_button);
        TextView counter = songs.findViewById(R.id.playlist_header_likes_counter);
        // The counter text is kept so the like can be checked as one more and the unlike as a
        // return to it.
        String likes = counter.getText().toString();

        // Signed out, a like asks for the sign-in and changes nothing.
        likeButton.performClick();
        // nextStarted expects the sign-in screen as the next started activity.
        nextStarted(AppLoginActivity.class);
        assertFalse(playlist.isLiked());

        signIn();
        likeButton.performClick();
        later(50);
        assertTrue(playlist.isLiked());
        assertEquals(String.valueOf(Integer.parseInt(likes) + 1), counter.getText().toString());
        // A like is first stored as a local SyncAction with status NEW; nothing reaches the server
        // until Upload runs.
        assertEquals(Enums.EntityStatus.NEW, SyncAction.FindLikeActionByUid(playlist.getUid()).getStatus());
        screenshot(songs, "catalogue-playlist-liked");

        // Upload sends the like; the server then lists it and counts it.
        DataHolder.getSynchronizerInstance().Upload();
        assertEquals(Enums.EntityStatus.SYNCHRONIZED, SyncAction.FindLikeActionByUid(playlist.getUid()).getStatus());
        assertTrue(serverLikes().contains(playlist.getUid()));
        // After the upload the synced like is the first entry of the local liked list.
        assertEquals(SystemPlayList.GetLikedPlaylists().get(0).getUid(), playlist.getUid());

        // Unliked from the header's menu; Upload withdraws it.
        songs.findViewById(R.id.playlist_header_menu).performClick();
        // Menu item 3 of the header's popup is the unlike here. It restores both the flag and the
        // counter text.
        pickMenuItem(3);
        assertFalse(playlist.isLiked());
        assertEquals(likes, counter.getText().toString());
        DataHolder.getSynchronizerInstance().Upload();
        // After an unlike, Upload deletes the local SyncAction instead of marking it synchronized.
        assertNull(SyncAction.FindLikeActionByUid(playlist.getUid()));
        assertFalse(serverLikes().contains(playlist.getUid()));

        // A like made elsewhere (here straight on the server) arrives with Download.
        RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(app()), Enums.Verbs.POST, "[{\"Uid\":\"pl-chill\"}]", app());
        DataHolder.getSynchronizerInstance().Download();
        assertTrue(SystemPlayList.FindByUID("pl-chill").isLiked());
        assertEquals(Enums.EntityStatus.SYNCHRONIZED, SyncAction.FindLikeActionByUid("pl-chill").getStatus());

        // In the liked list, Remove takes it off the list; Upload tells the server.
        tapDrawerRow(songs, 3);
        UserPlayListsActivity mine = open(UserPlayListsActivity.class, nextStarted(UserPlayListsActivity.class));
        SystemPlaylistsFragment liked = (SystemPlaylistsFragment) mine.mPlaylistsPagerAdapter.fragments[1];
        ListView likedRows = rows("liked playlists", liked::getListView, 1);
        mine.mViewPager.setCurrentItem(1, false);
        screenshot(mine, "catalogue-liked-playlists");
        row(likedRows, likedRows.getHeaderViewsCount()).findViewById(R.id.system_playlist_rowActionButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // findItem(4) looks the entry up by menu item id, not by position, and the item's listener
        // is invoked through the shadow.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(4));
        // The list hears of the removal at once, not only when the liked list is read again.
        assertEquals(likedRows.getHeaderViewsCount(), likedRows.getCount());
        later(100);
        assertEquals(likedRows.getHeaderViewsCount(), likedRows.getCount());
        SyncAction hidden = SyncAction.FindLikeActionByUid("pl-chill");
        assertEquals(Enums.EntityStatus.NEW, hidden.getStatus());
        // The removal is queued as a NEW like action holding the value 1, which Upload then sends.
        assertEquals(1L, hidden.getValue().longValue());
        DataHolder.getSynchronizerInstance().Upload();
        assertEquals(Enums.EntityStatus.SYNCHRONIZED, SyncAction.FindLikeActionByUid("pl-chill").getStatus());
        // The server lists removed likes under the likes path plus removed. contains is a plain
        // substring check on the response body.
        assertTrue(RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(app()) + "removed", Enums.Verbs.GET, null, app()).contains("pl-chill"));
    }

    /**
     * Returns the raw response body of the server's like list for substring checks.
     */
    private String serverLikes() throws Exception {
        return RequestMaker.makeServiceCall(UrlHelper.getPlaylistsLikesPath(app()), Enums.Verbs.GET, null, app());
    }

    @Test
    public void viewsAreSentByTheSyncServiceUntilItStops() throws Exception {
        MainActivity home = launchHome();
        tapRow(trendingRows(home), 0);
        SystemSongsActivity songs = openSongs(nextStarted(SystemSongsActivity.class), 2);
        String uid = SystemPlayList.findById(SystemPlayList.class, songs.getIntent().getLongExtra("playlistId", 0)).getUid();
        // Opening the playlist once has queued a views action holding 1.
        assertEquals(1L, SyncAction.FindViewsActionByUid(uid).getValue().longValue());
        long served = serverViews(uid);

        // Clearing the last run time keeps the service from skipping its first round. The sync
        // period is set to 10 s, matching interval in milliseconds.
        DataHolder.ClearLastSynchronizerRunTime(app());
        DataHolder.SetAccountSyncTimeInSeconds(10, app()); // the server's 15 minutes, shortened for the clock
        long interval = 10000;
        ServiceController<com.belbefen.music.playrv1.Services.ApiSynchronizer> sync =
                Robolectric.buildService(com.belbefen.music.playrv1.Services.ApiSynchronizer.class).create();
        later(interval);
        // Sent views are removed from the local queue, so the action's absence marks the round as
        // done.
        waitFor("views sent", () -> SyncAction.FindViewsActionByUid(uid) == null);
        assertEquals(served + 1, serverViews(uid));

        // Stopped, the service runs no more rounds.
        sync.destroy();
        DataHolder.ClearLastSynchronizerRunTime(app());
        // A new view queues a fresh action with value 1, because the earlier action was deleted
        // once sent.
        SystemPlayList.FindByUID(uid).IncreaseNumberOfViews();
        later(interval * 2);
        // Two periods of clock time, then a real two-second sleep for any background thread, then
        // later(10). An action still holding 1 proves no round ran after destroy.
        Thread.sleep(2000);
        later(10);
        assertEquals(1L, SyncAction.FindViewsActionByUid(uid).getValue().longValue());
    }

    /**
     * Reads the playlist's view count from the server's trending answer for category cat-top with
     * basic=false. It fails with the uid as the message when that playlist is not in the answer.
     */
    private long serverViews(String uid) throws Exception {
        String path = UrlHelper.getApiV2TrendingPath(app()) + "cat-top?basic=false";
        JSONArray lists = new org.json.JSONObject(RequestMaker.makeServiceCall(path, Enums.Verbs.GET, null, app())).getJSONArray("Playlists");
        for (int i = 0; i < lists.length(); i++)
            if (lists.getJSONObject(i).getString("Uid").equals(uid)) return lists.getJSONObject(i).getLong("Views");
        throw new AssertionError(uid);
    }

    /** The link in the text the share chooser was opened with. */
    private String sharedLink() {
        // The link is generated asynchronously, so started activities are polled. Anything other
        // than a chooser is drained and dropped, and the link is taken from the EXTRA_TEXT of the
        // chooser's wrapped intent.
        final String[] link = new String[1];
        waitFor("the share chooser", () -> {
            for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
                if (!Intent.ACTION_CHOOSER.equals(next.getAction())) continue;
                Matcher m = Pattern.compile("https://share\\.musicapi\\.example/\\S+")
                        .matcher(((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
                assertTrue(m.find());
                link[0] = m.group();
                return true;
            }
            return false;
        });
        return link[0];
    }

    /** Asserts that no screen of the given class was started (and drops what was). */
    private void noneStarted(Class<?> type) {
        // later(1000) first gives pending work time to start screens. The loop then drains every
        // started intent, so later nextStarted calls see none of them; intents without a component
        // are ignored.
        later(1000);
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()));
    }

    /**
     * Opens the app from a link, as tapping it in another app does, with the app's last screen stopped,
     * up to the home screen's creation, which starts loading what the link names off the main thread
     * (checked once loaded, before the player moves on); then shows the home screen.
     */
    private ActivityController<MainActivity> openLink(ActivityController<MainActivity> last, String link, Runnable loaded) {
        // The previous home screen is paused and stopped first, like an app left for another one.
        last.pause().stop();
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // The home screen is only created here; starting and resuming it waits until the loaded
        // check passes, so the player is checked before it can move on.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).create();
        waitFor("what the link names", () -> {
            try {
                loaded.run();
                return true;
            } catch (AssertionError | NullPointerException notYet) {
                return false;
            }
        });
        return home.start().postCreate(null).resume().visible();
    }

    @Test
    public void shareAPlaylistAndOpenItsLink() {
        MainActivity home = launchHome();
        ListView trending = trendingRows(home);
        SystemPlaylistsFragment list = (SystemPlaylistsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SystemPlaylistsFragment).findFirst().get();
        SystemPlayList playlist = list.systemPlayLists.get(1);
        // Row header count + 1 is the second trending playlist, the same one as
        // systemPlayLists.get(1). Menu item 5 of its popup is share.
        row(trending, trending.getHeaderViewsCount() + 1).findViewById(R.id.system_playlist_rowActionButton).performClick();
        pickMenuItem(5);
        String link = sharedLink();
        // The shared link names the playlist by its uid in the playlist_uid query parameter.
        assertEquals(playlist.getUid(), Uri.parse(link).getQueryParameter("playlist_uid"));

        openLink(homeController, link, () -> {
            // A playlist link loads that playlist into the player at position 0.
            assertEquals(0, DataHolder.getMusicService().songPosn);
            assertEquals(playlist.getName(), DataHolder.getPlayListData().getName());
        });
        Intent opened = nextStarted(SystemSongsActivity.class);
        // The link also opens the playlist's song screen, passing its local id.
        assertEquals(SystemPlayList.FindByUID(playlist.getUid()).getId().longValue(), opened.getLongExtra("playlistId", 0));
        SystemSongsActivity songs = openSongs(opened, 2);
        screenshot(songs, "catalogue-opened-link");
        // The link opened its playlist once: the screen it opened does not open it again.
        noneStarted(SystemSongsActivity.class);
    }

    @Test
    public void shareASongAndAStationAndOpenTheirLinks() {
        MainActivity home = launchHome();
        tapRow(trendingRows(home), 0);
        // Three songs are required because the third one, at list index 2 and row header count +
        // 2, is shared through menu item 7.
        SystemSongsActivity songs = openSongs(nextStarted(SystemSongsActivity.class), 3);
        ListView songRows = tracks(songs).getListView();
        Song song = tracks(songs).songList.get(2);
        row(songRows, songRows.getHeaderViewsCount() + 2).findViewById(R.id.track_row_action_open_menu).performClick();
        pickMenuItem(7);
        String songLink = sharedLink();

        RadioStationsFragment radio = (RadioStationsFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RadioStationsFragment).findFirst().get();
        ListView stations = rows("trending stations", radio::getListView, 1);
        ShoutcastStation station = radio.stations.get(0);
        // The rename is made before sharing so the link carries a name with an apostrophe.
        station.setName("Lantern's FM"); // the link's JSON escapes the apostrophe
        row(stations, stations.getHeaderViewsCount()).findViewById(R.id.station_row_action_open_menu).performClick();
        pickMenuItem(2);
        String stationLink = sharedLink();

        // A song's link plays its playlist from that song.
        ActivityController<MainActivity> second = openLink(homeController, songLink, () -> {
            // The player holds the song's playlist, and the current position points to the shared
            // song.
            assertEquals(song.getPlayListId(), DataHolder.getPlayListData().playLisId);
            assertEquals(song.getSoundCloudId(), DataHolder.getPlayListData().getTracks().get(DataHolder.getMusicService().songPosn).getSoundCloudId());
        });
        nextStarted(SystemSongsActivity.class);

        // A station's link plays the station.
        openLink(second, stationLink, () -> { });
        // The test waits for the playlist id -4 that a station link is expected to set, then
        // checks the capitalized station name and the station's id in the first track.
        waitFor("the linked station", () -> DataHolder.getPlayListData().playLisId == -4L);
        assertEquals(Utils.CapitalizeString(station.getName()), DataHolder.getPlayListData().getName());
        assertEquals(station.getShoutcastId(), DataHolder.getPlayListData().getTracks().get(0).getSoundCloudId());
    }

    @Test
    public void aFoundSongSharesItsTitleAndOpensBySearchNotWhenOffline() {
        launchHome();
        Song found = null;
        // Searches for paper boats and keeps the result whose id is 300102.
        for (Song song : SystemTracksListFragment.LoadSongsFromSearch("paper boats", app()))
            if (song.getSoundCloudId() == 300102L) found = song;
        final String[] shared = new String[1];
        final int[] calls = new int[1];
        ShareRunnable share = new ShareRunnable() {
            @Override
            public void run() {
                calls[0]++;
                // link is a field of ShareRunnable that generateShareLink fills in before running
                // the callback.
                shared[0] = link;
            }
        };

        // Offline, the share reports an empty link once and makes none.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is how the share sees the device as offline. The saved NetworkInfo
        // is put back right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        found.generateShareLink(app(), share);
        later(50);
        assertEquals(1, calls[0]);
        // Offline, the callback still runs exactly once, with an empty link.
        assertEquals("", shared[0]);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A song in no playlist is shared by its title; its link searches it and plays it from the results.
        found.generateShareLink(app(), share);
        waitFor("the link", () -> calls[0] == 2);
        Uri uri = Uri.parse(shared[0]);
        // A song in no playlist is shared by its clean title in the term parameter, with
        // playlist_uid left empty.
        assertEquals(found.getClearTitle(), uri.getQueryParameter("term"));
        assertEquals("", uri.getQueryParameter("playlist_uid"));
        openLink(homeController, shared[0], () -> {
            // The link runs the search: the player holds playlist id -3, and the current track is
            // the shared song.
            assertEquals(-3L, DataHolder.getPlayListData().playLisId.longValue());
            assertEquals(300102L, DataHolder.getPlayListData().getTracks().get(DataHolder.getMusicService().songPosn).getSoundCloudId().longValue());
        });
        noneStarted(SystemSongsActivity.class);
    }

    @Test
    public void catalogueRefreshReplacesWhatTheServerChanged() throws Exception {
        launchHome();
        Category pop = Category.GetCategoryByUid("gen-pop");
        assertEquals(2, pop.getAllPlaylists(app()).size());
        SystemPlayList gold = SystemPlayList.FindByUID("pl-pop-gold");
        assertEquals(3, gold.getPlayList().getSongs().size());

        // The device holds older copies of a genre and of one of its playlists.
        pop.setName("Old pop");
        // The old modification date makes the server's copy newer, so the settings refresh is
        // expected to replace the genre and the playlist.
        pop.setLastModification("2020-01-01T00:00:00");
        pop.save();
        gold.setName("Old gold");
        gold.setLastModified("2020-01-01T00:00:00");
        gold.save();
        DataHolder.ClearLastSynchronizerRunTime(app());
        DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();

        // The refresh takes the genre from the server and drops its playlist links ...
        pop = Category.GetCategoryByUid("gen-pop");
        assertEquals("Pop", pop.name);
        // The refresh keeps the genre but drops its links to playlists, which getAllPlaylists then
        // fetches again from the server.
        assertEquals(0, pop.GetAllCategoryPlaylists().size());
        // ... so opening it fetches its playlists again, replacing the changed one and its songs.
        assertEquals(2, pop.getAllPlaylists(app()).size());
        gold = SystemPlayList.FindByUID("pl-pop-gold");
        assertEquals("Pop Gold", gold.getName());
        // The refetched playlist's name comes back from the server, while getAllSongs now finds no
        // songs stored for it.
        assertEquals(0, gold.getPlayList().getAllSongs().size());
        // The refetch replaces the row for that uid instead of adding a second one.
        assertEquals(1, SystemPlayList.find(SystemPlayList.class, "UID = ?", "pl-pop-gold").size());
    }

    @Test
    public void aSongChangedOnTheServerIsUpdatedInPlace() throws Exception {
        launchHome();
        signIn();
        // An empty Uid asks the server to create the playlist, and the Uid the server assigns is
        // read from the response.
        String list = new JSONArray(call("me/playlists/", Enums.Verbs.POST, "[{\"Uid\":\"\",\"Name\":\"Road\",\"Position\":1}]"))
                .getJSONObject(0).getString("Uid");
        // A song JSON template where %s is the song name. After Download the local title reads as
        // artist, dash, name.
        String song = "{\"SongType\":\"SoundCloudSong\",\"ResourceUniqueId\":\"300101\",\"ArtistName\":\"The Lanterns\",\"SongName\":\"%s\",\"DurationInSeconds\":214}";
        String songUid = new JSONArray(call("me/playlistsongs/" + list, Enums.Verbs.POST,
                "[{\"Uid\":\"\",\"Position\":1,\"Song\":" + String.format(song, "Summer Lights") + "}]")).getJSONObject(0).getString("Uid");
        DataHolder.getSynchronizerInstance().Download();
        assertEquals("The Lanterns - Summer Lights", Song.findByUid(songUid).getTitle());

        // A PUT with the same song Uid changes only the name. Download must then update that row
        // in place, not add a second one.
        call("me/playlistsongs/", Enums.Verbs.PUT, "[{\"Uid\":\"" + songUid + "\",\"Position\":1,\"Song\":" + String.format(song, "Summer Lights Live") + "}]");
        DataHolder.getSynchronizerInstance().Download();
        assertEquals(1, Song.find(Song.class, "UID = ?", songUid).size());
        assertEquals("The Lanterns - Summer Lights Live", Song.findByUid(songUid).getTitle());
    }

    /**
     * Sends a request to a path relative to the API root, as the signed-in user.
     */
    private String call(String path, Enums.Verbs verb, String body) throws Exception {
        return RequestMaker.makeServiceCall(UrlHelper.getApiRoot(app()) + path, verb, body, app());
    }

    @Test
    public void playlistRowsBelowTheSearchAdRowKeepTheirIndex() {
        ArrayList<SystemPlayList> lists = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            SystemPlayList playlist = new SystemPlayList();
            playlist.setId(id);
            lists.add(playlist);
        }
        // With the last argument true, the search adapter puts an extra row at position 0 with a
        // null item and id -1. Playlists follow shifted by one, and their ids are their own ids.
        SystemPlaylistAdapter adapter = new SystemPlaylistAdapter(app(), lists, Enums.SystemPlaylistFromType.SEARCH, true);
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertEquals(-1, adapter.getItemId(0));
        assertEquals(lists.get(0), adapter.getItem(1));
        assertEquals(1, adapter.getItemId(1));
        assertEquals(lists.get(1), adapter.getItem(2));
        assertEquals(2, adapter.getItemId(2));
        // With false there is no extra row, so position 1 holds the second playlist.
        adapter = new SystemPlaylistAdapter(app(), lists, Enums.SystemPlaylistFromType.SEARCH, false);
        assertEquals(lists.get(1), adapter.getItem(1));
        assertEquals(2, adapter.getItemId(1));
    }

    @Test
    public void songRowsBelowTheSearchAdRowKeepTheirIndex() {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(new Song(1L, 300101L, "Summer Lights", "", 1, 0L, 214000L, "", "", 0L));
        songs.add(new Song(2L, 300102L, "Paper Boats", "", 2, 0L, 198000L, "", "", 0L));
        PlayListData found = new PlayListData(songs, "Search", -3L);
        // With these flags the song adapter also leads with a null row of id -1. The scroll bubble
        // of each song row shows the first letter of its title.
        SongAdapter adapter = new SongAdapter(app(), found, false, true);
        assertEquals(3, adapter.getCount());
        assertNull(adapter.getItem(0));
        assertEquals(-1, adapter.getItemId(0));
        assertEquals(found.getTracks().get(0), adapter.getItem(1));
        assertEquals(1, adapter.getItemId(1));
        assertEquals("S", adapter.getTextToShowInBubble(1));
        assertEquals(found.getTracks().get(1), adapter.getItem(2));
        assertEquals(2, adapter.getItemId(2));
        assertEquals("P", adapter.getTextToShowInBubble(2));
    }

    @Test
    public void aGenreWithNothingToPlayHidesThePreloaderAgain() {
        // Drawer row 2 opens ExploreActivity again, and the Jazz genre is found by uid as in the
        // first test.
        tapDrawerRow(launchHome(), 2);
        ExploreActivity explore = open(ExploreActivity.class, nextStarted(ExploreActivity.class));
        CategoryFragment genreTab = (CategoryFragment) explore.mSectionsPagerAdapter.fragments[0];
        ListView genres = rows("genres", genreTab::getListView, 4);
        int jazz = 0;
        while (!genreTab.categories.get(jazz).getUid().equals("gen-jazz")) jazz++;
        View loading = explore.findViewById(R.id.loadingPanel);

        // Offline, Jazz's playlists cannot be fetched: Play random finds none and the preloader goes away again.
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Menu item 1 of the genre row's popup is Play random. Offline it finds no playlist, so
        // the preloader must hide and no songs screen may open.
        row(genres, jazz).findViewById(R.id.category_row_item_button).performClick();
        pickMenuItem(1);
        waitFor("the preloader hidden", () -> loading.getVisibility() != View.VISIBLE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        noneStarted(SystemSongsActivity.class);
    }
}
