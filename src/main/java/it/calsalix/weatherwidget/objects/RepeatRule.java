/*
 * parse splits an RRULE on semicolons into KEY=VALUE parts, keeps FREQ, UNTIL, BYMONTHDAY and
 * BYMONTH, and skips any other key. parseDate and firstNumber turn the values into a Date and an
 * int. A failure in either gives null or -1 rather than an exception, so parse itself does not
 * throw on bad values.
 */
package it.calsalix.weatherwidget.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The parts of an RFC 5545 RRULE, such as "FREQ=YEARLY;UNTIL=20301231T000000Z;BYMONTH=3", that
 * the calendar readers use. Absent numbers are -1, an absent UNTIL is null.
 */
public class RepeatRule
{
	public String freq = "";
	public Date until = null;
	public int bymonthday = -1;
	public int bymonth = -1;

	public static RepeatRule parse(String rrule)
	{
		RepeatRule rule = new RepeatRule();
		for (String part : rrule.split(";")) {
			// The limit 2 keeps any later "=" inside the value; a part with no "=" is skipped.
			String[] pair = part.split("=", 2);
			if (pair.length < 2)
				continue;
			// Keys match in any case, and FREQ's value is upper-cased too, so "freq=yearly" reads
			// as YEARLY.
			String key = pair[0].trim().toUpperCase();
			String value = pair[1].trim();
			if (key.equals("FREQ")) {
				rule.freq = value.toUpperCase();
			} else if (key.equals("UNTIL")) {
				rule.until = parseDate(value);
			} else if (key.equals("BYMONTHDAY")) {
				rule.bymonthday = firstNumber(value);
			} else if (key.equals("BYMONTH")) {
				rule.bymonth = firstNumber(value);
			}
		}
		return rule;
	}

	/**
	 * UNTIL is a UTC date-time ending in Z, a local date-time, or a plain date; null if none fits.
	 */
	private static Date parseDate(String value)
	{
		// The length picks the pattern: "20301231" (8 characters) is read as a plain date,
		// "20301231T120000Z" as a date-time.
		String pattern = value.length() > 8 ? "yyyyMMdd'T'HHmmss" : "yyyyMMdd";
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (value.endsWith("Z"))
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// DateFormat.parse(String) need not consume the whole text, so the trailing Z is left
			// unread once the UTC zone has been set.
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	private static int firstNumber(String value)
	{
		try {
			// Only the first item of a list counts: "1,15" gives 1, while empty or non-numeric
			// text gives -1.
			return Integer.parseInt(value.split(",")[0]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String toString()
	{
		return "RepeatRule [freq=" + freq + ", until=" + until + ", bymonthday=" + bymonthday + ", bymonth=" + bymonth + "]";
	}
}
