/*
 * Tests the clock 4x2 widget, which keeps its own Clock4x2Config through Clock4x2ConfigUtil but
 * reuses the place search helpers of Provider4x2Test. A place is chosen through the find icon and
 * ScegliLocalita. The widget is then updated by save, by update, or by the SCREEN_ON and UPDATE
 * broadcasts, and the weather texts on its view are checked.
 */
package it.calsalix.weatherwidget.provider;

import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.Clock4x2Configuration;
import it.calsalix.weatherwidget.other.Clock4x2Config;
import it.calsalix.weatherwidget.util.Clock4x2ConfigUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ProviderClock4x2Test {

    @Before
    public void setUp() {
        setUpHost();
    }

    @Test
    public void configuredBySearchItShowsThePlacesWeather() {
        int id = addWidget(ProviderClock4x2.class, R.layout.widget_clock_4x2);
        Clock4x2Configuration conf = configure(Clock4x2Configuration.class, id);
        // The search picks the first match for Milan, which the configuration screen then shows as
        // its city.
        Provider4x2Test.pickFirstPlace(conf, "Milan");
        assertEquals("Milan", conf.<TextView>findViewById(R.id.city).getText().toString());

        save(conf);
        await(() -> widgetText(id, R.id.widget_temp).equals("7°C"));
        assertEquals("Milan", widgetText(id, R.id.widget_city));
        // With no units chosen, the summary shows wind in km/h and pressure in mb.
        assertEquals("5.0km/h (NE)  -  1021.0mb  -  80%", widgetText(id, R.id.widget_resume));
        assertEquals("718345", Clock4x2ConfigUtil.load(context(), id).woeid);
    }

    @Test
    public void aPickReachingTheScreenMadeAnewBeforeItLoadedIsShown() {
        int id = addWidget(ProviderClock4x2.class, R.layout.widget_clock_4x2);
        Clock4x2Configuration first = configure(Clock4x2Configuration.class, id);
        first.findViewById(R.id.findIcon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(first).getNextStartedActivityForResult();
        Provider4x2Test.search(pick.intent, "Milan").<ListView>findViewById(R.id.FINDLIST).performItemClick(null, 0, 0);

        // Android makes the screen anew and hands it the result before its loader has filled it.
        Clock4x2Configuration conf = Robolectric.buildActivity(Clock4x2Configuration.class, first.getIntent()).create().start().get();
        // The result goes to the new instance with the original request code and no data.
        shadowOf(conf).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, null);
        awaitDialogClosed();
        // The city is read only after the dialog has closed.
        assertEquals("Milan", conf.<TextView>findViewById(R.id.city).getText().toString());
    }

    /** A clock 4x2 widget on the home screen with a saved config for Rome, set by hand. */
    private static Clock4x2Config romeClock() {
        // Only city and woeid are set and no update has run, so the widget view is still empty.
        Clock4x2Config config = new Clock4x2Config(addWidget(ProviderClock4x2.class, R.layout.widget_clock_4x2));
        config.city = "Rome";
        config.woeid = "721943";
        Clock4x2ConfigUtil.save(context(), config);
        return config;
    }

    @Test
    public void fahrenheitIsOnePointEightTimesCelsiusPlus32() {
        Clock4x2Config config = romeClock();
        config.temperature = config.FAREHNEIT;
        Clock4x2ConfigUtil.save(context(), config);
        update(ProviderClock4x2.class, config.widgetId);
        // 18 °C times 1.8 plus 32 is 64.4, shown as 64°F, the same as in the 4x2 widget.
        await(() -> widgetText(config.widgetId, R.id.widget_temp).equals("64°F"));
    }

    @Test
    public void aWidgetNotYetConfiguredIsSkippedAndACounterPastItsTargetRefreshes() {
        // This widget has no saved place and must be skipped without keeping the configured one
        // from refreshing.
        addWidget(ProviderClock4x2.class, R.layout.widget_clock_4x2);
        int id = romeClock().widgetId;
        broadcast("it.calsalix.weatherwidget.SCREEN_ON", null);
        await(() -> widgetText(id, R.id.widget_temp).equals("18°C"));
        // A connectivity change with both widgets present must be handled without an exception.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, null);

        // A tick counter already past its target still refreshes on the next tick.
        Clock4x2Config config = Clock4x2ConfigUtil.load(context(), id);
        // With a target of 3, for example, the counter is set to 4; the next tick still refreshes
        // the widget and then resets the counter to 0 instead of counting on.
        config.tickCounter = config.ticks[config.refreshTime] + 1;
        Clock4x2ConfigUtil.save(context(), config);
        ((TextView) widgetView(id).findViewById(R.id.widget_temp)).setText("");
        broadcast("it.calsalix.weatherwidget.UPDATE", null);
        await(() -> widgetText(id, R.id.widget_temp).equals("18°C"));
        await(() -> Clock4x2ConfigUtil.load(context(), id).tickCounter == 0);
    }
}
