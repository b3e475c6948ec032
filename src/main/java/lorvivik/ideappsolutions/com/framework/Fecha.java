/*
 * Date and time helpers that split a millisecond difference into days, hours and minutes and word
 * it, format instants with fixed SimpleDateFormat patterns, and parse ISO-style text back into
 * Date. Every formatter comes from newDateFormatter. It applies the timezone id unless
 * StringUtils.isNullOrEmpty flags it, and otherwise keeps the device default zone. The
 * long-millisecond overloads convert through dateFromMilliseconds and delegate to the Date
 * versions. The parsers swallow every exception and return null, so callers must null-check.
 */
package lorvivik.ideappsolutions.com.framework;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import lorvivik.ideappsolutions.com.R;
import lorvivik.ideappsolutions.com.infrastructure.App;

public class Fecha {

    /**
     * Duration split into whole days, hours below 24 and minutes below 60; for a negative
     * difference toInterval leaves every field zero or negative.
     */
    public static class Interval {
        public long days;
        public long hours;
        public long minutes;

        /**
         * True when any field is below zero, that is when end came before start by at least a full
         * minute. A gap under a minute truncates to all zeros and counts as not expired.
         */
        public boolean hasExpired() {
            return this.days < 0 || this.hours < 0 || this.minutes < 0;
        }
    }

    /**
     * Builds the twelve month names from string resources in January-to-December order, so index i
     * matches Calendar.MONTH value i; a new array is returned on each call.
     */
    public static String[] nombresMeses(Resources resources) {

        // NO MODIFICAR - Calendar.MONTH empieza en cero
        String[] sourceMonthNames = {resources.getString(R.string.fecha_enero),
                resources.getString(R.string.fecha_febrero),
                resources.getString(R.string.fecha_marzo),
                resources.getString(R.string.fecha_abril),
                resources.getString(R.string.fecha_mayo),
                resources.getString(R.string.fecha_junio),
                resources.getString(R.string.fecha_julio),
                resources.getString(R.string.fecha_agosto),
                resources.getString(R.string.fecha_septiembre),
                resources.getString(R.string.fecha_octubre),
                resources.getString(R.string.fecha_noviembre),
                resources.getString(R.string.fecha_diciembre)};
        return sourceMonthNames;
    }

    public static Fecha.Interval toInterval(long endMillis, long startMillis) {
        // Worked example: a difference of 90,061,000 ms gives 1501 minutes, 25 hours and 1 day,
        // and the remainders below leave 1 hour and 1 minute. Seconds and milliseconds are dropped
        // by integer division, and Java truncates toward zero, so a negative difference yields
        // non-positive parts.
        long diff = endMillis - startMillis;
        long mins = diff / (1000 * 60);
        long hours = mins / 60;
        long days = hours / 24;

        // Remainders are taken only after days and hours are derived from the untrimmed totals, so
        // this order must stay.
        hours = hours % 24;
        mins = mins % 60;

        Fecha.Interval interval = new Fecha.Interval();
        interval.days = days;
        interval.hours = hours;
        interval.minutes = mins;

        return interval;
    }

    public static String toIntervalString(long endMillis, long startMillis) {

        Interval interval = toInterval(endMillis, startMillis);

        // Reports only the largest whole unit. 1 day 5 h gives days, and 0 days 3 h 40 m gives
        // hours. Anything under an hour, including negative intervals, falls through to minutes.
        if (interval.days >= 1)
            return Numero.format(interval.days) + " días";
        else if (interval.hours >= 1)
            return Numero.format(interval.hours) + " h";
        else
            return Numero.format(interval.minutes) + " m";
    }

    /**
     * Current wall-clock time minus the offset from App.getOffsetMillis; callers such as the temp
     * file naming in ImageUtils inherit that shift.
     */
    public static long systemTimeMillis() {
        long offset = App.getOffsetMillis();
        return System.currentTimeMillis() - offset;
    }

    public static long toMilliseconds(Date date) {
        return date.getTime();
    }

    public static Date dateFromMilliseconds(long milliseconds) {
        return new Date(milliseconds);
    }

    public static String toDayMonthString(long timeInMilliseconds, String timezoneStringId) {
        Date date = Fecha.dateFromMilliseconds(timeInMilliseconds);
        // MMM prints a month abbreviation in the default locale, since newDateFormatter passes no
        // Locale.
        SimpleDateFormat dayMonthFormatter = newDateFormatter("dd MMM", timezoneStringId);
        return dayMonthFormatter.format(date);
    }

    public static String toDateString(Date date, String timezoneStringId) {
        SimpleDateFormat dateFormatter = newDateFormatter("dd/MM/yyyy", timezoneStringId);
        return dateFormatter.format(date);
    }

    public static String toTimeString(Date date, String timezoneStringId) {
        SimpleDateFormat timeFormatter = newDateFormatter("HH:mm", timezoneStringId);
        return timeFormatter.format(date);
    }

    public static String toDateTimeString(Date date, String timezoneStringId) {
        // Two formatters with the same timezone produce the date and the time, joined by one
        // space, giving dd/MM/yyyy HH:mm.
        return Fecha.toDateString(date, timezoneStringId) + " " + Fecha.toTimeString(date, timezoneStringId);
    }

