/*
 * Runs a home-screen calendar widget. Each refresh draws the current month as a grid under a
 * weekday header, lists up to three calendar entries, marks the days that have entries, and pushes
 * the views to the widget host. onEnabled, onUpdate and a custom screen-on broadcast all lead to
 * refreshWidget for each widget id. Other broadcasts restart CalendarUpdateService when its static
 * running flag is false, and onDisabled stops it. Per-widget settings come from CalendarConfigUtil
 * and entries from CalendarUtil.
 */
package it.calsalix.weatherwidget.provider;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.CalendarConfiguration;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.CalendarEntry;
import it.calsalix.weatherwidget.objects.Tema;
import it.calsalix.weatherwidget.other.CalendarConfig;
import it.calsalix.weatherwidget.service.CalendarUpdateService;
import it.calsalix.weatherwidget.util.CalendarConfigUtil;
import it.calsalix.weatherwidget.util.CalendarUtil;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale", "InlinedApi" })
public class ProviderCalendar extends AppWidgetProvider {
	private static final String TAG = "ProviderCalendar";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// onEnabled is passed no ids, so the manager is asked for every widget bound to this
		// provider.
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ProviderCalendar.class));
		for (int appWidgetId : appWidgetIds) {
			refreshWidget(context, appWidgetId);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; ++i) {
			refreshWidget(context, appWidgetIds[i]);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// action starts empty, so a null intent matches neither custom action below.
		String action = "";
		if (intent != null) {
			action = intent.getAction();
		}
		WLog.i(TAG, "onReceive: " + action);
		// The custom screen-on broadcast redraws every widget, which keeps the grid and the today
		// marker on the current date.
		if (action.equals("it.calsalix.weatherwidget.calendar.SCREEN_ON")) {
			int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ProviderCalendar.class));
			for (int i = 0; i < appWidgetIds.length; ++i) {
				refreshWidget(context, appWidgetIds[i]);
			}
		}

		boolean force = false;
		// force stops the check below from restarting the service a second time in the same call.
		if (action.equals("it.calsalix.weatherwidget.calendar.RECOVER_SERVICE")) {
			WLog.i(TAG, "Recovering calendarUpdateService.....");
			force = true;
			Intent alarm = new Intent(context, CalendarUpdateService.class);
			CalendarUpdateService.forceClose = true;
			context.stopService(alarm);
			context.startService(alarm);
		}

		// Every other broadcast restarts the service when its static running flag is false:
		// forceClose is set, the service is stopped, then it is started again.
		if (!CalendarUpdateService.running && !force) {
			Intent alarm = new Intent(context, CalendarUpdateService.class);
			CalendarUpdateService.forceClose = true;
			context.stopService(alarm);
			context.startService(alarm);
		}

		// Called last, so the base class still passes the standard widget broadcasts on to
		// onUpdate, onDeleted and the rest.
		super.onReceive(context, intent);
	}

	// Rebuilds one widget from a fresh RemoteViews and pushes it up to three times: after the
	// buttons and background, after the grid and entries, and in the final block with the event
	// markers. Because of this, a failure in a later stage still leaves the earlier stages on
	// screen.
	@SuppressLint("InlinedApi") private void refreshWidget(Context context, int appWidgetId) {

		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_calendar_4x4);

		// Prefer Google Calendar, otherwise fall back to any package with "calendar" in its name
		boolean foundCalendarApp = false;
		Intent calIntent = null;
		final PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages;
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		// Every installed package is scanned, and if more than one name contains the Google
		// calendar id, the last match's launch intent is kept.
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.indexOf("com.google.android.calendar") != -1) {
				foundCalendarApp = true;
				calIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
			}
		}
		if (!foundCalendarApp) {
			// The fallback keeps the first package with calendar in its name whose launch intent
			// is not null, because calIntent stays null until one is found.
			for (ApplicationInfo packageInfo : packages) {
				if (packageInfo.packageName.indexOf("calendar") != -1) {
					if (calIntent == null) {
						calIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
					}
				}
			}
		}

		// A widget with no saved config is left untouched, so nothing is pushed, not even the
		// buttons.
		CalendarConfig currentConfig = CalendarConfigUtil.load(context, appWidgetId);

		if (currentConfig == null) {
			return;
		}

		// Config Button
		Intent conf = new Intent(context, CalendarConfiguration.class);
		conf.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the widget id as request code keeps each widget's settings PendingIntent separate,
		// so each one opens the configuration for its own id.
		PendingIntent confP = PendingIntent.getActivity(context, appWidgetId, conf, 0);
		rv.setOnClickPendingIntent(R.id.settingsButton, confP);

		// Native calendar
		// Without a calendar app on the device the button opens nothing.
		if (calIntent != null) {
			PendingIntent confC = PendingIntent.getActivity(context, appWidgetId, calIntent, 0);
			rv.setOnClickPendingIntent(R.id.calendarButton, confC);
		}

		try {
			try {
				// The theme index picks the suffix of a drawable named rounded_box_ plus suffix.
				// An index outside Tema.temi throws and falls back to rounded_box_aa.
				String suffix = Tema.temi[currentConfig.tema];
				String resourceName = "rounded_box_" + suffix;
				Resources res = context.getResources();
				int id = res.getIdentifier(resourceName, "drawable", context.getPackageName());
				rv.setImageViewResource(R.id.backgroundImage, id);
			} catch (Exception parseEx) {
				rv.setImageViewResource(R.id.backgroundImage, R.drawable.rounded_box_aa);
				Log.e(TAG, "", parseEx);
			}
		} finally {
			try {
				// This first push sits in a finally block, so the buttons and background reach the
				// host even when the theme lookup fails.
				AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv);
			} catch (Exception er) {
				Log.e(TAG, "", er);
			}
		}

		try {
			// line1 is the weekday header. line2 to line7 are the six week rows, and each row's
			// seven ids are indexed by column.
			int[] line1 = new int[] { R.id.a1, R.id.a2, R.id.a3, R.id.a4, R.id.a5, R.id.a6, R.id.a7 };
			int[] line2 = new int[] { R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7 };
			int[] line3 = new int[] { R.id.c1, R.id.c2, R.id.c3, R.id.c4, R.id.c5, R.id.c6, R.id.c7 };
			int[] line4 = new int[] { R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6, R.id.d7 };
			int[] line5 = new int[] { R.id.e1, R.id.e2, R.id.e3, R.id.e4, R.id.e5, R.id.e6, R.id.e7 };
			int[] line6 = new int[] { R.id.f1, R.id.f2, R.id.f3, R.id.f4, R.id.f5, R.id.f6, R.id.f7 };
			int[] line7 = new int[] { R.id.g1, R.id.g2, R.id.g3, R.id.g4, R.id.g5, R.id.g6, R.id.g7 };

			int dayOfWeek;
			String[] days = new String[7];
			String[] fixedWeekDays = new DateFormatSymbols().getShortWeekdays();

			// dayOfWeek indexes the 1-based weekday names, where 2 is Monday and 1 is Sunday.
			if (currentConfig.mondayAsFirst) {
				dayOfWeek = 2;
			} else {
				dayOfWeek = 1;
			}

			int sunday;
			// getShortWeekdays() is 1-based, wrap back to Sunday after Saturday
			for (int r = 0; r < 7; ++r) {
				// With Monday first, r = 0 to 5 read indices 2 to 7, then 8 wraps to 1, so the
				// header ends on Sunday.
				if (dayOfWeek % 8 == 0) {
					dayOfWeek = 1;
				}
				days[r] = fixedWeekDays[dayOfWeek % 8];
				dayOfWeek++;
			}

			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			// today is the day of the month of now, and it marks a cell because the grid always
			// shows the current month.
			int today = Integer.parseInt(sdf.format(new Date()));

			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Moving to day 1 makes DAY_OF_WEEK and the month title describe the first of this
			// month.
			cal.set(Calendar.DATE, 1);
			// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). weekDay is the column of day 1 less one,
			// so day i lands in cell i + weekDay: -1..5 for the first day of the month.
			int weekDay = cal.get(Calendar.DAY_OF_WEEK) - 2;

			// 0 = sunday, 6 = saturday
			if (currentConfig.mondayAsFirst) {
				sunday = 6;
				// With Monday first Sunday is the last column: a month starting on Sunday gives
				// weekDay 5, so day 1 lands in cell 6.
				weekDay = (weekDay + 7) % 7 - 1;
			} else {
				// With Sunday first, a month starting on Wednesday (4) gives weekDay 2, so day 1
				// lands in cell 3, the Wednesday column.
				sunday = 0;
			}

			// A month has 28 to 31 days, and weekDay is at most 5, so the highest cell is 36,
			// which falls in line7.
			int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

			SimpleDateFormat monthSdf = new SimpleDateFormat("MMMM yyyy");
			String text = monthSdf.format(cal.getTime());
			rv.setTextViewText(R.id.month, text);

			int d = 0;

			for (String day : days) {
				// Header cells get the same bold white-on-red style as the Sunday column.
				rv.setInt(line1[d], "setTextColor", Color.parseColor("#ffffffff"));
				rv.setInt(line1[d], "setBackgroundColor", Color.parseColor("#bb884444"));

				rv.setTextViewText(line1[d++], Html.fromHtml("<b>" + day + "</b>"));

			}

			for (int i = 1; i <= monthDays; ++i) {
				WLog.i(TAG, "i=" + i + ", monthDays=" + monthDays + ", weekDay=" + weekDay);
				final int id;
				// The cell index c = i + weekDay picks the row by bands of 7 and the column by c %
				// 7. For example, day 10 with weekDay 1 gives c = 11, column 4 of line3.
				if (i + weekDay < 7) {
					id = line2[(i + weekDay) % 7];
				} else if (i + weekDay < 14) {
					id = line3[(i + weekDay) % 7];
				} else if (i + weekDay < 21) {
					id = line4[(i + weekDay) % 7];
				} else if (i + weekDay < 28) {
					id = line5[(i + weekDay) % 7];
				} else if (i + weekDay < 35) {
					id = line6[(i + weekDay) % 7];
				} else {
					id = line7[(i + weekDay) % 7];
				}

				// Cells in the Sunday column are bold white on red, and all other cells are light
				// grey on a transparent background.
				if ((i + weekDay) % 7 == sunday) {
					rv.setInt(id, "setTextColor", Color.parseColor("#ffffffff"));
					rv.setInt(id, "setBackgroundColor", Color.parseColor("#bb884444"));

					rv.setTextViewText(id, Html.fromHtml("<b>" + i + "</b>"));
				} else {
					rv.setInt(id, "setTextColor", Color.parseColor("#ffdddddd"));
					rv.setInt(id, "setBackgroundColor", Color.TRANSPARENT);

					rv.setTextViewText(id, i + "");
				}

				// Today's cell gets the selected background and black text, which override the
				// colours just set.
				if (i == today) {
					rv.setInt(id, "setBackgroundResource", R.drawable.selected);
					rv.setInt(id, "setTextColor", Color.BLACK);
				}

				// cal is reset to now on each pass, so the begin time is the current time of day
				// on day i of this month.
				cal.setTime(new Date());
				cal.set(Calendar.DAY_OF_MONTH, i);

				Intent in = new Intent(Intent.ACTION_EDIT);
				in.setType("vnd.android.cursor.item/event");
				in.putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME, cal.getTimeInMillis());
				in.putExtra(android.provider.CalendarContract.EXTRA_EVENT_ALL_DAY, true);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The cell's view id is the request code; the intents differ only in extras, so
				// with a single code all day cells would share one PendingIntent. Its extras are
				// replaced, so a cell drawn on an earlier day or month opens this one's date.
				PendingIntent pi = PendingIntent.getActivity(context, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(id, pi);
			}

			// Only the buttons and the first three rows are made visible here, and any failure on
			// line3 is ignored.
			rv.setViewVisibility(R.id.calendarButton, View.VISIBLE);
			rv.setViewVisibility(R.id.settingsButton, View.VISIBLE);
			rv.setViewVisibility(R.id.line1, View.VISIBLE);
			rv.setViewVisibility(R.id.line2, View.VISIBLE);
			try {
				rv.setViewVisibility(R.id.line3, View.VISIBLE);
			} catch (Exception e) {
				// ignore
			}

			List<CalendarEntry> calendarEntries = CalendarUtil.getInstance(context).getAllCalendarEntries();
			// There are three entry slots of four views each, in the order d, h, t, i, and slot k
			// starts at index 4k.
			int[] eventViews = new int[] { R.id.event1d, R.id.event1h, R.id.event1t, R.id.event1i, R.id.event2d, R.id.event2h, R.id.event2t, R.id.event2i, R.id.event3d,
					R.id.event3h, R.id.event3t, R.id.event3i };

			int i = 0, j = 0;

			java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);

			SimpleDateFormat thisMonthSdf = new SimpleDateFormat("MMyyyy");
			String thisMonth = thisMonthSdf.format(new Date());

			List<Integer> daysWithEvent = new Vector<Integer>();

			// i is the slot base and grows by 4 per entry. At most monthDays + 1 entries are
			// scanned, so the days-with-entries list comes only from those, and the slots fill
			// from the first three.
			while (i <= monthDays * 4 && j < calendarEntries.size()) {
				CalendarEntry entry = calendarEntries.get(j++);
				String date;
				date = df.format(entry.date);

				String eventMonth = thisMonthSdf.format(entry.date);

				// The month and its year are compared.
				if (eventMonth.equals(thisMonth)) {
					// This collects day numbers of entries in the current month. Duplicates are
					// kept, which does no harm because only contains is used.
					daysWithEvent.add(Integer.parseInt(sdf.format(entry.date)));
				}

				if (i < eventViews.length) {

					// A failure in one slot is swallowed, so the rest of the refresh goes on.
					try {

						rv.setTextViewText(eventViews[i], date);
						rv.setTextViewText(eventViews[i + 1], "");
						// The icon slot is hidden but keeps its space.
						rv.setViewVisibility(eventViews[i + 3], View.INVISIBLE);
						rv.setTextViewText(eventViews[i + 2], entry.title);
					} catch (Exception e) {
						// ignore
					}
				}

				i += 4;
			}

			// This second push carries the grid and the entries. The markers below are added to
			// the same RemoteViews and sent again by the finally block.
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv);

			for (int h = 1; h <= monthDays; ++h) {
				final int id;
				if (h + weekDay < 7) {
					id = line2[(h + weekDay) % 7];
				} else if (h + weekDay < 14) {
					id = line3[(h + weekDay) % 7];
				} else if (h + weekDay < 21) {
					id = line4[(h + weekDay) % 7];
				} else if (h + weekDay < 28) {
					id = line5[(h + weekDay) % 7];
				} else if (h + weekDay < 35) {
					id = line6[(h + weekDay) % 7];
				} else {
					id = line7[(h + weekDay) % 7];
				}

				// A day with an entry swaps its plain or Sunday background for an event
				// background, and today keeps black text with the selected event variant.
				if (daysWithEvent.contains(h)) {
					if (h != today) {
						if ((h + weekDay) % 7 == sunday) {
							rv.setInt(id, "setBackgroundResource", R.drawable.has_event_sunday);
						} else {
							rv.setInt(id, "setBackgroundResource", R.drawable.has_event);
						}
					} else {
						rv.setInt(id, "setTextColor", Color.BLACK);
						if ((h + weekDay) % 7 == sunday) {
							rv.setInt(id, "setBackgroundResource", R.drawable.has_event_selected_sunday);
						} else {
							rv.setInt(id, "setBackgroundResource", R.drawable.has_event_selected);
						}
					}
				}

				// Sundays keep the Sunday markers set just above.
				if ((h + weekDay) % 7 != sunday) {
					if (h != today && daysWithEvent.contains(h)) {
						rv.setInt(id, "setBackgroundResource", R.drawable.has_event);
					} else if (h == today && daysWithEvent.contains(h)) {
						rv.setInt(id, "setBackgroundResource", R.drawable.has_event_selected);
					}
				}

			}

		} catch (Exception e) {
			// Any failure while drawing is logged, and the finally block still pushes everything
			// applied before it.
			WLog.e(TAG, e);
		} finally {
			AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rv);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Intent alarm = new Intent(context, CalendarUpdateService.class);
		// The service is stopped for good once the last widget of this provider is removed.
		CalendarUpdateService.forceClose = true;
		// forceClose is set before the stop, the same way as in the restarts in onReceive.
		context.stopService(alarm);
	}
}
