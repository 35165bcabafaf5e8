/*
 * A content provider backed by an in-memory SQLite database, matched by volume-independent URIs,
 * that maps each URI shape to a table through table(). For the members URI, where() and args() add
 * a filter on the playlist id taken from the path, in matching order. Member reads go through the
 * joined view so that they carry audio columns, while member writes go to the map table. Every
 * cursor handed out is wrapped and recorded in openCursors until it is closed. Inserts stamp date
 * columns, and deleting playlists also deletes their map rows.
 */
package com.belbefen.music.playrv1;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The test device's media provider (authority "media"; Robolectric's own keeps no playlists): the audio table of the
 * device's sound files, the playlists table and each playlist's members, read through a view that joins a member's
 * row (audio_id, playlist_id, play_order) with its audio row, as the device's provider does. It serves the
 * MediaStore.Audio URIs media, playlists and playlists/#/members of a volume. Rows come in through the
 * ContentResolver, as the media scanner and apps put them there.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * The codes the matcher returns; anything else yields NO_MATCH, which table() rejects.
     */
    private static final int MEDIA = 1, PLAYLISTS = 2, MEMBERS = 3;

    /** The cursors the provider handed out that are not closed yet. */
    static final Set<Cursor> openCursors = Collections.synchronizedSet(new HashSet<>());

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        matcher.addURI("media", "*/audio/media", MEDIA);
        matcher.addURI("media", "*/audio/playlists", PLAYLISTS);
        matcher.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        // The set is static and outlives provider instances, so it is emptied when a new provider
        // is created.
        openCursors.clear();
        // _data is UNIQUE, so inserting a second row with the same path fails and insert() returns
        // null.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, duration INTEGER,"
                + " year INTEGER, track INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 0, date_added INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL,"
                + " playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
        // An inner join, so a map row whose audio_id has no audio row does not appear among a
        // playlist's members.
        db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                + " m.playlist_id AS playlist_id, m.play_order AS play_order, a._data AS _data,"
                + " a._display_name AS _display_name, a.title AS title, a.artist AS artist, a.artist_id AS artist_id,"
                + " a.album AS album, a.album_id AS album_id, a.duration AS duration, a.year AS year, a.track AS track,"
                + " a.is_music AS is_music, a.date_added AS date_added"
                + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    private String table(Uri uri, boolean forWrite) {
        switch (matcher.match(uri)) {
            case MEDIA:
                return "audio";
            case PLAYLISTS:
                return "audio_playlists";
            case MEMBERS:
                // The view serves reads with audio columns; writes go to the map table that backs
                // it.
                return forWrite ? "audio_playlists_map" : "audio_playlists_members";
            default:
                throw new UnsupportedOperationException("Unknown URI " + uri);
        }
    }

    /** The selection, limited to the URI's playlist for members. */
    private String where(Uri uri, String selection) {
        if (matcher.match(uri) != MEMBERS) return selection;
        // e.g. selection "audio_id = ?" becomes "playlist_id = ? AND (audio_id = ?)"; the
        // parentheses keep an OR in the caller's selection inside the playlist filter.
        return "playlist_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (matcher.match(uri) == MEMBERS) args.add(uri.getPathSegments().get(3));
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = new CursorWrapper(db.query(table(uri, false), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder)) {
            @Override
            public void close() {
                // Removed before closing; closing twice only repeats a harmless removal.
                openCursors.remove(this);
                super.close();
            }
        };
        openCursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Seconds, the unit of the MediaStore date columns.
        long now = System.currentTimeMillis() / 1000;
        if (matcher.match(uri) == MEMBERS) {
            // The id from the URI overrides any playlist_id in the values; map rows get no date
            // columns because their table has none.
            row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else {
            // A date_added supplied by the caller is kept, while a playlist's date_modified is
            // always set to now.
            if (!row.containsKey("date_added")) row.put("date_added", now);
            if (matcher.match(uri) == PLAYLISTS) row.put("date_modified", now);
        }
        long id = db.insert(table(uri, true), null, row);
        // SQLiteDatabase.insert gives -1 on failure, which is returned as null.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Values are written as given; no date column is stamped on update.
        return db.update(table(uri, true), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        String[] args = args(uri, selectionArgs);
        if (matcher.match(uri) == PLAYLISTS) {
            // A playlist's members go with it.
            db.delete("audio_playlists_map", "playlist_id IN (SELECT _id FROM audio_playlists"
                    + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")", args);
        }
        // The count covers only the URI's own table, not the map rows deleted with a playlist.
        return db.delete(table(uri, true), where, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
