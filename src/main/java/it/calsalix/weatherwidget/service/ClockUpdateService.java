package it.calsalix.weatherwidget.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.provider.ProviderClock;
import it.calsalix.weatherwidget.provider.ScreenClockReceiver;

/**
 * Keeps ScreenClockReceiver registered for screen on and off, which Android delivers only to
 * receivers registered at run time. Stopped without forceClose, it asks ProviderClock to recover
 * it.
 */
public class ClockUpdateService extends Service {
	private static final String TAG = "ClockUpdateService";

	public static boolean running = false;
	/**
	 * Set by whoever stops the service on purpose, so that its stop is not taken for a kill.
	 */
	public static boolean forceClose = false;

	private final ScreenClockReceiver screenReceiver = new ScreenClockReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		WLog.i(TAG, "onCreate");
		running = true;
		forceClose = false;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WLog.i(TAG, "onDestroy, forceClose=" + forceClose);
		running = false;
		unregisterReceiver(screenReceiver);
		if (!forceClose) {
			Intent recover = new Intent(this, ProviderClock.class);
			recover.setAction("it.calsalix.weatherwidget.clock.RECOVER_SERVICE");
			sendBroadcast(recover);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