    public static String toTimeString(long timeInMilliseconds, String timezoneStringId) {
        Date date = Fecha.dateFromMilliseconds(timeInMilliseconds);
        return Fecha.toTimeString(date, timezoneStringId);
    }

    public static String toTimeMinSecString(long timeInMilliseconds, String timezoneStringId) {
        Date date = Fecha.dateFromMilliseconds(timeInMilliseconds);
        // Only the minute and second fields of the instant in the given zone are shown; hours are
        // dropped.
        SimpleDateFormat timeMinSecFormatter = newDateFormatter("mm:ss", timezoneStringId);
        return timeMinSecFormatter.format(date);
    }

    public static String toDateTimeMonth3String(long milliseconds, String timezoneStringId) {
        return toDateTimeMonth3String(milliseconds, true, timezoneStringId);
    }

    public static String toDateMonth3String(Date date, String timezoneStringId) {
        SimpleDateFormat dateFormatter = newDateFormatter("dd MMM yyyy", timezoneStringId);
        return dateFormatter.format(date);
    }

    public static String toDateTimeMonth3String(long milliseconds, boolean withYear, String timezoneStringId) {
        Date date = dateFromMilliseconds(milliseconds);
        return toDateTimeMonth3String(date, withYear, timezoneStringId);
    }

    public static String toDateTimeMonth3String(Date date, boolean withYear, String timezoneStringId) {
        String pattern = "dd MMM HH:mm";
        // withYear only chooses between two patterns; the time part is always 24-hour HH:mm.
        if (withYear) pattern = "dd MMM yyyy HH:mm";
        SimpleDateFormat dateTimeFormatter = newDateFormatter(pattern, timezoneStringId);
        return dateTimeFormatter.format(date);
    }

    public static String toDateISOString(long milliseconds, String timezoneStringId) {
        Date date = dateFromMilliseconds(milliseconds);
        SimpleDateFormat dateFormatter = newDateFormatter("yyyy-MM-dd", timezoneStringId);
        return dateFormatter.format(date);
    }

    public static String toDateTimeISOString(Date date, String timezoneStringId) {
        // Seconds are included by default through this overload.
        return toDateTimeISOString(date, timezoneStringId, true);
    }

    public static String toDateTimeISOString(Date date, String timezoneStringId, boolean withSeconds) {
        SimpleDateFormat formatter;
        if (withSeconds)
            formatter = newDateFormatter("yyyy-MM-dd HH:mm:ss", timezoneStringId);
        else
            formatter = newDateFormatter("yyyy-MM-dd HH:mm", timezoneStringId);
        return formatter.format(date);
    }

    public static String toSameDayDateTimeString(long milliseconds, String timezoneStringId) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(milliseconds);

        Calendar now = new GregorianCalendar();

        // The same-day test compares year, month and day fields of both calendars in the device
        // default zone. Today's instants print as HH:mm and others as dd/MM/yyyy.
        boolean isToday = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                calendar.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);

        if (isToday)
            return toTimeString(calendar.getTime(), timezoneStringId);
        else
            return toDateString(calendar.getTime(), timezoneStringId);
    }

    public static Date parseDateISOString(String dateISOString) {
        try {
            // Parsed in UTC, so a date-only string maps to midnight UTC of that day; malformed or
            // null text throws inside parse and comes back as null.
            SimpleDateFormat formatter = newDateFormatter("yyyy-MM-dd", "UTC");
            return formatter.parse(dateISOString);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date parseDateTimeISOString(String dateTimeISOString, String timezoneStringId) {
        try {
            // Expects a space between date and time, with whole seconds. DateFormat.parse reads a
            // leading match and does not fail on trailing text.
            SimpleDateFormat formatter = newDateFormatter("yyyy-MM-dd HH:mm:ss", timezoneStringId);
            return formatter.parse(dateTimeISOString);
        } catch (Exception e) {
            return null;
        }
    }

    public static Date parseDateTimeISOStringUTC(String dateTimeISOString) {
        try {
            // Instant.parse takes ISO-8601 instant text with a T separator and a zone such as Z,
            // unlike the space-separated pattern above. Any failure, including null input, returns
            // null.
            Instant instant = Instant.parse(dateTimeISOString);
            return Date.from(instant);
        } catch (Exception e) {
            return null;
        }
    }

    public static String intervalToDaysHoursDescription(Fecha.Interval interval) {
        // Examples: 1 day 0 h gives 1 día, 2 days 5 h gives 2 días y 5 h, and 0 days 0 h gives 0
        // h, since hours are forced when nothing else was written. Minutes are never shown, and
        // non-positive days add nothing.
        String result = "";

        if (interval.days == 1) result += "1 día";
        else if (interval.days > 1) result += String.format("%d días", interval.days);

        if (interval.hours > 0 || StringUtils.isNullOrEmpty(result)) {
            if (!StringUtils.isNullOrEmpty(result)) result += " y ";
            result += String.format("%d h", interval.hours);
        }

        return result;
    }

    // Private

    private static SimpleDateFormat newDateFormatter(String pattern, String timezoneStringId) {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared; pattern letters and month names use the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        if (!StringUtils.isNullOrEmpty(timezoneStringId))
            formatter.setTimeZone(java.util.TimeZone.getTimeZone(timezoneStringId));
        return formatter;
    }
}
