/*
 * Persists a radio genre as a Sugar ORM record and offers static finders over the genre table. The
 * genre tree is flat: a row with an empty parent uid is top-level, and other rows point to their
 * parent's uid. Top-level rows with a positive genre id are regular genres, while the row with
 * genre id -1 is the trending genre. The subgenre and link methods work from this row's uid: they
 * re-query its subgenres and take the first after sorting with a comparator, or they delete its
 * rows in the genre-station link table. getName turns known top-level names into localized strings
 * through the app context.
 */
package com.belbefen.music.playrv1.Entities;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Comparators.ShoutcastGenreComparatorByLikes;
import com.belbefen.music.playrv1.Comparators.ShoutcastGenreComparatorByTopViewed;
import com.belbefen.music.playrv1.R;

import java.util.Collections;
import java.util.List;

public class ShoutCastGenre extends SugarRecord {

    @Expose
    public Long views;
    @Expose
    public Long totalLikes;
    @Expose
    public long totalStations;
    @Expose
    public int totalSubgenres;
    @Expose
    public String image;
    @Expose
    public String name;
    /**
     * An empty string marks a top-level genre for the finders and getName; a NULL value matches
     * neither the top-level nor the subgenre query, since SQL comparisons with NULL are never
     * true.
     */
    @Expose
    public String shoutcastParentUid;
    /**
     * The top-level queries split on this value: above 0 means a regular top genre and -1 means
     * the trending genre, so a top-level row with 0 or null appears in neither.
     */
    @Expose
    public Long shoutcastGenreId;
    @Expose
    public String uid;
    @Expose
    public String lastModified;

    /**
     * Sugar ORM builds instances through this no-argument constructor when it reads rows, so it
     * must stay.
     */
    public ShoutCastGenre() {
    }

    /**
     * Counters and image keep their defaults: views and totalLikes are null, totalStations and
     * totalSubgenres are 0, and image is null.
     */
    public ShoutCastGenre(String name, String shoutcastParentUid, Long shoutcastGenreId, String uid, String lastModified) {
        this.name = name;
        this.shoutcastParentUid = shoutcastParentUid;
        this.shoutcastGenreId = shoutcastGenreId;
        this.uid = uid;
        this.lastModified = lastModified;
    }

    /**
     * Returns every stored genre (top-level, subgenre and trending alike) in no stated order.
     */
    public static List<ShoutCastGenre> GetAllGenres() {
        return SugarRecord.listAll(ShoutCastGenre.class);
    }

    public static ShoutCastGenre GetGenreByUid(String genreUid) {
        // String.valueOf turns a null uid into the text "null", which is bound as the parameter
        // and matches only a row whose uid is that text; when several rows match, the first one
        // returned wins.
        List<ShoutCastGenre> genres = SugarRecord.find(ShoutCastGenre.class, "UID == ?", String.valueOf(genreUid));

        if (genres != null && genres.size() > 0) {
            return genres.get(0);
        }

        return null;
    }

    public static List<ShoutCastGenre> GetSubGenres() {
        // Only rows with a non-empty parent uid match; rows whose parent is NULL are left out.
        return SugarRecord.find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID != ''"));
    }

    public static List<ShoutCastGenre> GetSubGenresOfTopGenre(String genreUid) {
        String orderByColumn = "NAME";
        String orderByDirection = "ASC";

        // Column and direction are fixed constants formatted into the SQL, while the parent uid
        // goes in as a bound parameter, so results come back sorted by NAME ascending.
        return SugarRecord.find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID == ? ORDER BY %s %s", orderByColumn, orderByDirection), String.valueOf(genreUid));
    }

    public static List<ShoutCastGenre> GetTopGenres() {
        // Excludes the trending row (id -1) and any row whose genre id is 0 or null.
        return SugarRecord.find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID == '' and SHOUTCAST_GENRE_ID > 0"));
    }

    public static ShoutCastGenre GetTrendingGenre() {
        // If several rows carry id -1, the first one returned is used; null when there is none.
        List<ShoutCastGenre> genres = SugarRecord.find(ShoutCastGenre.class, String.format("SHOUTCAST_PARENT_UID == '' and SHOUTCAST_GENRE_ID = -1"));

        if (genres == null || genres.size() <= 0) {
            return null;
        }

        return genres.get(0);
    }

    public void DeleteAllGenreStationConnections() {
        // Removes only the link rows for this genre's uid; the station records themselves stay in
        // their table.
        SugarRecord.deleteAll(ShoutcastGenreStation.class, "GENRE_UID == ?", String.valueOf(this.uid));
    }

    public ShoutCastGenre GetSubGenreWithTopLikedStation() {
        // Each call re-queries the subgenres by this genre's uid, so the result follows the
        // current table rather than a cached list.
        List<ShoutCastGenre> subGenres = ShoutCastGenre.GetSubGenresOfTopGenre(this.getUid());

        if (subGenres != null && subGenres.size() > 0) {
            // The pick is whatever ShoutcastGenreComparatorByLikes puts first; the name-sorted
            // list from GetSubGenresOfTopGenre is re-sorted in place here.
            Collections.sort(subGenres, new ShoutcastGenreComparatorByLikes());
            return subGenres.get(0);
        }

        return null;
    }

