/*
 * Sugar ORM record with the same shape as the device record: a uid that starts as an empty string
 * and a last-modification string, both persisted as columns and reachable by public fields or
 * getters and setters.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

public class ApiUserEntity extends SugarRecord {
    public String uid = "";
    public String lastModification;

    public ApiUserEntity() {
    }

    public ApiUserEntity(String uid, String lastModification) {
        this.uid = uid;
        this.lastModification = lastModification;
    }

    public String getLastModification() {
        return lastModification;
    }

    public String getUid() {
        return uid;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
