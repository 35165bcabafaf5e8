/*
 * Sugar ORM record holding one account's identifiers, its account type and a flat copy of account
 * settings (token, email, user id, full name, avatar URL) as string columns. Every field is public
 * and also reachable through plain getters and setters, so Sugar maps each one to a column and
 * callers fill the record field by field before saving it through the inherited SugarRecord
 * methods.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.Common.Enums;

public class ApiAccount extends SugarRecord {
    /**
     * Starts as an empty string in both constructors, so a freshly built record has a non-null uid
     * until a caller sets it otherwise.
     */
    public String uid = "";
    public String lastModification;
    public Enums.AccountType accountType;

    /**
     * The settings columns are initialised differently by the two constructors, so their empty
     * state can be either an empty string or null.
     */
    public String accountSettingsUid;
    public String accountSettingsLastModified;
    public String accountSettingsToken;
    public String accountSettingsEmail;
    public String accountSettingsUniqueUserId;
    public String accountSettingsFullname;
    public String accountSettingsAvatarUrl;

    /**
     * Used when Sugar loads rows; sets the settings uid and settings last-modified to empty
     * strings, while the other settings fields stay null.
     */
    public ApiAccount() {
        accountSettingsUid = "";
        accountSettingsLastModified = "";
    }

    /**
     * Leaves every accountSettings field null, including the two that the no-argument constructor
     * sets to empty strings, so code comparing them must handle both null and empty.
     */
    public ApiAccount(String uid, String lastModification, Enums.AccountType accountType) {
        this.uid = uid;
        this.lastModification = lastModification;
        this.accountType = accountType;
    }

    public String getAccountSettingsAvatarUrl() {
        return accountSettingsAvatarUrl;
    }

    public String getAccountSettingsEmail() {
        return accountSettingsEmail;
    }

    public String getAccountSettingsFullname() {
        return accountSettingsFullname;
    }

    public String getAccountSettingsLastModified() {
        return accountSettingsLastModified;
    }

    public String getAccountSettingsToken() {
        return accountSettingsToken;
    }

    public String getAccountSettingsUid() {
        return accountSettingsUid;
    }

    public String getAccountSettingsUniqueUserId() {
        return accountSettingsUniqueUserId;
    }

    public Enums.AccountType getAccountType() {
        return accountType;
    }

    public String getLastModification() {
        return lastModification;
    }

    public String getUid() {
        return uid;
    }

    public void setAccountSettingsAvatarUrl(String accountSettingsAvatarUrl) {
        this.accountSettingsAvatarUrl = accountSettingsAvatarUrl;
    }

    public void setAccountSettingsEmail(String accountSettingsEmail) {
        this.accountSettingsEmail = accountSettingsEmail;
    }

    public void setAccountSettingsFullname(String accountSettingsFullname) {
        this.accountSettingsFullname = accountSettingsFullname;
    }

    public void setAccountSettingsLastModified(String accountSettingsLastModified) {
        this.accountSettingsLastModified = accountSettingsLastModified;
    }

    public void setAccountSettingsToken(String accountSettingsToken) {
        this.accountSettingsToken = accountSettingsToken;
    }

    public void setAccountSettingsUid(String accountSettingsUid) {
        this.accountSettingsUid = accountSettingsUid;
    }

    public void setAccountSettingsUniqueUserId(String accountSettingsUniqueUserId) {
        this.accountSettingsUniqueUserId = accountSettingsUniqueUserId;
    }

    public void setAccountType(Enums.AccountType accountType) {
        this.accountType = accountType;
    }

    public void setLastModification(String lastModification) {
        this.lastModification = lastModification;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
