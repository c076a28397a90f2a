/*
 * Robolectric tests that fill a device calendar through DeviceCalendar and read it back with the
 * two calendar readers. ReadCalendar.readCalendarEvent is expected to give at most three events in
 * day order, and to build its list anew after the calendar changes. CopyOfCalendarUtil is expected
 * to give the coming entries of one named calendar. setUp installs and fills the calendar before
 * each test and clears ReadCalendar's static list, so no list from an earlier test is returned.
 */
package it.calsalix.weatherwidget.util;

import static it.calsalix.weatherwidget.DeviceCalendar.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.calsalix.weatherwidget.DeviceCalendar;
import it.calsalix.weatherwidget.WidgetHost;
import it.calsalix.weatherwidget.objects.CalendarEntry;
import it.calsalix.weatherwidget.objects.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarReadersTest {

    @Before
    public void setUp() {
        DeviceCalendar.install();
        add("Dentist", 0, 1, 10, null, "Home");
        add("Birthday", -20, 2, 0, "FREQ=YEARLY", "Home");
        add("Rent", -1, 3, 0, "FREQ=MONTHLY", "Work");
        add("Review", 0, 4, 9, null, "Work");
        add("Old", 0, -2, 9, null, "Work");
        add("Gym", 0, 2, 18, "FREQ=DAILY", "Home");
        // The list is kept for the process, and this is a new device.
        ReadCalendar.nameOfEvent = new ArrayList<Event>();
    }

    /**
     * Formats the day that lies `days` days from today in the device's long date style, the form
     * that Event.date is compared with.
     */
    private static String longDate(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return android.text.format.DateFormat.getLongDateFormat(WidgetHost.context()).format(day.getTime());
    }

    @Test
    public void readCalendarListsTheNextEventsDayByDay() {
        List<Event> events = ReadCalendar.readCalendarEvent(WidgetHost.context());
        // Six entries were added but three are expected, so the read stops after three events.
        assertEquals(3, events.size());
        assertEquals("Dentist", events.get(0).event);
        assertNotNull(events.get(0).hour);
        assertEquals("Birthday", events.get(1).event);
        assertNull(events.get(1).hour);
        // A daily event from its start day on, shown on the day scanned.
        assertEquals("Gym", events.get(2).event);
        assertEquals(longDate(2), events.get(2).date);

        // A change to the calendar makes the next read start anew.
        add("Standup", 0, 0, 9, null, "Work");
        // Runs the main looper's pending work so that the calendar change is noticed before the
        // next read; Standup then comes ahead of Dentist.
        shadowOf(Looper.getMainLooper()).idle();
        events = ReadCalendar.readCalendarEvent(WidgetHost.context());
        assertEquals("Standup", events.get(0).event);
        assertEquals("Dentist", events.get(1).event);
    }

    @Test
    public void readCalendarEndsOnACalendarWithFewerThanThreeEvents() {
        // Calling install again leaves a calendar without setUp's entries, as the expected count
        // of one shows, so only Dentist can be read.
        DeviceCalendar.install();
        add("Dentist", 0, 1, 10, null, "Home");
        assertEquals(1, ReadCalendar.readCalendarEvent(WidgetHost.context()).size());
    }

    @Test
    public void copyOfCalendarUtilGivesTheNamedCalendarsComingEvents() {
        // Of the three Work entries, Old is expected to be left out, and Rent comes before Review.
        List<CalendarEntry> work = new CopyOfCalendarUtil(WidgetHost.context()).getAllCalendarEntries("Work");
        assertEquals(2, work.size());
        assertEquals("Rent", work.get(0).title);
        assertEquals("Review", work.get(1).title);
    }
}
