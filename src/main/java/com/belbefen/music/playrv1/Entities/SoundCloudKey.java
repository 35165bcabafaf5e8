package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

// Database table holding the SoundCloud keys
public class SoundCloudKey extends SugarRecord {

    public String soundCloudKey;

    public int keyIndex;


    public SoundCloudKey() {
    }


    public SoundCloudKey(String soundCloudKey, int key_index ) {
        this.soundCloudKey = soundCloudKey;
        this.keyIndex = key_index;
    }



    /**
     * Returns the first row whose KEY_INDEX equals keyIndex, or null. The int is written straight
     * into the query, so no quoting is needed.
     */
    public static SoundCloudKey FindByIndex(int keyIndex) {
        List<SoundCloudKey> keys = find(SoundCloudKey.class, String.format("KEY_INDEX = %s", String.valueOf(keyIndex)));
        SoundCloudKey key = null;

        if (keys.size() > 0)
            key = keys.get(0);

        return key;

    }

    public static List<SoundCloudKey> GetAllKeys() {
        List<SoundCloudKey> keys = new ArrayList<>();

        keys = listAll(SoundCloudKey.class);
        return keys;
    }

    public static Long GetTotal() {
        // Null selection and arguments count every row.
        long count = count(SoundCloudKey.class, null, null);
        return count;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int id) {
        this.keyIndex = id;
    }

    public String getSoundCloudKey() {
        return soundCloudKey;
    }

    public void setSoundCloudKey(String soundCloudKye) {
        this.soundCloudKey = soundCloudKye;
    }

}
