package it.calsalix.weatherwidget.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.Event;
import it.calsalix.weatherwidget.objects.RepeatRule;
import it.calsalix.weatherwidget.provider.ProviderCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Legge le prossime voci del calendario (almeno tre), giorno per giorno
 */
@SuppressLint("SimpleDateFormat")
public class ReadCalendar {
    static final String TAG = "ReadCalendar";

    /**
     * Shared across calls and emptied only by the content observer. A call made while it already
     * holds three or more entries returns it unchanged without reading any row.
     */
    public static ArrayList<Event> nameOfEvent = new ArrayList<Event>();
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
    private static DateFormat hourFormatter = null;
    private static DateFormat longDateFormatter = null;
    private static SimpleDateFormat dayFormatter = new SimpleDateFormat(
            "d");
    private static SimpleDateFormat monthFormatter = new SimpleDateFormat(
            "M");
    /**
     * per riconoscere se sta andando
     */
    public static boolean busy = false;
    /**
     * Kept on the content resolver, which keeps it after the cursor closes; one at a time.
     */
    private static ContentObserver observer = null;
    /**
     * Days scanned at most: a year holds the next day of every daily, monthly and yearly rule.
     */
    private static final int MAX_DAYS = 366;

    /**
     * Scans forward one day at a time from today and adds each one-off or repeating event that
     * falls on the scanned day. It stops once the shared list holds at least three entries, or
     * after MAX_DAYS days.
     * Synchronized so two callers never fill the static list or swap the formatters at the same
     * time. The date and time formats are reloaded on every call from the context's user settings.
     */
    public synchronized static ArrayList<Event> readCalendarEvent(final Context context) {
        longDateFormatter = android.text.format.DateFormat.getLongDateFormat(context);
        hourFormatter = android.text.format.DateFormat.getTimeFormat(context);
        busy = true;
        Cursor cursor = context.getContentResolver()
                .query(
                        Uri.parse("content://com.android.calendar/events"),
                        new String[]{"calendar_id", "title",
                                "dtstart", "rrule"}, null,
                        null, null);
        int rowCount = cursor.getCount();
        Calendar cal = Calendar.getInstance();
        // Moved back one day because the loop advances before checking, so the first day examined
        // is today.
        cal.add(Calendar.DATE, -1);
        // Any change to calendar events empties the list and asks the calendar widget to redraw.
        // The next read then rebuilds from scratch instead of returning the old entries.
        if (observer != null) context.getContentResolver().unregisterContentObserver(observer);
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                nameOfEvent = new ArrayList<Event>();
                Intent widgetUpdate = new Intent(context, ProviderCalendar.class);
                widgetUpdate.setAction("it.calsalix.weatherwidget.calendar.SCREEN_ON");
                context.sendBroadcast(widgetUpdate);
            }
        };
        context.getContentResolver().registerContentObserver(Uri.parse("content://com.android.calendar/events"), true, observer);
        // Rules are parsed once per title and reused for every scanned day. Two repeating events
        // with the same title share the rule of whichever row came first.
        final HashMap<String, RepeatRule> ruleMap = new HashMap<String, RepeatRule>();
        WLog.i(TAG, "Start");
        int days = 0;
        while (nameOfEvent.size()<3 && days++ < MAX_DAYS) {
            cal.add(Calendar.DATE, 1);
            Date today = cal.getTime();
            // Rewound for each day, so every row is tested against every scanned date. The row
            // count is taken once, before the loop.
            cursor.moveToFirst();
            // Take each value from the row
            for (int i = 0; i < rowCount; i++) {
                String title = cursor.getString(1);
                String dtstart = cursor.getString(2);
                Date dateStart = null;
                if (dtstart != null) {
                    dateStart = new Date(Long.parseLong(dtstart));
                }
                String rrule = cursor.getString(3);
                // Take all information only if the data do not iterate
                if ( (rrule == null) && (dateStart != null) ){
                    // Comparing yyyyMMdd as integers matches calendar days and ignores the hour.
                    // Two times on the same day format to the same eight-digit number.
                    int now = Integer.parseInt(dateFormatter.format(today));
                    int eventDate = Integer.parseInt(dateFormatter.format(dateStart));
                    if (now == eventDate) {
                        Event event = new Event();
                        event.date = longDateFormatter.format(dateStart);
                        event.hour = hourFormatter.format(dateStart);
                        event.event = title;
                        nameOfEvent.add(event);
                    }
                }
                if (rrule != null) {
                    // check this event
                    RepeatRule repeatRule = null;
                    if (ruleMap.containsKey(title)) {
                        repeatRule = ruleMap.get(title);
                    } else {
                        repeatRule = RepeatRule.parse(rrule);
                        ruleMap.put(title, repeatRule);
                    }
                    // Daily events are added for every scanned day from their start day on, while
                    // UNTIL is absent or later than that day. The shown date is the scanned day,
                    // and no hour is set.
                    if ((repeatRule.freq.equals("DAILY")) &&
                            Integer.parseInt(dateFormatter.format(today)) >= Integer.parseInt(dateFormatter.format(dateStart)) &&
                            ((repeatRule.until == null) || (repeatRule.until.after(today)))) {
                        Event event = new Event();
                        Calendar cal1 = Calendar.getInstance();
                        cal1.setTime(today);
                        event.date = longDateFormatter.format(cal1.getTime());
                        event.event = title;
                        nameOfEvent.add(event);
                    } else if ((repeatRule.freq.equals("MONTHLY")) && ((repeatRule.until == null) || (repeatRule.until.after(today)))) {
                        // Monthly events match on day of month only. The shown month and year come
                        // from the scanned day.
                        int day = Integer.parseInt(dayFormatter.format(today));
                        int dayDate = Integer.parseInt(dayFormatter.format(dateStart));
                        if (day == dayDate) {
                            Event event = new Event();
                            Calendar cal2 = Calendar.getInstance();
                            cal2.setTime(today);
                            Calendar cal1 = Calendar.getInstance();
                            cal1.setTime(dateStart);
                            cal1.set(Calendar.MONTH, cal2.get(Calendar.MONTH));
                            cal1.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                            event.date = longDateFormatter.format(cal1.getTime());
                            event.event = title;
                            nameOfEvent.add(event);
                        }
                    } else if ((repeatRule.freq.equals("YEARLY")) && ((repeatRule.until == null) ||	(repeatRule.until.after(today)))) {
                        int day = Integer.parseInt(dayFormatter.format(today));
                        int month = Integer.parseInt(monthFormatter.format(today));
                        // When both BYMONTHDAY and BYMONTH are set they decide the match instead
                        // of the start date's day and month.
                        if ((repeatRule.bymonthday != -1) && (repeatRule.bymonth != -1)) {
                            if ((day == repeatRule.bymonthday) && (month == repeatRule.bymonth)) {
                                Event event = new Event();
                                Calendar cal1 = Calendar.getInstance();
                                cal1.setTime(dateStart);
                                cal1.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                                event.date = longDateFormatter.format(cal1.getTime());
                                event.event = title;
                                nameOfEvent.add(event);
                            }
                        }
                        else
                        {
                            int dayDate = Integer.parseInt(dayFormatter.format(dateStart));
                            int monthDate = Integer.parseInt(monthFormatter.format(dateStart));
                            if ((day == dayDate) && (month == monthDate)) {
                                Event event = new Event();
                                Calendar cal1 = Calendar.getInstance();
                                cal1.setTime(dateStart);
                                cal1.set(Calendar.YEAR, cal.get(Calendar.YEAR));
                                event.date = longDateFormatter.format(cal1.getTime());
                                event.event = title;
                                nameOfEvent.add(event);
                            }
                        }
                    }

                }

                cursor.moveToNext();
            }
        }
        cursor.close();
        WLog.i(TAG, "End");
        // Set while the scan runs and cleared only on this normal return.
        busy = false;
        return nameOfEvent;
    }

}
