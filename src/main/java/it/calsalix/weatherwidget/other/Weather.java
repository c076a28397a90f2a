/*
 * Loads a location's current weather and forecast, either from the network or from the text last
 * saved in WidgetConfig, and keeps the parsed values in public fields for the widget to draw.
 * parse fetches or reuses the RSS XML and fills units, wind, atmosphere, astronomy, condition and
 * forecast from its yweather elements. It then sets dayNight and afterSunset from the clock, and
 * image from the condition code. parse5Days scrapes a mobile forecast page into four
 * fiveDaysForecast entries. The getImage overloads read afterSunset, so they pick the right day or
 * night icon only after parse has run.
 */
package it.calsalix.weatherwidget.other;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.util.CacheUtil;
import it.calsalix.weatherwidget.util.ConfigUtil;
import it.calsalix.weatherwidget.util.DownloadManager;
import it.calsalix.weatherwidget.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint("SimpleDateFormat")
public class Weather {
	private static final String TAG = "Weather";

	public Units units;

	public Wind wind;

	public Atmosphere atmosphere;

	public Condition condition;

	public Astronomy astronomy;

	public Forecast[] forecast;

	public String image;

	public String lastImage = "";

	/**
	 * Mirrors dayNight: false only when parse finds the current time strictly between sunrise and
	 * sunset.
	 */
	public boolean afterSunset = false;

	/**
	 * Set by parse to "d" by day and "n" otherwise.
	 */
	public String dayNight = "n";

	public Forecast[] fiveDaysForecast = null;

	public double lat = 0;

	public double lng = 0;

	public boolean update = false;

	public Date locationDate = null;

	/**
	 * Raw bytes of the RSS last parsed; seeded by the config constructor and replaced on each
	 * parse.
	 */
	private byte[] xml;
	/**
	 * Page text last scraped by parse5Days, also stored in widgetConfig.json5.
	 */
	private String xml5;

	public CharSequence lastUpdate = "";

	public WidgetConfig widgetConfig;

	@Override
	public String toString() {
		return "Weather [units=" + units + ", wind=" + wind + ", atmosphere="
				+ atmosphere + ", condition=" + condition + ", astronomy="
				+ astronomy + ", forecast=" + Arrays.toString(forecast)
				+ ", image=" + image + ", lastImage=" + lastImage
				+ ", afterSunset=" + afterSunset + ", dayNight=" + dayNight
				+ ", fiveDaysForecast=" + Arrays.toString(fiveDaysForecast)
				+ ", lat=" + lat + ", lng=" + lng + ", update=" + update
				+ ", locationDate=" + locationDate + ", xml="
				+ Arrays.toString(xml) + ", xml5=" + xml5 + ", lastUpdate="
				+ lastUpdate + ", widgetConfig=" + widgetConfig + "]";
	}

	public Weather() {
	}

	/**
	 * Copies the saved feed text into xml so a later cached parse has bytes to read; config must
	 * not be null here.
	 */
	public Weather(WidgetConfig config) {
		this.widgetConfig = config;
		if (widgetConfig.xml != null)
			xml = widgetConfig.xml.getBytes();
	}

	/**
	 * Passes no config, so the download and save act on widgetConfig.
	 */
	public void parse(Context ctx, boolean cache) throws ParserConfigurationException,
			IOException, ParseException, URISyntaxException, SAXException {
		parse(ctx, cache, null);
	}

	public void parse(Context ctx, boolean cache, WidgetConfig config) throws ParserConfigurationException,
			IOException, ParseException, URISyntaxException, SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Makes the parser reject any document carrying a DOCTYPE; a parser lacking the
			// feature throws here and keeps its defaults.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();

		String unit = "c";

