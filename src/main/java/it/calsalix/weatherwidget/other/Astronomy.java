/*
 * A plain holder; both times stay as the text read, so callers parse them.
 */
package it.calsalix.weatherwidget.other;

/**
 * Sunrise and sunset as the feed gives them, e.g. "7:12 am".
 */
public class Astronomy
{

    public String sunrise;
    public String sunset;

}
