/*
 * Keeps a search text with the time it was made or last refreshed by updateDate, and orders items
 * by that time, oldest first.
 */
package com.belbefen.music.playrv1.Entities;

import com.orm.SugarRecord;

import java.util.Calendar;
import java.util.Date;

public class SearchHistoryItem extends SugarRecord implements Comparable<SearchHistoryItem> {

    public Long id;
    public String text;
    public Date date;

    public SearchHistoryItem() {

    }

    public SearchHistoryItem(String text)
    {
        this.text = text;
        date = Calendar.getInstance().getTime();
    }

    @Override
    public int compareTo(SearchHistoryItem other) {
        // A null date on either item throws.
        return getDate().compareTo(other.getDate());
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public void updateDate(){
        date = Calendar.getInstance().getTime();
    }
}
