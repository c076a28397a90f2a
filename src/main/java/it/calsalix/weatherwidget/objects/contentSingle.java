/*
 * Mirrors content field for field, except that place is one object, so Gson can read an answer
 * that holds a single place.
 */
package it.calsalix.weatherwidget.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A YQL geo.places answer with one place, which comes as a single JSON object.
 */
public class contentSingle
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
		public place places;
	}
}
