/*
 * Holds the six date-format patterns and the six strings last formatted from them, in one shared
 * instance that the widget code writes and reads. Callers set the patterns, optionally call init
 * for the locale, then call update and read the getters; before the first update every getter
 * returns null, and update needs all six patterns set, since SimpleDateFormat throws
 * NullPointerException on a null pattern.
 */
package util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The values that the widgets show, formatted with the patterns that the providers set. One
 * instance serves the whole process.
 */
public class ClockData {
    private static final ClockData instance = new ClockData();

    /**
     * The JVM's default locale until init replaces it with the locale of the app's resource
     * configuration.
     */
    private Locale locale = Locale.getDefault();
    private String hourFormat;
    private String minuteFormat;
    private String monthFormat;
    private String dayOfMonthFormat;
    private String yearFormat;
    private String weekdayFormat;

    private String hour;
    private String minute;
    private String month;
    private String dayOfMonth;
    private String dayOfWeek;
    private String year;

    public static ClockData getInstance() {
        return instance;
    }

    public void init(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    public void setTimeFormat(String hour, String minute) {
        hourFormat = hour;
        minuteFormat = minute;
    }

    public void setDateFormat(String month, String dayOfMonth, String year) {
        monthFormat = month;
        dayOfMonthFormat = dayOfMonth;
        yearFormat = year;
    }

    public void setWeekdayFormat(String weekday) {
        weekdayFormat = weekday;
    }

    /**
     * Reads the clock once, so that all the values stand for the same instant.
     */
    public void update() {
        final Date now = new Date();
        hour = format(hourFormat, now);
        minute = format(minuteFormat, now);
        month = format(monthFormat, now);
        dayOfMonth = format(dayOfMonthFormat, now);
        dayOfWeek = format(weekdayFormat, now);
        year = format(yearFormat, now);
    }

    private String format(String pattern, Date date) {
        // A fresh formatter on each call, so no formatter is shared between calls. At 15:05, the
        // pattern "HH" gives "15" and "hh" gives "03".
        return new SimpleDateFormat(pattern, locale).format(date);
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getMonth() {
        return month;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public String getYear() {
        return year;
    }
}
