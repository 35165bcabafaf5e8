/*
 * Sugar ORM link row joining one category uid to one playlist uid, the table Category reads to
 * find its playlists and writes during its sync. The static finders return only the first matching
 * link, and IsContainsOn checks an in-memory list so the sync can skip pairs already stored.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import java.util.List;

public class CategoryPlaylist extends SugarRecord {
    public String playlistUid;
    public String categoryUid;
    public Long id;

    public CategoryPlaylist() {

    }

    public CategoryPlaylist(String playlistUid, String categoryUid) {
        this.playlistUid = playlistUid;
        this.categoryUid = categoryUid;
    }

    /**
     * A category can have many links; this returns only the first match, or null when none exists.
     */
    public static CategoryPlaylist FindByCategoryUID(String categoryUid) {
        String query = "CATEGORY_UID == ?";
        List<CategoryPlaylist> links = find(CategoryPlaylist.class, query, String.valueOf(categoryUid));

        if (links != null && links.size() > 0) {
            return links.get(0);
        }

        return null;
    }

    /**
     * Returns the first link for the playlist uid, or null; a playlist in several categories
     * yields just one of them.
     */
    public static CategoryPlaylist FindBySystemPlaylistUID(String playlistUid) {
        String query = "PLAYLIST_UID == ?";
        List<CategoryPlaylist> links = find(CategoryPlaylist.class, query, String.valueOf(playlistUid));

        if (links != null && links.size() > 0) {
            return links.get(0);
        }

        return null;
    }

    /**
     * Linear scan that requires both uids to match and stops at the first hit; an empty list gives
     * false.
     */
    public boolean IsContainsOn(List<CategoryPlaylist> categoryPlaylists) {
        boolean isContains = false;

        for (CategoryPlaylist categoryPlaylist : categoryPlaylists) {
            if (categoryPlaylist.getCategoryUid().equals(this.getCategoryUid())
                    && categoryPlaylist.getPlaylistUid().equals(this.getPlaylistUid())) {
                isContains = true;
                break;
            }
        }

        return isContains;
    }

    public String getCategoryUid() {
        return categoryUid;
    }

    public String getPlaylistUid() {
        return playlistUid;
    }

    public void setCategoryUid(String categoryUid) {
        this.categoryUid = categoryUid;
    }

    public void setPlaylistUid(String playlistUid) {
        this.playlistUid = playlistUid;
    }
}
