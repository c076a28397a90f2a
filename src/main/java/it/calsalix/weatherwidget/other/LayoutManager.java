/*
 * Fills a ListView with rows built from maps keyed by "city", "country" and "county", each value
 * shown in the matching view of the row layout.
 */
package it.calsalix.weatherwidget.other;

import android.content.Context;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import it.calsalix.weatherwidget.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutManager
{
	private Context ctx;

	public LayoutManager(Context _ctx)
	{
		ctx = _ctx;
	}

	/**
	 * A null or empty list does nothing, so any adapter already on the list is kept.
	 */
	public void addAdapter(ListView list, ArrayList<HashMap<String, Object>> eventList)
	{
		if (eventList != null && eventList.size() > 0)
		{

			SimpleAdapter adapter = new SimpleAdapter(ctx, eventList, R.layout.row, new String[] { 
					
					"city", "country", "county" }, new int[] {
					
					R.id.CITY, R.id.COUNTRY, R.id.COUNTY });

			list.setAdapter(adapter);
		}
	}

}
