/*
 * Plain data holder for atmospheric readings; the boxed fields are null until set.
 */
package it.calsalix.weatherwidget.other;

public class Atmosphere
{

    public Integer humidity;
    public Double pressure;
    public Integer rising;
    public Double visibility;

}
