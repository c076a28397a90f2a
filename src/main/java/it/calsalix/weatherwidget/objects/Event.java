/*
 * A plain record of three display strings set through its public fields; a field left unset stays
 * null.
 */
package it.calsalix.weatherwidget.objects;

/**
 * One calendar event as ReadCalendar lists it: formatted date, formatted hour (one-off events
 * only) and title.
 */
public class Event
{
	public String date;
	public String hour;
	public String event;

	@Override
	public String toString()
	{
		return "Event [date=" + date + ", hour=" + hour + ", event=" + event + "]";
	}
}
