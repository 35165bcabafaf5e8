/*
 * Turns millisecond durations into text. ONE_SECOND through ONE_DAY are milliseconds per unit.
 * millisToLongDHMS writes at most two named units, and millisToNumbersStrung writes an H:MM:SS
 * clock form.
 */
package com.belbefen.music.playrv1.Common;

public class TimeUtils {
    public static final long ONE_SECOND = 1000;
    public static final long SECONDS = 60;

    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long MINUTES = 60;

    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long HOURS = 24;

    public static final long ONE_DAY = ONE_HOUR * 24;

    /**
     * converts time (in milliseconds) to a human-readable format with at most two units,
     * e.g. "1 Day, 2 Hours" or "5 Minutes, 3 Seconds"
     */
    public static String millisToLongDHMS(long duration) {
        // unitsWritten counts units of any kind, and output stops after two. For example,
        // 90061000 ms (1 d 1 h 1 min 1 s) gives "1 Day, 1 Hour", and 86430000 ms gives "1 Day, 30
        // Seconds".
        StringBuffer res = new StringBuffer();
        long temp = 0;
        // Anything under one second, including zero and negative values, returns "0 second".
        if (duration >= ONE_SECOND) {

            temp = duration / ONE_DAY;
            int unitsWritten = 0;

            if (temp > 0) {
                unitsWritten++;
                duration -= temp * ONE_DAY;
                // After the days, a separator is added only when at least a minute remains. A
                // remainder of seconds only gets its ", " later, at the check before the seconds.
                res.append(temp).append(" Day").append(temp > 1 ? "s" : "").append(duration >= ONE_MINUTE ? ", " : "");
            }

            temp = duration / ONE_HOUR;
            if (temp > 0) {
                unitsWritten++;
                duration -= temp * ONE_HOUR;
                res.append(temp).append(" Hour").append(temp > 1 ? "s" : "").append(duration >= ONE_MINUTE && unitsWritten < 2 ? ", " : "");
            }

            if (unitsWritten == 2) {
                return res.toString();
            }

            temp = duration / ONE_MINUTE;
            if (temp > 0) {
                unitsWritten++;
                duration -= temp * ONE_MINUTE;
                res.append(temp).append(" Minute").append(temp > 1 ? "s" : "");
            }

            if (unitsWritten == 2) {
                return res.toString();
            }

            // Adds the separator before the seconds when earlier units exist. For example, 3630000
            // ms writes "1 Hour" with no separator, then gets ", " here, then "30 Seconds".
            if (!res.toString().equals("") && duration >= ONE_SECOND) {
                res.append(", ");
            }

            // Milliseconds below a whole second are dropped.
            temp = duration / ONE_SECOND;
            if (temp > 0) {
                res.append(temp).append(" Second").append(temp > 1 ? "s" : "");
            }

            return res.toString();
        } else {
            return "0 second";
        }
    }

    /**
     * Always gives three colon-separated fields. Minutes and seconds are padded to two digits,
     * while hours are not padded: 3725000 ms gives "1:02:05", and 65000 ms gives "00:01:05"
     * because a duration under an hour gets the fixed "00:" field. Leftover milliseconds are
     * dropped.
     */
    public static String millisToNumbersStrung(long duration) {
        StringBuffer res = new StringBuffer();
        long temp = 0;
        if (duration >= ONE_HOUR) {
            temp = duration / ONE_HOUR;
            if (temp > 0) {
                duration -= temp * ONE_HOUR;
                res.append(temp + ":");
            }
        } else {
            res.append("00:");
        }

        if (duration >= ONE_MINUTE) {
            temp = duration / ONE_MINUTE;
            if (temp > 0) {
                duration -= temp * ONE_MINUTE;
                res.append((temp < 10 ? "0" + temp : temp) + ":");
            }
        } else {
            res.append("00:");
        }

        temp = duration / ONE_SECOND;
        if (temp > 0) {
            res.append(temp >= 10 ? temp : ("0" + temp));
        } else {
            res.append("00");
        }

        return res.toString();
    }
}
