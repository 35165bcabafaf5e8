/*
 * Plain holder classes whose public fields cache the child views of one list row, together with
 * the row's position and, for songs and system playlists, the entity shown. Adapter code can then
 * reuse a row without looking its views up again.
 */
package com.belbefen.music.playrv1.ViewHolders;

import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;

public class VeiwHolders {

    public static class ViewHolderSongItem
    {
        public TextView songTitle;
        public ImageView artworkImage;
        public TextView durationView;
        public ImageView sppinnerImage;
        /**
         * Entity currently bound to this row, stored next to its position.
         */
        public Song song;
        public ImageView dragImage;
        public int position;
        public ImageView rowActionButton;
    }

    public static class ViewHolderLocalAlbums
    {
        public ImageView mainImage;
        public TextView albumName;
        public ImageView rowActionButton;
        public TextView totalTracksView;
        public int position;
        public ImageView playAllViewImage;
    }

    /**
     * Adds a playlist entity, a views counter and like controls to the fields the album holder
     * keeps.
     */
    public static  class ViewHolderSystemPlaylist {
        public  ImageView mainImage;
        public TextView playlistName;
        public TextView totalTracksView;
        public TextView viewsView;
        public SystemPlayList playlist;
        public int position;
        public ImageView rowActionButton;
        public TextView likesTextViewCounter;
        public ImageView likeImageView;
    }

    /**
     * Matches the system playlist holder but has no playlist entity or like controls, and adds a
     * play-all image.
     */
    public static  class ViewHolderUserPlaylist {
        public  ImageView mainImage;
        public TextView playlistName;
        public TextView totalTracksView;
        public TextView viewsView;
        public int position;
        public ImageView rowActionButton;
        public ImageView playAllViewImage;
    }

}
