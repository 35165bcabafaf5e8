/*
 * Sugar ORM record for one playlist category, plus the static queries and the sync that fill it
 * with system playlists. Categories reach playlists only through CategoryPlaylist rows keyed by
 * uid, so reading a category's playlists takes two steps: collect the link uids, then select
 * SystemPlayList rows whose UID is in that set. When fewer playlists are stored than the
 * category's total, getAllPlaylists runs the loadSystemPlaylists runnable on a worker thread,
 * waits for it and reads the database again. getName turns known raw server names into localized
 * strings while the stored name column keeps the raw value.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Comparators.SystemPlaylistComparatorByTopViewed;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends SugarRecord {
    public String uid;
    public String name;
    public String path;
    /**
     * Expected number of playlists in this category; getAllPlaylists compares the stored count
     * against it to decide whether to fetch, then overwrites it with the count it ends up with.
     */
    public int total;
    public String lastModification;
    /**
     * Stored and queried through its string form, as GetCategories binds String.valueOf(type).
     */
    public Enums.DataResourceType type;
    public String image;
    public Long id;


    public Category() {
    }

    public Category(String uid, String name, String path, String lastModification, Enums.DataResourceType type, String image) {
        this.uid = uid;
        this.name = name;
        this.path = path;
        this.lastModification = lastModification;
        this.type = type;
        this.image = image;
    }

    /**
     * Returns every category of the given type, sorted by the raw NAME column rather than by the
     * localized text that getName returns.
     */
    public static List<Category> GetCategories(Enums.DataResourceType type) {
        String query = "TYPE == ? order by NAME";

        return find(Category.class, query, String.valueOf(type));
    }

    /**
     * Treats uid as unique: only the first matching row is returned, and null when none matches.
     */
    public static Category GetCategoryByUid(String uid) {
        String query = "UID == ?";

        List<Category> categories = find(Category.class, query, String.valueOf(uid));

        if (categories != null && categories.size() > 0) {
            return categories.get(0);
        }

        return null;
    }

    /**
     * Takes the first TRENDING category in name order, so if several exist the alphabetically
     * first raw name wins; null when there is none.
     */
    public static Category GetTrendingCategory() {
        List<Category> trendingCategories = GetCategories(Enums.DataResourceType.TRENDING);

        if (trendingCategories != null && trendingCategories.size() > 0) {
            return trendingCategories.get(0);
        }

        return null;
    }

    /**
     * Null when no trending category is stored, otherwise that category's uid.
     */
    public static String GetTrendingCategoryUID() {
        Category trendingCategory = GetTrendingCategory();

        if (trendingCategory != null) {
            return trendingCategory.getUid();
        }

        return null;
    }

    /**
     * Matches the raw stored name, so a localized string from getName finds nothing unless it
     * equals the raw value; returns the first match or null.
     */
    public static Category SearchByName(String name) {
        String query = "name = ?";
        List<Category> categories = find(Category.class, query, String.valueOf(name));

        if (categories.size() > 0) {
            return categories.get(0);
        }

        return null;
    }

    /**
     * Takes the type as a string, which must equal the enum's stored string form; returns the
     * first match or null.
     */
    public static Category SearchByType(String type) {
        String query = "TYPE = ?";
        List<Category> categories = find(Category.class, query, String.valueOf(type));

        if (categories.size() > 0) {
            return categories.get(0);
        }

        return null;
    }

    /**
     * Deletes only this category's link rows, one delete per row; the SystemPlayList rows they
     * point at stay in the database.
     */
    public void DeleteCategoryPlaylistsData() {
        List<CategoryPlaylist> categoryPlaylists = GetAllCategoryPlaylists();

        for (CategoryPlaylist categoryPlaylist : categoryPlaylists) {
            categoryPlaylist.delete();
        }
    }

    public List<CategoryPlaylist> GetAllCategoryPlaylists() {
        String query = "CATEGORY_UID = ?";

        return find(CategoryPlaylist.class, query, String.valueOf(getUid()));
    }

    /**
     * Reads this category's playlists in two queries: the link rows give the playlist uids, then
     * one SELECT with a placeholder per uid returns the SystemPlayList rows, ordered by name for a
     * trending category and by the column DataHolder supplies otherwise.
     */
    public List<SystemPlayList> GetAllSystemPlaylistsFromDb() {
        String orderByColumn = "";

        if (this.getType() == Enums.DataResourceType.TRENDING) {
            orderByColumn = "NAME";
        } else {
            orderByColumn = DataHolder.getSystemPlaylistsOrderByString();
        }

        String orderByDirection = "ASC";

        if (orderByColumn == "NAME") {
            orderByDirection = "ASC";
        } else {
            orderByDirection = "DESC";
        }

        List<CategoryPlaylist> categoryPlaylists = GetAllCategoryPlaylists();

        // The uid list and the placeholder list grow together, so the nth ? binds to the nth uid;
        // three links give the clause UID in (?,?,?).
        List<String> categoryPlaylistUids = new ArrayList<>();
        List<String> categoryPlaylistPlaceholders = new ArrayList<>();

        for (CategoryPlaylist categoryPlaylist : categoryPlaylists) {
            categoryPlaylistUids.add(String.valueOf(categoryPlaylist.getPlaylistUid()));
            categoryPlaylistPlaceholders.add("?");
        }

        String joinedCategoryPlaylistPlaceholders = Utils.strJoin(categoryPlaylistPlaceholders, ",");

        // The order column and direction are formatted into the SQL text because placeholders bind
        // only values; the uids are passed as bound arguments.
        return find(SystemPlayList.class, String.format("UID in (%s) ORDER BY %s %s", joinedCategoryPlaylistPlaceholders, orderByColumn, orderByDirection), categoryPlaylistUids.toArray(new String[0]));
    }

    /**
     * Re-sorts the stored playlists with the top-viewed comparator and returns the first,
     * discarding the query's order; null when the category has none.
     */
    public SystemPlayList GetTopViewedPlaylist() {
        List<SystemPlayList> playList = GetAllSystemPlaylistsFromDb();

        if (playList != null && playList.size() > 0) {
            Collections.sort(playList, new SystemPlaylistComparatorByTopViewed());

            return playList.get(0);
        }

        return null;
    }

    /**
     * Returns the stored playlists, syncing from the server first when none are stored or fewer
     * than total. Example: total 20 with 12 stored rows triggers the sync and a second read; if
     * the server then yields 15, total becomes 15 and is saved, so the next call does not fetch
     * again.
     */
    public List<SystemPlayList> getAllPlaylists(final Context context) {
        List<SystemPlayList> systemPlayListsList = GetAllSystemPlaylistsFromDb();

        if (systemPlayListsList.size() == 0 || systemPlayListsList.size() < getTotal()) {
            try {
                // The sync runs on its own thread because it makes a network call, but join blocks
                // the calling thread until it finishes, so this method is still synchronous for
                // its caller.
                Thread loadSystemPlaylistsThread = new Thread(loadSystemPlaylists);
                loadSystemPlaylistsThread.start();
                loadSystemPlaylistsThread.join();

                systemPlayListsList = GetAllSystemPlaylistsFromDb();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An empty result leaves total and the stored category row untouched.
        if (systemPlayListsList.size() > 0) {
            this.setTotal(systemPlayListsList.size());
            this.save();
        }

        return systemPlayListsList;
    }

    /**
     * Marked Ignore so Sugar does not treat the runnable as a column. It fetches this category's
     * path, parses the Playlists array and reconciles it with the database: new playlists are
     * queued together with their PlayList, stored ones whose last-modified value differs get their
     * fields copied, are saved and lose their stored songs, and unchanged ones are left alone.
     */
    @com.orm.dsl.Ignore
    public Runnable loadSystemPlaylists = new Runnable() {
        public void run() {
            try {
                String path = getPath();

                String restResponse = RequestMaker.makeServiceCall(path, Enums.Verbs.GET, null, DataHolder.getAppContext());

                JSONObject jsonResponse = new JSONObject(restResponse);

                // A response without a Playlists array throws JSONException here, which ends the
                // sync before anything is written.
                List<SystemPlayList> systemPlayListsList = ApiParser.ParseSystemPlaylists(jsonResponse.getJSONArray("Playlists"));

                // Loads in one pass the stored rows matching the parsed playlists, so the loop
                // below looks them up in memory instead of querying once per playlist.
                List<SystemPlayList> systemPlayListsListFromDB = SystemPlayList.FindAllExistingPlaylists(systemPlayListsList);

                List<CategoryPlaylist> categoryPlaylistsFromDB = GetAllCategoryPlaylists();

                List<CategoryPlaylist> categoryPlaylistsToSave = new ArrayList<CategoryPlaylist>();

                List<SystemPlayList> systemPlayListToSave = new ArrayList<>();

                List<PlayList> playListsToSave = new ArrayList<>();

                for (SystemPlayList systemPlayList : systemPlayListsList) {
                    SystemPlayList existingInDBSystemPlayList = systemPlayList.FindOnList(systemPlayListsListFromDB);

                    if (existingInDBSystemPlayList == null) {
                        systemPlayListToSave.add(systemPlayList);
                        playListsToSave.add(systemPlayList.getPlayList());
                    } else {
                        // Last-modified strings are compared exactly; any difference, not only a
                        // newer value, counts as a change.
                        if (systemPlayList.getLastModified().equals(existingInDBSystemPlayList.getLastModified()) == false) {
                            existingInDBSystemPlayList.setTotalDuration(systemPlayList.getTotalDuration());
                            existingInDBSystemPlayList.setTotalSongs(systemPlayList.getTotalSongs());
                            existingInDBSystemPlayList.setName(systemPlayList.getName());
                            existingInDBSystemPlayList.setNumberOfViews(systemPlayList.getNumberOfViews());
                            existingInDBSystemPlayList.setLastModified(systemPlayList.getLastModified());
                            existingInDBSystemPlayList.setImage(systemPlayList.getImage());
                            existingInDBSystemPlayList.setLikesCounter(systemPlayList.getLikesCounter());
                            existingInDBSystemPlayList.save();

                            // The songs are deleted after the updated row has been saved.
                            existingInDBSystemPlayList.DeleteAllSongs();
                        }
                    }

                    // A link is built for every parsed playlist, new or existing, and queued only
                    // if the same category and playlist uid pair is not already stored, so
                    // repeated syncs do not duplicate links.
                    CategoryPlaylist categoryPlaylist = new CategoryPlaylist();
                    categoryPlaylist.setPlaylistUid(systemPlayList.getUid());
                    categoryPlaylist.setCategoryUid(getUid());

                    if (categoryPlaylist.IsContainsOn(categoryPlaylistsFromDB) == false) {
                        categoryPlaylistsToSave.add(categoryPlaylist);
                    }
                }

                // Each batch is saved in its own transaction: playlists, then their PlayList
                // records, then the links. Updates to existing playlists were already saved inside
                // the loop, so a failure during the loop keeps those updates but saves none of the
                // batches.
                if (systemPlayListToSave.size() > 0) {
                    SugarRecord.saveInTx(systemPlayListToSave);
                }

                if (playListsToSave.size() > 0) {
                    SugarRecord.saveInTx(playListsToSave);
                }

                if (categoryPlaylistsToSave.size() > 0) {
                    SugarRecord.saveInTx(categoryPlaylistsToSave);
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public String getImage() {
        return image;
    }

    public String getLastModification() {
        // Strips every character except digits, minus signs and question marks, so a raw value
        // such as ab-12?c3 comes back as -12?3; the stored field keeps the raw text.
        return lastModification.replaceAll("[^-?0-9]+", "");
    }

    public String getName() {
        // Replaces a null name with an empty string in the field itself, so a later save stores an
        // empty name.
        if (name == null) {
            name = "";
        }

        // Each known raw name is swapped for a localized string read through DataHolder's app
        // context; any other name, including the empty one, is returned as stored.
        switch (name) {
            case "Top playlists":
                return DataHolder.getAppContext().getString(R.string.MainPage_FindMusic);

            case "Pop":
                return DataHolder.getAppContext().getString(R.string.Genre_Pop);

            case "Rock":
                return DataHolder.getAppContext().getString(R.string.Genre_Rock);

            case "Hip-Hop/Rap":
                return DataHolder.getAppContext().getString(R.string.Genre_HipHop_Rap);

            case "R&B":
                return DataHolder.getAppContext().getString(R.string.Genre_RandB);

            case "Reggae":
                return DataHolder.getAppContext().getString(R.string.Genre_Reggae);

            case "Blues":
                return DataHolder.getAppContext().getString(R.string.Genre_Blues);

            case "Country":
                return DataHolder.getAppContext().getString(R.string.Genre_Country);

            case "Jazz":
                return DataHolder.getAppContext().getString(R.string.Genre_Jazz);

            case "Soul":
                return DataHolder.getAppContext().getString(R.string.Genre_Soul);

            case "Compilation":
                return DataHolder.getAppContext().getString(R.string.Genre_Compilation);

            case "Alternative":
                return DataHolder.getAppContext().getString(R.string.Genre_Alternative);

            case "Disco":
                return DataHolder.getAppContext().getString(R.string.Genre_Disco);

            case "Folk":
                return DataHolder.getAppContext().getString(R.string.Genre_Folk);
            case "Electronica":
                return DataHolder.getAppContext().getString(R.string.Genre_Electronica);

                case "Punk":
                return DataHolder.getAppContext().getString(R.string.Genre_Punk);

            case "World":
                return DataHolder.getAppContext().getString(R.string.Genre_World);

            case "Latin":
                return DataHolder.getAppContext().getString(R.string.Genre_Latin);

            case "Soundtrack":
                return DataHolder.getAppContext().getString(R.string.Genre_Soundtrack);

            case "Classical":
                return DataHolder.getAppContext().getString(R.string.Genre_Classical);

            case "Techno":
                return DataHolder.getAppContext().getString(R.string.Genre_Techno);

            case "Dance":
                return DataHolder.getAppContext().getString(R.string.Genre_Dance);

            case "Global Charts":
                return DataHolder.getAppContext().getString(R.string.Genre_GlobalCharts);

            case "House":
                return DataHolder.getAppContext().getString(R.string.Genre_House);

            case "Hard Rock/Metal":
                return DataHolder.getAppContext().getString(R.string.Genre_HardRock_Metal);

            case "Comedy":
                return DataHolder.getAppContext().getString(R.string.Genre_Comedy);

            case "Chillout":
                return DataHolder.getAppContext().getString(R.string.Mood_Chillout);

            case "Cool":
                return DataHolder.getAppContext().getString(R.string.Mood_Cool);

            case "Dark":
                return DataHolder.getAppContext().getString(R.string.Mood_Dark);

            case "Angry":
                return DataHolder.getAppContext().getString(R.string.Mood_Angry);

            case "Dramatic":
                return DataHolder.getAppContext().getString(R.string.Mood_Dramatic);

            case "Energetic":
                return DataHolder.getAppContext().getString(R.string.Mood_Energetic);

            case "Funny":
                return DataHolder.getAppContext().getString(R.string.Mood_Funny);

            case "Groovy":
                return DataHolder.getAppContext().getString(R.string.Mood_Groovy);

            case "Happy":
                return DataHolder.getAppContext().getString(R.string.Mood_Happy);

            case "Intimate":
                return DataHolder.getAppContext().getString(R.string.Mood_Intimate);

            case "Futuristic":
                return DataHolder.getAppContext().getString(R.string.Mood_Futuristic);

            case "Party":
                return DataHolder.getAppContext().getString(R.string.Mood_Party);

            default:
                return name;
        }
    }

    public String getPath() {
        return path;
    }

    public int getTotal() {
        return total;
    }

    public Enums.DataResourceType getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setType(Enums.DataResourceType type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
