/*
 * Downloads a yr.no location forecast as XML for one coordinate pair and maps it with XStream onto
 * the classes in objects.yrno. The constructor only builds the request URL. parse does the
 * download, configures XStream and stores the root object in weatherData, and keeps the raw text
 * in xml. Until parse succeeds, xml is empty and weatherData is null.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import it.calsalix.weatherwidget.objects.yrno.Cloudiness;
import it.calsalix.weatherwidget.objects.yrno.Fog;
import it.calsalix.weatherwidget.objects.yrno.HighClouds;
import it.calsalix.weatherwidget.objects.yrno.Humidity;
import it.calsalix.weatherwidget.objects.yrno.Location;
import it.calsalix.weatherwidget.objects.yrno.LowClouds;
import it.calsalix.weatherwidget.objects.yrno.MediumClouds;
import it.calsalix.weatherwidget.objects.yrno.Meta;
import it.calsalix.weatherwidget.objects.yrno.Model;
import it.calsalix.weatherwidget.objects.yrno.Precipitation;
import it.calsalix.weatherwidget.objects.yrno.Pressure;
import it.calsalix.weatherwidget.objects.yrno.Product;
import it.calsalix.weatherwidget.objects.yrno.Symbol;
import it.calsalix.weatherwidget.objects.yrno.SymbolProbability;
import it.calsalix.weatherwidget.objects.yrno.Temperature;
import it.calsalix.weatherwidget.objects.yrno.TemperatureProbability;
import it.calsalix.weatherwidget.objects.yrno.Time;
import it.calsalix.weatherwidget.objects.yrno.WeatherData;
import it.calsalix.weatherwidget.objects.yrno.WindDirection;
import it.calsalix.weatherwidget.objects.yrno.WindProbability;
import it.calsalix.weatherwidget.objects.yrno.WindSpeed;

import java.util.Collection;
import java.util.Date;

/**
 * Parser delle previsioni di yr.no
 */

public class Yrno {

    static final String base_url = "http://api.yr.no/weatherapi/locationforecastlts/1.1/?";
    String url = "";
    public String xml = "";

    public WeatherData weatherData = null;

    public Yrno(double latitude, double longitude) {
        // The doubles print with Java's fixed '.' separator, so 45.07 and 7.68 give
        // "lat=45.07;lon=7.68" after the base URL.
        url = base_url
                + "lat=" + latitude
                + ";lon=" + longitude;
    }

    public void parse(Context context) throws Exception {

        // Download exceptions propagate, which leaves weatherData as it was.
        xml = DownloadManager.downloadRSS(context, url);

        // Every occurrence of "class" in the whole text is renamed, not only attribute names. This
        // lets the product attribute map onto the Product field "classe" declared below, since a
        // Java field cannot be called class.
        xml = xml.replace("class", "classe");

        XStream xstream = new XStream();

        // Deserialization starts from no allowed types. Only null, primitives, String, Date,
        // collections, and types in objects.yrno and its subpackages are then allowed, and any
        // other type named by the XML makes fromXML throw.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[]{String.class, Date.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypesByWildcard(new String[]{"it.calsalix.weatherwidget.objects.yrno.**"});

        // Each alias binds an XML element name to the class built for it.
        xstream.alias("time", Time.class);
        xstream.alias("location", Location.class);

        xstream.alias("temperature", Temperature.class);
        xstream.alias("temperatureProbability", TemperatureProbability.class);
        xstream.alias("windDirection", WindDirection.class);
        xstream.alias("windSpeed", WindSpeed.class);
        xstream.alias("windProbability", WindProbability.class);
        xstream.alias("symbolProbability", SymbolProbability.class);
        xstream.alias("humidity", Humidity.class);
        xstream.alias("pressure", Pressure.class);
        xstream.alias("cloudiness", Cloudiness.class);
        xstream.alias("fog", Fog.class);
        xstream.alias("lowClouds", LowClouds.class);
        xstream.alias("mediumClouds", MediumClouds.class);
        xstream.alias("highClouds", HighClouds.class);
        xstream.alias("precipitation", Precipitation.class);

        // useAttributeFor makes XStream read these fields from XML attributes of the element
        // instead of from child elements.
        xstream.useAttributeFor(Time.class, "datatype");
        xstream.useAttributeFor(Time.class, "from");
        xstream.useAttributeFor(Time.class, "to");
        xstream.useAttributeFor(Location.class, "altitude");
        xstream.useAttributeFor(Location.class, "latitude");
        xstream.useAttributeFor(Location.class, "longitude");
        xstream.useAttributeFor(Temperature.class, "id");
        xstream.useAttributeFor(Temperature.class, "unit");
        xstream.useAttributeFor(Temperature.class, "value");
        xstream.useAttributeFor(WindDirection.class, "id");
        xstream.useAttributeFor(WindDirection.class, "deg");
        xstream.useAttributeFor(WindDirection.class, "name");
        xstream.useAttributeFor(WindSpeed.class, "id");
        xstream.useAttributeFor(WindSpeed.class, "mps");
        xstream.useAttributeFor(WindSpeed.class, "beaufort");
        xstream.useAttributeFor(WindSpeed.class, "name");
        xstream.useAttributeFor(Humidity.class, "value");
        xstream.useAttributeFor(Humidity.class, "unit");
        xstream.useAttributeFor(Pressure.class, "id");
        xstream.useAttributeFor(Pressure.class, "unit");
        xstream.useAttributeFor(Pressure.class, "value");
        xstream.useAttributeFor(Cloudiness.class, "id");
        xstream.useAttributeFor(Cloudiness.class, "percent");
        xstream.useAttributeFor(Fog.class, "id");
        xstream.useAttributeFor(Fog.class, "percent");
        xstream.useAttributeFor(LowClouds.class, "id");
        xstream.useAttributeFor(LowClouds.class, "percent");
        xstream.useAttributeFor(MediumClouds.class, "id");
        xstream.useAttributeFor(MediumClouds.class, "percent");
        xstream.useAttributeFor(HighClouds.class, "id");
        xstream.useAttributeFor(HighClouds.class, "percent");
        xstream.useAttributeFor(Precipitation.class, "unit");
        xstream.useAttributeFor(Precipitation.class, "value");
        xstream.useAttributeFor(Symbol.class, "id");
        xstream.useAttributeFor(Symbol.class, "number");

        // The "classe" attribute on product exists only because of the replace step above.
        xstream.alias("product", Product.class);
        xstream.useAttributeFor(Product.class, "classe");
        xstream.alias("meta", Meta.class);
        xstream.alias("model", Model.class);
        xstream.useAttributeFor(Model.class, "name");
        xstream.useAttributeFor(Model.class, "termin");
        xstream.useAttributeFor(Model.class, "runended");
        xstream.useAttributeFor(Model.class, "nextrun");
        xstream.useAttributeFor(Model.class, "from");
        xstream.useAttributeFor(Model.class, "to");
        xstream.alias("weatherdata", WeatherData.class);
        // The namespaced schema attributes of the root element are mapped onto plain field names.
        xstream.aliasField("xsi:noNamespaceSchemaLocation", WeatherData.class, "noNamespaceSchemaLocation");
        xstream.aliasField("xmlns:xsi", WeatherData.class, "xsi");
        xstream.useAttributeFor(WeatherData.class, "created");
        // Repeated time elements directly under product are gathered into Product's time field
        // with no wrapper element.
        xstream.addImplicitCollection(Product.class, "time", Time.class);

        // The root element must map to WeatherData; any other root fails this cast.
        weatherData = (WeatherData) xstream.fromXML(xml);
    }

}
