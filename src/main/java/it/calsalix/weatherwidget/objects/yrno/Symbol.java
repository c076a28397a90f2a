/*
 * Holds a symbol's id and number as strings; toString labels it in lower case.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Symbol
{
	public String id;
	public String number;
		
	@Override
	public String toString()
	{
		return "symbol [id=" + this.id + ", number=" + this.number + "]";
	}
	
}
