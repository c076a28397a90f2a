/*
 * A single JUnit method that builds the Start activity through setup and prints the infoText
 * view's text to standard output. It asserts nothing, so it passes whenever the screen builds.
 */
package it.calsalix.weatherwidget.activity;

import android.widget.TextView;

import it.calsalix.weatherwidget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: does the launcher's part under Robolectric, opening the Start activity, and
 * prints what its screen shows. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void launch() {
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        System.out.println(((TextView) start.findViewById(R.id.infoText)).getText());
    }
}
