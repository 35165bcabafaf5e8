/*
 * Turns JSON from the app's own API, SoundCloud and Shoutcast into the app's entity objects
 * (categories, notifications, playlists, genres, songs, stations and SoundCloud keys). Each list
 * method walks a JSONArray and hands each element to a matching single-item method, usually
 * passing a 1-based position. Error handling differs between methods: some let JSONException reach
 * the caller, some return null or a partial list, and the String-input song and key parsers first
 * check the network and show a toast when it is down. No state is shared, so the static methods
 * can be called in any order.
 */
package com.belbefen.music.playrv1.Common;

import android.content.Context;

import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SoundCloudKey;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiParser {
    /**
     * Reads only the first array element's media.transcodings and collects each entry's url,
     * skipping entries without one. Any exception, including malformed JSON, is swallowed, so the
     * caller gets the URLs gathered so far or an empty list; null or empty input also gives an
     * empty list.
     */
    public static ArrayList<String> ParseAPIV2Urls(String data, Context context) {
        ArrayList<String> output = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            JSONArray json = null;
            try {
                json = new JSONArray(data);

                if (json.length() > 0) {
                    JSONObject first = json.getJSONObject(0);
                    if (first.has("media")) {
                        JSONObject media = first.getJSONObject("media");
                        if (media.has("transcodings")) {
                            JSONArray transcodings = media.getJSONArray("transcodings");
                            for (int i = 0; i < transcodings.length(); i++) {
                                JSONObject transcoding = transcodings.getJSONObject(i);
                                if (transcoding.has("url")) {
                                    output.add(transcoding.getString("url"));
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
        return output;
    }

    public static Category ParseCategory(JSONObject categoryInfo, Context context, Enums.DataResourceType dataResourceType) throws JSONException {
        String name = categoryInfo.getString("Name");
        String categoryUID = categoryInfo.getString("Uid");
        int total = categoryInfo.getInt("Total");
        String image = categoryInfo.getString("Image");
        // Keeps only digits, '-' and '?', so a value such as /Date(123)/ becomes 123.
        String lastModification = categoryInfo.getString("LastModification").replaceAll("[^-?0-9]+", "");
        String categoryURL = "";
        // The base path depends on the resource type; any type other than trending, mood or genre
        // falls back to the search path.
        switch (dataResourceType) {
            case TRENDING:
                categoryURL = UrlHelper.getApiV2TrendingPath(context);
                break;
            case MOOD:
                categoryURL = UrlHelper.getApiV2MoodsPath(context);
                break;
            case GENRE:
                categoryURL = UrlHelper.getApiV2GenresPath(context);
                break;
            default:
                categoryURL = UrlHelper.getApiV2SearchPath(context);
                break;
        }
        // For example, uid abc of type GENRE gives the genres path followed by abc?basic=false.
        categoryURL = categoryURL + categoryUID + "?basic=false";
        Category category = new Category(categoryUID, name, categoryURL, lastModification, dataResourceType, image);
        category.setTotal(total);
        return category;
    }

    /**
     * Returns null instead of throwing when data is null or any of the eight required keys is
     * missing or of the wrong type.
     */
    public static Notification ParseNotification(JSONObject data) {
        if (data == null)
            return null;
        try {
            String notificationType = data.getString("NotificationType");
            String title = data.getString("Title");
            String message = data.getString("Message");
            String actionButtonText = data.getString("ActionButtonName");
            String version = data.getString("Version");
            String url = data.getString("Url");
            String uid = data.getString("Uid");
            String lastModified = data.getString("LastModification");

            return new Notification(title, message, url, actionButtonText, notificationType, version, uid, lastModified);
        } catch (Exception ex) {
            return null;
        }
    }


    /**
     * Each element goes through ParseNotification, so an element it cannot read adds a null entry
     * to the list rather than stopping the loop.
     */
    public static List<Notification> ParseNotifications(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<Notification> notifications = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                notifications.add(ParseNotification(jsonArray.getJSONObject(i)));
            }
        }
        return notifications;
    }

    /**
     * Every field is required, so a missing key throws JSONException; the result is always typed
     * as a user playlist.
     */
    public static PlayList ParsePlayList(JSONObject data) throws JSONException {
        if (data == null) {
            return null;
        }
        PlayList playList = new PlayList();
        playList.setName(data.getString("Name"));
        playList.setLastModified(data.getString("LastModification"));
        playList.setPosition(data.getInt("Position"));
        playList.setUid(data.getString("Uid"));
        playList.setType(Enums.PlaylistType.USER);
        return playList;
    }

    /**
     * Mutually recursive with ParseShoutcastGenre: each genre contributes itself plus all of its
     * nested subgenres, so the result is one flat list in depth-first order.
     */
    public static List<ShoutCastGenre> ParseShoutacastGenres(JSONArray jsonArray, String parentId) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<ShoutCastGenre> shoutCastGenres = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                shoutCastGenres.addAll(ParseShoutcastGenre(jsonArray.getJSONObject(i), parentId));
            }
        }
        return shoutCastGenres;
    }

    /**
     * Returns the genre first, then its subgenres, each tagged with the uid of its direct parent.
     * For example, A containing B, which contains C, gives [A, B, C], where A gets parentId, B
     * gets A's uid and C gets B's uid.
     */
    public static List<ShoutCastGenre> ParseShoutcastGenre(JSONObject data, String parentId) throws JSONException {
        if (data == null) {
            return null;
        }
        List<ShoutCastGenre> shoutCastGenres = new ArrayList<>();

        boolean hasSubGenre = data.has("SubGenres");
        ShoutCastGenre shoutCastGenre = new ShoutCastGenre();
        // TotalSubGenres is read only when a SubGenres array is present; otherwise the total is
        // left at whatever ShoutCastGenre sets by default.
        if (hasSubGenre)
            shoutCastGenre.setTotalSubgenres(data.getInt("TotalSubGenres"));
        shoutCastGenre.setTotalLikes(data.getLong("Likes"));
        shoutCastGenre.setViews(data.getLong("Views"));
        shoutCastGenre.setTotalStations(data.getLong("TotalStations"));
        shoutCastGenre.setName(data.getString("Name"));
        shoutCastGenre.setLastModified(data.getString("LastModification"));
        shoutCastGenre.setShoutcastGenreId(data.getLong("ShoutcastGenreId"));
        shoutCastGenre.setUid(data.getString("Uid"));
        shoutCastGenre.setShoutcastParentUid(parentId);
        shoutCastGenre.setImage(data.getString("Image"));

        shoutCastGenres.add(shoutCastGenre);

        if (hasSubGenre)
            shoutCastGenres.addAll(ParseShoutacastGenres(data.getJSONArray("SubGenres"), shoutCastGenre.getUid()));

        return shoutCastGenres;
    }

    /**
     * Reads the wrapper's Uid, LastModification and optional Position, then the song details from
     * the nested Song object. Cover, song and uploader URLs default to empty strings when absent.
     */
    public static Song ParseSong(JSONObject data) throws JSONException {
        if (data == null)
            return null;

        String songUID = data.getString("Uid");
        String lastModification = data.getString("LastModification");

        int position = 0;
        if (data.has("Position"))
            position = data.getInt("Position");
        JSONObject songObj = data.getJSONObject("Song");
        Long resourceUniqueId = songObj.getLong("ResourceUniqueId");
        String artistName = songObj.getString("ArtistName");
        String songName = songObj.getString("SongName");
        String title = songName;

        // The title becomes "Artist - Song" only when an artist is given; otherwise it is just the
        // song name.
        if (!artistName.isEmpty())
            title = artistName + " - " + songName;

        int durationInSeconds = songObj.getInt("DurationInSeconds");
        String coverUrl = "";
        if (songObj.has("CoverUrl"))
            coverUrl = songObj.getString("CoverUrl");
        String songUrl = "";
        if (songObj.has("SongUrl"))
            songUrl = songObj.getString("SongUrl");
        String userUrl = "";
        if (songObj.has("UploaderUrl"))
            userUrl = songObj.getString("UploaderUrl");
        // Duration arrives in seconds and is multiplied by 1000L, so 215 seconds becomes 215000
        // milliseconds in long arithmetic.
        Song song = new Song(0L, resourceUniqueId, title, coverUrl, position, 0L, durationInSeconds * 1000L, userUrl, songUrl, 0L);
        song.setLastModified(lastModification);
        song.setUid(songUID);
        return song;
    }

    public static List<Song> ParseSongs(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<Song> songs = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                songs.add(ParseSong(jsonArray.getJSONObject(i)));
            }
        }
        return songs;
    }

    /**
     * Reads the Songs array of a JSON object. A JSONException stops the loop, and the songs parsed
     * before the failure are still returned after the error is reported.
     */
    public static ArrayList<Song> ParseSongsResultFromApi(String jsonData, Context context) {
        ArrayList<Song> songs = new ArrayList<>();

        /*Internet*/
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return songs;
        }
        if (jsonData != null && !jsonData.isEmpty()) {
            JSONArray jArray = null;
            try {
                jArray = (new JSONObject(jsonData)).getJSONArray("Songs");
                // The loop counts from 1 and reads index i - 1, so it visits every element once.
                for (int i = 1; i <= jArray.length(); i++) {
                    JSONObject resultObject = jArray.getJSONObject(i - 1);
                    String songName;

                    if (resultObject.has("Title")) {
                        songName = resultObject.getString("Title");
                    } else if (resultObject.has("SongName") && resultObject.has("ArtistName")) {
                        songName = resultObject.getString("SongName") + " - " + resultObject.getString("ArtistName");
                    } else {
                        songName = "";
                    }

                    String coverArt = "";
                    if (resultObject.has("CoverUrl")) {
                        coverArt = resultObject.getString("CoverUrl");
                    }

                    // The position is songs.size() + 1, giving 1-based positions in list order.
                    // UploaderUrl, SongUrl, ResourceUniqueId and DurationInSeconds are required
                    // here.
                    Song song = new Song(0L, resultObject.getLong("ResourceUniqueId"),
                            songName, coverArt, songs.size() + 1, 0L, resultObject.getLong("DurationInSeconds") *
                            1000, resultObject.getString("UploaderUrl"), resultObject.getString("SongUrl"), 0l);

                    song.setLastModified(resultObject.getString("LastModification"));
                    songs.add(song);
                }
                return songs;
            } catch (JSONException e) {
                Utils.SendGoogleEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
                e.printStackTrace();
            }
        }
        return songs;
    }

    /**
     * Keeps only entries that have both SoundCloudKey and Index and skips the others silently. A
     * parse error ends the loop but keeps the keys already collected.
     */
    public static ArrayList<SoundCloudKey> ParseSoundCloudKeys(String clientKeysJson, Context context) {
        ArrayList<SoundCloudKey> soundCloudKeys = new ArrayList<>();

        /*Internet*/
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return soundCloudKeys;
        }

        if (clientKeysJson != null && !clientKeysJson.isEmpty()) {
            JSONArray jArray = null;
            try {
                jArray = new JSONArray(clientKeysJson);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonKey = jArray.getJSONObject(i);
                    if (jsonKey.has("SoundCloudKey") && jsonKey.has("Index")) {
                        String clientId = jsonKey.getString("SoundCloudKey");
                        int index = jsonKey.getInt("Index");
                        SoundCloudKey key = new SoundCloudKey(clientId, index);
                        soundCloudKeys.add(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return soundCloudKeys;
    }

    /**
     * Builds a song only when it is streamable (or the flag is absent), has a user with a
     * non-empty permalink_url, and has a positive duration; otherwise it returns null. Any
     * exception is reported and also gives null, so callers only need a null check.
     */
    public static Song ParseSoundCloudSong(JSONObject resultObject, int position, Context context) {
        try {
            Song song = null;
            if ((!resultObject.has("streamable") || resultObject.getBoolean("streamable")) && resultObject.has("user") && resultObject.getJSONObject("user") != null &&
                    !resultObject.getJSONObject("user").getString("permalink_url").isEmpty() && resultObject.getLong("duration") > 0) {
                String nameKey = resultObject.has("song") ? "song" : "title";
                // Strips leading digits, symbols, whitespace, underscores, '+' and '-', so "01 -
                // My Song" becomes "My Song".
                String songName = resultObject.getString(nameKey).replaceAll("^[-+_\\d\\W\\s]+", "");
                // The "cover" check is case-sensitive and runs before lowercasing. A name
                // containing it is dropped only when playback_count is present and below 10000.
                if (songName.contains("cover") && resultObject.has("playback_count") && resultObject.getLong("playback_count") < 10000)
                    return null;

                // The stored name is lowercased and trimmed. A null artwork_url becomes an empty
                // string, and a missing playback_count becomes 0.
                song = new Song(0L, resultObject.getLong("id"),
                        songName.toLowerCase().trim(), (resultObject.has("artwork_url") && !resultObject.isNull("artwork_url")) ? resultObject.getString("artwork_url") : "", position, -3L,
                        resultObject.getLong("duration"), resultObject.getJSONObject("user").getString("permalink_url"), resultObject.getString("permalink_url"), resultObject.has("playback_count") ? resultObject.getLong("playback_count") : 0);
            }
            return song;
        } catch (Exception ex) {
            Utils.SendGoogleEvent("Exception", "Parsing sound cloud results", ex.getMessage(), "", context);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the collection array of a SoundCloud response and drops items that ParseSoundCloudSong
     * rejects.
     */
    public static ArrayList<Song> ParseSoundCloudSongs(String jsonData, Context context) {
        ArrayList<Song> songs = new ArrayList<>();

        /*Internet*/
        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
            return songs;
        }
        if (jsonData != null && !jsonData.isEmpty()) {
            JSONArray jArray = null;
            try {
                jArray = (new JSONObject(jsonData)).getJSONArray("collection");
                for (int i = 1; i <= jArray.length(); i++) {
                    try {
                        // The position is songs.size() + 1, so dropped items leave no gaps: if
                        // only the first and third items are kept, they get positions 1 and 2.
                        Song soundCloudSong = ParseSoundCloudSong(jArray.getJSONObject(i - 1), songs.size() + 1, context);
                        if (soundCloudSong != null) {
                            songs.add(soundCloudSong);
                        }
                    } catch (JSONException e) {
                        Utils.SendGoogleEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
                        e.printStackTrace();
                    }
                }
                return songs;
            } catch (JSONException e) {
                Utils.SendGoogleEvent("Exception", "Parsing sound cloud results", e.getMessage(), "", context);
                e.printStackTrace();
            }
        }
        return songs;
    }

    /**
     * All fields are required, so a missing key throws JSONException. Note the keys ShoutcstId and
     * UID.
     */
    public static ShoutcastStation ParseStation(JSONObject data, int position) throws JSONException {
        if (data == null)
            return null;
        ShoutcastStation station = new ShoutcastStation();
        station.setName(data.getString("Name"));
        station.setLastModified(data.getString("LastModification"));
        station.setShoutcastId(data.getLong("ShoutcstId"));
        station.setUid(data.getString("UID"));
        station.setBitRate(data.getInt("BitRate"));
        station.setListeners(data.getInt("Listeners"));
        station.setMediaType(data.getString("MediaType"));
        station.setLikes(data.getLong("Likes"));
        station.setViews(data.getLong("Views"));
        station.setSources(data.getString("Sources"));
        String stationLogoUrl = data.getString("Image");
        // A non-empty image path is prefixed with the API root; an empty one stays empty.
        if (!stationLogoUrl.isEmpty())
            stationLogoUrl = UrlHelper.getApiRoot() + stationLogoUrl;
        station.setImage(stationLogoUrl);
        station.setPosition(position);
        return station;
    }

    /**
     * Reads the short keys br, lc, mt, name and id. logo and ct are optional and default to empty
     * strings.
     */
    public static ShoutcastStation ParseStationFromShoutcast(JSONObject data, int position) throws JSONException {
        if (data == null)
            return null;

        ShoutcastStation station = new ShoutcastStation();

        station.setBitRate(data.getInt("br"));
        station.setListeners(data.getInt("lc"));
        station.setMediaType(data.getString("mt"));
        station.setName(data.getString("name"));
        station.setShoutcastId(data.getLong("id"));
        // Likes and views are random whole numbers from 0 to 149, because Math.random() is below
        // 1.0 and the cast truncates.
        station.setLikes((long) (Math.random() * 150.0));
        station.setViews((long) (Math.random() * 150.0));
        // A fresh random UUID is generated on each call, so parsing the same station twice gives
        // two different uids.
        station.setUid(UUID.randomUUID().toString());
        station.setPosition(position);


        if (data.has("logo"))
            station.setImage(data.getString("logo"));
        else
            station.setImage("");


        if (data.has("ct"))
            station.setCurrentlyPlayed(data.getString("ct"));
        else
            station.setCurrentlyPlayed(""); /*No Currently Played information is present*/

        station.setSources("");
        return station;
    }

    /**
     * Positions are 1-based array indexes, so the first station gets 1.
     */
    public static List<ShoutcastStation> ParseStations(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<ShoutcastStation> stations = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                stations.add(ParseStation(jsonArray.getJSONObject(i), i + 1));
            }
        }
        return stations;
    }

    public static List<ShoutcastStation> ParseStationsFromShoutcast(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<ShoutcastStation> stations = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                stations.add(ParseStationFromShoutcast(jsonArray.getJSONObject(i), i + 1));
            }
        }
        return stations;
    }

    /**
     * Builds the SystemPlayList together with a linked PlayList that shares its name, uid and
     * cleaned lastModification. The PlayList is marked NEW and SYSTEM.
     */
    public static SystemPlayList ParseSystemPlaylist(JSONObject data, int position) throws JSONException {
        if (data == null) {
            return null;
        }
        String name = data.getString("Name");
        String uid = data.getString("Uid");
        Long total = data.getLong("Total");
        int likes = data.getInt("Likes");
        Long totalDuration = data.getLong("TotalDuration");
        // Uses the same cleanup as ParseCategory: only digits, '-' and '?' are kept.
        String lastModification = data.getString("LastModification").replaceAll("[^-?0-9]+", "");
        String image = data.getString("Image");
        long views = data.getLong("Views");
        SystemPlayList systemPlayList = new SystemPlayList(name, uid, lastModification, likes, views, image, "", totalDuration, total);

        PlayList playList = new PlayList();
        playList.setName(name);
        playList.setLastModified(lastModification);
        playList.setPosition(position);
        playList.setUid(uid);
        playList.setStatus(Enums.EntityStatus.NEW);
        playList.setType(Enums.PlaylistType.SYSTEM);
        systemPlayList.setPlayList(playList);
        return systemPlayList;
    }

    public static List<SystemPlayList> ParseSystemPlaylists(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<SystemPlayList> systemPlayLists = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                systemPlayLists.add(ParseSystemPlaylist(jsonArray.getJSONObject(i), i + 1));
            }
        }
        return systemPlayLists;
    }

    /**
     * Differs from ParseSystemPlaylist in reading Title and TotalSongs and leaving
     * lastModification empty. A missing key returns null instead of throwing.
     */
    public static SystemPlayList ParseSystemSearchPlaylist(JSONObject data, int position) {
        if (data == null) {
            return null;
        }
        try {
            String name = data.getString("Title");
            String uid = data.getString("Uid");
            Long total = data.getLong("TotalSongs");
            int likes = data.getInt("Likes");
            Long totalDuration = data.getLong("TotalDuration");
            String lastModification = "";
            String image = data.getString("Image");
            long views = data.getLong("Views");
            Category.GetCategoryByUid(data.getString("CategoryUid"));
            SystemPlayList systemPlayList = new SystemPlayList(name, uid, lastModification, likes, views, image, "", totalDuration, total);

            PlayList playList = new PlayList();
            playList.setName(name);
            playList.setLastModified(lastModification);
            playList.setPosition(position);
            playList.setUid(uid);
            playList.setStatus(Enums.EntityStatus.NEW);
            playList.setType(Enums.PlaylistType.SYSTEM);
            systemPlayList.setPlayList(playList);
            return systemPlayList;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Elements that the single-item overload cannot read appear as null entries, and positions
     * follow the array index starting at 1.
     */
    public static List<SystemPlayList> ParseSystemSearchPlaylist(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return new ArrayList<>();
        }
        List<SystemPlayList> systemPlayLists = new ArrayList<>();
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                systemPlayLists.add(ParseSystemSearchPlaylist(jsonArray.getJSONObject(i), i + 1));
            }
        }
        return systemPlayLists;
    }
}
