/*
 * Keeps SoundCloud key strings in a Sugar ORM table, each tagged with an integer keyIndex, and
 * reads them back by index, all together, or as a count.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import java.util.List;

// Database table holding the SoundCloud keys
public class SoundCloudKey extends SugarRecord {

    public String soundCloudKey;

    public int keyIndex;


    public SoundCloudKey() {
    }


    public SoundCloudKey(String soundCloudKey, int keyIndex ) {
        this.soundCloudKey = soundCloudKey;
        this.keyIndex = keyIndex;
    }



    /**
     * The index is formatted straight into the SQL text. With duplicate indexes only the first
     * returned row is used, and null means no key has that index.
     */
    public static SoundCloudKey FindByIndex(int keyIndex) {
        List<SoundCloudKey> keys = find(SoundCloudKey.class, String.format("KEY_INDEX = %s", String.valueOf(keyIndex)));
        SoundCloudKey key = null;

        if (keys.size() > 0)
            key = keys.get(0);

        return key;

    }

    public static List<SoundCloudKey> GetAllKeys() {
        return listAll(SoundCloudKey.class);
    }

    /**
     * A null clause and null arguments count every row.
     */
    public static Long GetTotal() {
        return count(SoundCloudKey.class, null, null);
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public String getSoundCloudKey() {
        return soundCloudKey;
    }

    public void setSoundCloudKey(String soundCloudKey) {
        this.soundCloudKey = soundCloudKey;
    }

}
