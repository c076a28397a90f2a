/*
 * Resolves a widget's place from its stored coordinates and saves it, and provides small helpers
 * for the widgets: a flickr.places.findByLatLon lookup supplies the woeid, the Android Geocoder
 * supplies a city name, and the updated config is persisted. Other helpers turn a place-search
 * JSON reply into country-sorted maps, parse numbers leniently, format text with HTML entities,
 * check for matching activities or receivers, check whether a launcher task is on top, and convert
 * temperatures. All methods are static, and the only field is the log tag.
 */
package it.calsalix.weatherwidget.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;

import com.google.gson.Gson;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.content;
import it.calsalix.weatherwidget.objects.contentSingle;
import it.calsalix.weatherwidget.objects.place;
import it.calsalix.weatherwidget.other.Clock4x2Config;
import it.calsalix.weatherwidget.other.WidgetConfig;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Classe per funzioni di utilità generale
 */
public class Util {
	private static final String TAG = "Util";

	/**
	 * Aggiorna i dati di posizione del Widget in base a coordinate gps
	 * @param context
	 */
	public static WidgetConfig updateWidgetData(Context context, WidgetConfig config) {

		int accuracy = 16;

		ConnectionManager connManager = new ConnectionManager(context);

		// Without a connection the config comes back unchanged, nothing is saved and nothing is
		// logged.
		if (connManager.isAvailable()) {
			String flickURL = "https://api.flickr.com/services/rest/?method=flickr.places.findByLatLon"
					+ "&lat=" + config.latitude
					+ "&lon=" + config.longitude
					+ "&accuracy=" + accuracy
					+ "&api_key=YOUR_FLICKR_API_KEY";
			WLog.i(TAG, flickURL);
			String xmlContent = "";
			try {
				// A cached reply is reused before any network call. If the cache read or the
				// download throws, xmlContent stays empty and the parse-and-save step below is
				// skipped.
				if (CacheUtil.inCache(context, flickURL)){
					xmlContent = CacheUtil.getRSSFromCache(context, flickURL);
				}else{
					xmlContent = DownloadManager.downloadRSS(context, flickURL);
				}
			} catch (Exception e) {
				WLog.e(TAG, e);
			}
			// With an empty reply the woeid and city keep their old values, but the log line below
			// still runs.
			if (!xmlContent.equals("")) {
				FlickrParser flickrParser = new FlickrParser(xmlContent);
				flickrParser.parse();
				config.woeid = flickrParser.woeid;

				// The Geocoder locality is preferred. The Flickr place name is used only when
				// getLocation returns null, which happens when it throws or finds no locality and
				// no sub-admin area.
				config.city = Util.getLocation(context, config.latitude, config.longitude);

				if(config.city == null){
					config.city = flickrParser.woe_name;
				}

				ConfigUtil.save(context, config);
			}
			WLog.i(TAG, "Position updated: woeid=" + config.woeid + ", city=" + config.city + ", (lat, long)=(" + config.latitude + ", " + config.longitude + ")");

		}
		return config;
	}
	
	/**
	 * Same flow as the overload above, with three differences: it never checks the cache, it
	 * builds an http URL, and it catches only IOException. Any other exception from the download
	 * or the parser reaches the caller. The config is saved through Clock4x2ConfigUtil.
	 */
	public static Clock4x2Config updateWidgetData(Context context, Clock4x2Config config) throws Exception {

		int accuracy = 16;

		ConnectionManager connManager = new ConnectionManager(context);

		if (connManager.isAvailable()) {
			String flickURL = "http://api.flickr.com/services/rest/?method=flickr.places.findByLatLon"
					+ "&lat=" + config.latitude
					+ "&lon=" + config.longitude
					+ "&accuracy=" + accuracy
					+ "&api_key=YOUR_FLICKR_API_KEY";
			WLog.i(TAG, flickURL);
			String xmlContent = "";
			try {
				xmlContent = DownloadManager.downloadRSS(context, flickURL);
			} catch (IOException e) {
				WLog.e(TAG, e);
			}
			if (!xmlContent.equals("")) {
				FlickrParser flickrParser = new FlickrParser(xmlContent);
				flickrParser.parse();
				config.woeid = flickrParser.woeid;

				config.city =  Util.getLocation(context, config.latitude, config.longitude);
				if(config.city==null){
					config.city = flickrParser.woe_name;
				}

				Clock4x2ConfigUtil.save(context, config);
			}
			WLog.i(TAG, "Position updated: woeid=" + config.woeid + ", city=" + config.city + ", (lat, long)=(" + config.latitude + ", " + config.longitude + ")");

		}
		return config;
	}

