/*
 * Lazy holder of one shared Handler: the first getInstance call builds the instance, and its
 * constructor sets the static handler field. Until then handler is null.
 */
package it.calsalix.weatherwidget.other;

import android.os.Handler;

public class RefreshHandler
{
	public static Handler handler = null;
	
	private static RefreshHandler instance = null;
	

	/**
	 * A no-argument Handler is bound to the Looper of the thread that runs this, so the first
	 * caller of getInstance decides which thread receives posted work.
	 */
	private RefreshHandler()
	{
		handler = new Handler();
	}

	
	
	public static RefreshHandler getInstance()
	{
		if (instance == null)
			instance = new RefreshHandler();
		
		return instance;
	}
}
