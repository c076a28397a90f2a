/*
 * Lets the user search for a place by name and stores the chosen place in the configuration of the
 * widget whose id arrives in the launching intent. onCreate loads or creates that WidgetConfig and
 * wires both the search button and the keyboard search action to find. find shows a cancelable
 * progress dialog and runs this class on a background thread. run downloads the matching places as
 * JSON into resultList and ends by posting an empty message. The handler dismisses the dialog and
 * calls showData, which lists the results; tapping one saves it and finishes with RESULT_OK.
 */
package it.calsalix.weatherwidget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.LayoutManager;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.util.ConfigUtil;
import it.calsalix.weatherwidget.util.ConnectionManager;
import it.calsalix.weatherwidget.util.DownloadManager;
import it.calsalix.weatherwidget.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ScegliLocalita extends Activity implements Runnable {

    private static final String TAG = "ScegliLocalita";
    private Context ctx;
    /**
     * Null when no search is pending; the handler clears it once a search has reported back.
     */
    private Thread findThread = null;
    private ProgressDialog dialog;
    private LayoutManager layoutManager = null;
    /**
     * Written by run on the worker thread and read by showData on the UI thread; a failed download
     * leaves the previous value in place.
     */
    private ArrayList<HashMap<String, Object>> resultList;

    WidgetConfig widgetConfig;
    int appWidgetId = 0;

    /**
     * The Handler is created when the activity is built on the UI thread, so handleMessage runs
     * there and may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            dialog.dismiss();
            showData();
            findThread = null;
        }
    };

    /**
     * Shows the list of results.
     */
    private void showData() {
        // If the user clicked on undo (interrupt), does nothing
        if (findThread == null || !findThread.isInterrupted()) {
            ListView list = (ListView) findViewById(R.id.FINDLIST);
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard so the result list is not covered.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            list.setOnItemClickListener(new OnItemClickListener() {
                @SuppressWarnings("unchecked")
                public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
                    // The tapped position indexes resultList directly, since the same list was
                    // given to the adapter in the same order.
                    HashMap<String, Object> eventObject = resultList.get(index);

                    final String woeid = (String) eventObject.get("WOEID");
                    final String city = (String) eventObject.get("city");
                    final String latitude = (String) eventObject.get("latitude");
                    final String longitude = (String) eventObject.get("longitude");

                    widgetConfig.city = city;
                    widgetConfig.woeid = woeid;
                    // Coordinates arrive as strings in the result map and are stored as doubles.
                    widgetConfig.latitude = Double.parseDouble(latitude);
                    widgetConfig.longitude = Double.parseDouble(longitude);
                    ConfigUtil.save(ScegliLocalita.this, widgetConfig);

                    // RESULT_OK is set only after the config is saved, so the caller finds the new
                    // place already stored.
                    setResult(RESULT_OK);
                    finish();
                }
            });

            layoutManager.addAdapter(list, resultList);
        }
    }

    @Override
    public void run() {
        ConnectionManager connManager = new ConnectionManager(ctx);
        if (connManager.isAvailable()) {
            WLog.i(TAG, "Connessione disponibile, proseguo...");

            try {

                String filter = ((EditText) findViewById(R.id.LOCALITA)).getText().toString();
                // The text is URL-encoded: "New York" becomes text=%22New+York%22, and quotes,
                // ampersands, percent signs and accented letters are escaped.
                String url = "http://query.yahooapis.com/v1/public/yql?q=" +
                        "select*from%20geo.places(0,500)%20where%20text=%22" + URLEncoder.encode(filter, "UTF-8") +
                        "%22&format=json";

                String jsonResult = DownloadManager.downloadRSS(ctx, url);
                resultList = Util.jsonToMap(jsonResult, filter);

            } catch (Exception e) {
                // On any exception the error is logged and resultList keeps its earlier contents.
                WLog.e(TAG, e);
            }
        } else {
            WLog.i(TAG, "CONNESSIONE NON DISPONIBILE!!!");
        }

        // The message is sent after a failure and when there is no connection too, so the progress
        // dialog is still dismissed.
        handler.sendEmptyMessage(0);
    }

    /**
     * Starts location search.
     */
    private void find() {
        // A thread is created only when none is pending.
        if (findThread == null) {
            findThread = new Thread(this);
        }

        // shows a dialog with an indefinite percentage bar, and allows user to interrupt the thread
        dialog = ProgressDialog.show(ScegliLocalita.this, "", ctx.getString(R.string.cerco), true, true,
                new OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (findThread.isAlive()) {
                            // Interrupting only sets the thread's flag; showData checks that flag
                            // and skips showing the results.
                            findThread.interrupt();
                        }
                        Toast.makeText(ctx, ctx.getString(R.string.interrotto), Toast.LENGTH_SHORT).show();
                    }
                });

        // A search still running, for example after a cancel, is left alone, and a fresh thread
        // takes its place so start is not called twice on one thread.
        if (findThread.isAlive()) {
            findThread = new Thread(this);
        }
        findThread.start();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.find);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        ctx = this;
        layoutManager = new LayoutManager(this);

        final Button search = (Button) findViewById(R.id.FIND_BUTTON);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                find();
            }
        });

        final Button back = (Button) findViewById(R.id.back_to_preferences);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final EditText localita = (EditText) findViewById(R.id.LOCALITA);
        localita.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean done = false;
                // Only the keyboard's search action starts a search. Other actions return false
                // and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    find();
                    done = true;
                }
                return done;
            }
        });

        // If the extra is missing, the id falls back to INVALID_APPWIDGET_ID, which takes the else
        // branch.
        appWidgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // loads current config, if exists
            widgetConfig = ConfigUtil.load(this, appWidgetId);
            // A clock widget keeps no WidgetConfig: its pick goes into a new one for its id, where
            // its configuration screen reads it back.
            if (widgetConfig == null) widgetConfig = new WidgetConfig(appWidgetId);

            // The field is prefilled only with a non-empty city.
            if (!widgetConfig.city.equals("")) {
                localita.setText(widgetConfig.city);
            }

        } else {
            // Without a valid widget id there is nothing to configure, so the screen closes as
            // cancelled.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
