/*
 * The order here must follow the themes array, since a theme's position picks its suffix.
 */
package it.calsalix.weatherwidget.objects;

/**
 * Theme suffixes of the drawables rounded_box_*, internal_rounded_box_* and header_*, indexed by
 * the position in R.array.themes_array.
 */
public class Tema
{
	public static final String[] temi = new String[] { "00", "44", "66", "88", "aa" };
}
