/*
 * Drives the 4x2 weather widget end to end under Robolectric, using the shared WidgetHost helpers.
 * Each test adds a widget and saves its WidgetConfig, either by hand or through the Configuration
 * and ScegliLocalita screens. It then triggers an update by a broadcast, a click or the
 * UpdateService, and checks the texts pushed to the hosted widget view. setUpHost must run before
 * anything else in each test. romeWidget, search and pickFirstPlace are static so the other widget
 * tests can reuse them, and every test relies on the same readings, such as 18°C for Rome and 7°C
 * for Milan.
 */
package it.calsalix.weatherwidget.provider;

import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.Configuration;
import it.calsalix.weatherwidget.activity.ScegliLocalita;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.service.UpdateService;
import it.calsalix.weatherwidget.util.ConfigUtil;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Provider4x2Test {

    @Before
    public void setUp() {
        setUpHost();
    }

    /** A widget on the home screen with a saved config for Rome, set by hand. */
    static WidgetConfig romeWidget() {
        int id = addWidget(Provider4x2.class, R.layout.widget_4x2_new);
        WidgetConfig config = new WidgetConfig(id);
        config.city = "Rome";
        config.woeid = "721943";
        config.latitude = 41.89;
        // Saving makes the widget count as configured, but nothing is downloaded yet, so its texts
        // stay empty until a test triggers an update.
        ConfigUtil.save(context(), config);
        return config;
    }

    /** Opens the search for the widget, runs it for the text and waits for the list. */
    static ScegliLocalita search(Intent intent, String text) {
        ScegliLocalita picker = Robolectric.buildActivity(ScegliLocalita.class, intent).setup().get();
        EditText field = picker.findViewById(R.id.LOCALITA);
        shadowOf(picker).setCurrentFocus(field);
        field.setText(text);
        picker.findViewById(R.id.FIND_BUTTON).performClick();
        // The list is read only once the search's dialog has closed; reading it earlier would find
        // it unfilled.
        awaitDialogClosed();
        return picker;
    }

    /** Searches the text from the configuration's find icon and picks the first place. */
    static void pickFirstPlace(Activity conf, String text) {
        conf.findViewById(R.id.findIcon).performClick();
        // The find icon starts the picker for a result, and the recorded intent carries the widget
        // id the picker needs.
        ShadowActivity.IntentForResult search = shadowOf(conf).getNextStartedActivityForResult();
        search(search.intent, text).<ListView>findViewById(R.id.FINDLIST).performItemClick(null, 0, 0);
        // The pick has already stored the place in the widget's config, and the result is sent
        // with no data, so the configuration screen can only learn the city from what the pick
        // stored.
        shadowOf(conf).receiveResult(search.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void configuredWidgetShowsTheSearchedPlacesWeather() {
        int id = addWidget(Provider4x2.class, R.layout.widget_4x2_new);
        Configuration conf = configure(Configuration.class, id);

        pickFirstPlace(conf, "Rome");
        assertEquals("Rome", conf.<TextView>findViewById(R.id.city).getText().toString());

        // Opens the colour dialog for the high temperature and sets its green seek bar to 0x10,
        // the 10 in the saved #dd1077; the other two channels keep what the dialog started with.
        conf.findViewById(R.id.redColor).performClick();
        ShadowDialog.getLatestDialog().<SeekBar>findViewById(R.id.greenSeek).setProgress(0x10);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        save(conf);

        // The host applies a pushed layout's texts in order; tomorrow's high is the last.
        await(() -> widgetText(id, R.id.widget_row2_high).contains("17 °C"));
        // Once the last text has arrived, the earlier ones in the same layout are already in
        // place, so they are read without waiting.
        assertEquals("18°C", widgetText(id, R.id.widget_temp));
        assertEquals("Rome", widgetText(id, R.id.widget_city));
        // The summary joins wind with its direction, pressure and humidity, separated by two
        // spaces, a dash and two spaces.
        assertEquals("14.5km/h (S)  -  1013.2mb  -  62%", widgetText(id, R.id.widget_resume));
        assertTrue(widgetText(id, R.id.widget_row1_low).contains("12 °C"));
        assertEquals("#dd1077", ConfigUtil.load(context(), id).maxTempColor);

        // A click on the widget body reopens Configuration for this same widget id.
        widgetView(id).findViewById(R.id.widget).performClick();
        Intent reopened = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(Configuration.class.getName(), reopened.getComponent().getClassName());
        assertEquals(id, reopened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Removing the widget deletes its saved config, so load returns null afterwards.
        remove(Provider4x2.class, id);
        assertNull(ConfigUtil.load(context(), id));
    }

    @Test
    public void searchListsPlacesByCountryAndPickSavesOne() {
        WidgetConfig config = romeWidget();
        Intent intent = new Intent(context(), ScegliLocalita.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId);
        // The picker is started with the widget id of a saved config, so its field already shows
        // the saved city Rome.
        ScegliLocalita picker = Robolectric.buildActivity(ScegliLocalita.class, intent).setup().get();
        EditText field = picker.findViewById(R.id.LOCALITA);
        assertEquals("Rome", field.getText().toString());
        shadowOf(picker).setCurrentFocus(field);
        field.setText("an");
        // The keyboard's search action also starts a search, without the find button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitDialogClosed();

        ListView list = picker.findViewById(R.id.FINDLIST);
        // The text "an" matches two places; the list holds one map per place, keyed by names such
        // as country and county.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Italy", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("country"));
        // Picking row 1 at once writes that place's city, woeid and coordinates into the widget's
        // config and sets the picker's result to RESULT_OK.
        list.performItemClick(null, 1, 1);
        WidgetConfig picked = ConfigUtil.load(context(), config.widgetId);
        assertEquals("San Francisco", picked.city);
        assertEquals("2487956", picked.woeid);
        assertEquals(-122.4194, picked.longitude, 1e-9);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void aSinglePlaceWithoutCountyIsListed() {
        WidgetConfig config = romeWidget();
        ListView list = search(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId), "Monaco").findViewById(R.id.FINDLIST);
        assertEquals(1, list.getAdapter().getCount());
        // A place with no county still has the key, mapped to an empty string rather than left
        // out.
        assertEquals("", ((Map<?, ?>) list.getAdapter().getItem(0)).get("county"));
    }

    @Test
    public void searchWithoutMatchListsNothingAndBackCancels() {
        WidgetConfig config = romeWidget();
        ScegliLocalita picker = search(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, config.widgetId), "Atlantis");
        // With no match the list gets no adapter at all, not an empty one.
        assertNull(picker.<ListView>findViewById(R.id.FINDLIST).getAdapter());
        // Back finishes the picker with RESULT_CANCELED.
        picker.findViewById(R.id.back_to_preferences).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void unitsAreConvertedAsChosen() {
        // Two Rome widgets are updated by one call: one switches temperature, wind and pressure
        // units, the other changes only its wind unit.
        WidgetConfig fahrenheit = romeWidget();
        fahrenheit.temperature = fahrenheit.FAREHNEIT;
        fahrenheit.wind = fahrenheit.MS;
        fahrenheit.pressure = fahrenheit.INCH;
        ConfigUtil.save(context(), fahrenheit);
        WidgetConfig mph = romeWidget();
        mph.wind = mph.MPH;
        ConfigUtil.save(context(), mph);
        update(Provider4x2.class, fahrenheit.widgetId, mph.widgetId);

        await(() -> widgetText(fahrenheit.widgetId, R.id.widget_row2_high).contains("°F"));
        // 18 °C times 1.8 plus 32 is 64.4, which is shown as 64°F.
        assertEquals("64°F", widgetText(fahrenheit.widgetId, R.id.widget_temp));
        assertTrue(widgetText(fahrenheit.widgetId, R.id.widget_row1_low).contains("53 °F"));
        assertEquals("4.02m/s (S)  -  29.91inch  -  62%", widgetText(fahrenheit.widgetId, R.id.widget_resume));
        // The second widget keeps mb for pressure, so only the wind part of its summary changes.
        await(() -> widgetText(mph.widgetId, R.id.widget_resume).startsWith("9.0mp/h (S)  -  1013.2mb"));
    }

    @Test
    public void saveWithoutAPlaceShowsTheToastAndSavesNothing() {
        int id = addWidget(Provider4x2.class, R.layout.widget_4x2_new);
        Configuration conf = configure(Configuration.class, id);
        conf.findViewById(R.id.save_button).performClick();
        // Saving before any place is picked only shows the scegli_localita1 toast, and the result
        // stays cancelled.
        assertEquals(conf.getString(R.string.scegli_localita1), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
        // The config already exists with an empty city, so load returns it rather than null.
        assertTrue(ConfigUtil.load(context(), id).city.isEmpty());
    }

    @Test
    public void gpsFixIsTurnedIntoWoeidAndCity() {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // GPS is reported as enabled before the update, so the widget can register for GPS fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int id = addWidget(Provider4x2.class, R.layout.widget_4x2_new);
        WidgetConfig config = new WidgetConfig(id);
        // No city or woeid is set; the positioning mode alone makes the update take the place from
        // the fix.
        config.positioning = config.GPS;
        ConfigUtil.save(context(), config);
        update(Provider4x2.class, id);

        Location milan = new Location(LocationManager.GPS_PROVIDER);
        milan.setLatitude(45.47);
        milan.setLongitude(9.18);
        // The fix comes once the widget listens for it.
        await(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locationManager).simulateLocation(milan);
        await(() -> widgetText(id, R.id.widget_temp).equals("7°C"));
        WidgetConfig located = ConfigUtil.load(context(), id);
        // The fix is turned into Milan's woeid and city, and these are saved back into the config.
        assertEquals("718345", located.woeid);
        assertEquals("Milan", located.city);
        assertEquals("Milan", widgetText(id, R.id.widget_city));
    }

    @Test
    public void failedDownloadOfflineShowsTheStoredFeed() {
        WidgetConfig config = romeWidget();
        update(Provider4x2.class, config.widgetId);
        await(() -> widgetText(config.widgetId, R.id.widget_temp).equals("18°C"));

        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The mobile network is reported disconnected, so the refresh cannot download.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        WidgetConfig stored = ConfigUtil.load(context(), config.widgetId);
        // The woeid is changed and lastUpdate is marked, so the redrawn reading comes from what
        // was stored, and an unchanged "earlier" shows that nothing was rewritten.
        stored.woeid = "1";
        stored.lastUpdate = "earlier";
        ConfigUtil.save(context(), stored);
        ((TextView) widgetView(config.widgetId).findViewById(R.id.widget_temp)).setText("");
        widgetView(config.widgetId).findViewById(R.id.refresh).performClick();
        await(() -> widgetText(config.widgetId, R.id.widget_temp).equals("18°C"));
        assertEquals("earlier", ConfigUtil.load(context(), config.widgetId).lastUpdate);
    }

    @Test
    public void screenOnRefreshesOnlyTheDueWidgets() {
        WidgetConfig due = romeWidget();
        WidgetConfig fresh = romeWidget();
        // Marking one widget as just updated makes it not due; the other keeps its default last
        // update time.
        fresh.lastUpdateTime = System.currentTimeMillis();
        ConfigUtil.save(context(), fresh);
        // The service is created so that a screen-on broadcast reaches the widgets.
        Robolectric.buildService(UpdateService.class).create();

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> widgetText(due.widgetId, R.id.widget_temp).equals("18°C"));
        assertEquals("", widgetText(fresh.widgetId, R.id.widget_temp));
    }

    @Test
    public void updateTickRefreshesOnTheConfiguredTick() {
        WidgetConfig config = romeWidget();
        // ticks maps the chosen refresh time to a number of UPDATE ticks. With 3, for example, two
        // ticks leave the counter at 2 and the widget blank, and the third refreshes it and resets
        // the counter to 0.
        int ticks = config.ticks[config.refreshTime];
        for (int i = 1; i < ticks; i++)
            broadcast("it.calsalix.weatherwidget.UPDATE", null);
        // Each tick short of the target only increments and saves tickCounter.
        assertEquals(ticks - 1, ConfigUtil.load(context(), config.widgetId).tickCounter);
        assertEquals("", widgetText(config.widgetId, R.id.widget_temp));

        broadcast("it.calsalix.weatherwidget.UPDATE", null);
        await(() -> widgetText(config.widgetId, R.id.widget_temp).equals("18°C"));
        await(() -> ConfigUtil.load(context(), config.widgetId).tickCounter == 0);
    }

    /**
     * Counts only UPDATE intents addressed to the given provider class; intents with no component
     * are skipped.
     */
    private static long updatesSentTo(Class<?> provider) {
        return shadowOf((Application) context()).getBroadcastIntents().stream()
                .filter(i -> "it.calsalix.weatherwidget.UPDATE".equals(i.getAction()) && i.getComponent() != null
                        && i.getComponent().getClassName().equals(provider.getName()))
                .count();
    }

    @Test
    public void eachUpdatePostsTheNextOneToBothWeatherProviders() {
        // One update starts the chain. Each period idled on the main looper must then add exactly
        // one UPDATE for each of the two providers, so after the second period both counts are 2.
        broadcast("it.calsalix.weatherwidget.UPDATE", null);
        for (int period = 1; period <= 2; period++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Provider4x2.MIN_WIDGET_REFRESH_TIME));
            assertEquals(period, updatesSentTo(Provider4x2.class));
            assertEquals(period, updatesSentTo(ProviderClock4x2.class));
        }
    }

    @Test
    public void killedServiceIsRecoveredOnceAndAStopOnPurposeIsNot() {
        Application app = (Application) context();
        ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create();
        assertTrue(UpdateService.running);
        // A destroy without forceClose starts the service again, and only once.
        service.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The list is cleared so the second part sees only what its own destroy starts.
        shadowOf(app).clearStartedServices();

        service = Robolectric.buildService(UpdateService.class).create();
        // forceClose marks the stop as intended, so the destroy starts nothing and the flag stays
        // set.
        UpdateService.forceClose = true;
        service.destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(UpdateService.forceClose);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
