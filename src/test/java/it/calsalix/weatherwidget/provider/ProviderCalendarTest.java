/*
 * Tests the month calendar widget against a device calendar installed by DeviceCalendar, whose add
 * helper inserts events. setUp also registers a launcher activity for a calendar app, so the
 * widget's calendar button has something to start. The main test checks the Monday-first grid and
 * the list of next events, then clicks on the button and on day cells. It also checks that a new
 * event and a screen-on broadcast, handled through CalendarUpdateService, redraw the widget. The
 * cell helpers turn a day of the current month into its view in the grid, so that day's text,
 * colour and background can be read.
 */
package it.calsalix.weatherwidget.provider;

import static it.calsalix.weatherwidget.DeviceCalendar.add;
import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.TextView;

import it.calsalix.weatherwidget.DeviceCalendar;
import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.CalendarConfiguration;
import it.calsalix.weatherwidget.service.CalendarUpdateService;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ProviderCalendarTest {

    /**
     * The calendar button must start exactly this component.
     */
    private static final ComponentName CALENDAR_APP = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");

    @Before
    public void setUp() {
        setUpHost();
        DeviceCalendar.install();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity is added with a MAIN and LAUNCHER filter, so a launcher lookup for that
        // package finds it.
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(CALENDAR_APP);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(CALENDAR_APP, launcher);
    }

    /** The id of the grid cell (rows b to g, Monday first) that shows the day of this month. */
    private static int cellId(int day) {
        LocalDate date = LocalDate.now().withDayOfMonth(day);
        // index counts cells from the top left: the blanks before the 1st plus the day's offset,
        // with Monday as column 0. If the 1st is a Wednesday and the day is 10, index is 2 + 9 =
        // 11, which gives row c, column 5 and id c5.
        int index = date.withDayOfMonth(1).getDayOfWeek().getValue() - 1 + day - 1;
        // Row letters b to g give six weeks, for index 0 to 41.
        String name = "bcdefg".charAt(index / 7) + "" + (index % 7 + 1);
        return context().getResources().getIdentifier(name, "id", context().getPackageName());
    }

    private static TextView cell(int widgetId, int day) {
        return widgetView(widgetId).findViewById(cellId(day));
    }

    private static int background(TextView view) {
        Drawable drawable = view.getBackground();
        // 0 means the cell has no background drawable; otherwise this is the resource the drawable
        // was made from.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static String longDate(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Formats with the device's long date format, which the widget's event dates must match.
        return android.text.format.DateFormat.getLongDateFormat(context()).format(day.getTime());
    }

    @Test
    public void calendarWidgetShowsTheMonthAndTheNextEvents() {
        // Old lies in the past and Expired's yearly rule ended on 1 January of last year, so
        // neither may be listed; Birthday, Dentist and Rent are expected in that order.
        add("Old", 0, -3, 9, null, "Home");
        add("Dentist", 0, 3, 10, null, "Home");
        add("Birthday", -20, 1, 0, "FREQ=YEARLY", "Home");
        add("Rent", -1, 5, 0, "FREQ=MONTHLY", "Home");
        add("Expired", -5, 2, 0, "FREQ=YEARLY;UNTIL=" + (LocalDate.now().getYear() - 1) + "0101T000000Z", "Home");
        // Events sharing two start days, in an order that a sort breaking its contract refuses.
        long later = System.currentTimeMillis() + 60L * 86400000;
        // Each event starts at later plus its digit's number of days, so the widget has to order
        // many equal start times without failing.
        for (char day : "11111101111111010111100010100".toCharArray()) {
            ContentValues values = new ContentValues();
            values.put("title", "Later");
            values.put("dtstart", later + (day - '0') * 86400000L);
            context().getContentResolver().insert(DeviceCalendar.EVENTS, values);
        }
        // A cell's new-event link left from a draw of an earlier month.
        Intent earlier = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
        // Registered under cellId(1) with a begin time of 0. The widget must replace it, so that a
        // click on day 1 gives this month's 1st.
        PendingIntent.getActivity(context(), cellId(1), earlier.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0L), 0);
        int id = addWidget(ProviderCalendar.class, R.layout.widget_calendar_4x4);
        CalendarConfiguration conf = configure(CalendarConfiguration.class, id);
        save(conf);

        // Rent is the third event, so once it appears the whole draw is done.
        await(() -> widgetText(id, R.id.event3t).equals("Rent"));
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date()), widgetText(id, R.id.month));
        assertEquals("Mon", widgetText(id, R.id.a1));
        assertEquals("Sun", widgetText(id, R.id.a7));
        assertEquals("1", cell(id, 1).getText().toString());
        // Gives the first Sunday of the month: if the 1st is a Wednesday, 1 + (7 - 3) % 7 is 5; if
        // it is a Sunday, 1 + 0 is 1. Sundays are drawn in white.
        int sunday = 1 + (7 - LocalDate.now().withDayOfMonth(1).getDayOfWeek().getValue()) % 7;
        assertEquals(0xffffffff, cell(id, sunday).getCurrentTextColor());
        int today = LocalDate.now().getDayOfMonth();
        // Today's cell has the selected background while no event falls on it.
        assertEquals(R.drawable.selected, background(cell(id, today)));
        assertEquals(longDate(1), widgetText(id, R.id.event1d));
        assertEquals("Birthday", widgetText(id, R.id.event1t));
        assertEquals("Dentist", widgetText(id, R.id.event2t));

        Application app = (Application) context();
        widgetView(id).findViewById(R.id.calendarButton).performClick();
        assertEquals(CALENDAR_APP, shadowOf(app).getNextStartedActivity().getComponent());
        // A day cell starts ACTION_EDIT with that day's date as the begin time.
        cell(id, 1).performClick();
        Intent newEvent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, newEvent.getAction());
        assertEquals(LocalDate.now().withDayOfMonth(1).toString(), new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date(newEvent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))));

        add("Meeting", 0, 0, 23, null, "Home");
        // With no update call, a new event today must reach the top of the list and switch today's
        // background to has_event_selected.
        await(() -> widgetText(id, R.id.event1t).equals("Meeting") && background(cell(id, today)) == R.drawable.has_event_selected);

        Robolectric.buildService(CalendarUpdateService.class).create();
        ((TextView) widgetView(id).findViewById(R.id.month)).setText("");
        // With the service created, a screen-on broadcast alone redraws the cleared month title.
        context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> !widgetText(id, R.id.month).isEmpty());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceForGood() {
        ServiceController<CalendarUpdateService> service = Robolectric.buildService(CalendarUpdateService.class).create();
        Application app = (Application) context();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, ProviderCalendar.class);
        // Disabling the last calendar widget stops the service.
        assertEquals(CalendarUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // A destroy after that stop starts nothing again.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
