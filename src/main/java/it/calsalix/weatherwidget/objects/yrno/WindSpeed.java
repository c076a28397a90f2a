/*
 * Plain data holder for wind speed: an id, metres-per-second, Beaufort and name values, all as
 * strings.
 */
package it.calsalix.weatherwidget.objects.yrno;

public class WindSpeed
{
	public String id;
	public String mps;
	public String beaufort;
	public String name;
	
	@Override
	public String toString()
	{
		return "WindSpeed [id=" + this.id + ", mps=" + this.mps + ", beaufort=" + this.beaufort + ", name=" + this.name + "]";
	}
	
	
}
