/*
 * Holds the active playback queue: tracks, display name and media store playlist id, with
 * Gson-exposed fields. The constructor numbers the given tracks 1..n in place, while setTracks
 * stores a list unchanged.
 */
package com.belbefen.music.playrv1.Entities;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class PlayListData {
    @Expose
    public ArrayList<Song> tracks;
    @Expose
    public String name;
    @Expose
    public Long playLisId;

    public PlayListData(ArrayList<Song> tracks, String name, Long playLisId) {
        // The caller's list is renumbered and kept, not copied; a null list throws in the loop.
        this.tracks = rebuildPositions(tracks);
        this.name = name;
        this.playLisId = playLisId;
    }

    public String getName() {
        // A null name is stored as empty, and two particular names are returned with fixed
        // capitalisation whatever their case.
        if (name == null) {
            name = "";
        }

        if (name.toLowerCase().equals("mtv")) {
            return "MTV";
        } else if (name.toLowerCase().equals("itunes")) {
            return "iTunes";
        }

        return name;
    }

    public ArrayList<Song> getTracks() {
        if (tracks == null) {
            tracks = new ArrayList<>();
        }

        return tracks;
    }

    private ArrayList<Song> rebuildPositions(ArrayList<Song> songs) {
        int position = 1;

        for (Song item: songs) {
            item.setPosition(position);
            position++;
        }

        return songs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTracks(ArrayList<Song> tracks) {
        this.tracks = tracks;
    }
}
