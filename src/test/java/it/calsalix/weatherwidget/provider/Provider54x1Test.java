/*
 * Tests the forecast widget, which shows days from the stored feed of a parent 4x2 widget.
 * parentAndForecast builds that pair in order. The parent is configured and updated before the
 * forecast widget is added, because Configuration5 lists existing 4x2 widgets by city and finishes
 * at once when there are none. Saving links the two both ways, and later refreshes and saves of
 * the parent reach the forecast through that link.
 */
package it.calsalix.weatherwidget.provider;

import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.Configuration;
import it.calsalix.weatherwidget.activity.Configuration5;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.util.ConfigUtil;
import it.calsalix.weatherwidget.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Provider54x1Test {

    @Before
    public void setUp() {
        setUpHost();
    }

    /** A Rome 4x2 widget that has shown its weather, and a forecast widget configured on it. */
    private int[] parentAndForecast() {
        WidgetConfig parent = Provider4x2Test.romeWidget();
        update(Provider4x2.class, parent.widgetId);
        // Waiting for the parent's reading makes sure its feed is stored before the forecast
        // widget reads it.
        await(() -> widgetText(parent.widgetId, R.id.widget_temp).equals("18°C"));
        int forecast = addWidget(Provider54x1.class, R.layout.widget5_4x1);
        Configuration5 conf = configure(Configuration5.class, forecast);
        // The parent spinner lists the 4x2 widget by its city and selects it.
        assertEquals("Rome", conf.<Spinner>findViewById(R.id.parent_widget_id).getSelectedItem());
        conf.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        return new int[] { parent.widgetId, forecast };
    }

    @Test
    public void forecastWidgetShowsDaysTwoToFourOfItsParent() {
        int lonely = addWidget(Provider54x1.class, R.layout.widget5_4x1);
        // With no 4x2 widget to link to, the configuration screen finishes right away.
        assertTrue(configure(Configuration5.class, lonely).isFinishing());

        int[] ids = parentAndForecast();
        int forecast = ids[1];
        assertEquals(2, ConfigUtil.load(context(), forecast).widgetType);
        // The parent's forecastWidgetId now points at the forecast widget.
        assertEquals(forecast, ConfigUtil.load(context(), ids[0]).forecastWidgetId);
        await(() -> widgetText(forecast, R.id.widget5_city).equals("Rome"));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        // day1 shows the day after tomorrow, for example Friday when today is Wednesday, so the
        // forecast starts at day two.
        assertEquals(Util.capitalize(new SimpleDateFormat("EEEE").format(day.getTime())), widgetText(forecast, R.id.day1));
        assertEquals("9°C / 15°C", widgetText(forecast, R.id.temp1));
        assertEquals("8°C / 18°C", widgetText(forecast, R.id.temp3));

        ((TextView) widgetView(forecast).findViewById(R.id.temp1)).setText("");
        // A refresh on the parent also redraws the linked forecast widget, which the cleared text
        // proves.
        widgetView(ids[0]).findViewById(R.id.refresh).performClick();
        await(() -> widgetText(forecast, R.id.temp1).equals("9°C / 15°C"));

        // Removing a forecast widget linked to no parent leaves the parent's link as it is.
        remove(Provider54x1.class, lonely);
        assertEquals(forecast, ConfigUtil.load(context(), ids[0]).forecastWidgetId);
    }

    @Test
    public void aParentWithoutStoredFeedGivesPlaceholders() {
        Provider4x2Test.romeWidget();
        int forecast = addWidget(Provider54x1.class, R.layout.widget5_4x1);
        configure(Configuration5.class, forecast).findViewById(R.id.save_button).performClick();
        await(() -> widgetText(forecast, R.id.widget5_city).equals("Rome"));
        // The parent was never updated, so there is no stored feed and every day shows 0°C / 0°C.
        assertEquals("0°C / 0°C", widgetText(forecast, R.id.temp1));
        assertEquals("0°C / 0°C", widgetText(forecast, R.id.temp3));
    }

    @Test
    public void parentSaveUpdatesTheLinkAndRemovalUnlinksIt() {
        int[] ids = parentAndForecast();
        Configuration conf = configure(Configuration.class, ids[0]);
        // The theme chosen on the parent is copied into the forecast's config when the parent is
        // saved.
        conf.<Spinner>findViewById(R.id.temi).setSelection(3);
        ((TextView) widgetView(ids[0]).findViewById(R.id.widget_temp)).setText("");
        conf.findViewById(R.id.save_button).performClick();
        await(() -> widgetText(ids[0], R.id.widget_temp).equals("18°C"));
        assertEquals(3, ConfigUtil.load(context(), ids[1]).tema);

        remove(Provider54x1.class, ids[1]);
        assertNull(ConfigUtil.load(context(), ids[1]));
        // Removing the forecast widget deletes its config and resets the parent's link to -1.
        assertEquals(-1, ConfigUtil.load(context(), ids[0]).forecastWidgetId);
    }
}
