package com.belbefen.music.playrv1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

/**
 * The device of the My Music tests: the media provider with music files on external storage (small PCM WAV files
 * made here and entered as the media scanner enters them), the storage permission the user granted, and the steps a
 * user takes there.
 */
public abstract class DeviceMusicTest extends AppTest {

    /** The device's songs in the order it lists them (by title); their ids and files by the same index. */
    protected static final String[] TITLES = {"Amber Road", "Blue Harbour", "Cold River"};

    protected final long[] songIds = new long[TITLES.length];
    protected final File[] songFiles = new File[TITLES.length];

    @Before
    public void putMusicOnDevice() throws IOException {
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Entered in another order than the titles', with a ringtone that is no music.
        for (int i : new int[]{2, 0, 1}) {
            songFiles[i] = writeWav(new File(music, TITLES[i] + ".wav"), 2 + i);
            songIds[i] = addAudio(songFiles[i], TITLES[i], (2 + i) * 1000L, 1);
        }
        addAudio(writeWav(new File(music, "Ring.wav"), 1), "Ring", 1000L, 0);
    }

    /** A row of the media table as the scanner writes it for a file. */
    protected long addAudio(File file, String title, long durationMs, int isMusic) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", title);
        values.put("artist", "Artist of " + title);
        values.put("album_id", title.length());
        values.put("duration", durationMs);
        values.put("mime_type", "audio/x-wav");
        values.put("is_music", isMusic);
        Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** From the launcher to My Music through the drawer's My Music row. */
    protected ActivityController<MyMusicActivity> openMyMusic() {
        tapDrawerRow(launchHome(), 5);
        return Robolectric.buildActivity(MyMusicActivity.class, nextStarted(MyMusicActivity.class)).setup();
    }

    /** A playlist another app made on the device, with these songs in this order. */
    protected long addPlaylist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        Uri playlist = app().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        long id = Long.parseLong(playlist.getLastPathSegment());
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put("audio_id", audioIds[i]);
            member.put("play_order", i + 1);
            app().getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /** The list of the My Music tab at this position once it shows rows. */
    protected ListView tabList(MyMusicActivity myMusic, int tab) {
        ViewPager pager = myMusic.findViewById(R.id.playlists_pager);
        pager.setCurrentItem(tab);
        final ListView[] list = new ListView[1];
        waitFor("tab " + tab, () -> {
            View page = myMusic.mPlaylistsPagerAdapter.fragments[tab].getView();
            list[0] = page == null ? null
                    : page.findViewById(tab == 0 ? R.id.fragment_local_songs_list_view : android.R.id.list);
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /** The item of the screen's action bar menu, once the bar has built its menu. */
    protected MenuItem menuItem(NewDrawerActivity activity, int id) {
        waitFor("menu item", () -> {
            later(20);
            return activity.toolbar.getMenu().findItem(id) != null;
        });
        return activity.toolbar.getMenu().findItem(id);
    }

    /** Taps the row's view with this id and picks the item of the popup menu it opened. */
    protected void pickFromRowMenu(View row, int buttonId, int itemId) {
        row.findViewById(buttonId).performClick();
        pickMenuItem(itemId);
    }

    /** Waits until the music service plays this file, and pauses it there (AppTest.waitUntilPlaying). */
    protected void waitUntilPlaying(File file) {
        waitUntilPlaying(file.getAbsolutePath(), file.getName());
    }
}
