/*
 * A process-wide map from a cell key to its looked-up position, reached through the lazily made
 * getInstance. Each method locks that one instance. Entries are never removed, so they last as
 * long as the process.
 */
package it.calsalix.weatherwidget.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * One in-memory cache, for the life of the process, of the cell positions already looked up.
 */
public class CellIdCache
{
	private static CellIdCache instance = null;
	private final Map<String, CellIdLocation> cache = new HashMap<String, CellIdLocation>();

	public static synchronized CellIdCache getInstance()
	{
		if (instance == null)
			instance = new CellIdCache();
		return instance;
	}

	public synchronized boolean contains(String key)
	{
		return cache.containsKey(key);
	}

	public synchronized CellIdLocation get(String key)
	{
		return cache.get(key);
	}

	public synchronized void put(String key, CellIdLocation location)
	{
		cache.put(key, location);
	}
}
