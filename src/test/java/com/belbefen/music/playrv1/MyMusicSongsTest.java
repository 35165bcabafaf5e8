package com.belbefen.music.playrv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Fragments.LocalSongsFragment;
import com.belbefen.music.playrv1.Services.MusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** My Music's TRACKS tab: the device's songs from MediaStore, played from a tap or from another app's "open with". */
public class MyMusicSongsTest extends DeviceMusicTest {

    @Test
    public void deviceSongsAreListedByTitleAndATappedOnePlays() {
        MyMusicActivity myMusic = openMyMusic().get();
        ListView songs = tabList(myMusic, 0);
        screenshot(myMusic, "mymusic-songs");

        // The music files only (no ringtone), by title, with the fast scroller on the list.
        assertEquals(TITLES.length, songs.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            TextView title = songs.getChildAt(i).findViewById(R.id.song_title);
            assertTrue(title.getText().toString().startsWith(TITLES[i]));
        }
        LocalSongsFragment tracks = (LocalSongsFragment) myMusic.mPlaylistsPagerAdapter.fragments[0];
        assertSame(songs, tracks.fastScroller.listView);

        songs.performItemClick(songs.getChildAt(1), 1, songs.getAdapter().getItemId(1));
        waitUntilPlaying(songFiles[1]);
        assertEquals(TITLES.length, DataHolder.getMusicService().GetCurrentPlayListData().getTracks().size());
        screenshot(myMusic, "mymusic-playing");
    }

    @Test
    public void audioFileOpenedFromAnotherAppPlaysInMyMusic() {
        // A cold start: My Music shows the songs before the system has made the music service and connected it.
        ComponentName component = new ComponentName(app(), MusicService.class);
        shadowOf(app()).declareComponentUnbindable(component);
        // A file manager opens a song of the media store, then a file by its path: My Music takes both.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songIds[2]), "audio/x-wav");
        ActivityController<MyMusicActivity> myMusic = Robolectric.buildActivity(MyMusicActivity.class, chooser(view)).setup();
        tabList(myMusic.get(), 0);
        assertNull(DataHolder.getCurrentlyPlayed());
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        myMusic.get().musicConnection.onServiceConnected(component, service.onBind(new Intent()));
        waitUntilPlaying(songFiles[2]);

        // The system pauses a singleTop activity around a new intent.
        myMusic.pause().newIntent(chooser(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(songFiles[0]), "audio/x-wav"))).resume();
        waitUntilPlaying(songFiles[0]);
        screenshot(myMusic.get(), "mymusic-opened-file");
    }

    /** The activity the system picks for the intent, from the manifest's intent filters. */
    private Intent chooser(Intent intent) {
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(MyMusicActivity.class.getName(), found.get(0).activityInfo.name);
        return intent.setClassName(app(), found.get(0).activityInfo.name);
    }
}
