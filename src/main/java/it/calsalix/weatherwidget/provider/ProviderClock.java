/*
 * Keeps the clock home-screen widgets redrawn once a minute and keeps ClockUpdateService running.
 * onReceive starts a Handler loop on an enable, update or screen-on broadcast; each pass calls
 * refreshWidget for every widget id of this provider, then posts itself again just after the next
 * minute, or ends while ScreenClockReceiver.isScreenOff is set. refreshWidget reads each widget's
 * saved ClockConfig to set the theme background, click targets, time, day and date. update and
 * getWeatherInfo take a location, resolve a place through Flickr, fetch the weather, then set the
 * info line and icon and save them back into the ClockConfig. Deleting a widget removes its
 * config, and disabling the last one stops the service.
 */
package it.calsalix.weatherwidget.provider;

import android.annotation.SuppressLint;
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
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.location.LocationClient;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.ClockConfiguration;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.Tema;
import it.calsalix.weatherwidget.other.ClockConfig;
import it.calsalix.weatherwidget.service.ClockUpdateService;
import it.calsalix.weatherwidget.util.CacheUtil;
import it.calsalix.weatherwidget.util.ClockConfigUtil;
import it.calsalix.weatherwidget.util.DownloadManager;
import it.calsalix.weatherwidget.util.FlickrParser;
import it.calsalix.weatherwidget.util.JsonUtil;
import it.calsalix.weatherwidget.util.Util;
import com.eclipsesource.json.JsonObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class ProviderClock extends AppWidgetProvider
{
	private static final String TAG = "ProviderClock";
	/**
	 * Used by update, which reads the last location only while this client is connected and
	 * disconnects it afterwards.
	 */
	LocationClient mLocationClient = null;
	/**
	 * Last known location, kept between calls; getWeatherInfo builds its lookup URL from it, so it
	 * must be non-null there.
	 */
	Location loc = null;
	@Override
	public void onEnabled(Context context)
	{
		WLog.i(TAG, "onEnabled");
		super.onEnabled(context);
	}
	
	@Override
	public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent != null ? intent.getAction() : "";
		WLog.i(TAG, "onReceive: " + action);
		// Starts a refresh loop over all widgets when the first widget of this provider appears.
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
		{
			// new Handler() binds to the looper of the thread running onReceive, so every refresh
			// pass runs on that thread.
			final Handler handler = new Handler();
			final Runnable refresher = new Runnable()
			{
				public void run()
				{
					final int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ProviderClock.class));
					for (int id : ids)
					{
						refreshWidget(context, id);
					}
					if (!ScreenClockReceiver.isScreenOff)
					{
						// schedule the next run just after the start of the next minute
						SimpleDateFormat s = new SimpleDateFormat("ss");
						// Worked example: if the clock reads second 42, the delay is 60100 - 42000
						// = 18100 ms, landing 100 ms after the minute turns.
						int ms = 60100 - Integer.parseInt(s.format(new Date())) * 1000;
						handler.postDelayed(this, ms);
					}
					else
					{
						// Stops this loop while the screen is off; a later SCREEN_ON or UPDATE
						// broadcast starts a fresh one.
						handler.removeCallbacksAndMessages(null);
					}
				}
			};
			// The first pass waits 500 ms, later passes follow the once-a-minute schedule.
			handler.postDelayed(refresher, 500);
		}
		else if (action.equals("it.calsalix.weatherwidget.clock.UPDATE") || action.equals("it.calsalix.weatherwidget.clock.SCREEN_ON") || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			// Same minute loop as above, but the first pass runs at once and can force one widget
			// to refresh.
			final Handler handler = new Handler();
			final Runnable refresher = new Runnable()
			{
				// Set to true only by the refresh button's broadcast built in refreshWidget, and
				// cleared after the first run, as the later runs of this loop reuse the intent.
				boolean forceRefresh = intent.getBooleanExtra("forceRefresh", false);
				public void run()
				{
					final int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ProviderClock.class));
					for (int id : ids)
					{
						// Only the widget whose button was pressed, the one id that broadcast carries.
						if (forceRefresh && id == intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0])
						{
							ClockConfig config = ClockConfigUtil.load(context, id);
							// Resets the saved last-update time to 0 and saves it before the
							// widget is redrawn.
							config.lastUpdate = 0;
							ClockConfigUtil.save(context, config);
						}
						refreshWidget(context, id);
					}
					// Later passes reuse the same intent, so they must not reset lastUpdate again.
					forceRefresh = false;
					if (!ScreenClockReceiver.isScreenOff)
					{
						// schedule the next run just after the start of the next minute
						SimpleDateFormat s = new SimpleDateFormat("ss");
						int ms = 60100 - Integer.parseInt(s.format(new Date())) * 1000;
						handler.postDelayed(this, ms);
					}
					else
					{
						handler.removeCallbacksAndMessages(null);
					}
				}
			};
			handler.post(refresher);
		}
		// Keeps the running check below from stopping and starting the service a second time in
		// the same broadcast.
		boolean recovering = false;
		if (action.equals("it.calsalix.weatherwidget.clock.RECOVER_SERVICE"))
		{
			WLog.i(TAG, "Recovering clockUpdateService.....");
			recovering = true;
			Intent serviceIntent = new Intent(context, ClockUpdateService.class);
			// forceClose is set to true before every stop-and-restart here, and in onDisabled.
			ClockUpdateService.forceClose = true;
			context.stopService(serviceIntent);
			context.startService(serviceIntent);
		}
		// On any other broadcast, the service is stopped and started again whenever its running
		// flag reads false.
		if (!ClockUpdateService.running && !recovering)
		{
			Intent serviceIntent = new Intent(context, ClockUpdateService.class);
			ClockUpdateService.forceClose = true;
			context.stopService(serviceIntent);
			context.startService(serviceIntent);
		}
		// Lets AppWidgetProvider dispatch the standard widget actions to onDeleted and onDisabled.
		super.onReceive(context, intent);
	}
	final String tag_alarm = "tag_alarm";
	private void getWeatherInfo(final Context context, final RemoteViews remoteViews, final int widgetId,final String location)
	{
		// Asks the places lookup for the spot at loc; its woeid then keys the weather query.
		String flickURL = "http://api.flickr.com/services/rest/?method=flickr.places.findByLatLon&lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude() + "&accuracy=16&api_key=YOUR_FLICKR_API_KEY";
		
		DownloadManager mDownloadmanager = new DownloadManager(context, flickURL, new DownloadManager.DownloadEventsListener()
		{
			
			@Override
			public void postProcessDownload(String result)
			{	
				
			}
			
			@Override
			public void onPrepareDownload()
			{
				
			}
			
			@Override
			public void onFinishDownload(String result)
			{
				final FlickrParser parser = new FlickrParser(result);
				parser.parse();
				String cityName = location;
				// A null name or the literal text "null" counts as missing, so the place name from
				// the lookup response is used.
				if(cityName == null || "null".equals(cityName))
				{
					cityName = parser.woe_name;
				}
				final String resolvedLocation = cityName;
				// The second download starts only after the first finishes, because it needs the
				// woeid parsed from that response.
				String yahooUrl = "http://query.yahooapis.com/v1/public/yql?format=json&q=select%20item%20from%20weather.forecast%20where%20woeid='" + parser.woeid + "'";
				DownloadManager mDownloadmanager = new DownloadManager(context, yahooUrl, new DownloadManager.DownloadEventsListener()
				{
								
					@Override
					public void onPrepareDownload()
					{
								
					}
							
					@Override
					public void onFinishDownload(String result)
					{	
						final JsonObject weatherJson = JsonObject.readFrom(result);
						// Index 0 holds the temperature and index 1 the condition code used below
						// to build the icon URL.
						final int tempCode[] = JsonUtil.parseWeather(weatherJson);
									
						final ClockConfig config = ClockConfigUtil.load(context, widgetId);
						// The label comes from the config's temperatures array, indexed by the
						// chosen temperature setting.
						String unit = config.temperatures[config.temperature];
						
						// Celsius converts the reported Fahrenheit value. Every other choice shows
						// the value as received.
						if(config.temperature == config.CELSIUS)
						{
							remoteViews.setTextViewText(R.id.info, Html.fromHtml(resolvedLocation + ", " + Util.Fahrenheit2Celsius(tempCode[0]) + "&deg;" + unit));
						}
						else
						{
							remoteViews.setTextViewText(R.id.info, Html.fromHtml(resolvedLocation + ", " + tempCode[0] + "&deg;" + unit));
						}
						AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
	
						// Loads the icon on its own thread, then pushes the views and saves the
						// config from there.
						Thread loadImage = new Thread(new Runnable()
						{
							
							@Override
							public void run()
							{
								Bitmap bmTmp1 = null;
								Bitmap bmTmp2 = null;
								Bitmap bm = null;
								String url = "http://l.yimg.com/a/i/us/nws/weather/gr/" + tempCode[1] + "d.png";
								try
								{
									bm = CacheUtil.getFromCache(context, url);
									// Crops the top-left 180x180 pixels and scales them to 96x96;
									// a smaller or null bitmap throws here and skips the image.
									bmTmp1 = Bitmap.createBitmap(bm, 0, 0, 180, 180);
									bmTmp2 = Bitmap.createScaledBitmap(bmTmp1, 96, 96, true);
									remoteViews.setImageViewBitmap(R.id.weather_image, bmTmp2);
									remoteViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);
									remoteViews.setViewVisibility(R.id.weather_image, View.VISIBLE);
									// Only the source and the crop are recycled; the scaled bitmap
									// is still held by remoteViews.
									bm.recycle();
									bmTmp1.recycle();
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								finally
								{
									// Runs even when the image failed, so the text set above is
									// still pushed and the config still saved.
									AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
									config.lastUpdate = new Date().getTime();
									if(resolvedLocation != null)
									{
										String unit = config.temperatures[config.temperature];
										if(config.temperature == config.CELSIUS)
										{
											// Stores the same text shown on the widget, including
											// the &deg; entity.
											config.location = resolvedLocation + ", " + Util.Fahrenheit2Celsius(tempCode[0]) + "&deg;" + unit;
										}
										else
										{
											config.location = resolvedLocation + ", " + tempCode[0] + "&deg;" + unit;
										}
									}
									// The icon URL is saved even when loading it failed.
									config.image = url;
									ClockConfigUtil.save(context, config);
								}
								
							}
						});
						loadImage.start();
						
						
					}
								
					@Override
					public void postProcessDownload(String result)
					{	
								
								
					}
								
					@Override
					public void onDownloadException(Exception ex)
					{
							
						
					}
				});
				mDownloadmanager.start();
			}
			
			@Override
			public void onDownloadException(Exception ex)
			{
				
			}
		});
		mDownloadmanager.start();
	}
	private void update(final Context context, final RemoteViews remoteViews, final int widgetId)
	{
		System.out.println("call update");
		// Shows the progress bar and refreshing text right away, before any location or network
		// work.
		remoteViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
		remoteViews.setTextViewText(R.id.info, context.getString(R.string.refreshing));
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
		String location = "";
		if (mLocationClient.isConnected())
		{
			System.out.println("is connected: " + mLocationClient.isConnected());
			// When the client is not connected, loc keeps whatever value an earlier call left in
			// it.
			loc = mLocationClient.getLastLocation();

		}
		System.out.println("loc is " + loc);
		// Without a location the place name stays empty and no weather fetch starts.
		if(loc != null)
			location = Util.getLocation(context, loc.getLatitude(), loc.getLongitude());
		if (mLocationClient.isConnected())
		{
			mLocationClient.disconnect();
		}
		// Passes the place text from Util.getLocation; getWeatherInfo falls back to the looked-up
		// name only if it is null or "null".
		if(loc != null)
		getWeatherInfo(context, remoteViews, widgetId,location);
	}
	
	@SuppressLint("NewApi")
	private void refreshWidget(final Context context, int widgetId)
	{
		ClockConfig widgetConfig = ClockConfigUtil.load(context, widgetId);
		// A widget with no saved config is left untouched.
		if (widgetConfig != null)
		{
			int layoutID = R.layout.widget_clock_key;
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutID);
			Intent intent = new Intent(context, ClockConfiguration.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Uses the widget id as the request code, so each widget gets its own PendingIntent
			// and extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

			Intent permanentIntent = new Intent(context, ProviderClock.class);
			permanentIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			permanentIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]
			{ widgetId });
			// Marks this broadcast so the update loop resets lastUpdate for this one widget only.
			permanentIntent.putExtra("forceRefresh", true);
			PendingIntent pending = PendingIntent.getBroadcast(context, widgetId, permanentIntent, 0);
			remoteViews.setOnClickPendingIntent(R.id.refresh, pending);

			try
			{
				// An index outside the temi array throws, and the catch falls back to the default
				// background.
				String tema = Tema.temi[widgetConfig.tema];
				String backgroundImage = "rounded_box_" + tema;
				int iconID = context.getResources().getIdentifier(backgroundImage, "drawable", context.getPackageName());
				remoteViews.setImageViewResource(R.id.backgroundImage, iconID);
			}
			catch (Exception ex)
			{
				remoteViews.setImageViewResource(R.id.backgroundImage, R.drawable.rounded_box_aa);
				Log.e(TAG, "", ex);
			}
			finally
			{
				try
				{
					// Pushes the theme and click targets even if the lines above failed.
					AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "", ex);
				}
			}

			try
			{

				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				SimpleDateFormat sdf_dayOfTheWeek = new SimpleDateFormat("EEEE");
				Date now = new Date();
				
				DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);
				String data = df.format(now);
				boolean isAM = false;
				boolean isPM = false;
				if (!widgetConfig.use24)
				{
					sdf = new SimpleDateFormat("h:mm");
					// Worked example: at 13:05 the text is "1:05" and HH is 13, so PM shows; at
					// 00:30 it is "12:30", HH is 0, so AM shows.
					isAM = Integer.parseInt(new SimpleDateFormat("HH").format(now)) < 12;
					isPM = !isAM;

				}

				remoteViews.setTextViewText(R.id.time, sdf.format(now));
				// Day and date names follow the default locale but are upper-cased with US rules,
				// with a trailing space.
				remoteViews.setTextViewText(R.id.day, (sdf_dayOfTheWeek.format(now)).toUpperCase(Locale.US) + " ");
				remoteViews.setTextViewText(R.id.date, (data.toUpperCase(Locale.US)) + " ");

				// Hides both markers first, so in 24-hour mode neither shows.
				remoteViews.setViewVisibility(R.id.AM, View.GONE);
				remoteViews.setViewVisibility(R.id.PM, View.GONE);
				if (isAM)
				{
					remoteViews.setViewVisibility(R.id.AM, View.VISIBLE);
				}
				else if (isPM)
				{
					remoteViews.setViewVisibility(R.id.PM, View.VISIBLE);
				}

			}
			catch (Exception ex)
			{
				WLog.e(TAG, ex);
			}
			finally
			{

				// Pushes whatever was set, even if formatting the time threw.
				AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteViews);
			}

		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		for(int widgetId : appWidgetIds)
		{
			// Removes each deleted widget's saved config so no stale settings remain.
			ClockConfigUtil.remove(context, widgetId);
		}
	}
	
	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		Intent serviceIntent = new Intent(context, ClockUpdateService.class);
		// Set, like the restart paths in onReceive, so this final stop asks for no recovery.
		ClockUpdateService.forceClose = true;
		context.stopService(serviceIntent);
	}

}
