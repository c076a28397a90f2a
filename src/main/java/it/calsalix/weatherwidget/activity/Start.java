/*
 * Shows a help screen that explains how to add the widget to the home screen, in Italian or in
 * English. onCreate only calls the superclass. onResume sets the layout and picks the text each
 * time the activity comes to the foreground, by comparing the language string resource with "ita"
 * and "eng".
 */
package it.calsalix.weatherwidget.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;

public class Start extends Activity {
    /**
     * HTML for Html.fromHtml. The &nbsp; runs indent the numbered steps.
     */
    private String textITA = "<p>Per <b>aggiungere il widget alla tua home</b>, devi seguire i seguenti semplici passi:</p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;1. Premi il tasto <b>Home</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;2. Premi il tasto <b>Menu</b> e scegli <b>Aggiungi</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;3. Seleziona <b>Widgets</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;4. Seleziona <b>WeatherWidgetPro</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;5. Se hai configurato il widget, puoi aggiungere quello per le previsioni aggiuntive <b>WeatherWidgetPro3+</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;<br><br><b>WeatherWidgetPro</b><br>By Marco Verdi<br>a.k.a. m4rc0v<br>" +
            "marco.verdi@mail.example</b></p>";

    /**
     * English version of the same steps, also used as the default text.
     */
    private String textENG = "<p>To <b>add the widget to your home</b>, follow these simple steps:</p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;1. Push <b>Home</b> key</p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;2. Push <b>Menu</b> and select <b>Add</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;3. Select <b>Widgets</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;4. Select <b>WeatherWidget</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;5. Once installed and configured, you can add the 3 more days forecast widget <b>WeatherWidget3+</b></p>" +
            "<p>&nbsp;&nbsp;&nbsp;&nbsp;<br><br><b>WeatherWidgetPro</b><br>By Marco Verdi<br>a.k.a. m4rc0v<br>" +
            "marco.verdi@mail.example</b></p>";


    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The layout is set in onResume rather than onCreate, so the content is rebuilt on every
        // return to the foreground.
        setContentView(R.layout.info);

        // Any language value other than "ita" keeps English; the "eng" check picks the same text
        // as the default.
        String text = textENG; // for mixed languages, default panel is in english
        if (getString(R.string.language).equals("ita")) {
            text = textITA;
        }
        if (getString(R.string.language).equals("eng")) {
            text = textENG;
        }
        ((TextView) findViewById(R.id.infoText)).setText(Html.fromHtml(text));
    }
}
