/*
 * Answers the app's web calls on this machine from a fixed data file instead of the live services,
 * so every reply is built from the same stored places rather than from current weather. handle
 * picks the service by Host header and path, then one builder renders a stored Place. The Place is
 * found by woeid, by a name fragment, as the nearest to the given latitude and longitude, or by
 * cell and lac. Any other host or path gets 404, and a RuntimeException in a builder gets 500 with
 * the exception's text.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the retired web services the app calls: the Yahoo weather feed, the YQL place
 * search, the Yahoo mobile forecast page, the Flickr place lookup, the Yahoo weather icons, the
 * yr.no forecast and the cell-id lookup. It listens on this machine (http on port 80, https on
 * 443 for the Flickr lookup) and answers each request from the places in its data file; a hosts
 * file (-Djdk.net.hosts.file=stubs/hosts) points the services' host names at it.
 * <p>
 * Settings (system properties): standin.data (data file, default stubs/webservices/places.txt),
 * standin.keystore and standin.keystore.password (PKCS12 key of the https port; no https without
 * it), standin.http.port (80), standin.https.port (443).
 */
public class WebStandIn implements HttpHandler {

    private static boolean started = false;

    private final List<Place> places;

    /** One line of the data file. */
    static class Place {
        String woeid, name, county, country, text, sunrise, sunset;
        double latitude, longitude, wind, pressure;
        int cell, lac, temp, code, direction, chill, humidity;
        List<String[]> days = new ArrayList<String[]>();
    }

    WebStandIn(List<Place> places) {
        this.places = places;
    }

    public static void main(String[] args) throws Exception {
        startOnce();
        System.out.println("Web stand-in listening; stop it with Ctrl-C.");
    }

