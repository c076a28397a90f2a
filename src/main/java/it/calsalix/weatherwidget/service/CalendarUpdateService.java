/*
 * Fills in ScreenService's hooks: the receiver and the screen on/off filter it registers, and the
 * static running and forceClose flags that other code reads and sets. It also gives the intent
 * sent to ProviderCalendar when the service goes down without being asked to.
 */
package it.calsalix.weatherwidget.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import it.calsalix.weatherwidget.provider.ProviderCalendar;
import it.calsalix.weatherwidget.provider.ScreenCalendarReceiver;

/**
 * Keeps ScreenCalendarReceiver registered for screen on and off. Stopped without forceClose, it asks
 * ProviderCalendar to recover it.
 */
public class CalendarUpdateService extends ScreenService {

	public static boolean running = false;
	/**
	 * Set by whoever stops the service on purpose, so that its stop is not taken for a kill.
	 */
	public static boolean forceClose = false;

	@Override
	BroadcastReceiver createReceiver() {
		return new ScreenCalendarReceiver();
	}

	@Override
	IntentFilter filter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		return filter;
	}

	@Override
	void setRunning(boolean running) {
		CalendarUpdateService.running = running;
		// forceClose is cleared on every start, so a deliberate stop must set it again just before
		// stopping.
		if (running)
			forceClose = false;
	}

	@Override
	boolean forceClose() {
		return forceClose;
	}

	@Override
	Intent recoverIntent() {
		// The intent names ProviderCalendar explicitly, so only that provider gets the recovery
		// request.
		return new Intent(this, ProviderCalendar.class).setAction("it.calsalix.weatherwidget.calendar.RECOVER_SERVICE");
	}
}
