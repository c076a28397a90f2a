/*
 * Gson maps the JSON path query.results.place onto these nested classes. Here place must be an
 * array; contentSingle covers the single-object case.
 */
package it.calsalix.weatherwidget.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A YQL geo.places answer with several places, which come as a JSON array.
 */
public class content
{
	@SerializedName("query")
	public Query q;

	public static class Query
	{
		@SerializedName("results")
		public Result result;
	}

	public static class Result
	{
		@SerializedName("place")
		public List<place> places;
	}
}