    public ShoutCastGenre GetSubGenreWithTopViewedStation() {
        List<ShoutCastGenre> subGenres = ShoutCastGenre.GetSubGenresOfTopGenre(this.getUid());

        if (subGenres != null && subGenres.size() > 0) {
            // Same steps as the likes variant but ordered by ShoutcastGenreComparatorByTopViewed;
            // the result is null for any genre that no row names as its parent.
            Collections.sort(subGenres, new ShoutcastGenreComparatorByTopViewed());
            return subGenres.get(0);
        }

        return null;
    }

    public String getImage() {
        return image;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getName() {
        // A null name is replaced by an empty string and kept on the object, so this getter writes
        // the field and later reads return "" as well.
        if (this.name == null) {
            this.name = "";
        }

        // Only top-level genres have localized display names
        if ("".equals(this.getShoutcastParentUid())) {
            // Matching is exact and case-sensitive: "Electronic" maps to
            // R.string.Genre_Electronica, while "electronic" or a name with extra spaces falls to
            // the default unchanged. Each matched case needs DataHolder.getAppContext() to return
            // a context.
            switch (this.name) {
                case "Alternative":
                    return DataHolder.getAppContext().getString(R.string.Genre_Alternative);
                case "Blues":
                    return DataHolder.getAppContext().getString(R.string.Genre_Blues);
                case "Classical":
                    return DataHolder.getAppContext().getString(R.string.Genre_Classical);
                case "Country":
                    return DataHolder.getAppContext().getString(R.string.Genre_Country);
                case "Decades":
                    return DataHolder.getAppContext().getString(R.string.Genre_Decades);
                case "Easy Listening":
                    return DataHolder.getAppContext().getString(R.string.Genre_EasyListening);
                case "Electronic":
                    return DataHolder.getAppContext().getString(R.string.Genre_Electronica);
                case "Folk":
                    return DataHolder.getAppContext().getString(R.string.Genre_Folk);
                case "Inspirational":
                    return DataHolder.getAppContext().getString(R.string.Genre_Inspirational);
                case "International":
                    return DataHolder.getAppContext().getString(R.string.Genre_International);
                case "Jazz":
                    return DataHolder.getAppContext().getString(R.string.Genre_Jazz);
                case "Latin":
                    return DataHolder.getAppContext().getString(R.string.Genre_Latin);
                case "Metal":
                    return DataHolder.getAppContext().getString(R.string.Genre_Metal);
                case "Misc":
                    return DataHolder.getAppContext().getString(R.string.Genre_Miscellaneous);
                case "New Age":
                    return DataHolder.getAppContext().getString(R.string.Genre_NewAge);
                case "Pop":
                    return DataHolder.getAppContext().getString(R.string.Genre_Pop);
                case "Public Radio":
                    return DataHolder.getAppContext().getString(R.string.Genre_PublicRadio);
                case "R&B and Urban":
                    return DataHolder.getAppContext().getString(R.string.Genre_RB_Urban);
                case "Rap":
                    return DataHolder.getAppContext().getString(R.string.Genre_Rap);
                case "Reggae":
                    return DataHolder.getAppContext().getString(R.string.Genre_Reggae);
                case "Rock":
                    return DataHolder.getAppContext().getString(R.string.Genre_Rock);
                case "Seasonal and Holiday":
                    return DataHolder.getAppContext().getString(R.string.Genre_Seasonal);
                case "Soundtracks":
                    return DataHolder.getAppContext().getString(R.string.Genre_Soundtrack);
                case "Themes":
                    return DataHolder.getAppContext().getString(R.string.Genre_Themes);
                default:
                    return this.name;
            }
        }

        // Subgenres, and rows whose parent uid is null, get the raw stored name.
        return this.name;
    }

    public Long getShoutcastGenreId() {
        return shoutcastGenreId;
    }

    public String getShoutcastParentUid() {
        return shoutcastParentUid;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public long getTotalStations() {
        return totalStations;
    }

    public int getTotalSubgenres() {
        return totalSubgenres;
    }

    public String getUid() {
        return uid;
    }

    public Long getViews() {
        return views;
    }

    /**
     * An empty parent uid is top-level, as in the queries and getName.
     */
    public boolean isTopLevelGenre() {
        return "".equals(this.getShoutcastParentUid());
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShoutcastGenreId(Long shoutcastGenreId) {
        this.shoutcastGenreId = shoutcastGenreId;
    }

    /**
     * An empty string makes getName and isTopLevelGenre treat the row as top-level at once, while
     * the finders see the change only after the record is saved.
     */
    public void setShoutcastParentUid(String shoutcastParentUid) {
        this.shoutcastParentUid = shoutcastParentUid;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public void setTotalStations(long totalStations) {
        this.totalStations = totalStations;
    }

    public void setTotalSubgenres(int totalSubgenres) {
        this.totalSubgenres = totalSubgenres;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setViews(Long views) {
        this.views = views;
    }
}
