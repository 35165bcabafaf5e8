/*
 * Stores one link between a station uid and a genre uid as a Sugar ORM record, so a station can
 * belong to several genres. The genre class deletes these rows by genre uid, and the station class
 * reads them to list a genre's stations.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import java.util.List;

public class ShoutcastGenreStation extends SugarRecord {

    public String stationUid;
    public String genreUid;

    public ShoutcastGenreStation() {
    }

    public ShoutcastGenreStation(String stationUid, String genreUid) {
        this.stationUid = stationUid;
        this.genreUid = genreUid;
    }

    public static List<ShoutcastGenreStation> GetShoutcastGenreStationByGenreUid(String genreUid) {
        return SugarRecord.find(ShoutcastGenreStation.class, "GENRE_UID == ?", String.valueOf(genreUid));
    }

    public String getGenreUid() {
        return genreUid;
    }

    public String getStationUid() {
        return stationUid;
    }

    public void setGenreUid(String genreUid) {
        this.genreUid = genreUid;
    }

    public void setStationUid(String stationUid) {
        this.stationUid = stationUid;
    }
}
