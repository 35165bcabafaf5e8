/*
 * Removes a song from a media store playlist and keeps the shared playback state consistent with
 * it. When the active queue is that playlist, later tracks in the queue move up one position and
 * the deleted one is dropped. The music service is re-pointed at the current song, or told to
 * replay its index if that song was removed. Broadcasts go out when the queue or the playlist
 * becomes empty.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;

import java.util.ArrayList;

public class LocalSong extends Song {
    public LocalSong() {

    }

    /**
     * The playlist is re-read by id, so a missing playlist ends the method before any change.
     * Every exception is logged and swallowed.
     */
    public static void DeleteAndUpdatePosition(Song song, Long playlistId, Context context) {
        try {

            LocalPlaylist playlist = LocalPlaylist.GetPlaylistById(playlistId);

            if (playlist == null) {
                return;
            }

            playlist.RemoveSong(song, context);

            PlayListData data = DataHolder.getPlayListData();

            if (data != null && data.playLisId.equals(playlist.getPlaylistId())) {
                ArrayList<Song> songs = data.getTracks();

                ArrayList<Song> toRemove = new ArrayList<>();

                Song currentSong = DataHolder.getCurrentlyPlayed();

                int position = -1;
                for (Song track: songs) {
                    // Once the first path match is found, every later track moves up one position,
                    // including later tracks with the same path, which are renumbered rather than
                    // removed.
                    if (position != -1) {
                        track.setPosition(track.getPosition() - 1);
                    } else if (track.getPath().equals(song.getPath())) {
                        toRemove.add(track);
                        position = track.getPosition();
                    }

                    // This check runs after renumbering, so the service gets the new 0-based
                    // index. With positions 1, 2, 3, deleting 2 while 3 plays makes it 2 and calls
                    // SetSong(1).
                    if (currentSong != null && track.getPath().equals(currentSong.getPath())) {
                        currentSong.setPosition(track.getPosition());
                        if (DataHolder.getMusicService() != null) DataHolder.getMusicService().SetSong(track.getPosition() - 1);
                    }
                }

                for (Song track: toRemove) {
                    songs.remove(track);
                }

                data.setTracks(songs);


                DataHolder.setPlayListData(data);

                if (DataHolder.getMusicService() != null) {
                    // If the deleted song was playing, an empty queue sends the remove-player
                    // broadcast; otherwise the service replays its current index.
                    if (DataHolder.getCurrentlyPlayed() != null && DataHolder.getCurrentlyPlayed().getPath().equals(song.getPath())) {
                        if (songs.size() == 0) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));
                        } else {
                            DataHolder.getMusicService().PlaySameIndex(false);
                        }
                    }
                }
            }

            // The count is read again from the provider, so the close broadcast depends on the
            // stored members, not on the queue.
            if (playlist.GetTotalSongsCounter(context.getContentResolver()) == 0) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_tracks_activity"));
            }

        } catch (Exception ex) {
            Log.e("EXCEPTION", ex.toString());
        }
    }
}
