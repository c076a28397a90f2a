/*
 * sunrise and sunset both ask halfDayHours how far each lies from solar noon. at then turns 12
 * minus or plus that many hours into a Date on the given day, in the JVM's default time zone. At
 * the equator this gives 6:00 and 18:00 on every day.
 */
package it.calsalix.weatherwidget.other;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Sunrise and sunset in local solar time, from the latitude and the sun's declination on that day
 * of the year. The month is zero-based, as Calendar.MONTH gives it.
 */
public class Analemma
{

    public static Date sunrise(double latitude, int year, int month, int day)
    {
        return at(year, month, day, 12 - halfDayHours(latitude, year, month, day));
    }

    public static Date sunset(double latitude, int year, int month, int day)
    {
        return at(year, month, day, 12 + halfDayHours(latitude, year, month, day));
    }

    /**
     * Hours from sunrise to noon: 6 at the equator; 0 in polar night and 12 in midnight sun.
     */
    private static double halfDayHours(double latitude, int year, int month, int day)
    {
        int dayOfYear = new GregorianCalendar(year, month, day).get(Calendar.DAY_OF_YEAR);
        // The declination follows a cosine over a 365-day year, so it changes sign twice a year
        // and is largest near the solstices.
        double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (dayOfYear + 10)));
        double cosHourAngle = -Math.tan(Math.toRadians(latitude)) * Math.tan(declination);
        // Beyond the polar circles near a solstice, the product leaves [-1, 1]; clamping it yields
        // an angle of 0 or 180 degrees, that is, 0 or 12 hours.
        cosHourAngle = Math.max(-1, Math.min(1, cosHourAngle));
        // Fifteen degrees of hour angle make one hour: at the equator the angle is 90 degrees,
        // which gives 6.
        return Math.toDegrees(Math.acos(cosHourAngle)) / 15;
    }

    private static Date at(int year, int month, int day, double hours)
    {
        int minutes = (int) Math.round(hours * 60);
        Calendar cal = new GregorianCalendar(year, month, day);
        // The cap of 1439 minutes keeps a midnight-sun sunset (12 + 12 hours) on the same day, at
        // 23:59.
        cal.add(Calendar.MINUTE, Math.min(minutes, 24 * 60 - 1));
        return cal.getTime();
    }

}