		// When cache is false the feed is downloaded and stored in the chosen config. On any
		// download error, or when cache is true, the text saved earlier is parsed instead.
		if (config != null) {
			if (!cache) {
				try {
					String weatherRSS = DownloadManager.downloadRSS(
							ctx,
							"http://weather.yahooapis.com/forecastrss?w=" + config.woeid
									+ "&u=" + unit
							);
					xml = weatherRSS.getBytes();
					config.xml = weatherRSS;
					// Saving keeps the fresh text for the next cached parse or failed download.
					ConfigUtil.save(ctx, config);
				} catch (Exception e) {
					WLog.e(TAG, e);
					xml = config.xml.getBytes();
				}
			} else {
				xml = config.xml.getBytes();
			}
		} else {

			if (!cache) {
				try {
					String weatherRSS = DownloadManager.downloadRSS(ctx,
							"http://weather.yahooapis.com/forecastrss?w=" + widgetConfig.woeid
									+ "&u=" + unit
							);
					xml = weatherRSS.getBytes();
					widgetConfig.xml = weatherRSS;
					ConfigUtil.save(ctx, widgetConfig);
				} catch (Exception e) {
					WLog.e(TAG, e);
					xml = widgetConfig.xml.getBytes();
				}
			} else {
				xml = widgetConfig.xml.getBytes();
			}
		}

		ByteArrayInputStream baInputStream = new ByteArrayInputStream(xml);
		Document doc = db.parse(baInputStream);
		doc.getDocumentElement().normalize();

		try {
			// item(0) is null when the element is absent, so getAttribute throws and the empty
			// catch swallows it. units is then left as an empty Units rather than null, and the
			// next four blocks behave the same way.
			Element nodeUnits = (Element) doc
					.getElementsByTagName("yweather:units").item(0);
			units = new Units();
			units.distance = nodeUnits.getAttribute("distance");
			units.pressure = nodeUnits.getAttribute("pressure");
			units.speed = nodeUnits.getAttribute("speed");
			units.temperature = nodeUnits.getAttribute("temperature");
		} catch (Exception e) {
		}

		try {
			Element nodeWind = (Element) doc
					.getElementsByTagName("yweather:wind").item(0);
			wind = new Wind();
			wind.chill = Util.parseInt(nodeWind.getAttribute("chill"));
			wind.direction = Util.parseInt(nodeWind.getAttribute("direction"));
			wind.speed = Util.parseDouble(nodeWind.getAttribute("speed"));
		} catch (Exception e) {
		}

		try {
			Element nodeAtmosphere = (Element) doc
					.getElementsByTagName("yweather:atmosphere").item(0);
			atmosphere = new Atmosphere();
			atmosphere.humidity = Util.parseInt(nodeAtmosphere
					.getAttribute("humidity"));
			atmosphere.pressure = Util.parseDouble(nodeAtmosphere
					.getAttribute("pressure"));
			atmosphere.rising = Util.parseInt(nodeAtmosphere
					.getAttribute("rising"));
			atmosphere.visibility = Util.parseDouble(nodeAtmosphere
					.getAttribute("visibility"));
		} catch (Exception e) {
		}

		try {
			Element nodeAstronomy = (Element) doc
					.getElementsByTagName("yweather:astronomy").item(0);
			astronomy = new Astronomy();
			astronomy.sunrise = nodeAstronomy.getAttribute("sunrise");
			astronomy.sunset = nodeAstronomy.getAttribute("sunset");
		} catch (Exception e) {
		}

		try {
			Element nodeCondition = (Element) doc
					.getElementsByTagName("yweather:condition").item(0);
			condition = new Condition();
			condition.code = Util.parseInt(nodeCondition.getAttribute("code"));
			condition.date = nodeCondition.getAttribute("date");
			condition.temp = Util.parseInt(nodeCondition.getAttribute("temp"));
			condition.text = nodeCondition.getAttribute("text");
		} catch (Exception e) {
		}

