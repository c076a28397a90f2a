/*
 * A plain Gson target: field names match the JSON keys, and nested objects map to Named and
 * Centroid. The coordinates stay text, so callers must parse them.
 */
package it.calsalix.weatherwidget.objects;

/**
 * One place of a YQL geo.places answer, as Gson maps it.
 */
public class place
{
	public String woeid;
	public String name;
	public Named country;
	public Named admin2;
	public Centroid centroid;

	/**
	 * A named area, such as a country or a county; its name is the JSON "content".
	 */
	public static class Named
	{
		public String content;
	}

	/**
	 * Coordinates in degrees, as strings.
	 */
	public static class Centroid
	{
		public String latitude;
		public String longitude;
	}
}
