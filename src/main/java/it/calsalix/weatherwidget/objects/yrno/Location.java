/*
 * A flat holder for everything one forecast slot can report about a point: the position as text
 * and one object per measure. Each measure is left null when the slot omits it, so readers must
 * null-check it before use. toString prints every field, nulls included, which shows at a glance
 * what a slot held.
 */
package it.calsalix.weatherwidget.objects.yrno;

/**
 * The forecast values of one time slot at one point. A slot holds only some of them; the others
 * stay null.
 */
public class Location
{
	/**
	 * Position values stay as the text they were read from; convert them before any arithmetic.
	 */
	public String altitude;
	public String latitude;
	public String longitude;
	public Temperature temperature;
	public TemperatureProbability temperatureProbability;
	public WindDirection windDirection;
	public WindSpeed windSpeed;
	public WindProbability windProbability;
	public Humidity humidity;
	public Pressure pressure;
	public Cloudiness cloudiness;
	public Fog fog;
	public LowClouds lowClouds;
	public MediumClouds mediumClouds;
	public HighClouds highClouds;
	public Precipitation precipitation;
	public Symbol symbol;
	public SymbolProbability symbolProbability;
	
	@Override
	public String toString()
	{
		return "Location [altitude=" + this.altitude + ", latitude=" + this.latitude + ", longitude=" + this.longitude + ", temperature=" + this.temperature
				+ ", temperatureProbability=" + this.temperatureProbability + ", windDirection=" + this.windDirection + ", windSpeed=" + this.windSpeed
				+ ", windProbability=" + this.windProbability + ", humidity=" + this.humidity + ", pressure=" + this.pressure + ", cloudiness=" + this.cloudiness
				+ ", fog=" + this.fog + ", lowClouds=" + this.lowClouds + ", mediumClouds=" + this.mediumClouds + ", highClouds=" + this.highClouds
				+ ", precipitation=" + this.precipitation + ", symbol=" + this.symbol + ", symbolProbability=" + this.symbolProbability + "]";
	}
}
