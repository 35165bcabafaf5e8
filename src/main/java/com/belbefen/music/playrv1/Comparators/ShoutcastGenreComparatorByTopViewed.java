/*
 * Orders Shoutcast genres by view count, most viewed first: rhs is compared with lhs, so 200 views
 * precede 50.
 */
package com.belbefen.music.playrv1.Comparators;

import com.belbefen.music.playrv1.Entities.ShoutCastGenre;

import java.util.Comparator;

public class ShoutcastGenreComparatorByTopViewed implements Comparator<ShoutCastGenre> {
    @Override
    public int compare(ShoutCastGenre lhs, ShoutCastGenre rhs) {
        return rhs.getViews().compareTo(lhs.getViews());
    }
}
