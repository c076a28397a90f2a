/*
 * A configuration screen for a clock home-screen widget. On create it shows a loading dialog and
 * starts a background thread. That thread reads the widget id from the launch intent, loads or
 * creates that widget's ClockConfig, looks up the views and wires the info and save buttons, then
 * messages handler, which fills the controls and dismisses the dialog. Save copies the control
 * states into the shared widgetConfig on another thread, persists it, reports RESULT_OK and
 * broadcasts an update to ProviderClock before finishing. The view fields and widgetConfig are
 * shared across these threads, so handler must run only after the loader has assigned them.
 */
package it.calsalix.weatherwidget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.ClockConfig;
import it.calsalix.weatherwidget.provider.ProviderClock;
import it.calsalix.weatherwidget.util.ClockConfigUtil;

/**
 * Silences the lint warning about the anonymous Handler subclass keeping a reference to the
 * activity.
 */
@SuppressLint("HandlerLeak")
public class ClockConfiguration extends Activity {
	
    private static final String TAG = "ClockConfiguration";
    /**
     * Holds INVALID_APPWIDGET_ID until the launch extras supply an id; save does nothing while it
     * still holds that value.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Assigned on the loader thread, read by handler and written by the save thread.
	 */
	private ClockConfig widgetConfig = null;

	private CheckBox use24;
	private CheckBox useWeather;
	private Spinner refreshTime;
	
	private RelativeLayout refreshTimeRow;

	private Spinner temp;
	private RelativeLayout tempRow;
	private Spinner temi;
	
	/**
	 * Reassigned when save is pressed, so the save thread dismisses the refreshing dialog rather
	 * than the loading one.
	 */
	private ProgressDialog dialog = null;
	
	/**
	 * Constructed with the activity on the main thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The weather box always starts unchecked and both rows stay hidden, whatever the
			// stored config holds.
			use24.setChecked(widgetConfig.use24);
			useWeather.setChecked(false);
			// Stored values are spinner positions, so each must be a valid index into that
			// spinner's entries.
			temi.setSelection(widgetConfig.tema);
			temp.setSelection(widgetConfig.temperature);
			refreshTime.setSelection(widgetConfig.refreshTime);
			refreshTimeRow.setVisibility(View.GONE);
			tempRow.setVisibility(View.GONE);
			dialog.dismiss();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_clock);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// Indeterminate and cancelable; it is dismissed by handler or by the no-extras branch.
		dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading) ,true, true);
		
		new Thread(new Runnable() {
			public void run() {
				Intent launchIntent = getIntent();
				Bundle extras = launchIntent.getExtras();
				
				// Without extras there is no widget id, so the activity closes without setting any
				// result.
				if (extras != null) {
					appWidgetId = extras.getInt(
							AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
					// Setting RESULT_CANCELED first means leaving before a save tells the host the
					// widget was not configured.
					Intent cancelResultValue = new Intent();
					cancelResultValue.putExtra(
							AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// default return
					setResult(RESULT_CANCELED, cancelResultValue);
				} else {
					dialog.dismiss();
					finish();
					return;
				}
				
				
				// A load is tried only for a real id; if nothing comes back, a fresh ClockConfig
				// is built and saved at once.
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					widgetConfig = ClockConfigUtil.load(ClockConfiguration.this, appWidgetId);
				}
				
				if (widgetConfig == null) {
					widgetConfig = new ClockConfig(appWidgetId);
					ClockConfigUtil.save(ClockConfiguration.this, widgetConfig);
				}

				use24 = (CheckBox) findViewById(R.id.use24);
				useWeather = (CheckBox) findViewById(R.id.useWeather);
				refreshTime = (Spinner) findViewById(R.id.refreshTime);

				temp = (Spinner) findViewById(R.id.temp);
				temi = (Spinner) findViewById(R.id.temi);

				refreshTimeRow = (RelativeLayout) findViewById(R.id.refreshTimeRow);
				refreshTimeRow.setVisibility(View.GONE);

				tempRow = (RelativeLayout) findViewById(R.id.tempRow);
				tempRow.setVisibility(View.GONE);

				temi.setOnItemSelectedListener(new OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				
				Button infoButton = (Button) findViewById(R.id.infoButton);
				infoButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ClockConfiguration.this, InfoBox.class);
            			startActivity(intent);
					}
				});

				Button saveButton = (Button) findViewById(R.id.save_button);
				saveButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
                        // A tap with no valid widget id is ignored, leaving the cancel result in
                        // place.
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            dialog = ProgressDialog.show(ClockConfiguration.this, "", getResources().getString(R.string.refreshing), true, true);
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // Selected positions, not item values, are stored, which
                                    // matches how handler restores them with setSelection.
                                    widgetConfig.use24 = use24.isChecked();
                                    widgetConfig.showWeather = useWeather.isChecked();
                                    widgetConfig.tema = temi.getSelectedItemPosition();
                                    widgetConfig.refreshTime = refreshTime.getSelectedItemPosition();
                                    widgetConfig.temperature = temp.getSelectedItemPosition();

                                    WLog.i(TAG, "Saving info for widget "+widgetConfig.widgetId);
                                    ClockConfigUtil.save(ClockConfiguration.this, widgetConfig);
                                    WLog.i(TAG, "Configuration OK");

                                    Intent resultValue = new Intent();
                                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                    // Replaces the earlier RESULT_CANCELED so the host keeps the
                                    // widget.
                                    setResult(RESULT_OK, resultValue);

                                    WLog.i(TAG, "Send update intent for widget "+widgetConfig.widgetId);
                                    // An explicit update broadcast to ProviderClock for this
                                    // single id, with the forceRefresh flag set true.
                                    Intent widgetUpdate = new Intent(ClockConfiguration.this, ProviderClock.class);
                                    widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                                    widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
                                    widgetUpdate.putExtra("forceRefresh", true);
                                    sendBroadcast(widgetUpdate);

                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    finish();
                                }
                            }).start();
                        }
					}
				});
				
				// Sent last so handler touches the views and widgetConfig only after all of them
				// are assigned.
				handler.sendEmptyMessage(0);
			}
		}).start();
    }

}
