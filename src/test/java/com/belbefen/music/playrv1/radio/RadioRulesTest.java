/*
 * Checks the rules behind the radio jobs, mostly through static entry points rather than screens:
 * PLS parsing, reading the title on air through MetaDataRunnable, how StartPlayStationRunnable
 * picks a stream, the trending and subgenre orders, and how station search merges its hits.
 * Stations are stored and read back through ShoutcastStation's static lookups, and the current
 * playlist is read from DataHolder. A station saved or played early in a test is therefore what
 * its later assertions see.
 */
package com.belbefen.music.playrv1.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.PlsParser;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.Entities.ShoutcastGenreStation;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv1.Runnable.MetaDataCallbackRunnable;
import com.belbefen.music.playrv1.Runnable.MetaDataRunnable;
import com.belbefen.music.playrv1.Runnable.StartPlayStationRunnable;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the radio jobs rest on: PLS files, ICY titles, how a station's stream is found, order and search merging. */
public class RadioRulesTest extends AppTest {

    /**
     * Builds a station with a fixed media type and fixed numeric fields, so each test sets only
     * the values its rule depends on. Callers call save() themselves wherever a lookup must find
     * the station. The sources argument may hold several URLs separated by commas.
     */
    static ShoutcastStation station(long shoutcastId, String uid, String name, long likes, long views, String modified, String sources) {
        return new ShoutcastStation(name, "audio/wav", shoutcastId, 128, 10, uid, modified, likes, views, sources);
    }

    /**
     * Reduces results to names so that order can be checked with one assertEquals.
     */
    static List<String> names(List<ShoutcastStation> stations) {
        List<String> out = new ArrayList<>();
        for (ShoutcastStation s : stations) out.add(s.getName());
        return out;
    }

    @Test
    public void plsGivesTheFirstThreeStreamUrlsFromTheirHttpOn() throws Exception {
        // The playlist is written to a temp file and handed over as a file URI string, the form
        // the parser's constructor takes.
        File pls = File.createTempFile("station", ".pls");
        // The file has four File entries; the second has spaces around its value and other keys in
        // between. The expected list keeps only the first three, trimmed, and takes both http and
        // https.
        Files.writeString(pls.toPath(), "[playlist]\nNumberOfEntries=4\nFile1=http://a.example/1\nTitle1=(#1 - 1/0) One\n"
                + "  File2= http://a.example:8000/2  \nLength2=-1\nFile3=https://a.example/3\nFile4=http://a.example/4\nVersion=2\n");
        assertEquals(Arrays.asList("http://a.example/1", "http://a.example:8000/2", "https://a.example/3"),
                new PlsParser(pls.toURI().toString()).getUrls());
    }

    @Test
    public void icyMetadataGivesTheTitleOnAirOrNothing() {
        // A one-element array lets the anonymous callback store a result. Since run() is called
        // directly, the callback must have fired by the time run returns.
        String[] seen = new String[1];
        ShoutcastStation ambient = station(990005, "U-5", "Ambient Drift", 0, 0, "", "http://yp.shoutcast.com/stream/990005,http://other.example/");
        new MetaDataRunnable(ambient, 3, new MetaDataCallbackRunnable() {
            @Override
            public void run() {
                // Records the position with the title, so the assertion also proves the 3 given to
                // the runnable reaches the callback unchanged.
                seen[0] = this.title + "@" + position;
            }
        }).run();
        // The served stream's title changes over time, so any of three titles is accepted; the
        // message shows the actual one if the check fails.
        assertTrue(seen[0], Arrays.asList("Coral Static - Slow Tide@3", "Neon Harbor - Afterglow@3", "Coral Static - Drift@3").contains(seen[0]));
        // The text before '@' is the title, and it must also have been stored as the station's
        // currently played value.
        assertEquals(seen[0].substring(0, seen[0].indexOf('@')), ambient.getCurrentlyPlayed());

        // A stream without ICY metadata gives an empty title; one that cannot be read, no callback at all.
        ShoutcastStation plain = station(1, "U-P", "Plain", 0, 0, "", "https://apiv1.musicapi.example/images/station-1.png");
        // Set to "old" beforehand, so the empty result below proves the runnable overwrote it.
        plain.setCurrentlyPlayed("old");
        new MetaDataRunnable(plain, 0, new MetaDataCallbackRunnable() {
            @Override
            public void run() {
                seen[0] = this.title;
            }
        }).run();
        assertEquals("", seen[0]);
        assertEquals("", plain.getCurrentlyPlayed());

        ShoutcastStation gone = station(1, "U-G", "Gone", 0, 0, "", "http://yp.shoutcast.com/stream/1");
        // This time "old" must survive: an unreadable stream leaves the station as it was, and the
        // callback fails the test if it is ever called.
        gone.setCurrentlyPlayed("old");
        new MetaDataRunnable(gone, 0, new MetaDataCallbackRunnable() {
            @Override
            public void run() {
                throw new AssertionError("no title from a missing stream");
            }
        }).run();
        assertEquals("old", gone.getCurrentlyPlayed());
    }

