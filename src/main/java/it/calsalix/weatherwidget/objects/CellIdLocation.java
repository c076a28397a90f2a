/*
 * A plain holder of a cell's position, set directly through its public fields; the getters and
 * toString only read them.
 */
package it.calsalix.weatherwidget.objects;

/**
 * Position of a GSM cell, in degrees.
 */
public class CellIdLocation
{
	public double latitude;
	public double longitude;

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	@Override
	public String toString()
	{
		return "CellIdLocation [latitude=" + latitude + ", longitude=" + longitude + "]";
	}
}
