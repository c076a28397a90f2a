/*
 * Each call writes through to android.util.Log and also appends a "level/tag: message" line to one
 * shared list that holds at most MAX_LINES lines. getLog turns that list into HTML for the info
 * screen to mail. The static helpers reach the list through the lazily made singleton, and keep
 * and getLog lock that same instance, so lines stay in call order.
 */
package it.calsalix.weatherwidget.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;

/**
 * App log: each line goes to android.util.Log and is kept, the newest MAX_LINES of them, so the
 * info screen can mail them as HTML.
 */
public class WLog {
	private static final int MAX_LINES = 300;
	private static WLog instance = null;
	private final LinkedList<String> lines = new LinkedList<String>();

	public static synchronized WLog getInstance() {
		if (instance == null)
			instance = new WLog();
		return instance;
	}

	public static void i(String tag, String msg) {
		// Concatenating with "" turns a null msg into the text "null".
		Log.i(tag, "" + msg);
		getInstance().keep("I", tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
		getInstance().keep("E", tag, msg);
	}

	public static void e(String tag, Exception e) {
		Log.e(tag, "" + e, e);
		getInstance().keep("E", tag, "" + e);
	}

	private synchronized void keep(String level, String tag, String msg) {
		lines.add(level + "/" + tag + ": " + msg);
		// The list is trimmed after each add, so it holds exactly MAX_LINES once full: the 301st
		// line pushes out the oldest.
		if (lines.size() > MAX_LINES)
			lines.removeFirst();
	}

	/**
	 * The kept lines, oldest first, HTML-escaped and joined by line breaks.
	 */
	public synchronized String getLog() {
		StringBuilder html = new StringBuilder();
		for (String line : lines) {
			html.append(TextUtils.htmlEncode(line)).append("<br>");
		}
		return html.toString();
	}
}
