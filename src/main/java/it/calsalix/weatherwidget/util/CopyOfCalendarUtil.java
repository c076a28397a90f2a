/*
 * Reads events from the device calendar content provider, optionally only those of one calendar
 * picked by display name, and returns them as CalendarEntry objects sorted by date.
 * getAllCalendarEntries gets a cursor from getCalendarManagedCursor, copies six named columns of
 * each row into an entry, keeps the entries that report themselves valid, and sorts them. The
 * first cursor request made by any instance also registers a content observer on the queried URI;
 * on each change it broadcasts an intent with a fixed action to ProviderCalendar. A static flag,
 * shared by all instances, keeps this to one registration.
 */
package it.calsalix.weatherwidget.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import it.calsalix.weatherwidget.objects.CalendarEntry;
import it.calsalix.weatherwidget.provider.ProviderCalendar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class CopyOfCalendarUtil {
	private final static String DEBUG_TAG = "CalendarUtil";
	private Context context = null;
	/**
	 * Shared by every instance, so only the first cursor request of any instance registers its
	 * observer; nothing here sets it back to false.
	 */
	private static boolean registered = false;

	public CopyOfCalendarUtil(Context context) {
		this.context = context;
	}
	
	/**
	 * A null name means no selection, so events from all calendars are returned.
	 */
	public List<CalendarEntry> getAllCalendarEntries() {
		return getAllCalendarEntries(null);
	}

	/**
	 * Synchronized on this instance; the returned list is never null but may be empty when the
	 * query yields no rows or no cursor at all.
	 */
	public synchronized List<CalendarEntry> getAllCalendarEntries(String calendarName) {
		List<CalendarEntry> calendarEntries = new Vector<CalendarEntry>();

		// The query passes a null projection and gets every column, so this list decides which
		// columns reach the entry.
		List<String> filteredColumns = new Vector<String>();
		filteredColumns.add("title");
		filteredColumns.add("_id");
		filteredColumns.add("dtstart");
		filteredColumns.add("rrule");
		filteredColumns.add("rdate");
		filteredColumns.add("hasAlarm");
		
		String selection = null;
		String[] selectionArgs = null;
		
		if(calendarName != null) {
			selection = "calendar_displayName=?";
			selectionArgs = new String[] { calendarName };
		}
		
		Cursor managedCursor = this.getCalendarManagedCursor(null, selection, selectionArgs, "events");

		if (managedCursor != null && managedCursor.moveToFirst()) {
			Log.i(DEBUG_TAG, "Listing Calendar Event Details");
			do {
				CalendarEntry calendarEntry = new CalendarEntry();
				// Columns are matched by name, so their order in the cursor does not matter.
				for (int i = 0; i < managedCursor.getColumnCount(); i++) {
					if(filteredColumns.contains(managedCursor.getColumnName(i))) {
						calendarEntry.put(managedCursor.getColumnName(i), managedCursor.getString(i));
					}
				}
				// Validity is checked only after nextEvent has run on the copied columns.
				calendarEntry.nextEvent();
				if(calendarEntry.isValid()) {
					calendarEntries.add(calendarEntry);
				}
				
			} while (managedCursor.moveToNext());
			Log.i(DEBUG_TAG, "done");
		} else {
			Log.i(DEBUG_TAG, "No Calendars");
		}
		// Closed on both paths, including a cursor that is non-null but has no rows.
		if (managedCursor != null) {
			managedCursor.close();
		}

		Log.i(DEBUG_TAG, "Size: " + calendarEntries.size());
		Collections.sort(calendarEntries, new Comparator<CalendarEntry>() {
			
			@Override
			public int compare(CalendarEntry lhs, CalendarEntry rhs) {
				return lhs.date.compareTo(rhs.date);
			}
		});
		return calendarEntries;
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this instance, so that
	 * thread needs a looper, and onChange runs on it.
	 */
	ContentObserver observer = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			Intent intent = new Intent(context, ProviderCalendar.class);
			intent.setAction("it.calsalix.weatherwidget.calendar.SCREEN_ON");
			context.sendBroadcast(intent);
			
		}
	};

	/**
	 * Tries the first base URI, then the second when the first query throws
	 * IllegalArgumentException or returns null; with table "events" the same path is appended to
	 * each base.
	 */
	private Cursor getCalendarManagedCursor(String[] projection, String selection, String[] selectionArgs, String table) {
		String calendarUriBase = null;
		Uri calendars = null;
		ContentResolver cr = null;
		Cursor managedCursor = null;

		calendarUriBase = "content://calendar/";

		calendars = Uri.parse(calendarUriBase + table);

		cr = context.getContentResolver();
		try {
			managedCursor = cr.query(calendars, projection, selection, selectionArgs, null);
		} catch (IllegalArgumentException e) {
			Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
		}
		if (managedCursor == null) {
			calendarUriBase = "content://com.android.calendar/";

			calendars = Uri.parse(calendarUriBase + table);
			
			try {
				managedCursor = cr.query(calendars, projection, selection, selectionArgs, null);
			} catch (IllegalArgumentException e) {
				Log.w(DEBUG_TAG, "Failed to get provider at [" + calendars.toString() + "]");
			}
		}
		// Registers on whichever URI was tried last and includes its descendants: the first one if
		// it answered, otherwise the second, whether or not that query worked.
		if(!isObserverRegistered()) {
			cr.registerContentObserver(calendars, true, observer);
			registered = true;
		}
		return managedCursor;
	}
	
	public static boolean isObserverRegistered() {
		return registered;
	}
}
