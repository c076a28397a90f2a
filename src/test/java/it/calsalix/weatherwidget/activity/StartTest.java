/*
 * Builds the Start activity and checks that infoText shows its how-to in the language of the
 * test's configuration.
 */
package it.calsalix.weatherwidget.activity;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import it.calsalix.weatherwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private String shownText() {
        // A fresh activity on each call, so each test sees the text for its own configuration.
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        return ((TextView) start.findViewById(R.id.infoText)).getText().toString();
    }

    @Test
    public void showsTheEnglishHowTo() {
        assertTrue(shownText().contains("To add the widget to your home"));
    }

    @Test
    @Config(qualifiers = "it")
    public void showsTheItalianHowToWhenTheLanguageIsIta() {
        assertTrue(shownText().contains("Per aggiungere il widget alla tua home"));
    }
}
