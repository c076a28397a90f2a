/*
 * Reads events from the device calendar content provider, turns each row into a CalendarEntry and
 * returns them sorted by date. A single shared instance holds the Context from its first creation.
 * The first query also registers a content observer, and whenever the calendar changes that
 * observer broadcasts the SCREEN_ON action to ProviderCalendar so the widget redraws.
 */
package it.calsalix.weatherwidget.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import it.calsalix.weatherwidget.objects.CalendarEntry;
import it.calsalix.weatherwidget.provider.ProviderCalendar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CalendarUtil {

	private Context context;
	private boolean isObserverRegistered;
	private static final String DEBUG_TAG = "CalendarUtil";
	private static CalendarUtil instance = null;

	/**
	 * The field is initialised inside the constructor, and new Handler() binds to the Looper of
	 * the thread that does this, so the first getInstance caller must run on a thread that has a
	 * Looper.
	 */
	ContentObserver observer = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			Intent widgetUpdate = new Intent(context, ProviderCalendar.class);
			widgetUpdate.setAction("it.calsalix.weatherwidget.calendar.SCREEN_ON");
			context.sendBroadcast(widgetUpdate);
		}
	};

	private CalendarUtil(Context ctx) {
		this.context = ctx;
		isObserverRegistered = false;
	}

	/**
	 * Later calls return the existing instance and ignore the Context passed to them.
	 */
	public static CalendarUtil getInstance(Context ctx) {
		if (instance == null) {
			instance = new CalendarUtil(ctx);
		}
		return instance;
	}

	public List<CalendarEntry> getAllCalendarEntries() {
		return getAllCalendarEntries(null);
	}

	/**
	 * With a null name, every calendar's events are read. Entries are dropped if isValid fails
	 * after nextEvent has run.
	 */
	public synchronized List<CalendarEntry> getAllCalendarEntries(String calendarName) {

		List<CalendarEntry> calendarEntries = new Vector<CalendarEntry>();
		List<String> filteredColumns = new Vector<String>();
		filteredColumns.add("title");
		filteredColumns.add("_id");
		filteredColumns.add("dtstart");
		filteredColumns.add("rrule");
		filteredColumns.add("rdate");
		filteredColumns.add("hasAlarm");
		String selection = null;
		if (calendarName != null)
			selection = "calendar_displayName=" + DatabaseUtils.sqlEscapeString(calendarName);
		Cursor managedCursor = getCalendarManagedCursor(null, selection, "events");
		if (managedCursor != null && (managedCursor.moveToFirst() == true)) {
			Log.i(DEBUG_TAG, "Listing Calendar Event Details");
			do {
				CalendarEntry entry = new CalendarEntry();

				// Only the six listed columns are copied, each as a string, whatever the provider
				// returns with the null projection.
				for (int j = 0; j < managedCursor.getColumnCount(); j++) {
					if (filteredColumns.contains(managedCursor.getColumnName(j))) {
						entry.put(managedCursor.getColumnName(j), managedCursor.getString(j));
					}
				}
				entry.nextEvent();
				if (entry.isValid())
					calendarEntries.add(entry);

			} while (managedCursor.moveToNext() == true);
			Log.i(DEBUG_TAG, "done");
		} else {
			Log.i(DEBUG_TAG, "No Calendars");
		}

		if (managedCursor != null)
			managedCursor.close();
		
		Log.i(DEBUG_TAG, "Size: " + calendarEntries.size());
		// Ascending order, using the compareTo of each entry's date.
		Collections.sort(calendarEntries, new Comparator<CalendarEntry>() {

			@Override
			public int compare(CalendarEntry lhs, CalendarEntry rhs) {
				return lhs.date.compareTo(rhs.date);
			}
		});
		return calendarEntries;
	}

	private Cursor getCalendarManagedCursor(String[] projection, String selection, String path) {
		Uri calendars = Uri.parse("content://calendar/" + path);
		Cursor managedCursor = null;

		ContentResolver contentResolver = context.getContentResolver();
		try {
			managedCursor = contentResolver.query(calendars, projection, selection, null, null);
		} catch (IllegalArgumentException e) {
			Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
		}

		if (managedCursor == null) {
			calendars = Uri.parse("content://com.android.calendar/" + path);
			try {
				managedCursor = contentResolver.query(calendars, projection, selection, null, null);
			} catch (IllegalArgumentException e) {
				Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
			}
		}

		if (!isObserverRegistered) {
			// The observer watches whichever URI the query ended on, along with its descendants,
			// and is registered only once for the life of the instance.
			contentResolver.registerContentObserver(calendars, true, observer);
			isObserverRegistered = true;
		}

		return managedCursor;
	}

}
