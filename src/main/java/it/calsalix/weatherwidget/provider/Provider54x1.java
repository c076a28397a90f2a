/*
 * Renders a home-screen widget row with three future days of forecast: a weekday name, a low/high
 * temperature pair and an icon for each. Every update request spawns one background thread per
 * widget id. That thread first paints the themed background, then a "refreshing" caption. It then
 * parses weather data with retries and finally fills the day, temperature, icon and city views.
 * Deleting a widget unlinks it from the configuration that referenced it as its forecast widget
 * and removes its own stored configuration.
 */
package it.calsalix.weatherwidget.provider;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.Tema;
import it.calsalix.weatherwidget.other.Forecast;
import it.calsalix.weatherwidget.other.Weather;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.util.CacheUtil;
import it.calsalix.weatherwidget.util.ConfigUtil;
import it.calsalix.weatherwidget.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Provider54x1 extends AppWidgetProvider {

	private static final String TAG = "Provider54x1";			// logging tag

	public static final String URI_SCHEME = "weather_widget";	// uri scheme

	/**
	 * widget appena creato
	 */

	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);
	}
	
	/**
	 * richiesta di aggiornamento
	 */

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// One thread per id lets slow downloads for one widget not delay the others; each thread
		// fetches its own manager instance rather than reusing the parameter.
		for( int x: appWidgetIds ) {
			Log.d(TAG, "Update5: " + x);
			Thread forecastDownloader = new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), x));
			forecastDownloader.start();
		}
	}

	/**
	 * widget eliminato
	 */

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds){
		super.onDeleted(context, appWidgetIds);

		for( int x: appWidgetIds ) {
			// The configuration that points to this id as its forecast widget gets
			// forecastWidgetId reset to -1 and re-saved, so it no longer references a deleted
			// widget; the widget's own entry is then removed.
			WidgetConfig wc = ConfigUtil.loadFromForecast(context, x);
			if( wc != null ) {
				wc.forecastWidgetId = -1;
				ConfigUtil.save(context, wc);
			}
			Log.d(TAG, "delete5: "+x);
			ConfigUtil.remove(context, x);
		}
	}

	/**
	 * Thread che aggiorana il widget
	 *
	 */
	private class forecastDownloader implements Runnable {

		/**
		 * Fields are set once in the constructor and read only by run on the worker thread.
		 */
		AppWidgetManager appWidgetManager;
		Context context;
		int widgetId;

		public forecastDownloader(final Context ctx, final AppWidgetManager wm, final int wId) {
			appWidgetManager = wm;
			context = ctx;
			widgetId = wId;
		}

		@Override
		public void run() {
			long start = new Date().getTime();
			try {
				// parentConfig, loaded by forecast id, feeds the parser. wc, loaded by widget id, sets
				// the theme, units and city.
				WidgetConfig parentConfig = ConfigUtil.loadFromForecast(context, widgetId);
				final WidgetConfig wc = ConfigUtil.load(context, widgetId);
				
				//refresh background color
				final int layoutID = R.layout.widget5_4x1;
				RemoteViews views = new RemoteViews(context.getPackageName(), layoutID);
				String box = "rounded_box_";

				try {
					// If wc is null or its theme index is out of range, the exception lands in the
					// catch, which falls back to the rounded_box_aa background.
					String tema = Tema.temi[wc.tema];

					box += tema;

					// The drawable is resolved by name at runtime, e.g. theme name "x" looks up
					// rounded_box_x; an unknown name yields id 0.
					int backImg = context.getResources().getIdentifier(box, "drawable", context.getPackageName());

					views.setImageViewResource(R.id.backgroundImage, backImg);
				} catch (Exception ex) {
					views.setImageViewResource(R.id.backgroundImage, R.drawable.rounded_box_aa);
					Log.e(TAG, "", ex);
				} finally {
					try {
						// The finally pushes the background even when the theme lookup failed,
						// before any network work starts.
						appWidgetManager.updateAppWidget(widgetId, views);
					} catch (Exception ex) {
						Log.e(TAG, "", ex);
					}
				}

				// A missing configuration stops here, after the background has been shown.
				if( wc==null )
					return;

				views.setTextViewText(R.id.widget5_city, context.getString(R.string.refreshing));

				// Pushed before parsing so the caption shows progress while the slow download
				// runs.
				appWidgetManager.updateAppWidget(widgetId, views);

				int tempAdder = 0;
				// The string goes through Html.fromHtml, so the entity renders as a degree sign
				// followed by the unit label.
				String gradi = "&deg;" + wc.temperatures[wc.temperature];
				if (wc.temperature == wc.FAREHNEIT)
					tempAdder = 32;

				Weather w = new Weather(parentConfig);
				// Parsing runs at least twice. The first failure is only printed. Placeholders are
				// installed only if the second and third attempts both fail.
				try {
					w.parse(context, true);
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					w.parse(context, true);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						w.parse(context, true);
					} catch (Exception e1) {
						e1.printStackTrace();
						// Placeholders in the three slots shown below: the n/a icon and 0 degrees.
						w.forecast = new Forecast[5];
						// Only indexes 2 to 4 are filled, since those are the only slots read
						// below; 0 and 1 stay null.
						for (int i = 2; i < 5; i++) {
							w.forecast[i] = new Forecast();
							w.forecast[i].code = 44;
							w.forecast[i].day = "";
							w.forecast[i].low = 0;
							w.forecast[i].high = 0;
						}
					}
				}

				try {
					Date forecastDate = w.locationDate;
					// Falls back to the device clock when no parse gave a location date.
					if (forecastDate == null) forecastDate = new Date();
					DateFormat df = new SimpleDateFormat("EEEE");

					Calendar cal = Calendar.getInstance();
					cal.setTime(forecastDate);

					// Labels are two, three and four days after the location date, matching
					// forecast indexes 2, 3 and 4: a Monday date gives Wednesday, Thursday,
					// Friday. The weekday name uses the default locale.
					cal.add(Calendar.DAY_OF_MONTH, 2);
					String day1 = Util.capitalize(df.format(cal.getTime()));
					cal.add(Calendar.DAY_OF_MONTH, 1);
					String day2 = Util.capitalize(df.format(cal.getTime()));
					cal.add(Calendar.DAY_OF_MONTH, 1);
					String day3 = Util.capitalize(df.format(cal.getTime()));
					
					Integer
					tlow1 = w.forecast[2].low;
                    // Fahrenheit is derived from the parsed value only when tempAdder is 32. The
                    // cast truncates before the offset is added, so 21 becomes 37.8, then 37, then
                    // 69.
                    if (tempAdder > 0)
                        tlow1 = (int) (tlow1.floatValue() * 1.8) + tempAdder;
					Integer thigh1 = w.forecast[2].high;
                    if (tempAdder > 0)
                        thigh1 = (int) (thigh1.floatValue() * 1.8) + tempAdder;
					// Each icon is requested by its forecast code through CacheUtil, which may
					// return a cached bitmap.
					final String img1 = "http://l.yimg.com/a/i/us/nws/weather/gr/" + w.forecast[2].code;
					// Low and high take the colors stored in the parsed configuration; the
					// separator is a fixed light grey.
					final String temp1 = "<font color='"+w.widgetConfig.minTempColor+"'><b>"+tlow1+gradi+"</b></font><font color='#dddddd'> / </font><font color='"+w.widgetConfig.maxTempColor+"'><b>"+thigh1+gradi+"</b></font>";
					
					// tlow1 and thigh1 are reused for each later slot, so each converted value
					// must be captured into its string before the next assignment.
					tlow1 = w.forecast[3].low;
                    if (tempAdder > 0)
                        tlow1 = (int) (tlow1.floatValue() * 1.8) + tempAdder;
					thigh1 = w.forecast[3].high;
                    if (tempAdder > 0)
                        thigh1 = (int) (thigh1.floatValue() * 1.8) + tempAdder;
                    
                    final String img2 = "http://l.yimg.com/a/i/us/nws/weather/gr/" + w.forecast[3].code;
					final String temp2 = "<font color='"+w.widgetConfig.minTempColor+"'><b>"+tlow1+gradi+"</b></font><font color='#dddddd'> / </font><font color='"+w.widgetConfig.maxTempColor+"'><b>"+thigh1+gradi+"</b></font>";
					
					tlow1 = w.forecast[4].low;
                    if (tempAdder > 0)
                        tlow1 = (int) (tlow1.floatValue() * 1.8) + tempAdder;
					thigh1 = w.forecast[4].high;
                    if (tempAdder > 0)
                        thigh1 = (int) (thigh1.floatValue() * 1.8) + tempAdder;

					final String img3 = "http://l.yimg.com/a/i/us/nws/weather/gr/" + w.forecast[4].code;
					final String temp3 = "<font color='"+w.widgetConfig.minTempColor+"'><b>"+tlow1+gradi+"</b></font><font color='#dddddd'> / </font><font color='"+w.widgetConfig.maxTempColor+"'><b>"+thigh1+gradi+"</b></font>";


					views.setTextViewText(R.id.day1, day1);
					views.setTextViewText(R.id.temp1, Html.fromHtml(temp1));
					views.setImageViewBitmap(R.id.img1, CacheUtil.getImage(context, img1, true));

					views.setTextViewText(R.id.day2, day2);
					views.setTextViewText(R.id.temp2, Html.fromHtml(temp2));
					views.setImageViewBitmap(R.id.img2, CacheUtil.getImage(context, img2, true));

					views.setTextViewText(R.id.day3, day3);
					views.setTextViewText(R.id.temp3, Html.fromHtml(temp3));
					views.setImageViewBitmap(R.id.img3, CacheUtil.getImage(context, img3, true));
					
					//show city
					views.setTextViewText(R.id.widget5_city, Html.fromHtml(Util.truncate(wc.city, 36)));
					
					WLog.i(TAG, "Forecast 5 data UPDATED");
				} catch( Exception ex ) {
					// Any failure while building the slots, e.g. a null forecast entry, skips the
					// remaining setters. The finally still pushes whatever views were set so far.
					Log.e(TAG, "", ex);
				} finally {
					try {
						appWidgetManager.updateAppWidget(widgetId, views);
					} catch( Exception ex ) {
						Log.e(TAG, "", ex);
					}
				}

			} catch( Exception ex ) {
				// Catches failures outside the inner blocks, such as the "refreshing" push or the
				// Weather constructor.
				WLog.e(TAG, ex);
			}
			long end = new Date().getTime();
			// Integer division truncates the elapsed time, so 2999 ms is logged as 2 seconds.
			WLog.i("TIME", ""+((end - start) / 1000)+"secondi per l'esecuzione dell'update 4x1");
		}
	}
}
