/*
 * Stamps the current time in milliseconds since the epoch when created.
 */
package it.calsalix.weatherwidget.other;

import java.util.Date;

public class MainConfig
{
	
	public long lastUpdateTime = 0;
	
	public MainConfig()
	{
		lastUpdateTime = new Date().getTime();
        
	}

}
