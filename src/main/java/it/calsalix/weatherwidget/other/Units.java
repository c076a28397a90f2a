/*
 * A plain holder of unit labels, kept as text and set directly through its public fields.
 */
package it.calsalix.weatherwidget.other;

/**
 * Unit names as the feed gives them, e.g. "km", "mb", "km/h", "C".
 */
public class Units
{

    public String distance;
    public String pressure;
    public String speed;
    public String temperature;

}
