/*
 * Supplies ScreenService's hooks for the clock: a ScreenClockReceiver on screen on and off, the
 * static running and forceClose flags read and set elsewhere, and the intent sent to ProviderClock
 * after a stop nobody asked for.
 */
package it.calsalix.weatherwidget.service;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import it.calsalix.weatherwidget.provider.ProviderClock;
import it.calsalix.weatherwidget.provider.ScreenClockReceiver;

/**
 * Keeps ScreenClockReceiver registered for screen on and off. Stopped without forceClose, it asks
 * ProviderClock to recover it.
 */
public class ClockUpdateService extends ScreenService {

	public static boolean running = false;
	/**
	 * Set by whoever stops the service on purpose, so that its stop is not taken for a kill.
	 */
	public static boolean forceClose = false;

	@Override
	BroadcastReceiver createReceiver() {
		return new ScreenClockReceiver();
	}

	@Override
	IntentFilter filter() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		return filter;
	}

	@Override
	void setRunning(boolean running) {
		ClockUpdateService.running = running;
		// Each start clears forceClose, so whoever stops the service on purpose must set it again
		// right before stopping it.
		if (running)
			forceClose = false;
	}

	@Override
	boolean forceClose() {
		return forceClose;
	}

	@Override
	Intent recoverIntent() {
		// The intent targets ProviderClock by class, so no other receiver gets this recovery
		// request.
		return new Intent(this, ProviderClock.class).setAction("it.calsalix.weatherwidget.clock.RECOVER_SERVICE");
	}
}
