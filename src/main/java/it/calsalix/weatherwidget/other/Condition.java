/*
 * Plain data holder for a current condition; the boxed fields are null until set.
 */
package it.calsalix.weatherwidget.other;

public class Condition
{

    public Integer code;
    public String date;
    public Integer temp;
    public String text;
    

}
