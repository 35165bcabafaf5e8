/*
 * Collects the small enumerations shared across the app, such as song and playlist kinds, player
 * and repeat states, sync status of entities, and HTTP verbs. Auth sends each of its requests with
 * Verbs.POST. Because these are Java enums, renaming a constant changes its name() and toString()
 * text, and reordering constants changes their ordinal() values.
 */
package com.belbefen.music.playrv1.Common;

public class Enums {
    public enum SongType {
        SoundCloudSong, Local, Radio
    }

    public enum PlayerState {
        Play, Pause, Stop
    }

    public enum PlaylistType {
        USER, SYSTEM, LOCAL
    }

    public enum EntityStatus {
        SYNCHRONIZED,
        NEW,
        UPDATE,
        DELETE
    }

    public enum DataResourceType {
        TRENDING,
        MOOD,
        GENRE,
        SEARCH,
        NONE
    }

    public enum SystemPlaylistFromType {
        CATEGORY,
        LIKE,
        SEARCH
    }

    public enum RepeatState {
        None, One, All
    }

    public enum PlaylistEventType {
        All, Shuffle, Cover
    }

    public enum AutoPlayMode {
        MostLiked,
        MostViewed,
        Random,
        Regular,
        Used
    }

    public enum AuthPageType {
        Login, SignUp
    }

    public enum AccountType {
        EmailAccountSettings, FacebookAccountSettings, GoogleAccountSettings
    }

    public enum Verbs {
        GET, POST, PUT, DELETE
    }

    public enum EntityAction {
        LIKE, VIEWS, STATION_VIEWS, STATION_LIKE
    }

    public enum StationsType {
        REGULAR, LIKE, TRENDING, SEARCH, SHARE
    }
}
