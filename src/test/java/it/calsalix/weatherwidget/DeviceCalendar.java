/*
 * A ContentProvider backed by an in-memory SQLite table and registered under the calendar
 * authority, so the app's calendar queries reach it. Tests call install, then add to insert rows.
 * query hands its projection, selection and order straight to SQLite. insert stores a row and
 * notifies observers of the URI. update and delete change nothing.
 */
package it.calsalix.weatherwidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Calendar;

import org.robolectric.Robolectric;

/**
 * The device's calendar provider (authority com.android.calendar), as the tests set it up: an
 * events table holding the columns the app reads.
 */
public class DeviceCalendar extends ContentProvider {

    public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    private SQLiteDatabase db;

    public static void install() {
        // setupContentProvider creates the provider and calls its onCreate, so each install starts
        // with an empty table.
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
    }

    /**
     * Adds an event starting days from today, moved by years, at the hour, in the calendar, with
     * its rule or null.
     */
    public static void add(String title, int years, int days, int hour, String rrule, String calendar) {
        Calendar start = Calendar.getInstance();
        // Days are added before years, so days=3 with years=-30 gives the date three days from
        // now, thirty years back.
        start.add(Calendar.DATE, days);
        start.add(Calendar.YEAR, years);
        // Seconds and milliseconds keep the current clock's values; only the hour and minute are
        // set.
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, 0);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", start.getTimeInMillis());
        values.put("rrule", rrule);
        // The name's hashCode gives each calendar a stable id, so events added with the same
        // calendar name share one calendar_id.
        values.put("calendar_id", calendar.hashCode());
        values.put("calendar_displayName", calendar);
        WidgetHost.context().getContentResolver().insert(EVENTS, values);
    }

    @Override
    public boolean onCreate() {
        // A null path opens an in-memory database that goes away with the provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, calendar_displayName TEXT,"
                + " title TEXT, dtstart INTEGER, rrule TEXT, rdate TEXT, hasAlarm INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("events", null, values);
        // Notifying the URI lets the app's content observers see the insert, just as they would
        // with the device's provider.
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, "" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
