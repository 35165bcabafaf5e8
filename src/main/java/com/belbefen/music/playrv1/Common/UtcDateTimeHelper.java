package com.belbefen.music.playrv1.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The current UTC wall-clock time as a Date.
 */
public class UtcDateTimeHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Returns now, shifted so that a Calendar in the default time zone reads the UTC hour and
     * minute from it (the UTC time is formatted, then parsed back as local time). Returns null if
     * that text cannot be parsed back.
     */
    public static Date GetUTCdatetimeAsDate() {
        SimpleDateFormat utcFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcText = utcFormat.format(new Date());

        SimpleDateFormat localFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        try {
            return localFormat.parse(utcText);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
