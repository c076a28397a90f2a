/*
 * Holds the lifecycle shared by the three screen services. onCreate marks the subclass running,
 * then creates and registers its receiver. onDestroy marks it stopped, unregisters that same
 * receiver and, unless forceClose() is true, broadcasts recoverIntent(). Subclasses supply only
 * the five hooks.
 */
package it.calsalix.weatherwidget.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import it.calsalix.weatherwidget.log.WLog;

/**
 * A service that keeps a receiver for screen on/off registered, which Android delivers only to
 * receivers registered at run time. Stopped without its forceClose flag set, it sends the intent
 * that asks its provider to recover it.
 */
abstract class ScreenService extends Service {

	private BroadcastReceiver receiver;

	abstract BroadcastReceiver createReceiver();

	abstract IntentFilter filter();

	/**
	 * Sets the subclass's static running flag; on start its forceClose flag is cleared too.
	 */
	abstract void setRunning(boolean running);

	abstract boolean forceClose();

	abstract Intent recoverIntent();

	@Override
	public void onCreate() {
		super.onCreate();
		WLog.i(getClass().getSimpleName(), "onCreate");
		setRunning(true);
		// The receiver is kept in a field because unregisterReceiver needs the same instance that
		// was registered.
		receiver = createReceiver();
		registerReceiver(receiver, filter());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after it has been killed for memory.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WLog.i(getClass().getSimpleName(), "onDestroy, forceClose=" + forceClose());
		setRunning(false);
		unregisterReceiver(receiver);
		if (!forceClose()) {
			sendBroadcast(recoverIntent());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
