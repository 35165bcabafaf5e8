/*
 * Orders system playlists by number of views, descending: rhs is compared with lhs, so 200 views
 * sort before 50.
 */
package com.belbefen.music.playrv1.Comparators;

import com.belbefen.music.playrv1.Entities.SystemPlayList;

import java.util.Comparator;

public class SystemPlaylistComparatorByTopViewed implements Comparator<SystemPlayList> {
    @Override
    public int compare(SystemPlayList lhs, SystemPlayList rhs) {
        return rhs.getNumberOfViews().compareTo(lhs.getNumberOfViews());
    }
}
