/*
 * Root of the yrno object tree: creation and schema strings, a list of Meta entries describing
 * model runs, and the Product whose Time list holds the forecast periods; toString recurses
 * through every nested object.
 */
package it.calsalix.weatherwidget.objects.yrno;

import java.util.List;

public class WeatherData
{
	public String noNamespaceSchemaLocation;
	public String created;
	public String xsi;
	public List<Meta> meta;
	public Product product;
	
	@Override
	public String toString()
	{
		return "WeatherData [noNamespaceSchemaLocation=" + this.noNamespaceSchemaLocation + ", created=" + this.created + ", xsi=" + this.xsi + ", meta=" + this.meta + ", product=" + this.product + "]";
	}
	
}
