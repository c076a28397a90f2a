/*
 * Plain data holder for a medium-cloud reading: an id and a percent, both kept as text.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class MediumClouds
{
	public String id;
	public String percent;
	
	@Override
	public String toString()
	{
		return "MediumClouds [id=" + this.id + ", percent=" + this.percent + "]";
	}
	
}
