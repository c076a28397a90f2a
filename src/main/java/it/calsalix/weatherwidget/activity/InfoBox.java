/*
 * Shows an information screen whose text comes from an HTML string resource. It has a close
 * button, three buttons that each open a store page for a different package, and a button that
 * sends the in-app log by email. Everything is wired in onCreate through click listeners, and each
 * listener except close hands off to another activity through an intent.
 */
package it.calsalix.weatherwidget.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;

public class InfoBox extends Activity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.info_box);
        // Replaces the default window transition with a fade in and a fade out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        final Button close = (Button) findViewById(R.id.close);
        final TextView info = (TextView) findViewById(R.id.info);

        // Html.fromHtml turns the markup in the string resource into styled text, so tags in the
        // resource show as formatting.
        info.setText(Html.fromHtml(getString(R.string.info)));

        close.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                InfoBox.this.finish();
            }
        });

        // Donation buttons
        int[] ids = new int[]{R.id.donate1, R.id.donate2, R.id.donate3};
        // Entries line up by position with ids, so the second button opens the store page for the
        // second package.
        final String[] packages = new String[]{"it.calsalix.weatherwidget.donate",
                "it.calsalix.weatherwidget.donate.twoeuro",
                "it.calsalix.weatherwidget.donate.fiveeuro"};
        for (int i = 0, idsLength = ids.length; i < idsLength; i++) {
            int id = ids[i];
            Button button = (Button) findViewById(id);
            // The loop counter is copied into a final local because the anonymous listener can
            // only capture final variables; each listener keeps its own index.
            final int index = i;
            button.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View view) {
                    Uri uri = Uri.parse("market://details?id=" + packages[index]);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(goToMarket);
                }
            });
        }

        // email logs to developer
        Button logger = (Button) findViewById(R.id.logger);
        logger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The body is the log turned into styled text by Html.fromHtml, which matches the
                // text/html type.
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"marco.verdi@mail.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "WeatherWidget logs");
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(WLog.getInstance().getLog()));
                // The chooser lets the user pick the mail app on each send.
                startActivity(Intent.createChooser(emailIntent, "Send app log to developer"));
            }
        });
    }
}