	/**
     * Capitalizza i caratteri di una stringa
     */
    @SuppressLint("DefaultLocale")
	public static String capitalize(String s) {
        // The first character is upper-cased and the rest lower-cased with Italian rules, so
        // "rOMA" becomes "Roma". An empty string is returned as it is.
        return s.length() == 0
        		? s
        		: s.substring(0, 1).toUpperCase(Locale.ITALY) + s.substring(1).toLowerCase(Locale.ITALY);
    }

	/**
	 * Trasforma un Double nella sua rappresentazione con virgola
	 * @param val
	 * @return
	 */
	public static String getDecimal(Double val){
		// Always three decimals, using the default locale's separator: 1.5 gives "1,500" under an
		// Italian locale and "1.500" under an English one.
		return new DecimalFormat("0.000").format(val);
	}

	public static int parseInt(String str){
		int res = 0;
		try{
			// Any parse failure, including null input, yields 0, so a real 0 cannot be told apart
			// from bad input.
			res = Integer.parseInt(str);
		}catch(Exception e){
			//nulla, soltanto l'indicazione
		}
		return res;
	}
	
	public static double parseDouble(String str){
		double res = 0;
		try{
			// Like parseInt: null or non-numeric text yields 0.0.
			res = Double.parseDouble(str);
		}catch(Exception e){
			//nulla, soltanto l'indicazione
		}
		return res;
	}
	
