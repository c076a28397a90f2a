package it.calsalix.weatherwidget.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import it.calsalix.weatherwidget.log.WLog;

/**
 * Keeps a receiver for screen-on registered, which Android delivers only to receivers registered
 * at run time, and passes it on to the weather widgets as it.calsalix.weatherwidget.SCREEN_ON.
 * Stopped without forceClose, it asks the widgets to recover it.
 */
public class UpdateService extends Service {
	private static final String TAG = "UpdateService";

	public static boolean running = false;
	/**
	 * Set by whoever stops the service on purpose, so that its stop is not taken for a kill.
	 */
	public static boolean forceClose = false;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.sendBroadcast(new Intent("it.calsalix.weatherwidget.SCREEN_ON"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		WLog.i(TAG, "onCreate");
		running = true;
		forceClose = false;
		registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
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
			sendBroadcast(new Intent("it.calsalix.weatherwidget.RECOVER_SERVICE"));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
