/*
 * Relays screen on and off system broadcasts to the clock widget provider as its own SCREEN_ON or
 * SCREEN_OFF actions, addressed to ProviderClock by class. The latest state is kept in a static
 * flag that other code in the process can read.
 */
package it.calsalix.weatherwidget.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenClockReceiver extends BroadcastReceiver {

	/**
	 * Reflects only broadcasts this receiver has seen; false until a screen-off arrives.
	 */
	public static boolean isScreenOff = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			isScreenOff = true;
			System.out.println("Screen off.....send event....");
			Intent widgetUpdate = new Intent(context, ProviderClock.class);
			widgetUpdate.setAction("it.calsalix.weatherwidget.clock.SCREEN_OFF");
	        context.sendBroadcast(widgetUpdate);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			isScreenOff = false;
			System.out.println("Screen on.....send refresh intent....");
			Intent widgetUpdate = new Intent(context, ProviderClock.class);
			widgetUpdate.setAction("it.calsalix.weatherwidget.clock.SCREEN_ON");
	        context.sendBroadcast(widgetUpdate);
		}

	}

}