		NodeList nodeForecast = doc.getElementsByTagName("yweather:forecast");
		// One entry per yweather:forecast element, in document order; a feed without them gives a
		// zero-length array.
		forecast = new Forecast[nodeForecast.getLength()];
		for (int i = 0; i < nodeForecast.getLength(); i++) {
			Element node = (Element) nodeForecast.item(i);
			Forecast fore = new Forecast();
			fore.code = Util.parseInt(node.getAttribute("code"));
			fore.date = node.getAttribute("date");
			fore.day = node.getAttribute("day");
			fore.high = Util.parseInt(node.getAttribute("high"));
			fore.low = Util.parseInt(node.getAttribute("low"));
			fore.text = node.getAttribute("text");
			forecast[i] = fore;
			WLog.i(TAG, "" + fore.code);
			WLog.i(TAG, "" + fore.date);
			WLog.i(TAG, "" + fore.day);
			WLog.i(TAG, "" + fore.day);
			WLog.i(TAG, "" + fore.low);
			WLog.i(TAG, "" + fore.text);
		}
		
		// Night is the default; only a time strictly between sunrise and sunset switches to day.
		dayNight = "n";
		afterSunset = true;
		Calendar cal = new GregorianCalendar();
		// Fallback HHmm values kept when the Analemma calls below throw, including when
		// widgetConfig is null.
		int sunrise = 408;
		int sunset  = 2000;
		// HHmm is read as an integer so times compare numerically, e.g. 06:15 becomes 615 and
		// 20:00 becomes 2000.
		int time =   Integer.parseInt(new SimpleDateFormat("HHmm").format(cal.getTime()));
		
