/*
 * Groups a product's classe string with its ordered list of Time entries, each carrying one
 * period's location data.
 */
package it.calsalix.weatherwidget.objects.yrno;

import java.util.List;

public class Product
{
	public String classe;
	public List<Time> time;
	
	@Override
	public String toString()
	{
		return "Product [classe=" + this.classe + ", time=" + this.time + "]";
	}
	
	
}
