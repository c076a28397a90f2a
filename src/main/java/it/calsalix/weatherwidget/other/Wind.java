/*
 * A plain wind record whose only logic maps a bearing to one of eight compass names.
 */
package it.calsalix.weatherwidget.other;

/**
 * Boxed fields default to null, not zero; unbox only after a null check.
 */
public class Wind
{

    private static final String[] DIRECTIONS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

    public Integer chill;
    /**
     * Degrees the wind blows from: 0 is north, 90 east.
     */
    public Integer direction;
    public Double speed;

    /**
     * Name of the string resource for the nearest of the eight compass points: 350 and 10 give
     * "N", 100 gives "E".
     */
    public String getDirection()
    {
        // Dividing by 45 and rounding picks the nearest point, and % 8 wraps 360 (rounded to 8)
        // back to N.
        return DIRECTIONS[(int) Math.round(direction / 45.0) % 8];
    }

}
