/*
 * Holds the descriptive fields of one forecast model run, all as unparsed strings, with from and
 * to bounding the period the run covers.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class Model
{
	public String name;
	public String termin;
	public String runended;
	public String nextrun;
	public String from;
	public String to;
	
	@Override
	public String toString()
	{
		return "Model [name=" + this.name + ", termin=" + this.termin + ", runended=" + this.runended + ", nextrun=" + this.nextrun + ", from=" + this.from + ", to=" + this.to + "]";
	}
	
	
}
