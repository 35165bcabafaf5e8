/*
 * Drives My Music's PLAYLISTS tab against the media provider the base class fills, and checks both
 * what the screen shows and which rows the provider holds. Each test enters My Music from the
 * launcher and acts through list rows, popup menus and the name dialog. Lists load asynchronously,
 * so the helpers at the end poll until rows appear, find a playlist row by its shown name, and
 * count provider rows with a query. While a child screen covers My Music, its controller is paused
 * and then resumed afterwards. DataHolder's playing queue is checked after renames and removals.
 */
package com.belbefen.music.playrv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** My Music's PLAYLISTS tab: the device's playlists in MediaStore, made, filled, opened, trimmed, renamed, deleted. */
@Config(qualifiers = "w360dp-h1000dp") // a playlist's songs fit below its header
public class LocalPlaylistsTest extends DeviceMusicTest {

    @Test
    public void playlistIsCreatedFilledRenamedTrimmedAndDeleted() {
        // openMyMusic goes through the drawer, so the activity gets the intent the drawer's row
        // really starts.
        ActivityController<MyMusicActivity> controller = openMyMusic();
        MyMusicActivity myMusic = controller.get();
        ListView songs = tabList(myMusic, 0);
        // Row 0 is Amber Road, because the tab lists songs by title. Playback starts before the
        // action bar item is used.
        songs.performItemClick(songs.getChildAt(0), 0, songs.getAdapter().getItemId(0));
        waitUntilPlaying(songFiles[0]);

        myMusic.onOptionsItemSelected(menuItem(myMusic, R.id.action_add_to_playlist));
        enterName("Road trip", true);
        ListView playlists = tabList(myMusic, 1);
        // The playlist made from the action bar starts empty, even though a song is playing.
        assertRow(playlists, "Road trip", "No tracks");

        // Two songs of the TRACKS tab, each through its menu's "Add to playlist".
        songs = tabList(myMusic, 0);
        for (int i : new int[]{0, 2}) {
            // Item id 1 of the track row's popup is its add-to-playlist entry. Row i is TITLES[i],
            // since the list is sorted by title.
            pickFromRowMenu(songs.getChildAt(i), R.id.track_row_action_open_menu, 1);
            // My Music is covered by the add screen, so it is paused here and resumed once Done
            // has been tapped.
            controller.pause();
            AddLocalSongToPlaylistActivity adding = open(AddLocalSongToPlaylistActivity.class,
                    nextStarted(AddLocalSongToPlaylistActivity.class));
            ListView lists = adding.addLocalSongToPlaylistFragment.getListView();
            // Exactly one row is expected, because Road trip is the only playlist on the device at
            // this point.
            waitFor("the playlists to add to", () -> lists.getChildCount() == 1);
            lists.getChildAt(0).performClick();
            if (i == 2) screenshot(adding, "mymusic-add-to-playlist");
            adding.findViewById(R.id.doneBtn).performClick();
            controller.resume();
        }
        // The loop ran for rows 0 and 2, so Amber Road and Cold River were added, which makes 2
        // tracks.
        assertRow(playlists, "Road trip", "2 tracks");

        // Switches the pager back to PLAYLISTS and waits for its rows before the row's menu is
        // used.
        tabList(myMusic, 1);
        pickFromRowMenu(playlists.getChildAt(0), R.id.rowActionButton, R.id.action_edit);
        enterName("Night drive", true);
        assertRow(playlists, "Night drive", "2 tracks");
        screenshot(myMusic, "mymusic-playlists");

        // Opening the row starts the playlist's own screen. My Music is paused behind it until
        // that screen closes.
        playlists.performItemClick(playlists.getChildAt(0), 0, playlists.getItemIdAtPosition(0));
        controller.pause();
        LocalPlaylistSongsActivity playlist = open(LocalPlaylistSongsActivity.class, nextStarted(LocalPlaylistSongsActivity.class));
        // Waits until both members are laid out below the header.
        ListView members = songList(playlist, 2);
        assertEquals(1, members.getHeaderViewsCount()); // the sticky header's spacer
        assertEquals("Night drive", ((TextView) playlist.findViewById(R.id.playlist_header_title)).getText().toString());
        screenshot(playlist, "mymusic-playlist-songs");

        // Item id 6 of the track row's popup removes the song from the playlist after a
        // confirmation. The row just after the header is Amber Road, the first member.
        pickFromRowMenu(members.getChildAt(members.getHeaderViewsCount()), R.id.track_row_action_open_menu, 6);
        confirm();
        // One member is left. Its title must start with Cold River (TITLES[2]).
        members = songList(playlist, 1);
        assertTrue(((TextView) members.getChildAt(members.getHeaderViewsCount()).findViewById(R.id.song_title))
                .getText().toString().startsWith(TITLES[2]));

        // The header's menu button sits in the window, not in the list, so the decor view is the
        // root searched for it.
        pickFromRowMenu(playlist.getWindow().getDecorView(), R.id.playlist_header_menu, R.id.action_delete);
        confirm();
        // Deleting the open playlist finishes its screen.
        assertTrue(playlist.isFinishing());
        controller.resume();
        // The row leaving My Music's list, together with the empty playlists table, shows that the
        // delete reached the media store.
        waitFor("the playlist gone", () -> find(playlists, "Night drive") == null);
        assertEquals(0, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void playlistNamesMustBeGivenAndUnique() {
        addPlaylist("Mix");
        MyMusicActivity myMusic = openMyMusic().get();
        myMusic.onOptionsItemSelected(menuItem(myMusic, R.id.action_add_to_playlist));
        // A name of spaces only is refused. The dialog stays open, so the next enterName reuses
        // it.
        enterName("   ", false);
        assertEquals("Please give the playlist a name", ShadowToast.getTextOfLatestToast());
        // "mIX" clashes with the existing "Mix", so the uniqueness check ignores letter case.
        enterName("mIX", false);
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        // The padded " Chill " is accepted and listed trimmed as "Chill".
        enterName(" Chill ", true);
        ListView playlists = tabList(myMusic, 1);
        assertRow(playlists, "Chill", "No tracks");

        // Renaming: another playlist's name is taken, the playlist's own name in other letters is not.
        pickFromRowMenu(row(playlists, "Chill"), R.id.rowActionButton, R.id.action_edit);
        // "MIX" belongs to another playlist, so it is refused. An empty name is refused next.
        // "CHILL" is then accepted, because it is this playlist's own name in other letters.
        enterName("MIX", false);
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        enterName("", false);
        assertEquals("Please give the playlist a name", ShadowToast.getTextOfLatestToast());
        enterName("CHILL", true);
        assertRow(playlists, "CHILL", "No tracks");
        // The rename touched only the edited playlist.
        assertRow(playlists, "Mix", "No tracks");
    }

    @Test
    public void renamingAndRemovingKeepThePlayingQueueInStepAndTheLastRemovalClosesThePlaylist() throws IOException {
        // A fourth two-second song is written next to the others and appended to the playlist.
        // Members in order: Amber Road, Blue Harbour, Cold River, Dusk Lane.
        File dusk = writeWav(new File(songFiles[0].getParentFile(), "Dusk Lane.wav"), 2);
        long id = addPlaylist("Four", songIds[0], songIds[1], songIds[2], addAudio(dusk, "Dusk Lane", 2000L, 1));
        MyMusicActivity myMusic = openMyMusic().get();
        ListView playlists = tabList(myMusic, 1);
        View four = row(playlists, "Four");
        // The playlist id is passed as the clicked item's id.
        playlists.performItemClick(four, playlists.indexOfChild(four), id);
        LocalPlaylistSongsActivity playlist = open(LocalPlaylistSongsActivity.class, nextStarted(LocalPlaylistSongsActivity.class));
        ListView members = songList(playlist, 4);
        int header = members.getHeaderViewsCount();
        // Row header + 2 is the third member, Cold River, so songFiles[2] plays.
        members.performItemClick(members.getChildAt(header + 2), header + 2, 0);
        waitUntilPlaying(songFiles[2]);
        // Renamed from its header, the playlist that plays keeps its queue under the new name.
        pickFromRowMenu(playlist.getWindow().getDecorView(), R.id.playlist_header_menu, R.id.action_edit);
        enterName("Four songs", true);
        assertEquals("Four songs", ((TextView) playlist.findViewById(R.id.playlist_header_title)).getText().toString());
        // The queue in DataHolder carries the new name as well as the header does.
        assertEquals("Four songs", DataHolder.getPlayListData().getName());

        // Removes the second member, Blue Harbour, which comes before the playing song. Cold River
        // therefore moves from position 3 to 2.
        pickFromRowMenu(members.getChildAt(header + 1), R.id.track_row_action_open_menu, 6);
        confirm();
        songList(playlist, 3);
        // The queue is still this playlist's, now renumbered: Amber Road 1, Cold River 2, Dusk
        // Lane 3.
        PlayListData queue = DataHolder.getPlayListData();
        assertEquals(id, (long) queue.playLisId);
        assertEquals(3, queue.getTracks().size());
        File[] left = {songFiles[0], songFiles[2], dusk};
        for (int i = 0; i < 3; i++) {
            Song song = queue.getTracks().get(i);
            assertEquals(left[i].getAbsolutePath(), song.getPath());
            assertEquals(i + 1, song.getPosition());
        }
        assertEquals(2, DataHolder.getCurrentlyPlayed().getPosition());
        // Next plays the song that followed the playing one.
        playlist.findViewById(R.id.nexImageBtn).performClick();
        assertEquals(2, DataHolder.getMusicService().songPosn); // before the song ends and the queue moves on
        waitUntilPlaying(dusk);

        // Removes the first member three times, waiting before each tap until the list shows 3,
        // then 2, then 1 songs. The last removal empties the playlist.
        for (int songs = 3; songs > 0; songs--) {
            songList(playlist, songs);
            pickFromRowMenu(members.getChildAt(header), R.id.track_row_action_open_menu, 6);
            confirm();
        }
        // Idling lets the close that follows the last removal run before isFinishing is checked.
        idle();
        assertTrue(playlist.isFinishing());
        assertEquals(0, count(MediaStore.Audio.Playlists.Members.getContentUri("external", id)));
    }

    @Test
    public void aSongIsToggledInAndOutOfPlaylistsOnTheAddScreen() {
        MyMusicActivity myMusic = openMyMusic().get();
        ListView songs = tabList(myMusic, 0);
        // Row 1 is Blue Harbour. Item 1 opens the add screen for it, and My Music is left running.
        pickFromRowMenu(songs.getChildAt(1), R.id.track_row_action_open_menu, 1);
        AddLocalSongToPlaylistActivity adding = Robolectric.buildActivity(AddLocalSongToPlaylistActivity.class,
                nextStarted(AddLocalSongToPlaylistActivity.class)).setup().get();
        // A playlist made here gets the song at once.
        adding.findViewById(R.id.addBtn).performClick();
        enterName("Fresh", true);
        ListView lists = adding.addLocalSongToPlaylistFragment.getListView();
        waitFor("the new playlist", () -> lists.getChildCount() == 1);
        // The new playlist's id comes from a lookup by name, which gives the members URI to count.
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", LocalPlaylist.FindByName("Fresh").getPlaylistId());
        assertEquals(1, count(members));
        // A visible select icon marks a playlist that holds the song.
        assertEquals(View.VISIBLE, selectIcon(lists));

        // A second tap on the same row takes the song out again.
        lists.getChildAt(0).performClick();
        assertEquals(0, count(members));
        // A rebind of the row (as scrolling makes) still shows it unselected.
        ((BaseAdapter) lists.getAdapter()).notifyDataSetChanged();
        idle();
        assertEquals(View.INVISIBLE, selectIcon(lists));

        lists.getChildAt(0).performClick();
        assertEquals(1, count(members));
        assertEquals(View.VISIBLE, selectIcon(lists));
        // The checks of which playlists hold the song leave no cursor of the media store open.
        waitFor("the media store's cursors closed", DeviceMediaStore.openCursors::isEmpty);
    }

    @Test
    public void shuffleOfAPlaylistHoldingOnlyThePlayingSongPlaysIt() {
        // The playlist holds Amber Road twice, and Amber Road is already playing from TRACKS.
        long id = addPlaylist("Twice", songIds[0], songIds[0]);
        MyMusicActivity myMusic = openMyMusic().get();
        ListView songs = tabList(myMusic, 0);
        songs.performItemClick(songs.getChildAt(0), 0, songs.getAdapter().getItemId(0));
        waitUntilPlaying(songFiles[0]);
        ListView playlists = tabList(myMusic, 1);
        View twice = row(playlists, "Twice");
        playlists.performItemClick(twice, playlists.indexOfChild(twice), id);
        LocalPlaylistSongsActivity playlist = open(LocalPlaylistSongsActivity.class, nextStarted(LocalPlaylistSongsActivity.class));
        songList(playlist, 2);
        // Whichever copy the shuffle picks, it is the same file, so songFiles[0] must play under
        // the queue named Twice.
        playlist.findViewById(R.id.playlist_header_shuffle_button).performClick();
        assertEquals("Twice", DataHolder.getPlayListData().getName());
        waitUntilPlaying(songFiles[0]);
    }

    /** Taps the showing dialog's positive button (Delete). */
    private void confirm() {
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private int selectIcon(ListView lists) {
        // The add screen in this test lists only one playlist, so child 0 is that playlist's row.
        return lists.getChildAt(0).findViewById(R.id.add_to_playlist_select_icon).getVisibility();
    }

    /** Types the name into the name dialog that is showing and taps OK; the dialog closes only on a good name. */
    private void enterName(String name, boolean accepted) {
        Dialog dialog = shownDialog();
        enterName(dialog, name);
        // The dialog closes only when the name is accepted, so its showing state tells refusal
        // from acceptance.
        assertEquals(accepted, !dialog.isShowing());
    }

    /** The songs list of the playlist screen once it shows this many songs. */
    private ListView songList(LocalPlaylistSongsActivity playlist, int songs) {
        ListView list = playlist.findViewById(R.id.fragment_local_songs_list_view);
        // Three checks must all hold: an adapter is set, it holds exactly that many songs besides
        // headers, and that many rows are laid out. Tests read rows by getChildAt, which sees only
        // views that are laid out.
        waitFor(songs + " songs", () -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == songs
                && list.getChildCount() == songs + list.getHeaderViewsCount());
        return list;
    }

    /** The row of the playlist with this name, waiting for it. */
    private View row(ListView playlists, String name) {
        // find runs again after the wait because the lambda can only return a boolean.
        waitFor("playlist " + name, () -> find(playlists, name) != null);
        return find(playlists, name);
    }

    private View find(ListView playlists, String name) {
        // Only laid-out children are searched. Children without a name view are skipped by the
        // null check.
        for (int i = 0; i < playlists.getChildCount(); i++) {
            TextView title = playlists.getChildAt(i).findViewById(R.id.play_list_name);
            if (title != null && title.getText().toString().equals(name)) return playlists.getChildAt(i);
        }
        return null;
    }

    private void assertRow(ListView playlists, String name, String tracks) {
        // The track count text updates after an asynchronous reload. The row is looked up again on
        // every poll because the list may rebind its views.
        waitFor(name + " with " + tracks, () -> {
            View row = find(playlists, name);
            return row != null && ((TextView) row.findViewById(R.id.system_playlist_total_tracks)).getText().toString().equals(tracks);
        });
    }

    private int count(Uri uri) {
        // try-with-resources closes the cursor, so counting leaves no cursor open, which matters
        // to the open-cursor check in the toggle test.
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
