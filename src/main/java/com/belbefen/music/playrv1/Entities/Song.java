/*
 * Persists a track as a Sugar ORM record and also carries Gson-exposed fields that are kept only
 * in memory. Saves stamp a sync status: NEW when the song has no uid and UPDATE otherwise.
 * Deleting a song that has a uid only marks its row DELETE, so the change can still be
 * synchronized, while the base* and super* methods bypass these rules. Positions are 1-based and
 * list indexes 0-based, so the reorder and delete helpers renumber neighbouring songs and save
 * them before resorting. Deleting a song from the playlist held in DataHolder also updates that
 * shared playlist, the music service and the player screens through local broadcasts. A share link
 * is built asynchronously through Branch and handed to a ShareRunnable.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Song extends SugarRecord {

    /**
     * Not stored by Sugar ORM, so a song loaded from the database gets this default; getPath and
     * getPlaylist branch on it, and setLocalType and setRadioType change it.
     */
    @com.google.gson.annotations.Expose
    @com.orm.dsl.Ignore
    public Enums.SongType type = Enums.SongType.SoundCloudSong;

    /**
     * Stored and exposed; getTitle replaces null with an empty string and writes that back.
     */
    @com.google.gson.annotations.Expose
    public String title;

    /**
     * Excluded from the table but still in Gson output; getAlbumId returns -1 while it is null.
     */
    @com.google.gson.annotations.Expose
    @com.orm.dsl.Ignore
    public Long albumId;

    /**
     * Excluded from the table; getArtist returns an empty string for null.
     */
    @com.google.gson.annotations.Expose
    @com.orm.dsl.Ignore
    public String artist;

    /**
     * Represents local path for Song object
     */
    @com.google.gson.annotations.Expose
    @com.orm.dsl.Ignore
    public String path;

    /**
     * Id in database
     */
    @com.google.gson.annotations.Expose
    public Long id;

    /**
     * SoundCloudId of song entity
     */
    @com.google.gson.annotations.Expose
    public Long soundCloudId;

    /**
     * Position of the song inside playlist
     */
    @com.google.gson.annotations.Expose
    public int position;

    /**
     * Reference to playlist that belongs song
     */
    @com.google.gson.annotations.Expose
    public Long playListId;

    /**
     * Original song image from SoundCloud
     */
    @com.google.gson.annotations.Expose
    public String originalImage;

    /**
     * Small song image taken from original one
     */
    @com.google.gson.annotations.Expose
    public String smallImage;

    /**
     * Big song image generated from original one
     */
    @com.google.gson.annotations.Expose
    public String bigImage;

    /**
     * Song duration
     */
    @com.google.gson.annotations.Expose
    public Long duration;

    /**
     * Song user soundCloud link
     */
    @com.google.gson.annotations.Expose
    public String userSoundCloudLink;

    /**
     * Song track soundCloud link
     */
    @com.google.gson.annotations.Expose

    public String trackSoundCloudLink;

    /**
     * Song last modified date
     */
    @com.google.gson.annotations.Expose
    public String lastModified;

    /**
     * Data Status
     */
    @com.google.gson.annotations.Expose
    public Enums.EntityStatus status;

    /**
     * Song playbackCount

     */
    @com.google.gson.annotations.Expose
    @com.orm.dsl.Ignore
    public Long playbackCount;

    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced, but adding or removing
     * throws UnsupportedOperationException.
     */
    public static List<String> disallowedCharacters = Arrays.asList("-", "(", ")", "[", "]", "\"", "/", ",", "~", "_", "&", ".", ":", "!");

    /**
     * An empty or null uid means the song has no server identity: superSave stamps NEW and delete
     * removes the row outright, as it also does for a uid starting with 0000.
     */
    @com.google.gson.annotations.Expose

    public String uid;


    public Song() {
    }


    /**
     * Copies only the persisted fields. Type, path, artist, albumId and playbackCount keep their
     * defaults, lastModified and uid are reset, and status becomes NEW. The title passes through
     * getClearTitle and smallImage takes the original image. bigImage swaps large.jpg for
     * t300x300.jpg, so the source must have a non-null originalImage.
     */
    public Song(Song song) {

        id = song.getId();
        soundCloudId = song.getSoundCloudId();
        title = song.getClearTitle();
        position = song.getPosition();

        playListId = song.getPlayListId();
        originalImage = song.getOriginalImage();

        smallImage = song.getOriginalImage();
        bigImage = song.getOriginalImage().replace("large.jpg", "t300x300.jpg");

        duration = song.getDuration();
        userSoundCloudLink = song.getUserSoundCloudLink();
        trackSoundCloudLink = song.getTrackSoundCloudLink();
        lastModified = "";
        status = Enums.EntityStatus.NEW;
        uid = "";

    }


    /**
     * The literal string "null" counts as no image, so all three image fields become empty.
     * Otherwise an image ending in -large.jpg gives a bigImage ending in -t300x300.jpg, while
     * originalImage and smallImage keep the large one.
     */
    public Song(Long id, long soundCloudId, String title,
                String originalImage, int position, Long playListId,
                Long duration, String userSoundCloudLink, String trackSoundCloudLink,
                Long playbackCount) {


        String image = !"null".equals(originalImage) ? originalImage : "";

        this.id = id;

        this.soundCloudId = soundCloudId;
        this.title = title;

        this.position = position;
        this.playListId = playListId;
        this.originalImage = image;
        this.smallImage = image;
        this.bigImage = image.replace("large.jpg", "t300x300.jpg");
        this.duration = duration;
        this.userSoundCloudLink = userSoundCloudLink;
        this.trackSoundCloudLink = trackSoundCloudLink;
        this.playbackCount = playbackCount;
        this.lastModified = "";
        this.status = Enums.EntityStatus.NEW;
        this.uid = "";

    }


    /**
     * Reads Song's own id field; setId writes it together with SugarRecord's id.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Membership by uid. Because getUid turns null into an empty string, a song without a uid
     * matches any other song without one.
     */
    public boolean IsContainsOn(List<Song> songs) {

        for (Song song : songs
        ) {

            if (song.getUid().equals(getUid()))
                return true;
        }

        return false;

    }


    /**
     * Sorts the given list in place, highest count first, and returns that same list. Null counts
     * read as 0: counts 5, null, 12 become 12, 5, null. A null list yields a new empty list.
     */
    public static ArrayList<Song> GetSortedListByPlaybackCounts(ArrayList<Song> songs) {
        if (songs == null)
            return new ArrayList<>();

        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                return o2.getPlaybackCount().compareTo(o1.getPlaybackCount());
            }
        });
        return songs;
    }

    /**
     * Moves the song at index oldPos to newPos, assuming each position equals its index plus one.
     * Moving down from index 1 to 3 gives the moved song position 4, and the songs at indexes 2
     * and 3 get positions 2 and 3. Moving up from index 3 to 0 gives it position 1 and shifts
     * indexes 0 to 2 to positions 2 to 4. Each changed song is saved with a status stamp, then the
     * list is resorted in place; it must be an ArrayList for the cast.
     */
    public static List<Song> changeIndex(int oldPos, int newPos, List<Song> songs) {
        Song item = songs.get(oldPos);
        item.setPosition(newPos + 1);
        item.save();
        if (newPos > oldPos)
            for (int i = oldPos + 1; i <= newPos; i++) {
                Song element = songs.get(i);

                element.setPosition(i);
                element.superSave();
            }
        else
            for (int i = newPos; i < oldPos; i++) {
                Song element = songs.get(i);

                element.setPosition(i + 2);
                element.superSave();
            }
        songs = getSortedListByPosition((ArrayList<Song>) songs);
        return songs;
    }


    /**
     * Skips rows soft-deleted with status DELETE; returns the first match or null.
     */
    public static Song findByUid(String uid) {

        List<Song> songs = find(Song.class, "UID = ? and STATUS != 'DELETE'", String.valueOf(uid));

        if (songs.size() > 0) {

            return songs.get(0);
        }

        return null;

    }


    /**
     * Returns the position of the first song sharing this soundCloudId, or 1 when none does.
     * Missing ids read as -1, so two songs without an id match.
     */
    public static int findNewPosition(List<Song> songs, Song song) {

        for (Song tempSong : songs
        ) {

            if (tempSong.getSoundCloudId().equals(song.getSoundCloudId()))

                return tempSong.getPosition();
        }

        return 1;

    }

    /**
     * Returns rows marked NEW, UPDATE and DELETE alike; rows with a NULL status are left out,
     * since a SQL comparison with NULL is never true.
     */
    public static List<Song> getNotSynchronized() {
        List<Song> songs = find(Song.class, String.format("STATUS != '%s'", "SYNCHRONIZED"));
        return songs;
    }

    /**
     * Sorts in place, oldest first, by parsing the cleaned lastModified with the pattern
     * yyyy-MM-ddHHmmss. A value shaped yyyy-MM-ddThh:mm:ss fits once getLastModified strips the T
     * and the colons.
     */
    public static ArrayList<Song> getSortedListByLastModified(ArrayList<Song> songs) {

        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {

                return (stringToDate(o1.getLastModified(), "yyyy-MM-ddHHmmss").compareTo(stringToDate(o2.getLastModified(), "yyyy-MM-ddHHmmss")));
            }
        });

        return songs;
    }

    /**
     * Ascending by position; sorts the passed list in place and returns it.
     */
    public static ArrayList<Song> getSortedListByPosition(ArrayList<Song> songs) {
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song o1, Song o2) {
                return o1.getPosition() - o2.getPosition();
            }
        });
        return songs;
    }

    /**
     * Returns null for null input. SimpleDateFormat.parse with a ParsePosition also returns null,
     * instead of throwing, when the text does not match.
     */
    public static Date stringToDate(String date, String format) {

        if (date == null) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.parse(date, pos);

    }

    /**
     * Without a network connection the callback still runs, with an empty link. Online, the link
     * data always carries the soundCloudId as song_uid. It adds playlist_uid for a non-user
     * playlist that has a uid, or the clean title as term for a user playlist or a song with no
     * playlist; otherwise both stay empty. The callback runs later from Branch's listener and is
     * skipped when Branch reports an error.
     */
    public void generateShareLink(final Context context, final ShareRunnable callback) {
        if (!Utils.IsNetworkAvailable()) {

            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));

            if (callback != null) {
                callback.link = "";
                callback.run();
            }
            return;
        }

        String uniqueId = String.valueOf(soundCloudId);
        String plUid = "";
        String term = "";

        if (getPlayListId() > 0) {
            PlayList playList = getPlaylist();
            if (playList != null && playList.getUid() != null) {
                if (getPlaylist().getType() != Enums.PlaylistType.USER) {
                    plUid = playList.getUid();
                } else {
                    term = getClearTitle();
                }
            }
        } else {
            term = getClearTitle();
        }
        // getBigImage is derived from originalImage; when there is none, a placeholder under the
        // API root is shared instead.
        String shareImage = getBigImage();
        if (shareImage == null || shareImage.isEmpty()) {
            shareImage = UrlHelper.getApiRoot() + "images/placeholder.png";
        }

        BranchUniversalObject branchObject = new BranchUniversalObject();

        branchObject.c_4 = String.format(context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(getTitle())); // Create a custom title for branch indexing
        branchObject.e = shareImage; // image url to index
        branchObject.h = BranchUniversalObject.b_2.PUBLIC; // Indicate visibility of content in deepview

        branchObject.f_4.put("song_uid", uniqueId);
        branchObject.f_4.put("playlist_uid", plUid);
        branchObject.f_4.put("term", term);

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.g = "playo";
        linkProperties.b = "android";

        branchObject.generateShortUrl(context, linkProperties,
                new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                        if (error != null) {
                            Utils.ShowToastMessage(context, error.getMessage());
                        } else if (callback != null) {

                            // The last path segment is appended as a key parameter, so a short
                            // link ending in /abc becomes .../abc?key=abc. A split with no
                            // segments leaves the link empty.
                            String[] path = url.split("/");
                            if (path.length > 0) {

                                url = url + "?key=" + path[path.length - 1];
                            } else {
                                url = "";
                            }

                            callback.link = url;
                            callback.run();

                        }
                    }
                });
    }


    public Long getAlbumId() {
        return albumId == null ? -1 : albumId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }


    public String getArtist() {
        return artist == null ? "" : artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * Derived from originalImage on every call rather than read from the bigImage field, so
     * setBigImage does not change what this returns.
     */
    public String getBigImage() {
        return this.originalImage != null ? this.originalImage.replace("large.jpg", "t300x300.jpg") : null;
    }

    public void setBigImage(String bigImage) {
        this.bigImage = bigImage;
    }


    /**
     * Lowercases the title before Utils.CapitalizeString, so the original casing is dropped first.
     */
    public String getClearTitle() {


        return Utils.CapitalizeString(getTitle().toLowerCase());
    }


    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getFullName() {

        return Utils.CapitalizeFirstLetter(getTitle());
    }

    /**
     * Removes every character other than digits, '-' and '?', giving the compact text that
     * stringToDate parses.
     */
    public String getLastModified() {
        return this.lastModified.replaceAll("[^-?0-9]+", "");
    }


    public String getOriginalImage() {
        return originalImage;
    }

    public void setOriginalImage(String originalImage) {
        this.originalImage = originalImage;
    }

    /**
     * For the SoundCloudSong type, each call overwrites the stored path with the stream URL built
     * from soundCloudId; other types return whatever setPath stored. deleteAndUpdatePosition
     * recognises the current song by comparing these paths.
     */
    public String getPath() {

        if (this.type == Enums.SongType.SoundCloudSong){
            return this.path = "https://api-v2.soundcloud.com/tracks/" + soundCloudId + "/stream";
        }
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }


    public Long getPlayListId() {
        return playListId == null ? 0L : playListId;
    }

    public void setPlayListId(Long id) {
        this.playListId = id;
    }


    /**
     * Lazily replaces null with 0 and keeps it, so the getter never returns null.
     */
    public Long getPlaybackCount() {
        if (playbackCount == null)
            playbackCount = Long.valueOf(0);

        return playbackCount;
    }

    public void setPlaybackCount(Long playbackCount) {
        this.playbackCount = playbackCount;
    }

    /**
     * Local songs get a synthetic LOCAL playlist and radio songs get none. Other songs are loaded
     * by a positive playListId, or else get a synthetic SYSTEM playlist. baseDelete compares the
     * name of this playlist with the one held in DataHolder.
     */
    public PlayList getPlaylist() {
        switch (getType()) {
            case Local:
                return new PlayList(-3L, "", -1, Enums.PlaylistType.LOCAL);

            case Radio:
                return null;
        }
        if (playListId > 0)
            return SugarRecord.findById(PlayList.class, playListId);

        return new PlayList(-3L, "", 0, Enums.PlaylistType.SYSTEM);
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSmallImage(String smallImage) {
        this.smallImage = smallImage;
    }

    public String getSmallImage() {
        return smallImage;
    }


    public Long getSoundCloudId() {
        return soundCloudId == null ? Long.valueOf(-1) : soundCloudId;
    }

    public void setSoundCloudId(Long soundCloudId) {
        this.soundCloudId = soundCloudId;
    }

    public Enums.EntityStatus getStatus() {
        return status;
    }

    public void setStatus(Enums.EntityStatus status) {
        this.status = status;
    }


    public String getTitle() {
        if (this.title == null)
            this.title = "";

        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTrackSoundCloudLink() {
        return trackSoundCloudLink;
    }

    public void setTrackSoundCloudLink(String trackSoundCloudLink) {
        this.trackSoundCloudLink = trackSoundCloudLink;
    }


    public Enums.SongType getType() {
        return type;
    }

    public String getUid() {
        return uid == null ? "" : uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserSoundCloudLink() {
        return userSoundCloudLink;
    }

    public void setUserSoundCloudLink(String userSoundCloudLink) {
        this.userSoundCloudLink = userSoundCloudLink;
    }

    /**
     * Removes the row at once, bypassing the soft delete. It then touches the player only when the
     * service reports IsPng and holds this song's playlist. The early return covers no current
     * song, no service, IsPng false, no uid, no held playlist, or a different playlist name. Any
     * exception is swallowed.
     */
    public void baseDelete(Context context) {

        super.delete();

        try {

            if (DataHolder.getCurrentlyPlayed() == null || DataHolder.getMusicService() == null
                    || !DataHolder.getMusicService().IsPng() || this.getUid().isEmpty()
                    || DataHolder.getPlayListData() == null
                    || !DataHolder.getPlayListData().getName().equals(this.getPlaylist().getName())) {

                return;
            }

            // Songs are matched by soundCloudId. For the current song the player is closed before
            // renumbering; position - 1 turns the 1-based position into the list index deleteSong
            // expects.
            if (this.getSoundCloudId().equals(DataHolder.getCurrentlyPlayed().getSoundCloudId())) {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));

                deleteAndUpdatePosition(this.getPosition() - 1, DataHolder.getPlayListData(), context);
                // Its delete() saved the row again marked DELETE, so it is removed once more.
                super.delete();

            } else {

                // For another song, the held track list is replaced with this song's playlist's
                // getSongs(), and the player is closed as well.
                DataHolder.getPlayListData().setTracks((ArrayList<Song>) this.getPlaylist().getSongs());


                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
            }


        } catch (Exception ex) {
        }
    }


    /**
     * Plain SugarRecord save that leaves status untouched, unlike save and superSave.
     */
    public void baseSave() {

        super.save();

    }

    /**
     * Hard-deletes songs whose uid is empty or starts with 0000. Any other song keeps its row with
     * status DELETE, so getNotSynchronized still returns it, and the method returns true.
     */
    @Override
    public boolean delete() {

        if (this.getUid() == null || this.getUid().isEmpty() || this.getUid().startsWith("0000")) {

            return super.delete();
        }

        // Synced songs are only marked as deleted so the deletion can be synchronized
        this.setStatus(Enums.EntityStatus.DELETE);

        super.save();
        return true;
    }


    /**
     * deleteSong runs first, so positions are renumbered before the current song's position is
     * copied from the updated list. When the given playlist is the one held in DataHolder, it
     * becomes the shared data and the service moves to the current track's new 0-based index. If
     * the deleted song was the one playing, the player is removed for an empty list, or else the
     * same index is replayed. An empty list also closes the tracks screen. Exceptions are
     * swallowed.
     */
    public void deleteAndUpdatePosition(int position, PlayListData playListData, final Context context) {

        try {

            deleteSong(position, playListData, context);

            PlayListData data = DataHolder.getPlayListData();

            if (data != null && data.getName().equals(playListData.getName())) {

                DataHolder.setPlayListData(playListData);

                Song current = DataHolder.getCurrentlyPlayed();

                if (current != null) {

                    for (Song track : playListData.getTracks()
                    ) {

                        if (track.getPath().equals(current.getPath())) {
                            current.setPosition(track.getPosition());
                            if (DataHolder.getMusicService() != null) DataHolder.getMusicService().SetSong(track.getPosition() - 1);
                            break;
                        }
                    }
                }

                if (DataHolder.getMusicService() != null
                        && DataHolder.getCurrentlyPlayed() != null
                        && DataHolder.getCurrentlyPlayed().getPath().equals(this.getPath())) {

                    if (playListData.getTracks().size() == 0) {

                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("remove_player_event_occured"));

                    } else {
                        DataHolder.getMusicService().PlaySameIndex(false);
                    }
                }
            }

            if (playListData.getTracks().size() == 0) {

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_tracks_activity"));
            }

        } catch (Exception ex) {
        }
    }


    /**
     * Sorts by position, then gives each later song a position equal to its index, which is its
     * 1-based slot once this song is gone. With positions 1 to 4 and index 1, the songs at indexes
     * 2 and 3 get 2 and 3. Only songs with a positive id are saved. The list entry is removed by
     * index while delete() acts on this object, so index must be this song's place in the sorted
     * list.
     */
    public void deleteSong(int index, PlayListData playListData, final Context context) {

        try {

            ArrayList<Song> songs = getSortedListByPosition(playListData.getTracks());

            for (int i = index + 1; i < songs.size(); i++) {
                Song song = songs.get(i);
                song.setPosition(i);

                if (song.getId() > 0) {
                    song.superSave();
                }
            }
            delete();
            songs.remove(index);
            playListData.setTracks(songs);

        } catch (Exception ex) {
        }

    }


    /**
     * Routes every save through superSave so the status is stamped, then returns the id field.
     */
    @Override
    public long save() {
        superSave();
        return getId();
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }


    /**
     * Keeps the Song id field and SugarRecord's id equal, since getId reads only the field.
     */
    @Override
    public void setId(Long id) {
        this.id = id;
        super.setId(id);
    }

    public void setLocalType() {

        this.type = Enums.SongType.Local;
    }

    public void setRadioType() {

        this.type = Enums.SongType.Radio;
    }


    /**
     * Hard delete that skips the uid-based soft delete.
     */
    public void superDelete() {
        super.delete();
    }

    /**
     * Overwrites any previous status, including DELETE and SYNCHRONIZED: no uid gives NEW, any uid
     * gives UPDATE.
     */
    public void superSave() {
        this.setStatus(getUid().isEmpty() ? Enums.EntityStatus.NEW : Enums.EntityStatus.UPDATE);
        super.save();
    }


}
