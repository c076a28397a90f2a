/*
 * Drives a 4x2 home-screen weather widget. Broadcasts and widget updates decide which widget
 * instances need new data, and each chosen instance is redrawn by a forecastDownloader running on
 * its own thread. Per-widget state lives in Clock4x2Config records loaded and saved through
 * Clock4x2ConfigUtil, while MainConfig holds the time of the last connected check. A static
 * Handler re-posts an UPDATE broadcast every MIN_WIDGET_REFRESH_TIME minutes. While connected,
 * each UPDATE bumps the tickCounter of every configured widget and downloads once the counter
 * reaches that widget's tick target, and a connected redraw resets the counter. SCREEN_ON and
 * connectivity broadcasts instead compare elapsed time against the widget's refresh interval.
 */
package it.calsalix.weatherwidget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.RemoteViews;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.Clock4x2Configuration;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.CellIdLocation;
import it.calsalix.weatherwidget.objects.Tema;
import it.calsalix.weatherwidget.other.Clock4x2Config;
import it.calsalix.weatherwidget.other.MainConfig;
import it.calsalix.weatherwidget.other.Weather;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.service.UpdateService;
import it.calsalix.weatherwidget.util.Clock4x2ConfigUtil;
import it.calsalix.weatherwidget.util.ConfigUtil;
import it.calsalix.weatherwidget.util.ConnectionManager;
import it.calsalix.weatherwidget.util.LocationFinder;
import it.calsalix.weatherwidget.util.Util;

import java.util.Calendar;
import java.util.Date;

public class ProviderClock4x2 extends AppWidgetProvider {
	
	private static final String TAG = "ProviderClock4x2";
	public static final String URI_SCHEME = "weather_widget";
	/**
	 * Seconds a downloader waits after connectivity returns before redrawing; it is converted to
	 * milliseconds when passed as the delay.
	 */
	private static int NETWORK_WAIT_TIMEOUT = 15;
	/**
	 * Minutes between self-posted UPDATE broadcasts; at 10 the Handler delay is 10*60*1000 =
	 * 600,000 ms.
	 */
	public static int MIN_WIDGET_REFRESH_TIME = 10;
	
	/**
	 * Shared by every instance in the process and null until onEnabled or the first UPDATE creates
	 * it; onReceive clears its pending callbacks before re-posting.
	 */
	static Handler handler = null;
	
