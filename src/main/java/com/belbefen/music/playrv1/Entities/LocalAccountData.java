/*
 * Keeps the signed-in account's data as one JSON string in private shared preferences. get and
 * save are the way in and out: save serializes the whole object with Gson under a single key, and
 * get parses it back, falling back to an empty instance when nothing usable is stored. Fields
 * start as null, so an empty instance means no account data.
 */
package com.belbefen.music.playrv1.Entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;

import com.belbefen.music.playrv1.Common.Enums;

public class LocalAccountData {
    public Enums.AccountType type = null;
    public String token = null;
    public String localToken = null;
    public String refreshToken = null;
    public String email = null;
    public String password = null;
    public String name = null;
    public String avatar = null;

    public LocalAccountData() {
    }

    public LocalAccountData(String token, Enums.AccountType type) {
        setToken(token);
        setType(type);
    }

    public String getAvatar() {
        return avatar;
    }

    public String getEmail() {
        return email;
    }

    public String getLocalToken() {
        return localToken;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getToken() {
        return token;
    }

    public Enums.AccountType getType() {
        return type;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLocalToken(String localToken) {
        this.localToken = localToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(Enums.AccountType type) {
        this.type = type;
    }


    /**
     * Never returns null: a null context, a missing or empty string, or a parse that yields null
     * each give a fresh object with every field null.
     */
    public static LocalAccountData get(Context context) {
        if (context == null)
            return new LocalAccountData();

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        String jsonStr = prefs.getString("UserAccountData", null);

        if (jsonStr == null || jsonStr.isEmpty())
            return new LocalAccountData();

        LocalAccountData accountData = new GsonBuilder().create().fromJson(jsonStr, LocalAccountData.class);

        if (accountData == null)
            return new LocalAccountData();

        return accountData;
    }

    /**
     * Overwrites the whole stored record on each call, so changes should be made on a loaded copy
     * to keep the other fields; a null context skips the write silently. Gson leaves null fields
     * out of the JSON by default.
     */
    public static void save(Context context, LocalAccountData accountData) {
        if (context == null)
            return;

        String json = new GsonBuilder().create().toJson(accountData);

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UserAccountData", json);
        // commit writes synchronously, blocking until the preferences file is written.
        editor.commit();
    }
}
