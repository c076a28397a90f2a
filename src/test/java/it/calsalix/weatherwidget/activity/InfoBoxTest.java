/*
 * Opens the InfoBox activity under Robolectric and checks its three actions. The close button
 * finishes the screen, and a donate button starts a VIEW intent for a store page. The log button
 * starts a chooser that wraps a SEND intent whose text carries the lines WLog kept.
 */
package it.calsalix.weatherwidget.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoBoxTest {

    private InfoBox open() {
        // Each test builds a fresh activity through setup, so no state is carried over between
        // tests.
        return Robolectric.buildActivity(InfoBox.class).setup().get();
    }

    @Test
    public void showsTheInfoAndCloses() {
        InfoBox box = open();
        assertTrue(((TextView) box.findViewById(R.id.info)).getText().toString().contains("WeatherWidget"));
        box.findViewById(R.id.close).performClick();
        assertTrue(box.isFinishing());
    }

    @Test
    public void donateButtonOpensItsStorePage() {
        InfoBox box = open();
        box.findViewById(R.id.donate2).performClick();
        // getNextStartedActivity returns what the screen asked to start, without launching it.
        Intent started = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=it.calsalix.weatherwidget.donate.twoeuro", started.getDataString());
    }

    @Test
    public void logButtonMailsTheLog() {
        // getLog escapes the brackets as &lt; and &gt;, so finding "<to>" in the Spanned text
        // shows that the HTML was parsed back rather than mailed raw.
        WLog.i("InfoBoxTest", "a line <to> mail");
        InfoBox box = open();
        box.findViewById(R.id.logger).performClick();
        Intent chooser = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        CharSequence text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(text instanceof Spanned);
        assertTrue(text.toString().contains("I/InfoBoxTest: a line <to> mail"));
    }
}
