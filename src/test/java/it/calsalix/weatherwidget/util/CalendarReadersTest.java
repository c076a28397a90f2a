package it.calsalix.weatherwidget.util;

import static it.calsalix.weatherwidget.DeviceCalendar.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import it.calsalix.weatherwidget.DeviceCalendar;
import it.calsalix.weatherwidget.WidgetHost;
import it.calsalix.weatherwidget.objects.CalendarEntry;
import it.calsalix.weatherwidget.objects.Event;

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
    }

    @Test
    public void readCalendarListsTheNextEventsDayByDay() {
        List<Event> events = ReadCalendar.readCalendarEvent(WidgetHost.context());
        assertEquals(3, events.size());
        assertEquals("Dentist", events.get(0).event);
        assertNotNull(events.get(0).hour);
        assertEquals("Birthday", events.get(1).event);
        assertNull(events.get(1).hour);
        assertEquals("Rent", events.get(2).event);
    }

    @Test
    public void copyOfCalendarUtilGivesTheNamedCalendarsComingEvents() {
        List<CalendarEntry> work = new CopyOfCalendarUtil(WidgetHost.context()).getAllCalendarEntries("Work");
        assertEquals(2, work.size());
        assertEquals("Rent", work.get(0).title);
        assertEquals("Review", work.get(1).title);
    }
}