	/**
	 * The Handler binds to the calling thread's looper. It is kept for the process, and any
	 * instance that gets an UPDATE re-posts the next one on it (see onReceive).
	 */
	private void initRefresher(final Context context){
		// Replaces any earlier Handler, so later UPDATE handling clears and re-arms callbacks on
		// this one.
		handler = new Handler();
		handler.postDelayed(new Runnable() {

            @Override
            public void run() {
            	Intent widgetUpdate = new Intent("it.calsalix.weatherwidget.UPDATE");
            	context.sendBroadcast(widgetUpdate);
            }
        },MIN_WIDGET_REFRESH_TIME*60*1000);
		
		// Stopping and then starting restarts UpdateService whether or not it was running;
		// forceClose is raised before the stop, as at every other stop here.
		Intent serviceIntent = new Intent(context, UpdateService.class);
		UpdateService.forceClose = true;
		context.stopService(serviceIntent);
    	context.startService(serviceIntent);
	}
	
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		WLog.i(TAG, "onEnabled");
		// Arms the refresh loop when the first instance of this widget is placed.
		initRefresher(context);
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		UpdateService.forceClose = true;
		Intent serviceIntent = new Intent(context, UpdateService.class);
		context.stopService(serviceIntent);
	}
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Each id with a saved config gets its tick counted and a download thread; ids without a
		// config are skipped.
		for(int appWidgetId: appWidgetIds) {
			Clock4x2Config widgetConfig = Clock4x2ConfigUtil.load(context, appWidgetId);
		    if(widgetConfig != null) {
			    widgetConfig.tickCounter++;
				Clock4x2ConfigUtil.save(context, widgetConfig);
				try {
					// The download runs off the broadcast thread with no delay, and the thread
					// reloads the config itself, so it sees the counter saved just before.
					Thread update = new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), appWidgetId, 0));
					update.start();
				} catch (Exception e) {
					WLog.e(TAG, e);
				}
		   }
		}
		
		// The shared last-check time is stamped only when a connection is available, whether or
		// not any widget had a config.
		ConnectionManager connManager = new ConnectionManager(context);
		if(connManager.isAvailable()) {
			MainConfig mainConfig = ConfigUtil.load(context);
			mainConfig.lastUpdateTime = new Date().getTime();
			ConfigUtil.save(context, mainConfig);
		}
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	    public void onReceive(final Context context, Intent intent) {
	        // A null intent is treated as an empty action and matches none of the branches below.
	        final String action = (intent!=null) ? intent.getAction() : "";
	        WLog.i(TAG, "onReceive: " + action);
	        long now = System.currentTimeMillis();
	        ConnectionManager connManager = new ConnectionManager(context);
	        // Screen-on refreshes only widgets whose data is older than their refresh interval
	        // less two minutes, so a widget that is nearly due is refreshed now instead of waiting
	        // for its next tick.
	        if (action.equals("it.calsalix.weatherwidget.SCREEN_ON")) {
				if(connManager.isAvailable() || connManager.isConnecting()) {
					WLog.i(TAG, "Refresh widgets if in need");
					AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
					ComponentName componentName = new ComponentName(context, ProviderClock4x2.class);
					int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
					for(int id: appWidgetIds) {
						Clock4x2Config widgetConfig = Clock4x2ConfigUtil.load(context, id);
						// A widget still being configured has no config yet.
						if(widgetConfig == null) continue;
						WLog.i(TAG, "Check "+now+", "+widgetConfig.lastUpdateTime + " for " + (widgetConfig.refreshTimes[widgetConfig.refreshTime]-2) + " minutes");
						WLog.i(TAG, ((now - widgetConfig.lastUpdateTime ) / 1000 / 60) +" minutes");
						// Example: refreshTimes[refreshTime] = 30 gives (30-2)*60*1000 = 1,680,000
						// ms, so a widget last updated 28 or more minutes ago downloads at once; a
						// lastUpdateTime of 0 always passes.
						if(now - widgetConfig.lastUpdateTime >= (widgetConfig.refreshTimes[widgetConfig.refreshTime]-2)*60*1000) {
							new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), widgetConfig.widgetId, 0)).start();
						}
					}
				}
	        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				// A CONNECTIVITY_CHANGE that reports no connectivity is ignored; otherwise the
				// same staleness test as screen-on runs.
				if(!intent.getBooleanExtra("noConnectivity", false)) {
					if(connManager.isAvailable() || connManager.isConnecting()) {
						//Connessione disponibile...
						WLog.i(TAG, "Dealying widget refresh in " +NETWORK_WAIT_TIMEOUT+ " seconds...");
						AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
						ComponentName componentName = new ComponentName(context, ProviderClock4x2.class);
						int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
						for(int id: appWidgetIds) {
							Clock4x2Config widgetConfig = Clock4x2ConfigUtil.load(context, id);
							if(widgetConfig == null) continue;
							WLog.i(TAG, "Check "+now+", "+widgetConfig.lastUpdateTime + " for " + (widgetConfig.refreshTimes[widgetConfig.refreshTime]-2) + " minutes");
							WLog.i(TAG, ((now - widgetConfig.lastUpdateTime ) / 1000 / 60) +" minutes");
							if(now - widgetConfig.lastUpdateTime >= (widgetConfig.refreshTimes[widgetConfig.refreshTime]-2)*60*1000) {
								// The download thread sleeps NETWORK_WAIT_TIMEOUT seconds (15,000
								// ms) before redrawing, giving a network that is still connecting
								// time to come up.
								new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), widgetConfig.widgetId, NETWORK_WAIT_TIMEOUT*1000)).start();
							}
						}
					}
				}
				
	        }
	        // Set when this call has already restarted the service, so the check at the end does
	        // not restart it a second time.
	        boolean forceRecovered = false;
			if(action.equals("it.calsalix.weatherwidget.RECOVER_SERVICE")) {
				WLog.i(TAG, "Recovering updateService.....");
				forceRecovered = true;
				Intent serviceIntent = new Intent(context, UpdateService.class);
				UpdateService.forceClose = true;
				context.stopService(serviceIntent);
		    	context.startService(serviceIntent);
				
			}
			
			if(action.equals("it.calsalix.weatherwidget.UPDATE")) {
				// Ticks are counted only while connected; without a connection neither the
				// counters nor the shared last-check time change.
				if(connManager.isAvailable()) {
					WLog.i(TAG, "Check for widgets update time...");
					AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
					ComponentName componentName = new ComponentName(context, ProviderClock4x2.class);
					int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
					for(int id: appWidgetIds) {
						Clock4x2Config widgetConfig = Clock4x2ConfigUtil.load(context, id);
						if(widgetConfig == null) continue;
						widgetConfig.tickCounter++;
						Clock4x2ConfigUtil.save(context, widgetConfig);
						// Fires once the counter reaches the target. forecastDownloader.run resets
						// tickCounter to 0 after each connected redraw, so counting restarts from
						// the last refresh. With ticks[refreshTime] = 3, the third 10-minute tick
						// triggers a download.
						if(widgetConfig.ticks[widgetConfig.refreshTime] <= widgetConfig.tickCounter) {
							//Update forecast...
							new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), widgetConfig.widgetId, 0)).start();
						}
					}
					// Stamped once for the whole provider after the loop, even when no widget
					// reached its tick target.
					MainConfig mainConfig = ConfigUtil.load(context);
					mainConfig.lastUpdateTime = new Date().getTime();
					ConfigUtil.save(context, mainConfig);
				} else {
					WLog.i(TAG, "No connection available...skipping refresh");
				}
				// Any instance keeps the loop alive, with the next UPDATE to this provider alone
				// replacing one still pending. It is re-armed whether or not a connection was
				// available.
				if(handler == null) handler = new Handler();
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {

		            @Override
		            public void run() {
		            	Intent widgetUpdate = new Intent(context, ProviderClock4x2.class).setAction("it.calsalix.weatherwidget.UPDATE");
		            	context.sendBroadcast(widgetUpdate);
		            }
		        },MIN_WIDGET_REFRESH_TIME*60*1000);
			}
			// Any other action, SCREEN_ON and connectivity included, restarts UpdateService when
			// its running flag is false; RECOVER_SERVICE has already done so above.
			if(!UpdateService.running && !forceRecovered) {
				Intent serviceIntent = new Intent(context, UpdateService.class);
				UpdateService.forceClose = true;
				context.stopService(serviceIntent);
		    	context.startService(serviceIntent);
			}
	        
	        
	        // The base class then passes standard widget actions, such as the refresh button's
	        // ACTION_APPWIDGET_UPDATE, on to onUpdate and the other callbacks.
	        super.onReceive(context, intent);
	    }
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for(int widgetId: appWidgetIds) {
			Log.d(TAG, "remove "+widgetId);
			// Drops each deleted instance's saved config, so later loops load null for that id and
			// skip it.
			Clock4x2ConfigUtil.remove(context, widgetId);
		}
	}
	
	/**
	 * Redraws one widget instance. It shows a refreshing placeholder, optionally locates the
	 * device and refreshes the place data, parses the forecast, and writes temperature, wind,
	 * pressure and humidity to the views.
	 */
	private class forecastDownloader implements Runnable {
	    AppWidgetManager appWidgetManager;
	    Context context; int widgetId;
	    
	    /**
	     * Milliseconds to sleep at the start of run; 0 starts at once.
	     */
	    long delay = 0;
	    public forecastDownloader(Context ctx, AppWidgetManager widgetManager, int wId, long _delay) {
	        super();
	        appWidgetManager = widgetManager;
	        context   = ctx;
	        widgetId = wId;
	        delay = _delay;
	    }
	    
	    public void run() {
	    	if(delay>0) {
	    		try {
	    		  // An interrupted sleep is only printed, and the update goes ahead early.
	    		  Thread.sleep(delay);
	    		} catch(InterruptedException e) {e.printStackTrace(); }
	    	}
	    	long start = new Date().getTime();
	        int layoutID = R.layout.widget_clock_4x2;
	        // May be null when the widget has no saved config; the steps below handle that case.
	        Clock4x2Config widgetConfig = Clock4x2ConfigUtil.load(context, widgetId); 
	        
	        ConnectionManager connManager = new ConnectionManager(context);
	        
	        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutID);
	        
	        Intent intent = new Intent(context, Clock4x2Configuration.class);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	        // Using widgetId as the request code keeps each instance's PendingIntent distinct, so
	        // a tap opens the configuration screen for the right widget.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
	        
	        // The refresh button sends a standard update for this id alone; onUpdate then counts a
	        // tick and starts a fresh download.
	        Intent widgetUpdate = new Intent(context, ProviderClock4x2.class);
	        widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
	                new int[] { widgetId });
	        widgetUpdate.putExtra("force", true);
	        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, widgetId,
					widgetUpdate, 0);
	        remoteViews.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);
	        try {
	        	//Update background
	        	String tema = Tema.temi[widgetConfig.tema];
	        	String backgroundImage = "rounded_box_" + tema;
	        	int backgroundImageID = context.getResources().getIdentifier(backgroundImage, "drawable", context.getPackageName());
	        	remoteViews.setImageViewResource(R.id.backgroundImage, backgroundImageID);
	        } catch (Exception e) {
				remoteViews.setImageViewResource(R.id.backgroundImage, R.drawable.rounded_box_aa);
			}finally {
	        	// The placeholder text is pushed before any slow location or network work so the
	        	// widget shows progress; it appears only when connected.
	        	if(connManager.isAvailable()) {
	        		String refreshing = context.getString(R.string.refreshing);	
	        		remoteViews.setTextViewText(R.id.widget_resume, refreshing);	
	        	}
	        	try {
	        		appWidgetManager.updateAppWidget(widgetId, remoteViews);
				} catch (Exception e1) {}
			}
			
	        // Without a config, the error text replaces the placeholder and the run ends, because
	        // the else branch is skipped.
	        if(widgetConfig == null) {
	        	String noLocation = context.getString(R.string.error);	
	        	remoteViews.setTextViewText(R.id.widget_resume, noLocation);
	        	try {
	        		appWidgetManager.updateAppWidget(widgetId, remoteViews);	
				} catch (Exception e1) {}
	        } else {
	        	WidgetConfig tmpConfig = widgetConfig.toWidgetConfig();
	        	Weather weather = new Weather(tmpConfig);
	        	
				//Controllo se devo obbligatoriamente determinare la posizione all'avvio del widget...
				if(widgetConfig.positioning != widgetConfig.MANUAL) {
					LocationFinder locationFinder = new LocationFinder(widgetConfig.getProvider());
					locationFinder.startFind(context);
					// endFind may give a Location, a CellIdLocation or null; for any other result
					// the coordinates stay 0,0.
					Object loc = locationFinder.endFind();
					double latitude = 0, longitude = 0;
					//Prelevo la location in base al provider utilizzato
					if (loc instanceof Location ) {
						Location tmp = (Location) loc;
						latitude = tmp.getLatitude();
						longitude = tmp.getLongitude();
					} else if (loc instanceof CellIdLocation) {
						CellIdLocation tmp = (CellIdLocation) loc;
						latitude = tmp.getLatitude();
						longitude = tmp.getLongitude();
					}
					// Fails only when no location was found and no place code is stored; with a
					// stored woeid the run carries on using the saved place.
					if(loc == null && widgetConfig.woeid.equals("")) {
						//Non sono riuscito a determinare la posizione e non c'è nessuna location preimpostata...
						String noLocation = context.getString(R.string.error_retrieve_position);
			        	remoteViews.setTextViewText(R.id.widget_resume, noLocation);
			        	try {
			        		appWidgetManager.updateAppWidget(widgetId, remoteViews);	
			        		return;
						} catch (Exception e1) {
							return;
						}	
					} else if(loc != null) {
						widgetConfig.latitude = latitude;
						widgetConfig.longitude = longitude;
						// Coordinates are saved before updateWidgetData so they persist even if
						// that call throws; its result replaces the config and is saved again.
						Clock4x2ConfigUtil.save(context, widgetConfig);
						try {
							widgetConfig = Util.updateWidgetData(context, widgetConfig);
						} catch (Exception e) {
							WLog.e(TAG, e);
							remoteViews.setTextViewText(R.id.widget_resume, context.getString(R.string.error));
							try {
								appWidgetManager.updateAppWidget(widgetId, remoteViews);
							} catch (Exception e1) {}
							return;
						}
						Clock4x2ConfigUtil.save(context, widgetConfig);
					}
				}
				
				
	        	// Parsed for the place as positioning left it; the feed is kept in this config as
	        	// the stored feed that a failed download falls back to.
	        	try {
	        		WidgetConfig feedConfig = widgetConfig.toWidgetConfig();
	        		weather.parse(context, false, feedConfig);
	        		// A parse failure is only logged, and the drawing below still runs on whatever
	        		// weather holds.
	        		widgetConfig.xml = feedConfig.xml;
	        	} catch (Exception e) {
	        		WLog.e(TAG, e);
	        	}

	        	try
	        	{
	        		String deg = "&deg;";
	        		String unita = widgetConfig.temperatures[widgetConfig.temperature];
	        		int temperature_adder = 0;
	        		// temperature_adder only flags Fahrenheit: it is tested for being positive and
	        		// is never added to the value.
	        		if(widgetConfig.temperature == widgetConfig.FAREHNEIT) temperature_adder = 32;
	        		 
	        		String temperatura = "n/a";
	        		try {
	        			// A failed conversion or a missing condition leaves n/a; the degree sign
	        			// is an HTML entity that Html.fromHtml renders below.
	        			temperatura = (temperature_adder > 0 ? Util.Celsius2Fahrenheit(weather.condition.temp) : weather.condition.temp) +deg+unita;
					} catch (Exception e) {}
	    			//Truncate city string under 28 chars
		        	String city = widgetConfig.city;
	        			
					//Calculate today's date	
					Date today = weather.locationDate;
					
					//Calculate tomorrow's date
					Calendar cal = Calendar.getInstance();
					// A null locationDate makes setTime throw, which sends the whole redraw to the
					// error text.
					cal.setTime(today);
					cal.add(Calendar.DATE, 1);
					
					Bitmap bitmap = weather.getImage(context, weather.image);

					//Immagine meteo
					remoteViews.setImageViewBitmap(R.id.widget_image, bitmap);
					
	        		//Gestione Pressione atmosferica
	        		String pressione = weather.atmosphere.pressure + weather.units.pressure;
		        	//hPa -> inHg
		        	if(widgetConfig.pressure == widgetConfig.INCH) {
		        		// Truncated, not rounded, to two decimals: 1013 gives 29.9138..., then
		        		// 2991, then 29.91.
		        		double d = weather.atmosphere.pressure*0.0295299830714;
		        		int calc = (int) (d * 100);
		        		d = calc / 100.0;
		        		pressione = d+"inch";
		        	}
		        	
		        	//Controllo delle unità dei venti;
		        	String wind = weather.wind.speed+weather.units.speed;
		        	//km/h -> m/s oppure mph
		        	if(widgetConfig.wind == widgetConfig.MS) {
		        		// Truncated to two decimals: 20 gives 5.555..., then 555, then 5.55.
		        		double d = weather.wind.speed / 3.6;
		        		int calc = (int) (d * 100);
		        		d = calc / 100.0;
		        		wind = d+"m/s";
		        	} else if(widgetConfig.wind == widgetConfig.MPH) {
		        		// Same truncation: 20 gives 12.4274..., then 1242, then 12.42.
		        		double d = weather.wind.speed*0.621371192;
		        		int calc = (int) (d * 100);
		        		d = calc / 100.0;
		        		wind = d+"mp/h";
		        	}
		        	
		        	// The direction text names a string resource; a name with no resource gives 0,
		        	// getString then throws, and the redraw shows the error text.
		        	int idx = context.getResources().getIdentifier(weather.wind.getDirection(), "string", "it.calsalix.weatherwidget");
		        	String d = context.getString(idx);
		        	String wind_direzione = wind + " (" + d + ")";
		        	
		        	String atm = weather.atmosphere.humidity+"%";
		        	
		        	String resume = wind_direzione + "  -  " + pressione + "  -  " + atm;
					
					// Set up the view
					remoteViews.setTextViewText(R.id.widget_resume, resume);
					remoteViews.setTextViewText(R.id.widget_city,Html.fromHtml(Util.truncate(city,28)));
					remoteViews.setTextViewText(R.id.widget_temp, Html.fromHtml(temperatura));
					
					
					String format = context.getString(R.string.data_aggiornamento);
					
					
					Date lastUpdate = new Date();	//Data dell'ultimo update dati eventualmente da mostrare sulla date del widget
					// Only a connected run records the update: it timestamps the config for the
					// screen-on and connectivity staleness checks, clears forceRefresh and resets
					// tickCounter.
					if(connManager.isAvailable()) {
						String tmp = DateFormat.format(format, lastUpdate).toString();
						// The replace works on the whole formatted text, so any other "am" or "pm"
						// in it is upper-cased as well.
						tmp = tmp.replace("am", "AM");
						tmp = tmp.replace("pm", "PM");
						widgetConfig.lastUpdate = tmp;
						widgetConfig.lastUpdateTime = lastUpdate.getTime();
						widgetConfig.forceRefresh = false;
						widgetConfig.tickCounter = 0;
						Clock4x2ConfigUtil.save(context, widgetConfig);
					}
					
		    		WLog.i(TAG, "Forecast data UPDATED"); //$NON-NLS-1$
	        	}
	        	catch(Exception e)
	        	{
	    			remoteViews.setTextViewText(R.id.widget_resume, context.getString(R.string.error));
	    			WLog.e(TAG, e);
	    		}
	    		finally
	    		{
	    			try {
		        		// The views are pushed whether drawing succeeded or not, so the error text
		        		// set in the catch reaches the screen.
		        		appWidgetManager.updateAppWidget(widgetId, remoteViews);	
					} catch (Exception e1) {}
	    		}
	    		long end = new Date().getTime();
	    		// Timed from after the start delay, so the logged whole seconds leave out that
	    		// wait.
	    		WLog.i("TIME", (end-start)/1000 + "secondi per l'esecuzione dell'update 4x2");
	        }
	    }
	    
	};
}
