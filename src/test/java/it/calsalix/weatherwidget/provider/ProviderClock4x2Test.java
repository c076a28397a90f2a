package it.calsalix.weatherwidget.provider;

import static it.calsalix.weatherwidget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.activity.Clock4x2Configuration;
import it.calsalix.weatherwidget.other.Clock4x2Config;
import it.calsalix.weatherwidget.util.Clock4x2ConfigUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderClock4x2Test {

    @Before
    public void setUp() {
        setUpHost();
    }

    @Test
    public void configuredBySearchItShowsThePlacesWeather() {
        int id = addWidget(ProviderClock4x2.class, R.layout.widget_clock_4x2);
        Clock4x2Configuration conf = configure(Clock4x2Configuration.class, id);
        Provider4x2Test.pickFirstPlace(conf, "Milan");
        assertEquals("Milan", conf.<TextView>findViewById(R.id.city).getText().toString());

        save(conf);
        await(() -> widgetText(id, R.id.widget_temp).equals("7°C"));
        assertEquals("Milan", widgetText(id, R.id.widget_city));
        assertEquals("5.0km/h (NE)  -  1021.0mb  -  80%", widgetText(id, R.id.widget_resume));
        assertEquals("718345", Clock4x2ConfigUtil.load(context(), id).woeid);
    }

    @Test
    public void fahrenheitIsOnePointEightTimesCelsiusPlus32() {
        int id = addWidget(ProviderClock4x2.class, R.layout.widget_clock_4x2);
        Clock4x2Config config = new Clock4x2Config(id);
        config.city = "Rome";
        config.woeid = "721943";
        config.temperature = config.FAREHNEIT;
        Clock4x2ConfigUtil.save(context(), config);
        update(ProviderClock4x2.class, id);
        await(() -> widgetText(id, R.id.widget_temp).equals("64°F"));
    }
}
