/*
 * Unlike the calendar and clock services, its receiver is an inline one that only relays, and it
 * listens for screen-on alone. The running and forceClose flags work as in ScreenService's other
 * subclasses.
 */
package it.calsalix.weatherwidget.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes screen-on on to the weather widgets as it.calsalix.weatherwidget.SCREEN_ON. Stopped
 * without forceClose, it asks them to recover it.
 */
public class UpdateService extends ScreenService {

	public static boolean running = false;
	/**
	 * Set by whoever stops the service on purpose, so that its stop is not taken for a kill.
	 */
	public static boolean forceClose = false;

	@Override
	BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The relay is implicit, so every receiver registered for that action gets it.
				context.sendBroadcast(new Intent("it.calsalix.weatherwidget.SCREEN_ON"));
			}
		};
	}

	@Override
	IntentFilter filter() {
		return new IntentFilter(Intent.ACTION_SCREEN_ON);
	}

	@Override
	void setRunning(boolean running) {
		UpdateService.running = running;
		if (running)
			forceClose = false;
	}

	@Override
	boolean forceClose() {
		return forceClose;
	}

	@Override
	Intent recoverIntent() {
		// No target class is named, so any receiver that filters on this action may recover the
		// service.
		return new Intent("it.calsalix.weatherwidget.RECOVER_SERVICE");
	}
}
