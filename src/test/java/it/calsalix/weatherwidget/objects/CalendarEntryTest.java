/*
 * Plain JUnit tests, with no Android runtime, of CalendarEntry.nextEvent and RepeatRule.parse.
 * Each case builds its start dates relative to the moment the test runs, so the tests hold on any
 * day. Dates are compared only in yyyyMMdd form, so the time of day does not matter.
 */
package it.calsalix.weatherwidget.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class CalendarEntryTest {

    private static Calendar day(int years, int months, int days) {
        Calendar day = Calendar.getInstance();
        // Every date is at hour 8, so a start today may already be past when the test runs, yet it
        // still counts, since nextEvent compares with midnight.
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.add(Calendar.DATE, days);
        day.add(Calendar.MONTH, months);
        day.add(Calendar.YEAR, years);
        return day;
    }

    private static CalendarEntry entry(String title, Calendar start, String rrule) {
        CalendarEntry entry = new CalendarEntry();
        entry.put("title", title);
        // dtstart is stored as epoch-millisecond text, the form that nextEvent parses with
        // Long.parseLong.
        entry.put("dtstart", "" + start.getTimeInMillis());
        entry.put("rrule", rrule);
        entry.nextEvent();
        return entry;
    }

    private static String ymd(Object date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    @Test
    public void oneOffKeepsItsStartFromTodayOnAndIsLeftOutWhenPast() {
        assertEquals(ymd(day(0, 0, 0).getTime()), ymd(entry("Today", day(0, 0, 0), null).date));
        assertTrue(entry("Today", day(0, 0, 0), null).isValid());
        // Yesterday at 8:00 falls before today's midnight, so date stays null.
        assertFalse(entry("Yesterday", day(0, 0, -1), null).isValid());
        // A null title fails isValid even with a future date.
        assertFalse(entry(null, day(0, 0, 2), null).isValid());
    }

    @Test
    public void repeatingEventsStepToTheirNextOccurrence() {
        assertEquals(ymd(day(0, 0, 3).getTime()), ymd(entry("Birthday", day(-30, 0, 3), "FREQ=YEARLY").date));
        // The start is four days ahead, moved seven months back; stepping by months from it lands
        // again on four days from now.
        assertEquals(ymd(day(0, 0, 4).getTime()), ymd(entry("Rent", day(0, -7, 4), "FREQ=MONTHLY;BYMONTHDAY=4").date));
        // Thirteen days back, weekly: one week on is still past, so two weeks on, tomorrow, is the
        // result.
        assertEquals(ymd(day(0, 0, 1).getTime()), ymd(entry("Standup", day(0, 0, -13), "FREQ=WEEKLY").date));
        // Stepping daily from two years ago reaches today itself, since today's 8:00 is not before
        // midnight.
        assertEquals(ymd(day(0, 0, 0).getTime()), ymd(entry("Pills", day(-2, 0, 0), "FREQ=DAILY").date));
    }

    @Test
    public void repeatingEventPastItsUntilIsLeftOut() {
        // UNTIL is last year's 31 December at 23:59:59 UTC, while the yearly start's next
        // occurrence falls two days from now, after it.
        String lastYear = (day(-1, 0, 0).get(Calendar.YEAR)) + "1231T235959Z";
        CalendarEntry ended = entry("Course", day(-3, 0, 2), "FREQ=YEARLY;UNTIL=" + lastYear);
        assertNull(ended.date);
        assertFalse(ended.isValid());
        // A plain-date UNTIL two years ahead, read in local time, keeps the entry valid.
        assertTrue(entry("Course", day(-3, 0, 2), "FREQ=YEARLY;UNTIL=" + (day(2, 0, 0).get(Calendar.YEAR)) + "0101").isValid());
    }

    @Test
    public void repeatRuleReadsItsPartsAndMarksTheAbsentOnes() {
        RepeatRule rule = RepeatRule.parse("FREQ=YEARLY;UNTIL=20301231T120000Z;BYMONTHDAY=5;BYMONTH=3");
        assertEquals("YEARLY", rule.freq);
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatting in UTC checks that the Z suffix made the parse use UTC.
        assertEquals("203012311200", utc.format(rule.until));
        assertEquals(5, rule.bymonthday);
        assertEquals(3, rule.bymonth);

        RepeatRule plain = RepeatRule.parse("FREQ=MONTHLY");
        assertNull(plain.until);
        assertEquals(-1, plain.bymonthday);
        assertEquals(-1, plain.bymonth);
    }
}