	/**
	 * Converte un JSON in una lista (di mappe) di informazioni
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<HashMap<String, Object>> jsonToMap(String json, final String filter) throws JSONException{
    	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String,Object>>();
        // The result count is found by a plain substring search on the raw JSON. A zero count
        // gives an empty list.
        if (json.indexOf("\"count\":0,")>0) {
        	//Nessun risultato
        } else if (json.indexOf("\"count\":1,")>0) {
        	//Solo un risultato
	        place pl;
	        // A single result arrives as one object rather than an array, so it is read into
	        // contentSingle. Unlike the multi-result branch, this path does not check woeid, name
	        // or country for null.
	        contentSingle c = new Gson().fromJson(json, contentSingle.class);
	        pl = c.q.result.places;
        	HashMap<String, Object> localita = new HashMap<String, Object>();
    		localita.put("WOEID", pl.woeid);
    		localita.put("city", pl.name);
    		localita.put("country", pl.country.content);
    		// A place without admin2 gets an empty county. In this branch country is expected to
    		// be present. County is wrapped in parentheses only when it is not empty.
    		String county = pl.admin2 != null ? pl.admin2.content : "";
    		if (!county.equals("")) {
    			county = "(" + county + ")"; 
    		}
    		localita.put("county", county);
    		localita.put("latitude", pl.centroid.latitude);
    		localita.put("longitude", pl.centroid.longitude);
    		list.add(localita);
        } else {
	    	content c = new Gson().fromJson(json, content.class);
	    	
	    	// Places without a woeid or a name are dropped. A missing country becomes "" and a
	    	// missing or empty admin2 becomes an empty county.
	    	for (place pl: c.q.result.places) {
	    		
	    		if ((pl.woeid != null) && (pl.name != null)) {
		    		HashMap<String, Object> localita = new HashMap<String, Object>();
		    		localita.put("WOEID", pl.woeid);
		    		localita.put("city", pl.name);
		    		if (pl.country != null) {
		    			localita.put("country", pl.country.content);
		    		} else {
		    			localita.put("country", "");
		    		}
		    		if ((pl.admin2 != null) && (!"".equals(pl.admin2.content))) {
		    			localita.put("county", "(" + pl.admin2.content + ")");
		    		} else {
		    			localita.put("county", "");
		    		}
		    		localita.put("latitude", pl.centroid.latitude);
		    		localita.put("longitude", pl.centroid.longitude);
		    		list.add(localita);
		        }
	    	}
        }
        
        // Sorts ascending by country string. Collections.sort is stable, so places in the same
        // country keep the order the service returned.
        Collections.sort(list, new Comparator<HashMap<String, Object>>()
	      {
	          @Override
	          public int compare(HashMap<String, Object> object1, HashMap<String, Object> object2)
	          {
	              String country1 = (String)object1.get("country");
	              String country2 = (String)object2.get("country");
	              return country1.compareTo(country2);
	          }
	      });
    	return list;
    }

	/**
	 * Controlla se esiste un'activity per l'intent
	 * @param context
	 * @param action intent.action
	 * @return booleano esistenza
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    // MATCH_DEFAULT_ONLY counts only activities whose filters accept CATEGORY_DEFAULT.
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Controlla se esiste un Broadcast receiver per l'intent
	 * @param context
	 * @param action intent.action
	 * @return booleano esistenza
	 */
	public static boolean isReceiverAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	            packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
	    // True when at least one registered receiver matches the bare action.
	    return list.size() > 0;
	}
	
	/**
	 * Digits 0 to 9 get a leading HTML non-breaking space so they line up with two-digit values. 7
	 * becomes "&nbsp;7"; negative numbers are left unchanged.
	 */
	public static String fillSpace(int val) {
		if ((val >= 0) && (val < 10)) {
			return "&nbsp;"+val;
		}
		return ""+val;
	}
	
	/**
	 * Tronca una stringa (con ellissi HTML)
	 * @param text
	 * @param len
	 * @return
	 */
	public static String truncate(String text, int len) {
		if (text.length() > len) {
			// len counts characters of text, and the ellipsis entity is appended after them:
			// truncate("Bologna", 4) gives "Bolo&#8230;".
			return text.substring(0, len) + "&#8230;";
		}
		return text;
	}
	
	/**
	 * Verifica se la top activity corrente coincide con l'Home
	 * @param context
	 * @return
	 */
	public static boolean currentTaskIsHome(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// At most two tasks are examined. The first one that has running activities and a non-null
		// base activity decides the result: true only if that activity's package name contains
		// "launcher".
		List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(2);
        for (ActivityManager.RunningTaskInfo t : recentTasks) {
            if (t == null) continue;

            if (t.numRunning > 0) {
                // Check the current running base activity
                ComponentName cn = t.baseActivity;

                if (cn == null) continue;
                
                String clz = cn.getClassName();
                // This one activity class is passed over, so the task beneath it decides instead.
                if ("com.alfray.timeriffic.utils.ChangeBrightnessActivity".equals(clz)) continue;
                
                String pkg = cn.getPackageName();

                return (pkg != null) ? pkg.indexOf("launcher") != -1 : false;
            } else {
                continue;
            }
        }
        
		return false;
	}
	
	public static String getLocation(Context ctx, final double myLat, final double myLng) {
		String location = null;
		Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
			try {
				// An empty result list makes get(0) throw. That exception, like an I/O failure of
				// the Geocoder, is caught below, and null is returned.
				Address address = geocoder.getFromLocation(myLat, myLng, 1).get(0);

				// The assembled address text is used only for the log line.
				String add = "Address: " + address.getAddressLine(0);
				add += "<br>CountryName: " +address.getCountryName();
				add += "<br>CountryCode: " +address.getCountryCode();
				add += "<br>State: " +address.getAdminArea();
				add += "<br>City: " + address.getSubAdminArea();
				add += "<br>CAP: " +address.getPostalCode();
				add += "<br>Locality: " + address.getLocality();
				add += "<br>---: " + address.getSubThoroughfare();

				// The locality is preferred. Otherwise the sub-admin area is used, which may
				// itself be null.
				if ((address.getLocality() != null) && (!address.getLocality().equals(""))) {
					location = address.getLocality();
				} else {
					location = address.getSubAdminArea();
				}

				WLog.i(TAG, "Address"+add);

			} catch (Exception e) {
				WLog.e(TAG, e);
			}

		return location;
	}
	
	/**
	 * Converte un temperatura da Celsius a Fahrenheit
	 * @param celsius
	 * @return converted temperature
     * Fahrenheit = 1.8 X Celsius + 32
	 */
	public static int Celsius2Fahrenheit(int celsius){
		// The cast truncates toward zero: 21 gives 37.8, then 37, then 69; -3 gives -5.4, then -5,
		// then 27.
		int fahrenheit = (int)(celsius*1.8)+32;
		return fahrenheit;
	}
	
	/**
	 * Converte un temperatura da Fahrenheit a Celsius
	 * @param fahrenheit
	 * @return converted temperature
     * Celsius = (Fahrenheit - 32) / 1.8
	 */
	public static int Fahrenheit2Celsius(int fahrenheit){
		// The cast truncates toward zero: 70 gives 38/1.8 ≈ 21.1, then 21; 31 gives about -0.56,
		// then 0.
		int celsius = (int)((fahrenheit-32)/1.8f);
		return celsius;
	}

}