    @Test
    public void aStationsStreamComesFromItsSourcesThePlsOrGetStreamUrl() {
        // Empty sources force a lookup. Afterwards the station must be stored with the stream
        // found, and DataHolder's playlist must be named from the genre text with a capital first
        // letter, so "top 40" becomes "Top 40".
        new StartPlayStationRunnable(station(990001, "U-1", "Lantern FM", 1, 1, "", ""), "top 40", app(), null).run();
        assertEquals("http://yp.shoutcast.com/stream/990001", ShoutcastStation.GetStationByUid("U-1").getSources());
        PlayListData list = DataHolder.getPlayListData();
        assertEquals("Top 40", list.getName());
        assertEquals("http://yp.shoutcast.com/stream/990001", ((Song) list.getTracks().get(0)).getPath());

        // No PLS for this one: GetStreamUrl names the stream.
        new StartPlayStationRunnable(station(990004, "U-4", "Smooth Alder Jazz", 1, 1, "", ""), "jazz", app(), null).run();
        assertEquals("http://yp.shoutcast.com/stream/990004", ShoutcastStation.GetStationByUid("U-4").getSources());

        // Stored sources are used as they are, each one a song of the list.
        ShoutcastStation stored = ShoutcastStation.GetStationByUid("U-1");
        // The stored row gets two sources. Playing the same uid again, even with empty sources,
        // must use them, with the second source as the list's second track.
        stored.setSources("http://a.example/1,http://a.example/2");
        stored.save();
        new StartPlayStationRunnable(station(990001, "U-1", "Lantern FM", 1, 1, "", ""), "top 40", app(), null).run();
        list = DataHolder.getPlayListData();
        assertEquals("http://a.example/2", ((Song) list.getTracks().get(1)).getPath());

        // Neither a PLS nor a stream URL: the empty answer is no stream, nothing is saved or played.
        new StartPlayStationRunnable(station(1, "U-X", "Gone", 1, 1, "", ""), "gone", app(), null).run();
        // Nothing is stored under U-X. The playlist is still the very same object as before, so a
        // failed lookup replaces nothing.
        assertNull(ShoutcastStation.GetStationByUid("U-X"));
        assertSame(list, DataHolder.getPlayListData());
    }

    @Test
    public void trendingStationsAreNewestFirstAndQuickPlayPicksTheTopSubgenre() {
        // Newest modified time first gives Alpha, Beta, Gamma. Likes would give Beta, Gamma, Alpha
        // and views Alpha, Gamma, Beta, so the expected list matches only an order by modified
        // time.
        List<ShoutcastStation> stations = Arrays.asList(
                station(11, "T-1", "Beta", 5, 1, "2024-01-02T00:00:00", ""),
                station(12, "T-2", "Alpha", 1, 9, "2024-01-03T00:00:00", ""),
                station(13, "T-3", "Gamma", 3, 5, "2024-01-01T00:00:00", ""));
        for (ShoutcastStation s : stations) {
            s.save();
            // Each station is linked to genre G-T so the lookup by genre uid can find it.
            new ShoutcastGenreStation(s.getUid(), "G-T").save();
        }
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(ShoutcastStation.GetStationsByGenreUid("G-T", true)));

        // Each row is uid, name, likes and views. Sub Two has the most likes (7) and Sub One the
        // most views (40), so the two picks must differ.
        for (Object[] g : new Object[][]{{"S-1", "Sub One", 2L, 40L}, {"S-2", "Sub Two", 7L, 10L}, {"S-3", "Sub Three", 4L, 20L}}) {
            ShoutCastGenre sub = new ShoutCastGenre((String) g[1], "G-TOP", 1L, (String) g[0], "");
            sub.setTotalLikes((Long) g[2]);
            sub.setViews((Long) g[3]);
            sub.save();
        }
        // Top is built but never saved. Its uid G-TOP is the value each subgenre above got as its
        // second argument.
        ShoutCastGenre top = new ShoutCastGenre("Top", "", 1L, "G-TOP", "");
        assertEquals("Sub Two", top.GetSubGenreWithTopLikedStation().getName());
        assertEquals("Sub One", top.GetSubGenreWithTopViewedStation().getName());
        // A genre with no subgenres gives null.
        assertNull(new ShoutCastGenre("Empty", "", 2L, "G-EMPTY", "").GetSubGenreWithTopLikedStation());
    }

    @Test
    public void stationSearchTakesEachStationOnceDirectoryFirstAndStoredCopiesOverIt() {
        // Sets the directory key before searching.
        DataHolder.SetShoutCastKey("sc-directory-key", app());
        List<ShoutcastStation> found = RadioStationsFragment.LoadStationsBySearch("alder", app());
        assertEquals(Arrays.asList("Smooth Alder Jazz"), names(found));
        // The directory's hit: no stream yet, but what is on air.
        assertEquals("", found.get(0).getSources());
        assertFalse(found.get(0).getCurrentlyPlayed().isEmpty());

        // A stored copy with the same numeric id 990004 but another uid and sources. Search must
        // return only this row once, still with a title on air.
        station(990004, "STORED", "Smooth Alder Jazz", 1, 1, "", "http://stored.example/").save();
        found = RadioStationsFragment.LoadStationsBySearch("jazz", app());
        assertEquals(1, found.size());
        assertEquals("STORED", found.get(0).getUid());
        assertFalse(found.get(0).getCurrentlyPlayed().isEmpty());
        // An empty term returns an empty list.
        assertTrue(RadioStationsFragment.LoadStationsBySearch("", app()).isEmpty());
    }
}
