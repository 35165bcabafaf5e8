/*
 * Models a playlist in the device's external media store and reads and writes it through
 * ContentResolver queries rather than a local table. The static readers build LocalPlaylist and
 * Song objects from provider cursors. The instance methods add or remove member rows, then notify
 * observers of the media root. Play and add also update the shared queue in DataHolder, and play
 * then tells DataHolder's music service which index to start. Removal with position fixes goes
 * through LocalSong.DeleteAndUpdatePosition, which keeps that shared queue and the currently
 * played song in step with the provider.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LocalPlaylist extends SugarRecord {
    /**
     * Within this file, only GetTotalSongsCounter uses this projection, and it only needs the row
     * count.
     */
    public static final String[] PLAYLIST_ENTRY_PROJECTION = new String[]{"title", "audio_id", "artist", "album", "duration", "_data", "year", "date_added", "album_id", "artist_id", "track"};

    /**
     * The media store playlist _id, copied from the provider cursor; every member URI in this
     * class is built from it.
     */
    public Long playlistId;
    public String name;
    public String art;
    public String artist;
    public String dateAdded;
    /**
     * Cached member count, filled from GetTotalSongsCounter when a playlist is loaded and lowered
     * by RemoveSong.
     */
    public int totalSongs;

    public void AddSong(Song song, Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();

            // The new song goes after the current members: with 4 member rows the count is 4 and
            // the pre-increment below stores play_order 5.
            int order = GetTotalSongsCounter(resolver);

            ContentValues contentValues = new ContentValues();
            contentValues.put("play_order", ++order);

            contentValues.put("audio_id", song.getId());

            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                    "external", getPlaylistId());

            resolver.insert(uri, contentValues);
            // Notifying the media root rather than the members URI lets observers of any media URI
            // refresh.
            resolver.notifyChange(Uri.parse("content://media"), null);

            // The active queue is matched by name, not id, and its tracks are re-read from the
            // provider so they include the new row; GetSongs numbers them 1..n itself.
            if (DataHolder.getPlayListData() != null &&
                    DataHolder.getPlayListData().getName().equals(getName())) {
                PlayListData data = DataHolder.getPlayListData();
                data.setTracks(LocalPlaylist.GetSongsByPlaylistId(getPlaylistId()));

            }
        } catch (Exception e) {
            // Any failure, including a failed insert, is only printed, so the caller cannot tell
            // whether the song was added.
            e.printStackTrace();
        }
    }

    public void RemoveSong(Song song, Context context) {
        ContentResolver resolver = context.getContentResolver();

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                "external", getPlaylistId());

        // This matches every member row with that audio id, so a song added twice is removed twice
        // and deleted can be greater than 1.
        String where = "audio_id = " + song.getId();

        int deleted = resolver.delete(uri, where, null);
        resolver.notifyChange(Uri.parse("content://media"), null);

        // Only the cached count changes, by the rows deleted. It is not re-read from the provider.
        setTotalSongs(getTotalSongs() - deleted);
    }

    /**
     * Only the first track whose path equals the song's path is removed, through LocalSong, which
     * also fixes the shared queue; if no path matches, nothing happens.
     */
    public void RemoveSongAndUpdatePositions(Song song, Context context) {
        List<Song> songs = GetSongs();

        for (int i = 0; i< songs.size(); i++) {
            Song track = songs.get(i);
            if (track.getPath().equals(song.getPath())) {
                LocalSong.DeleteAndUpdatePosition(track, getPlaylistId(), context);
                break;
            }
        }
    }

    public ArrayList<Song> GetSongs() {
        return GetSongsByPlaylistId(getPlaylistId());
    }

    /**
     * With shuffle the start index is random, otherwise it is 0. The method does nothing when
     * there is no music service or the playlist is empty.
     */
    public void StartPlayPlaylist(boolean shuffle) {
        if (DataHolder.getMusicService() == null) {
            return;
        }

        ArrayList<Song> songs = GetSongs();

        if (songs == null || songs.size() == 0) {
            return;
        }

        // The queue is replaced before an index is chosen; the PlayListData constructor renumbers
        // the songs 1..n.
        DataHolder.setPlayListData(new PlayListData(songs, getName(), getPlaylistId()));

        int index = 0;

        if (shuffle) {
            Random random = new Random();
            int max = songs.size();

            if (max > 0) {
                index = random.nextInt(max);
            }

            // Pick again if the random track is the one already playing and another track can be
            // drawn
            if (DataHolder.getCurrentlyPlayed() != null &&
                    max > 1 && songs.get(index).getPath().equals(DataHolder.getCurrentlyPlayed().getPath())) {
                for (Song song : songs) {
                    if (!song.getPath().equals(DataHolder.getCurrentlyPlayed().getPath())) {
                        // Retries by recursion, which re-queries the songs and rebuilds the queue
                        // each time. Each try avoids the playing track with probability
                        // (max-1)/max, e.g. 2/3 for three different songs.
                        StartPlayPlaylist(true);
                        return;
                    }
                }
            }
        }

        // The index is 0-based into the songs just stored in DataHolder.
        DataHolder.getMusicService().SongPicked(index);
    }

    /**
     * Counts all member rows with no is_music filter, so it can be larger than the list GetSongs
     * returns for the same playlist.
     */
    public int GetTotalSongsCounter(ContentResolver resolver) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                "external", playlistId.longValue());
        Cursor cursor = resolver.query(uri, PLAYLIST_ENTRY_PROJECTION, null, null, null);
        cursor.moveToFirst();

        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public static ArrayList<Song> GetSongsByPlaylistId(long playlistId) {
        // For playlist members the song id is read from audio_id, the media row id, and each song
        // is stamped with this playlist id.
        return GetSongs(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), "audio_id", playlistId);
    }

    /**
     * Every music file on the device, read like GetSongsByPlaylistId but from the whole media
     * table (the media row id as song id) and with no playlist id.
     */
    public static ArrayList<Song> GetListOfSongs() {
        return GetSongs(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", null);
    }

    /**
     * Shared reader for members and the whole library. It keeps only rows with is_music set,
     * sorted by title in the device's locale, and gives 1-based positions in that order. If a
     * query or read fails, the error is logged and the songs read so far are returned.
     */
    private static ArrayList<Song> GetSongs(Uri uri, String idColumn, Long playlistId) {
        ArrayList<Song> songs = new ArrayList<>();

        // The cursor indexes below follow this order: 1 artist, 2 _data, 3 _display_name, 4
        // duration, 6 album_id, 7 the song id column.
        String[] projection = new String[]{"title", "artist", "_data", "_display_name", "duration", "album", "album_id", idColumn};
        Cursor cursor = null;

        try {
            cursor = DataHolder.getAppContext().getContentResolver().query(
                    uri,
                    projection,
                    "is_music != 0 ",
                    null,
                    "title" + " COLLATE LOCALIZED ASC");

            // A null cursor leaves the list empty.
            if (cursor != null) {
                int position = 1;

                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop does not
                // run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Song song = new Song();
                    song.setId(cursor.getLong(7));
                    // The title comes from the display name, not the title column, with every
                    // ".mp3" removed: "song.mp3" becomes "song".
                    song.setTitle(cursor.getString(3).replace(".mp3", ""));
                    song.setDuration(cursor.getLong(4));
                    song.setArtist(cursor.getString(1));
                    song.setPath(cursor.getString(2));
                    song.setPosition(position);

                    song.setAlbumId(cursor.getLong(6));

                    song.setLocalType();
                    song.setPlayListId(playlistId);

                    songs.add(song);

                    position++;

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("Media", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return songs;
    }

    /**
     * Case-insensitive name match over playlists sorted newest first, so the newest match wins.
     * Any exception, such as a null name, gives null.
     */
    public static LocalPlaylist FindByName(String name) {
        try {
            List<LocalPlaylist> playlists = GetListOfLocalPlayLists();

            for (int i = 0; i < playlists.size(); i++) {
                if (playlists.get(i).getName().toLowerCase().equals(name.toLowerCase())){
                    return playlists.get(i);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Same match, but it skips the playlist whose id equals id. Unlike FindByName, exceptions
     * propagate to the caller.
     */
    public static LocalPlaylist FindByNameButNoThis(String name, Long id) {
        List<LocalPlaylist> playlists = GetListOfLocalPlayLists();

        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).getName().toLowerCase().equals(name.toLowerCase()) &&
                    !playlists.get(i).getPlaylistId().equals(id)) {
                return playlists.get(i);
            }
        }

        return null;
    }

    /**
     * Gives null when the provider returns no cursor or no row for the id. A found playlist costs
     * a second query for its member count.
     */
    public static LocalPlaylist GetPlaylistById(Long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = DataHolder.getAppContext().getContentResolver();

        String where = "_id = " + playlistId;
        Cursor cursor = resolver.query(uri, null, where, null, null);

        if (cursor == null) {
            return null;
        }

        LocalPlaylist playlist = null;

        // Only the first row is read; the filter is on _id.
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Long id = cursor.getLong(cursor.getColumnIndex("_id"));

            playlist = new LocalPlaylist();
            playlist.setPlaylistId(id);
            playlist.setName(name);
            playlist.setTotalSongs(playlist.GetTotalSongsCounter(resolver));
        }

        cursor.close();

        return playlist;
    }

    public static ArrayList<LocalPlaylist> GetListOfLocalPlayLists(){
        ArrayList<LocalPlaylist> playlists = new ArrayList<>();

        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = DataHolder.getAppContext().getContentResolver();

        // Newest playlists first; dateAdded is kept as the provider's string value.
        Cursor cursor = resolver.query(uri, null, null, null, "date_added desc");

        if (cursor == null) {
            return playlists;
        }

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Long playlistId = cursor.getLong(cursor.getColumnIndex("_id"));
            String dateAdded = cursor.getString(cursor.getColumnIndex("date_added"));

            LocalPlaylist item = new LocalPlaylist();
            item.setPlaylistId(playlistId);
            item.setName(name);
            // Each playlist runs its own members query, so loading takes one query plus one more
            // per playlist.
            item.setTotalSongs(item.GetTotalSongsCounter(resolver));
            item.setDateAdded(dateAdded);

            playlists.add(item);
        }

        cursor.close();

        return playlists;
    }

    /**
     * Durations are summed in milliseconds, as read from the provider; an empty list gives 0.
     */
    public static String GetTotalDurationString(ArrayList<Song> songs) {
        long total = 0;

        for (Song song: songs) {
            total += song.getDuration();
        }

        return TimeUtils.millisToNumbersStrung(total);
    }

    public Long getPlaylistId() {
        return playlistId;
    }

    public String getName() {
        return name;
    }

    public String getArt() {
        return art;
    }

    public String getArtist() {
        return artist;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public int getTotalSongs() {
        return totalSongs;
    }

    public void setPlaylistId(Long playlistId) {
        this.playlistId = playlistId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArt(String art) {
        this.art = art;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setTotalSongs(int totalSongs) {
        this.totalSongs = totalSongs;
    }

    /**
     * True when at least one member row of this playlist has the song's audio id and is marked as
     * music. The cursor is closed on both return paths.
     */
    public boolean isExist(Song song, Context context) {

        String[] columnNames = new String[] {"audio_id"};
        String where = "is_music != 0 and audio_id = " + song.getId();

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                "external", getPlaylistId());

        ContentResolver resolver = DataHolder.getAppContext().getContentResolver();

        Cursor cursor = resolver.query(uri, columnNames, where, null, null);


        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        if (cursor != null) cursor.close();
        return false;

    }
}