		try {
			 sunrise = Integer.parseInt(new SimpleDateFormat("HHmm")
			.format(Analemma.sunrise(widgetConfig.latitude, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)))
			);
			 sunset = Integer.parseInt(new SimpleDateFormat("HHmm")
			.format(Analemma.sunset(widgetConfig.latitude, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)))
			);
			} catch (Exception e) {
				
			}

		System.out.println("   Time: "+time);
		System.out.println("Sunrise: "+sunrise);
		System.out.println(" Sunset: "+sunset);
		// Example: time 1230 with sunrise 615 and sunset 2000 gives day; a time of 615 exactly, or
		// 2005, stays night.
		if (sunrise<time && time<sunset) {
			dayNight = "d";
			afterSunset = false;
		}

		locationDate = new Date();

		// The condition code is joined to the icon base name; getImage adds the day or night
		// letter and .png to find the cached file.
		image = "http://l.yimg.com/a/i/us/nws/weather/gr/" + condition.code;
	}

	/**
	 * Downloads the page unless cache is true, falling back to widgetConfig.json5 on any download
	 * error. Scraping errors are not caught: a missing marker throws IOException, and unexpected
	 * text can throw from substring or Integer.parseInt.
	 */
	public void parse5Days(Context ctx, boolean cache) throws IOException, URISyntaxException {
		String unit = "c";

		fiveDaysForecast = new Forecast[4];

		if (!cache) {
			try {
				xml5 = DownloadManager.downloadRSS(ctx,
						"http://m.yahoo.com/w/ygo-weather/forecast.bp?l=" + widgetConfig.woeid
								+ "&yset-t=" + unit
								+ "&_al=off&.tsrc=warhol"
								+ "&.intl=it&.lang=it");
				widgetConfig.json5 = xml5;
				ConfigUtil.save(ctx, widgetConfig);
			} catch (Exception e) {
				WLog.e(TAG, e);
				xml5 = widgetConfig.json5;
			}
		} else {
			xml5 = widgetConfig.json5;
		}
		WLog.i(TAG, widgetConfig.toString());
		String _xml = xml5;
		String giorno;
		String min, max;
		String stato;
		String val[] = new String[10];
		String t;
		String img;
		WLog.i(TAG, _xml);

		// split the page into the blocks that start with <span class="w">
		for (int i = 0; i < 10; i++) {
			int start = _xml.indexOf("<span class=\"w\">");
			// A page with fewer blocks, such as an empty or an error page, holds no forecast.
			if (start == -1)
				throw new IOException("No forecast in the page");
			// end is counted from start + 1, so the block runs from this marker up to just before
			// the next one. Cutting _xml at start + end leaves one character before that marker
			// for the next pass to skip.
			int end = _xml.substring(start + 1).indexOf("<span class=\"w\">");
			if (end == -1)
				end = _xml.substring(start + 1).indexOf("</span>");
			val[i] = _xml.substring(start, start + end + 1);
			_xml = _xml.substring(start + end);
		}
		int f = 0;
		int tImg;
		// Each forecast day draws on three blocks around an even index: val[i-1] holds the icon,
		// val[i] the day and state, and val[i+1] the temperatures. With i = 2, 4, 6 and 8 this
		// fills exactly four entries.
		for (int i = 2; i < 10; i += 2) {
			t = val[i];
			giorno = t.substring(t.indexOf("<b>") + 3,
					t.lastIndexOf("</b>"));
			// 18 is the length of the span tag searched for, so stato starts at its text.
			stato = t.substring(t.indexOf("<span class=\"t p\">") + 18);
			stato = stato.substring(0, stato.indexOf("</span>"));
			t = val[i - 1];
			// The icon id is the two characters before .cf.gif; a name ending 32.cf.gif gives 32.
			tImg = t.indexOf(".cf.gif") - 2;
			img = "";
			if (i < 9)
				img = t.substring(tImg, tImg + 2);
			t = val[i + 1];
			// The bold text reads max / min with one trailing character on each, e.g. 25x / 14x
			// gives max 25 and min 14.
			String temp[] = t.substring(t.indexOf("<b>") + 3,
					t.lastIndexOf("</b>")).split(" / ");
			min = temp[1].substring(0, temp[1].length() - 1);
			max = temp[0].substring(0, temp[0].length() - 1);

			fiveDaysForecast[f] = new Forecast();
			fiveDaysForecast[f].giorno = giorno;
			fiveDaysForecast[f].min = min;
			fiveDaysForecast[f].low = Integer.parseInt(min);
			fiveDaysForecast[f].max = max;
			fiveDaysForecast[f].high = Integer.parseInt(max);
			fiveDaysForecast[f].img = img;
			fiveDaysForecast[f].stato = stato;
			f++;
		}
	}

	public Bitmap getImage(Context context, String url) {
		Bitmap bm;
		// Adds n after sunset and d otherwise, then .png, e.g. base 32 at night looks up 32n.png;
		// returns null if it is not cached.
		url = afterSunset ? url + "n" : url + "d";

		bm = CacheUtil.getFromCache(context, url + ".png");

		return bm;
	}

	/**
	 * Always asks for the scaled form.
	 */
	public Bitmap getImage(Context context, String url,
			boolean filter) {
		return getImage(context, url, true, filter);
	}

	public Bitmap getImage(Context context, String url, boolean scaling,
			boolean filter) {
		Bitmap bm = null;
		Bitmap cached;
		try {
			// With filter false the day icon is used whatever afterSunset holds.
			url = filter ? afterSunset ? url + "n" : url + "d" : url + "d";

			cached = CacheUtil.getFromCache(context, url + ".png");

			if (cached != null) {
				if (scaling) {
					// Scaling gives 125 by 90. Otherwise the top-left 180 by 180 is cut out, which
					// throws if the cached bitmap is smaller; the catch then returns null.
					bm = Bitmap.createScaledBitmap(cached, 125, 90, true);
				}
				else {
					bm = Bitmap.createBitmap(cached, 0, 0, 180, 180);
				}
			}
		} catch (Exception e) {
			WLog.e(TAG, e);
		}
		return bm;
	}

	/**
	 * Looks up url exactly as given, with no suffix, and scales a hit to sizeX by sizeY.
	 */
	@Deprecated
	private Bitmap getImage(Context context, String url, int sizeX,
			int sizeY) throws IOException {
		Bitmap bm;
		Bitmap bm2;
		bm = CacheUtil.getFromCache(context, url);

		if (bm != null) {
			bm2 = Bitmap.createScaledBitmap(bm, sizeX, sizeY, true);
			bm = bm2;
		}

		return bm;
	}

}
