/*
 * Tests the clock widget, whose ClockConfig is saved through ClockConfiguration and whose time
 * ClockUpdateService redraws every minute on the main looper. configuredClock adds and saves a
 * widget and waits for its first draw. The tests then switch the 24 hour setting, press refresh,
 * turn the screen off and on, and remove widgets. Time checks go through showsNow, so a minute
 * that turns between the draw and the check does not fail them.
 */
package it.calsalix.weatherwidget.provider;

import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.ClockConfiguration;
import it.calsalix.weatherwidget.other.ClockConfig;
import it.calsalix.weatherwidget.service.ClockUpdateService;
import it.calsalix.weatherwidget.util.ClockConfigUtil;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ProviderClockTest {

    @Before
    public void setUp() {
        setUpHost();
    }

    private static boolean showsNow(int id, String pattern) {
        String shown = widgetText(id, R.id.time);
        Date now = new Date();
        // Accepts the current minute or the one before. For example, a draw at 10:59:59 that is
        // checked at 11:00:00 still matches.
        return shown.equals(new SimpleDateFormat(pattern).format(now))
                || shown.equals(new SimpleDateFormat(pattern).format(new Date(now.getTime() - 60000)));
    }

    private static int configuredClock() {
        int id = addWidget(ProviderClock.class, R.layout.widget_clock_key);
        save(configure(ClockConfiguration.class, id));
        // Returns only once the widget shows the time in HH:mm form, the form a freshly saved
        // config draws.
        await(() -> showsNow(id, "HH:mm"));
        return id;
    }

    @Test
    public void clockShowsTheTimeIn24hAndIn12hWithItsMarker() {
        int id = configuredClock();
        // The day line is the weekday in upper case with a trailing space.
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()).toUpperCase(Locale.US) + " ", widgetText(id, R.id.day));
        // In 24 hour mode both the AM and PM markers are hidden.
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.AM).getVisibility());
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.PM).getVisibility());

        widgetView(id).findViewById(R.id.widget).performClick();
        Intent reopen = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(id, reopen.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ClockConfiguration conf = configure(ClockConfiguration.class, id);
        // Turning off use24 switches to h:mm and shows exactly one marker, AM before noon and PM
        // from noon.
        conf.<CheckBox>findViewById(R.id.use24).setChecked(false);
        save(conf);
        await(() -> showsNow(id, "h:mm"));
        // Hours 0 to 11 count as morning.
        boolean morning = Integer.parseInt(new SimpleDateFormat("HH").format(new Date())) < 12;
        assertEquals(morning ? View.VISIBLE : View.GONE, widgetView(id).findViewById(R.id.AM).getVisibility());
        assertEquals(morning ? View.GONE : View.VISIBLE, widgetView(id).findViewById(R.id.PM).getVisibility());
    }

    private static void setLastUpdate(int id, long lastUpdate) {
        ClockConfig config = ClockConfigUtil.load(context(), id);
        config.lastUpdate = lastUpdate;
        ClockConfigUtil.save(context(), config);
    }

    @Test
    public void refreshResetsThePressedWidgetOnlyAndOnce() {
        int pressed = configuredClock();
        int other = configuredClock();
        // A third widget is added but never configured, and the refresh must not trip over it.
        addWidget(ProviderClock.class, R.layout.widget_clock_key);
        setLastUpdate(pressed, 5);
        setLastUpdate(other, 5);
        // Refresh sets lastUpdate of the pressed widget to 0 and leaves the other at 5.
        widgetView(pressed).findViewById(R.id.refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ClockConfigUtil.load(context(), pressed).lastUpdate);
        assertEquals(5, ClockConfigUtil.load(context(), other).lastUpdate);

        setLastUpdate(pressed, 7);
        // After a further 61 seconds lastUpdate is still 7, so the reset is not repeated by the
        // minute redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(7, ClockConfigUtil.load(context(), pressed).lastUpdate);
    }

    @Test
    public void screenOffStopsTheMinuteRedrawAndScreenOnRestartsIt() {
        int id = configuredClock();
        Robolectric.buildService(ClockUpdateService.class).create();
        TextView time = widgetView(id).findViewById(R.id.time);

        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The text is cleared only after 61 seconds, so the check covers the three minutes that
        // follow rather than a draw still due in the first minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("", time.getText().toString());

        // Screen-on draws at once and restarts the schedule, so a text cleared afterwards is drawn
        // again within 61 seconds.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> showsNow(id, "HH:mm"));
        time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(showsNow(id, "HH:mm"));
    }

    @Test
    public void removalDropsTheConfigAndTheLastOneStopsTheServiceForGood() {
        int id = configuredClock();
        ServiceController<ClockUpdateService> service = Robolectric.buildService(ClockUpdateService.class).create();
        // Removing a widget deletes its ClockConfig.
        remove(ProviderClock.class, id);
        assertNull(ClockConfigUtil.load(context(), id));

        Application app = (Application) context();
        shadowOf(app).clearStartedServices();
        // Disabling the last clock widget stops the service, and the destroy that follows starts
        // nothing.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, ProviderClock.class);
        assertEquals(ClockUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