    /**
     * Starts the stand-in once per JVM; a port already taken is taken to be an earlier start.
     */
    public static synchronized void startOnce() throws Exception {
        if (started)
            return;
        WebStandIn handler = new WebStandIn(load(System.getProperty("standin.data", "stubs/webservices/places.txt")));
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.http.port", 80)), 50);
            http.createContext("/", handler);
            http.setExecutor(Executors.newCachedThreadPool(WebStandIn::daemon));
            http.start();
            String keystore = System.getProperty("standin.keystore");
            if (keystore != null) {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.https.port", 443)), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, System.getProperty("standin.keystore.password", "standin"))));
                https.createContext("/", handler);
                https.setExecutor(Executors.newCachedThreadPool(WebStandIn::daemon));
                https.start();
            }
        } catch (BindException e) {
            // Already listening: started by another class loader of this JVM.
        }
        started = true;
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "web-stand-in");
        t.setDaemon(true);
        return t;
    }

    private static SSLContext sslContext(String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static List<Place> load(String path) throws IOException {
        List<Place> list = new ArrayList<Place>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|");
            Place p = new Place();
            p.woeid = f[0];
            p.name = f[1];
            p.county = f[2];
            p.country = f[3];
            p.latitude = Double.parseDouble(f[4]);
            p.longitude = Double.parseDouble(f[5]);
            p.cell = Integer.parseInt(f[6]);
            p.lac = Integer.parseInt(f[7]);
            p.temp = Integer.parseInt(f[8]);
            p.code = Integer.parseInt(f[9]);
            p.text = f[10];
            p.wind = Double.parseDouble(f[11]);
            p.direction = Integer.parseInt(f[12]);
            p.chill = Integer.parseInt(f[13]);
            p.humidity = Integer.parseInt(f[14]);
            p.pressure = Double.parseDouble(f[15]);
            p.sunrise = f[16];
            p.sunset = f[17];
            for (String day : f[18].split(";"))
                p.days.add(day.split("/"));
            list.add(p);
        }
        return list;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (host.equals("weather.yahooapis.com") && path.equals("/forecastrss")) {
                // Only w is read. The u parameter is ignored, so the feed is always in Celsius,
                // whereas Yahoo's feed gave Fahrenheit unless u=c was asked for.
                Place p = byWoeid(query.get("w"));
                if (p == null)
                    reply(exchange, 404, "text/plain", "Unknown woeid".getBytes(StandardCharsets.UTF_8));
                else
                    reply(exchange, 200, "text/xml;charset=UTF-8", rss(p).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("query.yahooapis.com") && path.equals("/v1/public/yql")) {
                // Only the quoted text value is taken from the YQL statement. The rest of the
                // statement, which the live YQL service would evaluate, is ignored.
                Matcher m = Pattern.compile("text=\"([^\"]*)\"").matcher(query.getOrDefault("q", ""));
                reply(exchange, 200, "application/json;charset=UTF-8", places(m.find() ? m.group(1) : "").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("m.yahoo.com") && path.equals("/w/ygo-weather/forecast.bp")) {
                Place p = byWoeid(query.get("l"));
                if (p == null)
                    reply(exchange, 404, "text/plain", "Unknown place".getBytes(StandardCharsets.UTF_8));
                else
                    reply(exchange, 200, "text/html;charset=UTF-8", mobilePage(p, query.getOrDefault(".lang", "en")).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("api.flickr.com") && path.equals("/services/rest/")) {
                reply(exchange, 200, "text/xml;charset=UTF-8", flickr(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("l.yimg.com") && path.matches("/a/i/us/nws/weather/gr/\\d+[dn]\\.png")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                reply(exchange, 200, "image/png", icon(Integer.parseInt(name.substring(0, name.length() - 5)), name.charAt(name.length() - 5) == 'd'));
            } else if (host.equals("api.yr.no") && path.equals("/weatherapi/locationforecastlts/1.1/")) {
                reply(exchange, 200, "text/xml;charset=UTF-8", yrno(query).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("www.google.com") && path.equals("/glm/mmap") && exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 200, "application/binary", cellLocation(exchange.getRequestBody()));
            } else {
                reply(exchange, 404, "text/plain", ("No such service: " + host + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query parameters, split on '&' and on the ';' that the yr.no address uses. */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null)
            return map;
        for (String pair : raw.split("[&;]")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private Place byWoeid(String woeid) {
        for (Place p : places)
            if (p.woeid.equals(woeid))
                return p;
        return null;
    }

    private Place nearest(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = Math.pow(p.latitude - lat, 2) + Math.pow((p.longitude - lon) * Math.cos(Math.toRadians(lat)), 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    private static Date day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String attrs(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            sb.append(' ').append(pairs[i]).append("=\"").append(esc(pairs[i + 1])).append('"');
        return sb.toString();
    }

    /** The weather feed of one place, in Celsius. */
    private static String rss(Place p) {
        SimpleDateFormat dayName = new SimpleDateFormat("EEE", Locale.US);
        SimpleDateFormat date = new SimpleDateFormat("d MMM yyyy", Locale.US);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
        sb.append("<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">\n<channel>\n");
        sb.append("<title>Yahoo! Weather - ").append(esc(p.name)).append(", ").append(esc(p.country)).append("</title>\n");
        sb.append("<yweather:location").append(attrs("city", p.name, "region", p.county, "country", p.country)).append("/>\n");
        sb.append("<yweather:units temperature=\"C\" distance=\"km\" pressure=\"mb\" speed=\"km/h\"/>\n");
        sb.append("<yweather:wind").append(attrs("chill", "" + p.chill, "direction", "" + p.direction, "speed", "" + p.wind)).append("/>\n");
        sb.append("<yweather:atmosphere").append(attrs("humidity", "" + p.humidity, "visibility", "9.99", "pressure", "" + p.pressure, "rising", "0")).append("/>\n");
        sb.append("<yweather:astronomy").append(attrs("sunrise", p.sunrise, "sunset", p.sunset)).append("/>\n<item>\n");
        sb.append("<geo:lat>").append(p.latitude).append("</geo:lat>\n<geo:long>").append(p.longitude).append("</geo:long>\n");
        sb.append("<yweather:condition").append(attrs("text", p.text, "code", "" + p.code, "temp", "" + p.temp,
                "date", new SimpleDateFormat("EEE, d MMM yyyy h:mm a z", Locale.US).format(new Date()))).append("/>\n");
        for (int i = 0; i < p.days.size(); i++) {
            String[] d = p.days.get(i);
            sb.append("<yweather:forecast").append(attrs("day", dayName.format(day(i)), "date", date.format(day(i)),
                    "low", d[0], "high", d[1], "text", d[3], "code", d[2])).append("/>\n");
        }
        return sb.append("</item>\n</channel>\n</rss>\n").toString();
    }

    /** The YQL geo.places answer for the places whose name contains the text; no county, no admin2. */
    private String places(String text) {
        List<String> found = new ArrayList<String>();
        for (Place p : places) {
            if (!text.isEmpty() && p.name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                found.add("{\"lang\":\"en-US\",\"woeid\":\"" + p.woeid + "\",\"placeTypeName\":{\"code\":\"7\",\"content\":\"Town\"},\"name\":\"" + p.name
                        + "\",\"country\":{\"code\":\"\",\"type\":\"Country\",\"content\":\"" + p.country
                        + "\"},\"admin2\":" + (p.county.isEmpty() ? "null" : "{\"type\":\"Province\",\"content\":\"" + p.county + "\"}")
                        + ",\"centroid\":{\"latitude\":\"" + p.latitude + "\",\"longitude\":\"" + p.longitude + "\"}}");
            }
        }
        String results = found.isEmpty() ? "null" : found.size() == 1 ? "{\"place\":" + found.get(0) + "}" : "{\"place\":[" + String.join(",", found) + "]}";
        return "{\"query\":{\"count\":" + found.size() + ",\"created\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date())
                + "\",\"lang\":\"en-US\",\"results\":" + results + "}}";
    }

    /**
     * The mobile forecast page: for each of the next four days a block with its icon (a two-digit
     * code), one with its name and condition, and one with "high° / low°".
     */
    private static String mobilePage(Place p, String lang) {
        SimpleDateFormat dayName = new SimpleDateFormat("EEEE", new Locale(lang));
        StringBuilder sb = new StringBuilder("<html><body><div class=\"forecast\">");
        sb.append("<span class=\"w\">").append(esc(p.name)).append(" <b>").append(p.temp).append("°</b></span>");
        sb.append("<span class=\"w\">").append(esc(p.text)).append("</span>");
        for (int i = 1; i <= 4; i++) {
            String[] d = p.days.get(i);
            sb.append(String.format("<img src=\"http://l.yimg.com/a/i/us/nws/weather/gr/%02d.cf.gif\"/>", Integer.parseInt(d[2])));
            sb.append("<span class=\"w\"><b>").append(dayName.format(day(i))).append("</b><br/><span class=\"t p\">").append(esc(d[3])).append("</span></span>");
            sb.append("<span class=\"w\"><b>").append(d[1]).append("° / ").append(d[0]).append("°</b></span>");
        }
        return sb.append("<span class=\"w\"></span></div></body></html>").toString();
    }

    /** The Flickr findByLatLon answer naming the place nearest to lat/lon. */
    private String flickr(Map<String, String> query) {
        // The api_key is never checked, so any key gets an answer, whereas Flickr refuses an
        // invalid key with error 100.
        if (!"flickr.places.findByLatLon".equals(query.get("method")))
            return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"fail\"><err code=\"112\" msg=\"Method not found\"/></rsp>";
        Place p = nearest(query);
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<places" + attrs("latitude", query.get("lat"), "longitude", query.get("lon"),
                "accuracy", query.getOrDefault("accuracy", "16"), "total", "1") + ">\n<place" + attrs("place_id", "p" + p.woeid, "woeid", p.woeid,
                "latitude", "" + p.latitude, "longitude", "" + p.longitude, "place_url", "/" + p.country + "/" + p.county + "/" + p.name,
                "place_type", "locality", "place_type_id", "7", "timezone", "", "name", p.name + ", " + p.county + ", " + p.country, "woe_name", p.name)
                + "/>\n</places>\n</rsp>\n";
    }

    /** A 250x180 icon: a solid disc whose hue tells the code, bright by day and dark by night. */
    private static byte[] icon(int code, boolean day) throws IOException {
        BufferedImage image = new BufferedImage(250, 180, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((code * 0.618f) % 1, 0.8f, day ? 0.95f : 0.4f));
        g.fillOval(35, 10, 160, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The yr.no weatherdata of the place nearest to lat/lon: a point and a symbol slot a day. */
    private String yrno(Map<String, String> query) {
        Place p = nearest(query);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00'Z'");
        String[] names = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
        // The stored wind is in km/h and is turned into m/s with one decimal. For example, 18 km/h
        // gives 5.0 m/s, and (5.0 / 0.836) to the power 2/3 rounds to Beaufort 3, capped at 12.
        double mps = Math.round(p.wind / 3.6 * 10) / 10.0;
        int beaufort = (int) Math.min(12, Math.round(Math.cbrt(Math.pow(mps / 0.836, 2))));
        String location = "<location" + attrs("altitude", "20", "latitude", "" + p.latitude, "longitude", "" + p.longitude) + ">";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<weatherdata xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"http://api.yr.no/weatherapi/locationforecastlts/1.1/schema\" created=\"")
                .append(iso.format(new Date())).append("\">\n");
        sb.append("<meta><model name=\"standin\" termin=\"").append(iso.format(day(0))).append("\" runended=\"").append(iso.format(day(0)))
                .append("\" nextrun=\"").append(iso.format(day(1))).append("\" from=\"").append(iso.format(day(0))).append("\" to=\"")
                .append(iso.format(day(p.days.size()))).append("\"/></meta>\n<product class=\"pointData\">\n");
        for (int i = 0; i < p.days.size(); i++) {
            String[] d = p.days.get(i);
            String at = iso.format(day(i));
            int temp = i == 0 ? p.temp : Integer.parseInt(d[1]);
            sb.append("<time datatype=\"forecast\" from=\"").append(at).append("\" to=\"").append(at).append("\">").append(location);
            sb.append("<temperature id=\"TTT\" unit=\"celsius\" value=\"").append(temp).append("\"/>");
            sb.append("<windDirection id=\"dd\" deg=\"").append(p.direction).append("\" name=\"").append(names[Math.round(p.direction / 45f) % 8]).append("\"/>");
            sb.append("<windSpeed id=\"ff\" mps=\"").append(mps).append("\" beaufort=\"").append(beaufort).append("\" name=\"\"/>");
            sb.append("<humidity value=\"").append(p.humidity).append("\" unit=\"percent\"/>");
            sb.append("<pressure id=\"pr\" unit=\"hPa\" value=\"").append(p.pressure).append("\"/>");
            // Cloudiness and precipitation are not forecast but fixed from the day's code: 0 %
            // cloud for codes 31 and up and 75 % below that, and 2.0 mm of rain for codes up to 18
            // and none above.
            sb.append("<cloudiness id=\"NN\" percent=\"").append(Integer.parseInt(d[2]) >= 31 ? 0 : 75).append("\"/>");
            sb.append("</location></time>\n");
            sb.append("<time datatype=\"forecast\" from=\"").append(at).append("\" to=\"").append(iso.format(day(i + 1))).append("\">").append(location);
            sb.append("<precipitation unit=\"mm\" value=\"").append(Integer.parseInt(d[2]) <= 18 ? "2.0" : "0.0").append("\"/>");
            sb.append("<symbol id=\"").append(esc(d[3])).append("\" number=\"").append(d[2]).append("\"/>");
            sb.append("</location></time>\n");
        }
        return sb.append("</product>\n</weatherdata>\n").toString();
    }

    /**
     * The cell-id lookup: reads the binary request (header, then cell id and lac) and answers
     * code 0 with the position of the place having that cell, in millionths of a degree, or
     * code 1 for an unknown cell.
     */
    private byte[] cellLocation(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        // The request's header fields are read only to reach the cell id and lac; their values are
        // never checked.
        in.readShort();
        in.readLong();
        for (int i = 0; i < 4; i++)
            in.readUTF();
        in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();
        in.readUTF();
        int cell = in.readInt();
        int lac = in.readInt();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        Place found = null;
        for (Place p : places)
            if (p.cell == cell && p.lac == lac)
                found = p;
        if (found == null) {
            out.writeInt(1);
        } else {
            out.writeInt(0);
            out.writeInt((int) Math.round(found.latitude * 1000000));
            out.writeInt((int) Math.round(found.longitude * 1000000));
            // The accuracy is always 1000, whatever the cell.
            out.writeInt(1000);
            out.writeInt(0);
            out.writeUTF("");
        }
        out.flush();
        return bytes.toByteArray();
    }
}
