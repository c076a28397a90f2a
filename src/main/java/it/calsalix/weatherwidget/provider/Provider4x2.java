/*
 * Keeps a 4x2 home-screen weather widget up to date by reacting to widget lifecycle calls and to
 * its own UPDATE, SCREEN_ON and RECOVER_SERVICE broadcasts, plus connectivity changes. Each
 * refresh starts a forecastDownloader on a new thread, which loads the widget's WidgetConfig,
 * resolves a position, parses the weather and pushes RemoteViews through AppWidgetManager. State
 * is shared through the per-widget configs kept by ConfigUtil, whose tickCounter and
 * lastUpdateTime decide when a widget is due. It is also shared through the static handler that
 * chains UPDATE broadcasts every MIN_WIDGET_REFRESH_TIME minutes, and through UpdateService's
 * static flags. A linked 5x1 widget receives the new position data and a refresh broadcast after
 * each download.
 */
package it.calsalix.weatherwidget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.Configuration;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.CellIdLocation;
import it.calsalix.weatherwidget.objects.Tema;
import it.calsalix.weatherwidget.other.Forecast;
import it.calsalix.weatherwidget.other.MainConfig;
import it.calsalix.weatherwidget.other.Weather;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.service.UpdateService;
import it.calsalix.weatherwidget.util.ConfigUtil;
import it.calsalix.weatherwidget.util.ConnectionManager;
import it.calsalix.weatherwidget.util.LocationFinder;
import it.calsalix.weatherwidget.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Provider4x2 extends AppWidgetProvider {

    private static final String TAG = "Provider4x2";
    public static final String URI_SCHEME = "weather_widget";
    public static final String DONATE_1_EURO = "it.calsalix.weatherwidget.DONATE_1_EURO";
    public static final String DONATE_2_EURO = "it.calsalix.weatherwidget.DONATE_2_EURO";
    public static final String DONATE_5_EURO = "it.calsalix.weatherwidget.DONATE_5_EURO";
    /**
     * Expressed in seconds; the connectivity branch multiplies it by 1000, so 15 becomes a 15000
     * ms sleep inside the downloader thread before it starts work.
     */
    private static int NETWORK_WAIT_TIMEOUT = 15;

    /**
     * Expressed in minutes: every postDelayed multiplies it by 60 * 1000, so 10 gives a 600000 ms
     * delay.
     */
    public static int MIN_WIDGET_REFRESH_TIME = 10;   // minimum time to start a widget refresh, even if no connection event is received

    /**
     * One for the process: whichever receiver instance gets an UPDATE posts the next one on it.
     */
    static Handler handler = null;

    /**
     * Starts the UPDATE chain by posting a broadcast after MIN_WIDGET_REFRESH_TIME minutes, then
     * restarts UpdateService. The Handler binds to the looper of the calling thread, the main
     * thread for onEnabled.
     */
    private void initRefresher(final Context context) {
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This first UPDATE carries only an action and no component, unlike the follow-ups
                // posted in onReceive, which target Provider4x2 explicitly.
                Intent widgetUpdate = new Intent("it.calsalix.weatherwidget.UPDATE");
                context.sendBroadcast(widgetUpdate);
            }
        }, MIN_WIDGET_REFRESH_TIME * 60 * 1000);

        Intent serviceIntent = new Intent(context, UpdateService.class);
        // forceClose is raised before stopService so the service sees it while it is stopping;
        // startService then launches a fresh instance.
        UpdateService.forceClose = true;
        context.stopService(serviceIntent);
        context.startService(serviceIntent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        WLog.i(TAG, "onEnabled");
        initRefresher(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Stops the background service once the last widget of this provider is removed, with the
        // same forceClose flag raised first.
        UpdateService.forceClose = true;
        context.stopService(new Intent(context, UpdateService.class));

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Widgets without a saved config are skipped here, so a widget still being configured gets
        // no download. Each counted tick is persisted before the thread starts.
        for (int appWidgetId : appWidgetIds) {
            WidgetConfig widgetConfig = ConfigUtil.load(context, appWidgetId);
            if (widgetConfig != null) {
                widgetConfig.tickCounter++;
                ConfigUtil.save(context, widgetConfig);
                try{
                    // Each widget gets its own thread, so network and location work stays off the
                    // receiver's thread and one widget's slow download does not hold up the
                    // others. A delay of 0 means the downloader starts at once.
                    Thread update = new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), appWidgetId, 0));
                    update.start();
                }catch (Exception e) {
                    WLog.e(TAG, e);
                }
             }
        }

        // The global last-update time is stamped only when a connection is available. Being
        // offline leaves the previous value in place.
        if(new ConnectionManager(context).isAvailable()){
            MainConfig mainConfig = ConfigUtil.load(context);
            mainConfig.lastUpdateTime = new Date().getTime();
            ConfigUtil.save(context, mainConfig);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent leaves action as an empty string, so every following equals check simply
        // fails.
        String action = "";
        if (intent != null) action = intent.getAction();
        WLog.i(TAG, "onReceive: " + action);

        long now = System.currentTimeMillis();

        ConnectionManager connManager = new ConnectionManager(context);

        // Wake-up refresh: every saved widget whose last download is older than its refresh period
        // minus 2 minutes is refreshed at once. With a period of 60, a widget updated 58 or more
        // minutes ago qualifies.
        if (action.equals("it.calsalix.weatherwidget.SCREEN_ON")) {


            if (connManager.isAvailable() || connManager.isConnecting()) {

                WLog.i(TAG, "Refresh widgets if in need");
                List<WidgetConfig> widgetList4x2 = ConfigUtil.loadConfigs(context, Provider4x2.class);
                for (WidgetConfig widgetConfig : widgetList4x2) {
                    WLog.i(TAG, "Check " + now + ", " + widgetConfig.lastUpdateTime + " for " + (widgetConfig.refreshTimes[widgetConfig.refreshTime] - 2) + " minutes");
                    WLog.i(TAG, ((now - widgetConfig.lastUpdateTime) / 1000 / 60) + " minutes");

                    // The threshold is computed in int milliseconds. For example, (30 - 2) * 60 *
                    // 1000 = 1680000 ms, compared against the long difference from lastUpdateTime.
                    if ((now - widgetConfig.lastUpdateTime) >= ((widgetConfig.refreshTimes[widgetConfig.refreshTime] - 2) * 60 * 1000)) {
                       Thread update = new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), widgetConfig.widgetId, 0));
                       update.start();
                    }
                }
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The extra defaults to false, so a connectivity broadcast without it is treated as
            // connected and the ConnectionManager checks below decide.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!noConnectivity) {
              if (connManager.isAvailable() || connManager.isConnecting()) {
                    WLog.i(TAG, "Dealying widget refresh in " + NETWORK_WAIT_TIMEOUT + " seconds...");
                    List<WidgetConfig> widgetList4x2 = ConfigUtil.loadConfigs(context, Provider4x2.class);
                    for (WidgetConfig widgetConfig : widgetList4x2) {
                        WLog.i(TAG, "Check " + now + ", " + widgetConfig.lastUpdateTime + " for " + (widgetConfig.refreshTimes[widgetConfig.refreshTime] - 2) + " minutes");
                        WLog.i(TAG, ((now - widgetConfig.lastUpdateTime) / 1000 / 60) + " minutes");

                        if ((now - widgetConfig.lastUpdateTime) >= ((widgetConfig.refreshTimes[widgetConfig.refreshTime] - 2) * 60 * 1000)) {
                            // Uses the same staleness test as SCREEN_ON, but the downloader sleeps
                            // NETWORK_WAIT_TIMEOUT seconds first, giving the freshly connected
                            // network time to settle.
                            Thread update = new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), widgetConfig.widgetId, NETWORK_WAIT_TIMEOUT*1000));
                            update.start();
                        }
                    }
                }
            }
       }

        // Marks that this call already restarted the service, so the generic check at the end does
        // not restart it a second time.
        boolean recovering = false;
        if (action.equals("it.calsalix.weatherwidget.RECOVER_SERVICE")) {
            WLog.i(TAG, "Recovering updateService.....");
            recovering = true;
            Intent serviceIntent = new Intent(context, UpdateService.class);
            UpdateService.forceClose = true;
            context.stopService(serviceIntent);
            context.startService(serviceIntent);
        }

        // Periodic tick: while connected, every widget's tickCounter is raised and saved, and
        // widgets that reach their tick target are downloaded. Offline ticks are not counted, but
        // the chain is still rescheduled below.
        if (action.equals("it.calsalix.weatherwidget.UPDATE")) {
            if(connManager.isAvailable()){
                WLog.i(TAG, "Check for widgets update time...");
                List<WidgetConfig> widgetList4x2 = ConfigUtil.loadConfigs(context, Provider4x2.class);
                for (WidgetConfig widgetConfig : widgetList4x2) {
                        widgetConfig.tickCounter++;
                        ConfigUtil.save(context, widgetConfig);

                        // Fires once the counter reaches ticks[refreshTime]; with ticks of 3 and
                        // 10-minute ticks the download starts on the third UPDATE, about 30
                        // minutes in. The counter returns to 0 only after a connected download in
                        // run(), so a counter already past the target fires again on each tick.
                        if (widgetConfig.ticks[widgetConfig.refreshTime] <= widgetConfig.tickCounter) {
                            Thread update = new Thread(new forecastDownloader(context, AppWidgetManager.getInstance(context), widgetConfig.widgetId, 0));
                            update.start();
                        }
                 }

                // Like onUpdate, this stamps the global last-update time only in the connected
                // branch.
                MainConfig mainConfig = ConfigUtil.load(context);
                mainConfig.lastUpdateTime = new Date().getTime();
                ConfigUtil.save(context, mainConfig);

            }else{
                WLog.i(TAG, "No connection available...skipping refresh");
            }

            // Each UPDATE posts the next one, to this provider alone, and replaces a follow-up
            // still pending, so the chain goes on with one UPDATE a period.
            if (handler == null) handler = new Handler();
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Intent widgetUpdate = new Intent(context, Provider4x2.class).setAction("it.calsalix.weatherwidget.UPDATE");
                    context.sendBroadcast(widgetUpdate);
                }
            }, MIN_WIDGET_REFRESH_TIME * 60 * 1000);
     }

        // Runs for every action: if the service is not marked running, it is restarted. The
        // restart is skipped when RECOVER_SERVICE already restarted it in this call.
        if (UpdateService.running == false && !recovering) {
            Intent serviceIntent = new Intent(context, UpdateService.class);
            UpdateService.forceClose = true;
            context.stopService(serviceIntent);
            context.startService(serviceIntent);
        }

        // The base class turns standard widget actions into lifecycle calls. The refresh button's
        // ACTION_APPWIDGET_UPDATE, for example, reaches onUpdate through this call.
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removing the stored configs takes these ids out of later loadConfigs loops, so the
        // SCREEN_ON, connectivity and UPDATE branches stop scheduling them.
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            Log.d(TAG, "remove " + appWidgetId);
            ConfigUtil.remove(context, appWidgetId);
        }
    }

    /**
     * One refresh of one widget. It optionally waits, shows a refreshing frame, resolves the
     * position, parses the weather, fills the views and pushes them, then signals the linked 5x1
     * widget. Its fields are set once by the constructor and read only by run.
     */
    private class forecastDownloader implements Runnable{

        Context context;
        int widgetId;
        AppWidgetManager appWidgetManager;
        long delay = 0;

        public forecastDownloader(Context ctx, AppWidgetManager widgetManager, int wId, long _delay){
            this.appWidgetManager = widgetManager;
            this.context = ctx;
            this.widgetId = wId;
            this.delay = _delay;
        }

        @Override
        public void run() {
            // A positive delay comes only from the connectivity branch. An interrupt cuts the wait
            // short and the refresh carries on.
            if (delay > 0){
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

                // Start time for the duration logged near the end of run.
                long start = new Date().getTime();
                int layoutID = R.layout.widget_4x2_new;

                // Can be null if the widget was never configured or was deleted. The later
                // branches handle that case separately.
                WidgetConfig widgetConfig = ConfigUtil.load(context, widgetId);

                ConnectionManager connManager = new ConnectionManager(context);

                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutID);

                Intent intent = new Intent(context, Configuration.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Using widgetId as the request code keeps one PendingIntent per widget. Without
                // it, flags of 0 would make every widget share the first intent and open
                // Configuration with the same id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, 0);
                remoteViews.setOnClickPendingIntent(R.id.widget, pendingIntent);

                // The refresh button broadcasts a standard update for this widget only, which
                // super.onReceive routes to onUpdate for just this id.
                Intent widgetUpdate = new Intent(context, Provider4x2.class);
                widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                widgetUpdate.putExtra(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
                widgetUpdate.putExtra("force", true);
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
                        context, widgetId, widgetUpdate, 0);
                remoteViews.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);


                /**
                 * Setting theme image
                 */
                try {
                    // Drawable names are built from the theme suffix and looked up by name. A
                    // missing config or an out-of-range index throws here and falls back to the
                    // default images in the catch.
                    String tema = Tema.temi[widgetConfig.tema];
                    String backgroundImage = "rounded_box_" + tema;
                    String internalImage = "internal_rounded_box_" + tema;
                    String headerImage = "header_" + tema;
                    int backgroundImageID = context.getResources().getIdentifier(backgroundImage, "drawable", context.getPackageName());
                    int internalImageID = context.getResources().getIdentifier(internalImage, "drawable", context.getPackageName());
                    int headerImageID = context.getResources().getIdentifier(headerImage, "drawable", context.getPackageName());

                    remoteViews.setImageViewResource(R.id.backgroundImage, backgroundImageID);
                    remoteViews.setImageViewResource(R.id.internalImage, internalImageID);
                    remoteViews.setImageViewResource(R.id.headerImage, headerImageID);
                } catch (Exception e) {
                    // in caso di errore uso le immagini di default
                    remoteViews.setImageViewResource(R.id.backgroundImage, R.drawable.rounded_box_aa);
                    remoteViews.setImageViewResource(R.id.internalImage, R.drawable.internal_rounded_box_aa);
                    remoteViews.setImageViewResource(R.id.headerImage, R.drawable.header_aa);
                } finally {
                    // Runs on both theme paths, so a first frame is always pushed before the slow
                    // work. The refreshing text appears only when a connection is available.
                    if (connManager.isAvailable()) {
                        remoteViews.setTextViewText(R.id.widget_today, context.getString(R.string.refreshing));
                    }


                    try {
                        appWidgetManager.updateAppWidget(new int[]{widgetId}, remoteViews);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                 // Without a config only an error frame can be shown, and there is no weather to
                 // parse.
                 if (widgetConfig == null) {
                     remoteViews.setTextViewText(R.id.widget_today, context.getString(R.string.error));
                     try {
                         appWidgetManager.updateAppWidget(new int[]{widgetId}, remoteViews);
                     } catch (Exception e){
                         e.printStackTrace();
                     }

                     WLog.i(TAG, "Finishing.....");
                 } else {
                     Weather weather = new Weather(widgetConfig);
                     // Any non-manual positioning mode asks LocationFinder for a fix. Manual
                     // widgets keep the coordinates and woeid already stored in their config.
                     if (widgetConfig.positioning != widgetConfig.MANUAL) {

                         LocationFinder finder = new LocationFinder(widgetConfig.getProvider());
                         finder.startFind(context);
                         Object location = finder.endFind();

                         // Spins until the finder reports it has stopped working, so the fix read
                         // above is final before it is used.
                         while(finder.working){}

                         WLog.i(TAG, "Location=" + location);

                         double lat = 0;
                         double lng = 0;

                         // Accepts either a platform Location or a CellIdLocation. Any other
                         // result leaves lat and lng at 0.
                         if(location instanceof Location){
                             Location tmpLoc = (Location)location;
                             lat = tmpLoc.getLatitude();
                             lng = tmpLoc.getLongitude();
                         }else if(location instanceof  CellIdLocation ){
                             CellIdLocation tmpLoc = (CellIdLocation)location;
                             lat = tmpLoc.getLatitude();
                             lng = tmpLoc.getLongitude();
                         }

                         // The error text is shown only when there is neither a fix nor a stored
                         // woeid. Even then, execution continues to weather.parse below.
                         if (location == null && widgetConfig.woeid.equals("")) {
                             remoteViews.setTextViewText(R.id.widget_today, context.getString(R.string.error_retrieve_position));
                             try {
                                 appWidgetManager.updateAppWidget(new int[]{widgetId}, remoteViews);
                             } catch (Exception e){

                             }
                         } else {
                             // A new fix is saved before and after Util.updateWidgetData, so the
                             // coordinates are persisted even if that call changes other fields.
                             if (location != null) {

                                 widgetConfig.latitude = lat;
                                 widgetConfig.longitude = lng;
                                 ConfigUtil.save(context, widgetConfig);
                                 widgetConfig = Util.updateWidgetData(context, widgetConfig);
                                 ConfigUtil.save(context, widgetConfig);

                                 // Copies the new coordinates, woeid and city into the linked 5x1
                                 // widget's config. Any failure there, such as a missing config,
                                 // is swallowed so this widget's refresh continues.
                                 if(widgetConfig.forecastWidgetId != -1){
                                     try {
                                         WidgetConfig forecastConfig = ConfigUtil.load(context, widgetConfig.forecastWidgetId);
                                         WLog.i(TAG, "Found widget 5x1 with id: " + forecastConfig.widgetId);
                                         WLog.i(TAG, "Updating widget 5x1 (" + forecastConfig.widgetId + ") infos.....");
                                         forecastConfig.latitude = lat;
                                         forecastConfig.longitude = lng;
                                         forecastConfig.woeid = widgetConfig.woeid;
                                         forecastConfig.city = widgetConfig.city;
                                         ConfigUtil.save(context, forecastConfig);
                                     }catch (Exception e){

                                     }
                                 }

                             }
                         }
                     }

                     // If parsing fails it is retried once with the flag set to true. If the retry
                     // also fails, the rendering below throws on missing data and ends in the
                     // error text.
                     try {
                         weather.parse(context, false);
                     } catch (Exception e) {
                         e.printStackTrace();
                         try {
                             weather.parse(context, true);
                         } catch (Exception e2) {
                             e2.printStackTrace();
                         }
                     }

                     try {
                         String degree = "&deg;";
                         String unit = widgetConfig.temperatures[widgetConfig.temperature];
                         // Fahrenheit is 1.8 × C + 32, so 20 becomes 68. Celsius shows the value
                         // unchanged.
                         int tempAdder = widgetConfig.temperature == widgetConfig.FAREHNEIT ? 32 : 0;

                         String temp = "n/a";
                         try {
                             if (tempAdder > 0) {
                                 // The int cast truncates rather than rounds: 21 gives 1.8 * 21 +
                                 // 32 = 69.8, shown as 69.
                                 temp = ((int) ((1.8 * weather.condition.temp) + tempAdder)) + degree + unit;
                             } else {
                                 temp = weather.condition.temp + degree + unit;
                             }
                         } catch (Exception e) {
                         }

                         // Day names follow the forecast location's date when the parser supplies
                         // one, otherwise the device clock. Tomorrow is that date plus one
                         // calendar day.
                         Date today = weather.locationDate;
                         if (today == null) today = new Date();
                         DateFormat dayFormat = new SimpleDateFormat("EEEE");
                         String oggi = Util.capitalize(dayFormat.format(today)) + "  ";
                         Calendar cal = Calendar.getInstance();
                         cal.setTime(today);
                         cal.add(Calendar.DATE, 1);
                         String domani = Util.capitalize(dayFormat.format(cal.getTime()));

                         // forecast[0] fills the today row and forecast[1] fills the tomorrow row.
                         // Each low and high is converted like the current temperature and wrapped
                         // in a font tag with the configured colour.
                         Forecast forecast = weather.forecast[0];
                         Integer temper = forecast.low;
                         // The same truncating conversion as above applies, so a low of -3 gives
                         // 1.8 * -3 + 32 = 26.6, shown as 26.
                         if (tempAdder > 0) temper = ((int) (1.8 * temper)) + tempAdder;
                         String row1_low = "<font color='" + widgetConfig.minTempColor + "'>" + Util.fillSpace(temper.intValue()) + " " + degree + unit + "  " + "</font>";

                         temper = forecast.high;
                         if (tempAdder > 0) temper = ((int) (1.8 * temper)) + tempAdder;
                         String row1_high = "<font color='" + widgetConfig.maxTempColor + "'>" + Util.fillSpace(temper.intValue()) + " " + degree + unit + "  " + "</font>";
                         // The condition image address is the forecast code appended to a fixed
                         // prefix. weather.getImage fetches it later.
                         String image1 = "http://l.yimg.com/a/i/us/nws/weather/gr/" + forecast.code;

                         forecast = weather.forecast[1];
                         temper = forecast.low;
                         if (tempAdder > 0) temper = ((int) (1.8 * temper)) + tempAdder;
                         String row2_low = "<font color='" + widgetConfig.minTempColor + "'>" + Util.fillSpace(temper.intValue()) + " " + degree + unit + "  " + "</font>";
                         temper = forecast.high;
                         if (tempAdder > 0) temper = ((int) (1.8 * temper)) + tempAdder;
                         String row2_high = "<font color='" + widgetConfig.maxTempColor + "'>" + Util.fillSpace(temper.intValue()) + " " + degree + unit + "  " + "</font>";
                         String image2 = "http://l.yimg.com/a/i/us/nws/weather/gr/" + forecast.code;

                         String city = widgetConfig.city;


                         // By default the reading is shown with the unit the parser reported. For
                         // INCH it is multiplied by the factor and truncated to two decimals: 1013
                         // gives 29.9138..., shown as 29.91inch.
                         String pressure = weather.atmosphere.pressure + "" + weather.units.pressure;
                         if (widgetConfig.pressure == widgetConfig.INCH) {
                             double val = (int) (0.0295299830714 * weather.atmosphere.pressure * 100) / 100D;
                             pressure = val + "inch";
                         }


                         String wind = weather.wind.speed + "" + weather.units.speed;
                         // The m/s branch divides by 3.6, so 36 becomes 10.0m/s. The mph branch
                         // multiplies by 0.621371192, so 10 becomes 6.21mp/h. Both are truncated
                         // to two decimals.
                         if (widgetConfig.wind == widgetConfig.MS) {
                             double val = (int) ((weather.wind.speed / 3.6) * 100) / 100D;
                             wind = val + "m/s";
                         } else if (widgetConfig.wind == widgetConfig.MPH) {
                             double val = (int) (100 * (weather.wind.speed * 0.621371192)) / 100D;
                             wind = val + "mp/h";
                         }


                         // The direction is looked up as a string resource by the name
                         // getDirection returns. An unknown name gives id 0, getString then
                         // throws, and the outer catch shows the error text.
                         int resId = context.getResources().getIdentifier(weather.wind.getDirection(), "string", "it.calsalix.weatherwidget");
                         String direction = context.getString(resId);
                         wind += " (" + direction + ")";


                         String humidity = weather.atmosphere.humidity + "%";
                         String resume = wind + "  -  " + pressure + "  -  " + humidity;
                         remoteViews.setTextViewText(R.id.widget_resume, resume);
                         // The city is cut by Util.truncate with a limit of 28 before being parsed
                         // as HTML, so long names fit the row.
                         remoteViews.setTextViewText(R.id.widget_city, Html.fromHtml(Util.truncate(city, 28)));
                         remoteViews.setTextViewText(R.id.widget_temp, Html.fromHtml(temp));


                         String formatter = context.getString(R.string.data_aggiornamento);
                         Date today1 = new Date();
                         String lastUpdate;

                         // Only a connected refresh records a new update time and resets
                         // tickCounter to 0, which restarts the tick count used by the UPDATE
                         // branch. Offline, the previously stored text is reused.
                         if (connManager.isAvailable()) {
                             lastUpdate = android.text.format.DateFormat.format(formatter, today1).toString();
                             // Uppercases the am/pm markers the formatter may emit, so 9:05 pm
                             // becomes 9:05 PM.
                             lastUpdate = lastUpdate.replace("am", "AM");
                             lastUpdate = lastUpdate.replace("pm", "PM");
                             widgetConfig.lastUpdate = lastUpdate;
                             widgetConfig.lastUpdateTime = today1.getTime();
                             widgetConfig.forceRefresh = false;
                             widgetConfig.tickCounter = 0;
                             ConfigUtil.save(context, widgetConfig);
                         } else {
                             lastUpdate = widgetConfig.lastUpdate;
                         }

                         String actualDate = "";
                         // widget_today ends up holding the date and time of the weather date when
                         // showData is set, or an empty string otherwise. Either way it replaces
                         // the refreshing text set earlier.
                         if (widgetConfig.showData) {
                             DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
                             DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                             actualDate = (dateFormat.format(today) + " - " + (timeFormat.format(today)));
                         }

                         remoteViews.setTextViewText(R.id.widget_today, actualDate);

                         // Text rows and images share this inner try. An image fetch failure
                         // leaves the texts already set and does not turn the widget into the
                         // error state.
                         try {
                             remoteViews.setTextViewText(R.id.widget_title1, oggi);
                             remoteViews.setTextViewText(R.id.widget_row1_low, Html.fromHtml(row1_low));
                             remoteViews.setTextViewText(R.id.widget_row1_high, Html.fromHtml(row1_high));

                             remoteViews.setTextViewText(R.id.widget_title2, domani);
                             remoteViews.setTextViewText(R.id.widget_row2_low, Html.fromHtml(row2_low));
                             remoteViews.setTextViewText(R.id.widget_row2_high, Html.fromHtml(row2_high));
                             //Riquadro immagine principale
                             Bitmap mainImage = weather.getImage(context, weather.image);
                             remoteViews.setImageViewBitmap(R.id.widget_image, mainImage);

                             //Riquadro immagine previsione di oggi
                             remoteViews.setImageViewBitmap(R.id.widget_image1, weather.getImage(context, image1, true));

                             //Riquadro immagine previsione di domani
                             remoteViews.setImageViewBitmap(R.id.widget_image2, weather.getImage(context, image2, false));
                         } catch (Exception e) {
                             e.printStackTrace();
                         }

                         WLog.i(TAG, "Forecast data UPDATED");


                     } catch (Exception e) {
                         // Any failure while building the views ends here with the error text. The
                         // finally block still pushes whatever views were set.
                         WLog.e(TAG, e);
                         remoteViews.setTextViewText(R.id.widget_today, context.getString(R.string.error));
                     } finally {
                             // Pushes the final views whether the rendering succeeded or fell into
                             // the error path.
                             try {
                                 appWidgetManager.updateAppWidget(new int[]{widgetId}, remoteViews);
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                     }


                 // Elapsed time is logged in whole seconds, so a 2.7 s run logs as 2.
                 long end = new Date().getTime();
                 WLog.i("TIME",(end - start) / 1000 + "secondi per l'esecuzione dell'update 4x2");


                 /*
                  * send refresh event to widget 5x1
                  */

                 if (widgetConfig.forecastWidgetId != -1){
                     // The linked 5x1 widget is refreshed after this one so it renders with the
                     // position data copied into its config above.
                     WLog.i(TAG, "Widget " + widgetId + " has forecast widget: " + widgetConfig.forecastWidgetId);
                     WLog.i(TAG, "Send refresh event...");
                     // A standard update broadcast aimed at Provider54x1 with only the linked id
                     // makes that provider redraw just that widget.
                     Intent widgetIntent = new Intent(context, Provider54x1.class);
                     widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetConfig.forecastWidgetId});
                     widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                     context.sendBroadcast(widgetIntent);
                 }
             }

        }
    }

}
