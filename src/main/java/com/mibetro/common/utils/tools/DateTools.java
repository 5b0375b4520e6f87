/*
 * Static helpers that turn epoch-millisecond timestamps into display strings and do day-level
 * calendar arithmetic. All work runs in the default time zone through Calendar.getInstance. The
 * current time comes from CurrentTimeProvider.currentLocalTime in most places. getDatePart
 * truncates a time to local midnight and underpins getToday and the same-day test in
 * formatTimeInterval. Some formatters use Android DateFormat patterns with relative labels such as
 * Today or Tomorrow; others build MM/dd strings by hand with Locale.US padding.
 */
package com.mibetro.common.utils.tools;

import com.mibetro.common.CurrentTimeProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateTools {
    public static final int SECONDS_IN_MINUTE = 60;
    /**
     * Reuses 60, since an hour has as many minutes as a minute has seconds.
     */
    public static final int MINUTES_IN_HOUR = SECONDS_IN_MINUTE;
    public static final int HOURS_IN_DAY = 24;
    public static final int MILLISECONDS_IN_SECOND = 1000;
    public static final int MILLISECONDS_IN_MINUTE = MILLISECONDS_IN_SECOND * SECONDS_IN_MINUTE;
    /**
     * 1000 * 60 * 60 gives 3,600,000.
     */
    public static final int MILLISECONDS_IN_HOUR = MILLISECONDS_IN_MINUTE * MINUTES_IN_HOUR;
    private static final String TAG = "DateTools";

    private DateTools(){
    }

    public static long getToday() {
        // Midnight at the start of the current local day, as reported by CurrentTimeProvider.
        return getDatePart(CurrentTimeProvider.currentLocalTime());
    }

    public static String formatDate(long date) {
        // Zero is treated as no date and yields an empty string rather than the epoch.
        if(date == 0)
            return "";
        return (android.text.format.DateFormat.format("MM/dd/yyyy", date)).toString();
    }

    public static String formatDate(long date, boolean showYear) {
        if (date == 0)
            return "";

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        // MONTH is zero-based, hence the +1; month index 2 with day 7 builds 03/07.
        String result = String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1)
                + "/" + String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH));

        // Without showYear, the year is still appended when it differs from the current year, so
        // only dates in this year drop it.
        if (!showYear) {
            int year = cal.get(Calendar.YEAR);
            // Takes the current year from the device clock rather than CurrentTimeProvider.
            cal.setTime(new Date(System.currentTimeMillis()));
            int currentYear = cal.get(Calendar.YEAR);
            // Sets the calendar back to the input so the year appended below is the input's, not
            // the current one.
            cal.setTimeInMillis(date);

            if (currentYear != year) {
                result += "/" + String.format(Locale.US, "%04d", cal.get(Calendar.YEAR));
            }
        } else {
            result += "/" + String.format(Locale.US, "%04d", cal.get(Calendar.YEAR));
        }

        return result;
    }

    public static String formatTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // hh is the 12-hour clock padded to two digits, so 13:05 prints as 01:05 PM.
        return new SimpleDateFormat("hh:mm a", Locale.US).format(time);
    }

    public static String formatTimeInterval(long startTime, long endTime) {
        // Identical instants print once, a single calendar day shares one date with two times, and
        // different days print two full relative stamps.
        if (startTime == endTime) {
            return formatDateTime(startTime);
        } else if (getDatePart(startTime) == getDatePart(endTime)) {
            return formatDate(startTime) + " " + formatTime(startTime) + " - " + formatTime(endTime);
        } else {
            return formatDateTime(startTime) + " - " + formatDateTime(endTime);
        }
    }

    public static String formatTimeAMPM(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String result = "";

        // Calendar.HOUR runs 0 to 11, so 0 is shown as 12 for both midnight and noon.
        result += String.format(Locale.US,"%02d", cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
        result += ":";
        result += String.format(Locale.US,"%02d", cal.get(Calendar.MINUTE));
        result += " ";
        if (cal.get(Calendar.AM_PM) == Calendar.AM)
            result += "AM";
        else if (cal.get(Calendar.AM_PM) == Calendar.PM)
            result += "PM";

        return result;
    }

    public static String formatDateTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int timeYear = cal.get(Calendar.YEAR);
        int timeDay = cal.get(Calendar.DAY_OF_MONTH);
        int timeMonth = cal.get(Calendar.MONTH);

        // One calendar is reused: set to now, stepped back a day for yesterday, then forward two
        // for tomorrow, with add rolling over month and year boundaries.
        cal.setTimeInMillis(CurrentTimeProvider.currentLocalTime());
        int todayYear = cal.get(Calendar.YEAR);
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);
        int todayMonth = cal.get(Calendar.MONTH);

        cal.add(Calendar.DAY_OF_MONTH, -1);
        int yesterdayYear = cal.get(Calendar.YEAR);
        int yesterdayDay = cal.get(Calendar.DAY_OF_MONTH);
        int yesterdayMonth = cal.get(Calendar.MONTH);

        cal.add(Calendar.DAY_OF_MONTH, 2);
        int tomorrowYear = cal.get(Calendar.YEAR);
        int tomorrowDay = cal.get(Calendar.DAY_OF_MONTH);
        int tomorrowMonth = cal.get(Calendar.MONTH);

        // Today, yesterday and tomorrow are checked before the same-year fallback, which shows
        // month and day with no time.
        if ((timeYear == todayYear) && (timeMonth == todayMonth) && (timeDay == todayDay)) {
            // Text in single quotes is emitted literally.
            return (android.text.format.DateFormat.format("'Today' h:mm AA", time)).toString();
        } else if ((timeYear == yesterdayYear) && (timeMonth == yesterdayMonth)
                && (timeDay == yesterdayDay)) {
            return (android.text.format.DateFormat.format("'Yesterday' h:mm AA", time)).toString();
        } else if ((timeYear == tomorrowYear) && (timeMonth == tomorrowMonth)
                && (timeDay == tomorrowDay)) {
            return (android.text.format.DateFormat.format("'Tomorrow' h:mm AA", time)).toString();
        } else if (timeYear == todayYear) {
            return (android.text.format.DateFormat.format("MMM d", time)).toString();
        } else {
            return (android.text.format.DateFormat.format("MMM d, yyyy", time)).toString();
        }
    }

    /**
     * Works like formatDateTime but relative to baseTime instead of now, with no yesterday or
     * tomorrow labels. The same day shows only the time, the same year adds month and day, and any
     * other year adds the year too.
     */
    public static String formatDateTime_Notes(long time, long baseTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        int timeYear = cal.get(Calendar.YEAR);
        int timeDay = cal.get(Calendar.DAY_OF_MONTH);
        int timeMonth = cal.get(Calendar.MONTH);

        cal.setTimeInMillis(baseTime);
        int todayYear = cal.get(Calendar.YEAR);
        int todayDay = cal.get(Calendar.DAY_OF_MONTH);
        int todayMonth = cal.get(Calendar.MONTH);


        if ((timeYear == todayYear) && (timeMonth == todayMonth) && (timeDay == todayDay)) {
            return (android.text.format.DateFormat.format("h:mm AA", time)).toString();
        } else if (timeYear == todayYear) {
            return (android.text.format.DateFormat.format("MMM d h:mm AA", time)).toString();
        } else {
            return (android.text.format.DateFormat.format("MMM d yyyy, h:mm AA", time)).toString();
        }
    }

    public static String formatDateTimeAMPM(long time, boolean showYear) {
        // Zero means no date and yields an empty string.
        if (time == 0)
            return "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        String result = String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1)
                + "/" + String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH));

        // Uses the same year rule as formatDate, but takes the current year from
        // CurrentTimeProvider.
        if (!showYear) {
            int year = cal.get(Calendar.YEAR);
            cal.setTime(new Date(CurrentTimeProvider.currentLocalTime()));
            int currentYear = cal.get(Calendar.YEAR);
            // Resetting to the input matters here as well, because the hour, minute and AM/PM
            // below are read from cal.
            cal.setTimeInMillis(time);

            if (currentYear != year) {
                result += "/" + String.format(Locale.US, "%04d", cal.get(Calendar.YEAR));
            }
        } else {
            result += "/" + String.format(Locale.US, "%04d", cal.get(Calendar.YEAR));
        }

        result += " ";

        // Example: 00:30 becomes 12:30 AM and 13:05 becomes 01:05 PM.
        int hour = cal.get(Calendar.HOUR);
        if (hour == 0) {
            hour = 12;
        }

        result += String.format(Locale.US, "%02d", hour);
        result += ":";
        result += String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE));
        result += " ";
        if (cal.get(Calendar.AM_PM) == Calendar.AM)
            result += "AM";
        else if (cal.get(Calendar.AM_PM) == Calendar.PM)
            result += "PM";

        return result;
    }

    /**
     * Counts whole-day steps from time1 until it is no longer before time2, so a partial day
     * rounds up. 25 hours apart gives 2, equal times give 0, and time1 after time2 gives 0 rather
     * than a negative number. It takes one iteration per day of the gap.
     */
    public static int daysBetween(long time1, long time2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(time1);
        cal2.setTimeInMillis(time2);
        int i = 0;
        while (cal1.before(cal2)) {
            cal1.add(Calendar.DAY_OF_MONTH, 1);
            i++;
        }
        return i;
    }

    public static long mergeDateAndTime(long dateTime, long timeTime) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(new Date(dateTime));
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(new Date(timeTime));
        // Keeps the year, month and day of dateTime and copies the hour, minute, second and
        // millisecond of timeTime, both read in the default zone.
        calDate.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        calDate.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        calDate.set(Calendar.SECOND, calTime.get(Calendar.SECOND));
        calDate.set(Calendar.MILLISECOND, calTime.get(Calendar.MILLISECOND));
        return calDate.getTime().getTime();
    }


    public static long getDatePart(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // HOUR_OF_DAY is set rather than HOUR, so the result is local midnight whether the input
        // was AM or PM.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    public static long getTimeInsideDate(long dateTime) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(new Date(dateTime));
        Calendar timeCalendar = Calendar.getInstance();
        // Starts from epoch zero, so the result places the time of day on the epoch's local day.
        // At UTC+2, 08:00 yields 21,600,000 ms; west of UTC the value can be negative.
        timeCalendar.setTime(new Date(0));
        timeCalendar.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        timeCalendar.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        timeCalendar.set(Calendar.SECOND, calTime.get(Calendar.SECOND));
        timeCalendar.set(Calendar.MILLISECOND, calTime.get(Calendar.MILLISECOND));
        return timeCalendar.getTime().getTime();
    }

    public static long getTimeInsideDateWithoutSeconds(long dateTime) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(new Date(dateTime));
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(new Date(0));
        timeCalendar.set(Calendar.HOUR_OF_DAY, calTime.get(Calendar.HOUR_OF_DAY));
        timeCalendar.set(Calendar.MINUTE, calTime.get(Calendar.MINUTE));
        // Seconds and milliseconds are zeroed so two times within the same minute compare equal.
        timeCalendar.set(Calendar.SECOND, 0);
        timeCalendar.set(Calendar.MILLISECOND, 0);
        return timeCalendar.getTime().getTime();
    }

    public static long setTimeInsideDate(long todayDate, int hour, int minute) {
        Calendar calTime = Calendar.getInstance();
        calTime.setTime(new Date(todayDate));
        // Calendar is lenient by default, so an out-of-range hour or minute rolls into the next
        // day: hour 25 lands at 01:00 the next day.
        calTime.set(Calendar.HOUR_OF_DAY, hour);
        calTime.set(Calendar.MINUTE, minute);
        calTime.set(Calendar.SECOND, 0);
        calTime.set(Calendar.MILLISECOND, 0);
        return calTime.getTime().getTime();
    }

    public static long addDaysToDate(long date, int days) {
        Calendar calStart = Calendar.getInstance();
        calStart.setTimeInMillis(date);
        // Adding to DAY_OF_MONTH keeps the wall-clock time across daylight-saving changes, so one
        // day is not always 86,400,000 ms.
        calStart.add(Calendar.DAY_OF_MONTH, days);
        return calStart.getTimeInMillis();
    }

    public static long getPrevDate(long date) {
        return addDaysToDate(date, -1);
    }

    public static long getNextDate(long date) {
        return addDaysToDate(date, 1);
    }

    public static boolean isInFutureSoft(long date) {
        // Allows five minutes of slack: a time up to 300,000 ms in the past still counts as
        // future.
        return date > CurrentTimeProvider.currentLocalTime() - 5 * MILLISECONDS_IN_MINUTE;
    }

    public static String formatTimePeriod(int totalMinutes) {
        // Example: 135 gives 2h 15m, while 45 gives 45m with no hour part and no zero padding.
        int hours = totalMinutes / MINUTES_IN_HOUR;
        int minutes = totalMinutes % MINUTES_IN_HOUR;
        if (hours == 0){
            return minutes + "m";
        }
        return String.format(Locale.US, "%dh %02dm",
                hours,
                minutes);
    }

    public static String formatDateTime_Debug(long date) {
        // Produces a year-first date and time down to seconds.
        return (android.text.format.DateFormat.format("yyyy/MM/dd kk:mm:ss", date)).toString();
    }
}
