/*
 * Plain data holder for a low-cloud reading: an id and a percent, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class LowClouds
{
	public String id;
	public String percent;
	
	@Override
	public String toString()
	{
		return "LowClouds [id=" + this.id + ", percent=" + this.percent + "]";
	}
	
}
