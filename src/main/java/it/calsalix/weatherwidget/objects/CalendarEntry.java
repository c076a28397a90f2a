/*
 * Collects one event row column by column; nextEvent then turns its dtstart (epoch milliseconds as
 * text) and optional rrule into the first occurrence on or after midnight today. When there is
 * none, date stays null. Callers fill the row with put, call nextEvent, then filter with isValid.
 */
package it.calsalix.weatherwidget.objects;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of the calendar's events table, its columns kept as strings. nextEvent() works out the
 * date it next falls on, from today on.
 */
public class CalendarEntry
{
	private final Map<String, String> columns = new HashMap<String, String>();

	public String title;
	/**
	 * The next occurrence, null until nextEvent() finds one.
	 */
	public Date date;

	public void put(String column, String value)
	{
		columns.put(column, value);
		if (column.equals("title"))
			title = value;
	}

	/**
	 * A one-off event keeps its start if that is today or later. A repeating one steps its start
	 * by its RRULE's frequency until it reaches today, and is dropped once past UNTIL.
	 */
	public void nextEvent()
	{
		date = null;
		String dtstart = columns.get("dtstart");
		if (dtstart == null)
			return;
		// dtstart must parse as a long; other text throws NumberFormatException out of nextEvent.
		long start = Long.parseLong(dtstart);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(start);
		Calendar today = Calendar.getInstance();
		// Comparing against midnight lets an event earlier today still count: an 8:00 start seen
		// at 15:00 is kept.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		String rrule = columns.get("rrule");
		RepeatRule rule = null;
		if (rrule != null && !rrule.equals("")) {
			rule = RepeatRule.parse(rrule);
			int field = stepField(rule.freq);
			// A FREQ outside the four that stepField knows leaves date null, so the entry is
			// dropped.
			if (field < 0)
				return;
			int steps = 0;
			while (next.before(today)) {
				// Stepping from the start each time keeps month-end days: Jan 31 + 1 month is
				// Feb 28, + 2 months Mar 31.
				next.setTimeInMillis(start);
				next.add(field, ++steps);
			}
		}
		// Only a one-off event can still be past here, since the loop stops on or after today.
		if (next.before(today))
			return;
		// UNTIL is checked only against the occurrence found.
		if (rule != null && rule.until != null && next.getTime().after(rule.until))
			return;
		date = next.getTime();
	}

	private static int stepField(String freq)
	{
		if (freq.equals("DAILY"))
			return Calendar.DAY_OF_YEAR;
		if (freq.equals("WEEKLY"))
			return Calendar.WEEK_OF_YEAR;
		if (freq.equals("MONTHLY"))
			return Calendar.MONTH;
		if (freq.equals("YEARLY"))
			return Calendar.YEAR;
		return -1;
	}

	public boolean isValid()
	{
		return title != null && date != null;
	}

	@Override
	public String toString()
	{
		return "CalendarEntry [title=" + title + ", date=" + date + ", columns=" + columns + "]";
	}
}
