/*
 * Robolectric tests of the util classes' public calls: the yr.no and mobile-page parsers,
 * downloads and their failures, JSON parsing, icon cutting, DownloadManager's listener callbacks
 * and the GSM cell lookup. Each test first runs setUpHost. The expected values are those the web
 * answers give for the places involved, so changing those answers changes these numbers.
 */
package it.calsalix.weatherwidget.util;

import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.eclipsesource.json.JsonObject;

import it.calsalix.weatherwidget.objects.CellIdLocation;
import it.calsalix.weatherwidget.objects.yrno.Location;
import it.calsalix.weatherwidget.objects.yrno.Time;
import it.calsalix.weatherwidget.other.Forecast;
import it.calsalix.weatherwidget.other.Weather;
import it.calsalix.weatherwidget.other.WidgetConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    @Before
    public void setUp() {
        setUpHost();
    }

    @Test
    public void yrnoParseFillsTheForecastTimes() throws Exception {
        Yrno yrno = new Yrno(45.46, 9.19);
        yrno.parse(context());
        List<Time> times = yrno.weatherData.product.time;
        // Twelve time entries are expected. Index 0 carries temperature, wind and humidity, and
        // index 1 carries the symbol, so entries alternate between a point and a symbol slot.
        assertEquals(12, times.size());
        Location now = times.get(0).location;
        assertEquals("7", now.temperature.value);
        assertEquals("NE", now.windDirection.name);
        assertEquals("80", now.humidity.value);
        assertEquals("26", times.get(1).location.symbol.number);
        assertEquals("pointData", yrno.weatherData.product.classe);
    }

    @Test
    public void parse5DaysReadsTheMobilePageAndItsStoredCopy() throws Exception {
        WidgetConfig config = new WidgetConfig(7);
        config.woeid = "721943";
        Weather weather = new Weather(config);
        // With false the forecast is read from the mobile page. The first entry is tomorrow, named
        // in Italian.
        weather.parse5Days(context(), false);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Forecast first = weather.fiveDaysForecast[0];
        assertEquals(new SimpleDateFormat("EEEE", Locale.ITALIAN).format(tomorrow.getTime()), first.giorno);
        assertEquals("Showers", first.stato);
        assertEquals(11, first.low.intValue());
        assertEquals(17, first.high.intValue());
        assertEquals("11", first.img);
        assertEquals("32", weather.fiveDaysForecast[3].img);

        // The second Weather shares config, and a woeid of "1" names no known place. With true the
        // forecast must come from the copy kept in config by the first parse, which is why
        // emptying json5 below makes the same call throw IOException.
        config.woeid = "1";
        Weather stored = new Weather(config);
        stored.parse5Days(context(), true);
        assertEquals("Sunny", stored.fiveDaysForecast[3].stato);
        assertEquals(8, stored.fiveDaysForecast[3].low.intValue());

        config.json5 = "";
        assertThrows(IOException.class, () -> new Weather(config).parse5Days(context(), true));
    }

    @Test
    public void downloadsFailOnAnErrorStatusOrACutStream() {
        // An error status is expected to raise IOException rather than hand back the error body.
        assertThrows(IOException.class, () -> DownloadManager.downloadRSS1(context(), "http://weather.yahooapis.com/forecastrss?w=1"));
        // The stream yields "<rss>" and then throws on the next read, as a connection reset
        // partway through the body would; read must pass the IOException on instead of returning
        // the partial text.
        InputStream cut = new SequenceInputStream(new ByteArrayInputStream("<rss>".getBytes()), new InputStream() {
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        assertThrows(IOException.class, () -> DownloadManager.read(cut, 16384));
    }

    @Test
    public void parseWeatherGivesTemperatureAndCode() {
        JsonObject json = JsonObject.readFrom("{\"query\":{\"results\":{\"channel\":{\"item\":{\"condition\":{\"temp\":\"64\",\"code\":\"30\"}}}}}}");
        // parseWeather gives the condition's temperature first and its code second, both as ints.
        assertArrayEquals(new int[] { 64, 30 }, JsonUtil.parseWeather(json));
    }

    @Test
    public void imagesUtilCutsTheTilesOfBothSheets() {
        ImagesUtil.init(context());
        Bitmap icon = ImagesUtil.getIcon(10);
        // Tiles are cut at 72 by 72 pixels. The centre pixel tells codes 10 and 11 apart, and
        // tells an icon from its shadow. Asking for code 10 twice gives the same pixel.
        assertEquals(72, icon.getWidth());
        assertEquals(72, icon.getHeight());
        assertNotEquals(icon.getPixel(36, 36), ImagesUtil.getIcon(11).getPixel(36, 36));
        assertNotEquals(icon.getPixel(36, 36), ImagesUtil.getShadow(10).getPixel(36, 36));
        assertEquals(ImagesUtil.getIcon(10).getPixel(36, 36), icon.getPixel(36, 36));
    }

    @Test
    public void downloadManagerHandsTheBodyOnAndReportsFailures() {
        List<String> calls = new ArrayList<String>();
        DownloadManager.DownloadEventsListener listener = new DownloadManager.DownloadEventsListener() {
            public void onPrepareDownload() {
                calls.add("prepare");
            }

            public void postProcessDownload(String result) {
                calls.add("post " + (Looper.myLooper() == Looper.getMainLooper()) + " " + result.contains("woe_name=\"Rome\""));
            }

            public void onFinishDownload(String result) {
                calls.add("finish " + (Looper.myLooper() == Looper.getMainLooper()) + " " + result.contains("woe_name=\"Rome\""));
            }

            public void onDownloadException(Exception e) {
                calls.add("exception");
            }
        };
        DownloadManager download = new DownloadManager(context(),
                "http://api.flickr.com/services/rest/?method=flickr.places.findByLatLon&lat=41.9&lon=12.5&accuracy=16&api_key=x", listener);
        // onPrepareDownload has already run from the constructor, before start is called.
        assertEquals("prepare", calls.get(0));
        download.start();
        await(() -> calls.size() == 3);
        // postProcessDownload runs off the main thread and onFinishDownload runs on it. Both
        // receive the same body, which names Rome for these coordinates.
        assertEquals("post false true", calls.get(1));
        assertEquals("finish true true", calls.get(2));

        // This constructor adds "prepare" as the fourth call, so the failure reported through
        // onDownloadException is the fifth.
        new DownloadManager(context(), "http://unknown.host.invalid/", listener).start();
        await(() -> calls.size() == 5);
        assertEquals("exception", calls.get(4));
    }

    @Test
    public void networkFinderLocatesTheGsmCell() {
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        // setLacAndCid takes the lac first, but tryToLocate below takes the cell id first.
        cell.setLacAndCid(20402, 10532);
        shadowOf(telephony).setCellLocation(cell);
        LocationFinder finder = new LocationFinder("network");
        finder.startFind(context());
        // endFind gives the cell's position as a CellIdLocation, checked to within a millionth of
        // a degree.
        CellIdLocation milan = (CellIdLocation) finder.endFind();
        assertEquals(45.4642, milan.getLatitude(), 1e-6);
        assertEquals(9.19, milan.getLongitude(), 1e-6);
        // Its looper thread has ended.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("LocationFinder$LocationLooper")));

        // The same object is expected back for the same cell, so tryToLocate answers from what the
        // finder already located. A cell it does not know gives null.
        assertSame(milan, DownloadManager.tryToLocate(10532, 20402));
        assertNull(DownloadManager.tryToLocate(99, 99));
    }
}
