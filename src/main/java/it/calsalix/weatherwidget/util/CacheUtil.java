/*
 * Downloads images and text over HTTP and keeps copies in the app's cache directory, each under a
 * file named by the decimal hashCode of its URL string. getImage asks getFromCache for a bitmap,
 * which decodes the cached PNG or downloads, decodes and re-saves it, and then rescales the
 * result. getRSSFromCache uses inCache to find a text file and reads it, or downloads the text and
 * hands it to saveToCache, which writes it on a background thread. getFromCache and saveToCache
 * replace "3200" with "44" in the URL before hashing it, while getRSSFromCache and inCache hash
 * the URL as given.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import it.calsalix.weatherwidget.log.WLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class CacheUtil {

	private static final String TAG = "CacheUtil";

	public static Bitmap getImage(Context context, String url, boolean square) throws IOException {
		return getImage(context,url,square,"d");
	}
	
	public static Bitmap getImage(Context context, String url, boolean square, String suffix) throws IOException {

		// Every occurrence of "3200" becomes "44" before the suffix is added, so both spellings of
		// a URL map to the same cache file.
		url = url.replaceAll("3200", "44");
		Bitmap bm = getFromCache(context, url + suffix + ".png");
		Bitmap bitmap = null;
		if (bm != null) {
			if (square) {
				// Square mode scales to 150x108, crops the left 108x108 block and scales that to
				// 100x100, recycling each intermediate bitmap once it is no longer needed.
				Bitmap bmTmp = Bitmap.createScaledBitmap(bm, 150, 108, true);
				Bitmap bmTmp2 = Bitmap.createBitmap(bmTmp, 0, 0, 108, 108);
				bm.recycle();
				bmTmp.recycle();
				bitmap = Bitmap.createScaledBitmap(bmTmp2, 100, 100, true);
			} else {
				bitmap = Bitmap.createScaledBitmap(bm, 150, 108, true);
				// A bitmap already 150x108 comes back as the same object, which is kept.
				if (bitmap != bm)
					bm.recycle();
			}
		}
		// Stays null when getFromCache returned null, so callers must handle a missing image.
		return bitmap;
	}

	public static Bitmap getImage(Context context, String url)
			throws IOException {
		return getImage(context, url, false);
	}

	/**
	 * Returns the bitmap from the cache file if it decodes, otherwise downloads it, decodes it and
	 * stores it as a PNG under the same name, and returns null if neither works.
	 */
	public static Bitmap getFromCache(Context context, String url) {

		url = url.replaceAll("3200", "44");
		WLog.i(TAG, "Retrieve " + url + " from cache");
		Bitmap bm = null;
		// ARGB_8888 without dithering keeps the full 32-bit colour of the decoded image.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither=false;//Disable Dithering mode
		opt.inPreferredConfig=Bitmap.Config.ARGB_8888;//Set to Use 32bit per pixel mode

		String cacheName = "" + url.hashCode();
		try {
			boolean worked = true;

			WLog.i(TAG, "Retrieve " + cacheName + " from cache");
			// A file that exists but does not decode counts as a cache miss and is replaced by a
			// fresh download.
			if (new File(context.getCacheDir(), cacheName).exists()) {
				bm = BitmapFactory.decodeFile(new File(context.getCacheDir(), cacheName).getPath(),opt);
				if (bm == null) {
					WLog.i(TAG, "Cache image was null....forcing reload from url");
					worked = false;
				}
			} else
				worked = false;
	
			if (worked == false) {
				WLog.i(TAG, "get " + url);
				URL myFileUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bm = BitmapFactory.decodeStream(is, null, opt);
				is.close();
				conn.disconnect();
	
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(new File(context.getCacheDir(),cacheName));
				} catch (FileNotFoundException e) {
					WLog.e(TAG, "" + e);
				}
				
		    	if (bm != null) {
					// PNG is lossless, so the quality value 100 has no effect here.
					if (!bm.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
						WLog.e(TAG, "The image could not be saved: " + cacheName);
					} else {
						WLog.i(TAG, "Saved " + cacheName + " to cache");
					}
		    	}
			
		    	fos.flush();
		    	fos.close();
			}
		} catch (Exception e) {
			WLog.e(TAG, e);
            try {
                WLog.i(TAG, "get " + url);
                URL myFileUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                bm = BitmapFactory.decodeStream(is, null, opt);
                is.close();
                conn.disconnect();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(new File(context.getCacheDir(),cacheName));
                } catch (FileNotFoundException e1) {
                    WLog.e(TAG, "" + e1);
                }

                if (bm != null) {
                    if (!bm.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        WLog.e(TAG, "The image could not be saved: " + cacheName);
                    } else {
                        WLog.i(TAG, "Saved " + cacheName + " to cache");
                    }
                }

                fos.flush();
                fos.close();
            } catch (Exception e2) {

            }
		}

		return bm;
	}

	/**
	 * Only the thread start is synchronized, because the write runs on the new thread and the
	 * method returns before the file exists.
	 */
	public synchronized static void saveToCache(final Context context, final String url, final String content) {

		new Thread(new Runnable(){
			@Override
			public void run() {
				Log.i(TAG, "Save to cache...");
				// The key is computed as in getFromCache, with "3200" turned into "44" before
				// hashing.
				String cacheName = "" + url.replaceAll("3200", "44").hashCode();
				File file = new File(context.getCacheDir(), cacheName);
				// Written aside and then renamed, so a reader never finds a file half written.
				File part = new File(context.getCacheDir(), cacheName + ".part");
				Writer output = null;
				try {
					output = new BufferedWriter(new FileWriter(part));
					output.write(content);
					output.close();
					part.renameTo(file);
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/**
	 * Unlike getFromCache, this hashes the URL exactly as given. Lines are joined with no
	 * separator, so a body of "a\nb" is returned as "ab". A failed cache read falls back to the
	 * network, but network errors are thrown to the caller.
	 */
	public static String getRSSFromCache(Context context, String url) throws IOException {

		String data = null;
		String cacheName = "" + url.hashCode();
		boolean worked = true;
		BufferedReader in = null;

		if (inCache(context, url)) {
			Log.i(TAG, "Retrieve " + url + " from cache");

			try {
				File file = new File(context.getCacheDir(), cacheName);
				FileInputStream fIn;
				fIn = new FileInputStream(file);
				in = new BufferedReader(new InputStreamReader(fIn));
				String line = in.readLine();
				data = "";
				while (line != null) {
					data += line;
					line = in.readLine();
				}
			} catch (Exception e) {
				Log.i(TAG, "Cache file was null....forcing reload from url");
				worked = false;				
			} finally {
				if (in != null)
					in.close();				
			}


		} else
			worked = false;

		if (worked == false) {
			Log.i(TAG, "get " + url);
			URL myFileUrl = new URL(url);
			URLConnection conn = myFileUrl.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			in = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();

			data = sb.toString();

			// The save runs in the background, so an inCache check made straight after this call
			// can still find no file.
			saveToCache(context, url, data);

		}
		return data;
	}

	/**
	 * Reports only whether the file exists, not whether its contents are complete or readable.
	 */
	public static boolean inCache(Context context, String url) {
		String cacheName = "" + url.hashCode();
		return (new File(context.getCacheDir(), cacheName).exists());
	}

}
