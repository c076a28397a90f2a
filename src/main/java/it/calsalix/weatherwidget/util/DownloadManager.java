/*
 * Fetches text over HTTP and looks up the coordinates of a mobile cell. downloadRSS1 and
 * downloadRSS fetch a URL synchronously, save the text through CacheUtil, and on any failure
 * return the cached copy instead. tryToLocate turns a cell id and area code into coordinates
 * through a binary POST, keeping successes in the CellIdCache singleton. An instance is a worker
 * thread: the constructor calls onPrepareDownload, run downloads with GET and calls
 * postProcessDownload on the worker, then posts the text to a Handler so onFinishDownload runs on
 * the thread that built the instance.
 */
package it.calsalix.weatherwidget.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.CellIdCache;
import it.calsalix.weatherwidget.objects.CellIdLocation;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager extends Thread {
	private static final String TAG = "DownloadManager";

	/**
	 * Built in a field initializer, so it binds to the constructing thread's looper; every message
	 * it dispatches is passed to onFinishDownload as a string.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			mListener.onFinishDownload((String)msg.obj);
		}
	};
	private DownloadEventsListener mListener;
	private final String httpUrl;

	/**
	 * direttamente in forma testuale
	 * 
	 * @param url
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	@SuppressWarnings("deprecation")
	public static String downloadRSS1(Context context, String url) throws UnknownHostException, IOException, URISyntaxException {
		long t1 = new Date().getTime();
		WLog.i(TAG, "Downloading " + url);
		String feedXml = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			URI uri = new URI(url);
			// A POST with no body.
			HttpPost httppost = new HttpPost(uri);
			HttpResponse response = httpclient.execute(httppost);
			// An error status brings an error page, not the feed.
			if (response.getStatusLine().getStatusCode() >= 300)
				throw new IOException("" + response.getStatusLine());
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// readLine drops line breaks and the lines are appended with no separator, so "a\nb"
			// comes back as "ab"; the platform default charset decodes the bytes.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			entity.consumeContent();

			feedXml = sb.toString();
			// The cache is written only after a full read; any exception before or during this
			// step leads to the cache read below, whose result is what CacheUtil returns.
			CacheUtil.saveToCache(context, url, feedXml);
		} catch (Exception e) {
			feedXml = CacheUtil.getRSSFromCache(context, url);
		}

		long t2 = new Date().getTime();
		// Integer division of milliseconds: 2500 ms is logged as 2 seconds.
		WLog.i("TIME", + (t2 - t1) / 1000 + " secondi per l'esecuzione del download di " + url);
		return feedXml;
	}
	
	/**
	 * direttamente in forma testuale
	 * 
	 * @param url
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	public static String downloadRSS(Context context, String url) throws IOException, Exception {
		// Unlike downloadRSS1, this uses a GET through HttpURLConnection and keeps line breaks,
		// decoding as UTF-8 through read.
		long t1 = new Date().getTime();
		WLog.i(TAG, "Downloading " + url);
		String feedXml = null;
		try {
			URL urlAddress = new URL(url);
			HttpURLConnection urlConnection = (HttpURLConnection) urlAddress.openConnection();
			InputStream is = urlConnection.getInputStream();
			// Decodes in chunks of 16384 chars; the chunk size does not limit the total length.
			feedXml = read(is, 16384);
			CacheUtil.saveToCache(context, url, feedXml);
		} catch (Exception e) {
			feedXml = CacheUtil.getRSSFromCache(context, url);
		}

		long t2 = new Date().getTime();
		WLog.i("TIME", (t2 - t1) / 1000 + " secondi per l'esecuzione del download di " + url);
		return feedXml;
	}
	
	/**
	 * Decodes the stream as UTF-8 in chunks of bufferSize chars until end of stream, and always
	 * closes the reader. A read error is thrown, so a text cut short is never returned.
	 */
	public static String read(final InputStream is, final int bufferSize) throws IOException {
	    // bufferSize must be at least 1: a zero-length read returns 0, never -1, so the loop would
	    // not reach end of stream.
	    char[] buffer = new char[bufferSize];
	    final StringBuilder out = new StringBuilder();
	    try {
	    	Reader in;
			in = new InputStreamReader(is, "UTF-8");
	    	try {
		        for (;;) {
		            int rsz = in.read(buffer, 0, buffer.length);
		            // Only -1 marks end of stream; shorter reads are appended as they come.
		            if (rsz < 0)
		                break;
		            out.append(buffer, 0, rsz);
		        }
	    	} finally {
	    		in.close();
	    	}
	    }
	    catch (UnsupportedEncodingException ex) {
	    }
	    
	    return out.toString();
	}
	
	/**
	 * Returns the cached coordinates when the key is known, without a network call; returns null
	 * when the request fails or the reply code is not 0.
	 */
	public static CellIdLocation tryToLocate(int cellId, int lac) {
		// The two numbers are joined by a separator: cell 12 and lac 345 give "12:345".
		String key = "" + cellId + ":" + lac;
		CellIdCache cellCache = CellIdCache.getInstance();
		CellIdLocation result = null;
		if(cellCache.contains(key)) {
			result = cellCache.get(key);
		} else {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("http://www.google.com/glm/mmap");
				// The request is built in memory as big-endian fields, with each string
				// length-prefixed by writeUTF; the cell id and area code are written as 4-byte
				// ints between fixed fields.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				DataOutputStream dataOutput = new DataOutputStream(output);
				dataOutput.writeShort(21);
				dataOutput.writeLong(0);
				dataOutput.writeUTF("en");
				dataOutput.writeUTF("Android");
				dataOutput.writeUTF("1.6");
				dataOutput.writeUTF("Web");
				dataOutput.writeByte(27);
				dataOutput.writeInt(0);
				dataOutput.writeInt(0);
				dataOutput.writeInt(3);
				dataOutput.writeUTF("");

				dataOutput.writeInt(cellId);
				dataOutput.writeInt(lac);
				
				dataOutput.writeInt(0);
				dataOutput.writeInt(0);
				dataOutput.writeInt(0);
				dataOutput.writeInt(0);
				dataOutput.flush();
				ByteArrayEntity entity = new ByteArrayEntity(output.toByteArray());
				httpPost.setEntity(entity);
				HttpResponse response = httpclient.execute(httpPost);
				InputStream content = response.getEntity().getContent();

				DataInputStream dis = new DataInputStream(content);
				// The leading reply fields are read and discarded so the stream reaches the status
				// code.
				dis.readShort();
				dis.readByte();
				int code = dis.readInt();
				CellIdLocation loc = new CellIdLocation();
				// Coordinates follow only when the code is 0; any other code is logged and nothing
				// is cached.
				if (code == 0) {
					// Coordinates arrive as ints scaled by one million: 45123456 becomes
					// 45.123456.
					double latitude = dis.readInt() / 1000000.0;
					double longitude = dis.readInt() / 1000000.0;
					loc.latitude = latitude; 
					loc.longitude = longitude; 

					dis.readInt();
					dis.readInt();
					dis.readUTF();
					result = loc;
					// Only successes are cached, so a failed lookup is retried on the next call.
					cellCache.put(key, result);
				} else {
					WLog.e(TAG, ""+ code); 
				}
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Any failure in building, sending or reading gives null, and the cache is left
				// unchanged.
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * onPrepareDownload runs at once on the constructing thread, before start, so the listener
	 * must be non-null.
	 */
	public DownloadManager(Context ctx, String url, DownloadEventsListener listener) {
		this.mListener = listener;
		this.httpUrl = url;
		
		System.out.println(url);
		
		mListener.onPrepareDownload();
	}
	/**
	 * Runs on the worker thread after start; each run ends with either postProcessDownload
	 * followed by onFinishDownload, or onDownloadException.
	 */
	@Override
	public void run() {
		try {
			HttpClient httpclient = new DefaultHttpClient();

			URI uri = new URI(httpUrl);
			@SuppressWarnings("deprecation")
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpclient.execute(httpget);
			// An error status brings an error page, which is reported as a failure.
			if (response.getStatusLine().getStatusCode() >= 300)
				throw new IOException("" + response.getStatusLine());
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			// As in downloadRSS1, lines are joined with no separator.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			entity.consumeContent();
			String feedXml = sb.toString();
			
			// Runs on the worker thread before the result is posted, so work done here finishes
			// before onFinishDownload.
			mListener.postProcessDownload(feedXml);
			
			// Hands the text to the handler, whose dispatchMessage calls onFinishDownload on the
			// constructing thread.
			Message msg = new Message();
			msg.obj = feedXml;			
			
			handler.sendMessage(msg);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Called on the worker thread; onFinishDownload is not called after a failure, and
			// nothing is cached on this path.
			mListener.onDownloadException(e);
		}
	}

	/**
	 * onPrepareDownload runs during construction; postProcessDownload runs on the worker thread;
	 * onFinishDownload runs on the handler's thread; onDownloadException runs on the worker
	 * thread.
	 */
	public interface DownloadEventsListener {
		public void onPrepareDownload();
		public void onDownloadException(Exception e);
		public void onFinishDownload(String result);
		public void postProcessDownload(String result);
	}

}
