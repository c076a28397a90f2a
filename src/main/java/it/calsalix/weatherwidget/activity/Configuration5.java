/*
 * Sets up a new widget that copies an existing one. A worker thread reads the new widget id,
 * collects every Provider4x2 widget whose stored config has no linked forecast widget and a
 * non-blank city, and adds a label for each to an adapter; handler then attaches the adapter on
 * the main thread and closes the activity if the list is empty. Saving clones the chosen parent
 * config under the new id as a 5x1 widget, links the parent to it through forecastWidgetId, and
 * sends an update broadcast to Provider54x1.
 */
package it.calsalix.weatherwidget.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.provider.Provider4x2;
import it.calsalix.weatherwidget.provider.Provider54x1;
import it.calsalix.weatherwidget.util.ConfigUtil;

import java.util.LinkedList;
import java.util.List;

public class Configuration5 extends Activity {
	
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Spinner parentWidgetId;
	private ArrayAdapter<CharSequence> adapter;
	/**
	 * Filled in the same order as the adapter entries, so a spinner position indexes straight into
	 * it.
	 */
	List<WidgetConfig> widgetList = null;
	private ProgressDialog dialog = null;
	
	private Handler handler =  new Handler() {
		@Override
	    public void handleMessage(android.os.Message msg) {
			parentWidgetId.setAdapter(adapter);
			dialog.dismiss();
			System.out.println(widgetList.size());
			// No widget qualifies as a parent, so the activity closes with the cancelled result
			// set in onCreate.
			if (widgetList.size() == 0) {
				finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration5);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		dialog = ProgressDialog.show(Configuration5.this, "", getResources().getString(R.string.loading), true, true);
		new Thread(new Runnable() {
			public void run() {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					// Rigiro l'id del widget se tutto va male.
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					setResult(RESULT_CANCELED, resultValue);
				} else {
					finish();
				}
				
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(Configuration5.this);
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(Configuration5.this, Provider4x2.class));
				
				parentWidgetId = (Spinner)findViewById(R.id.parent_widget_id);
				
				adapter = new ArrayAdapter<CharSequence>(Configuration5.this, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				widgetList = new LinkedList<WidgetConfig>();
				
				for (int tmpWidgetId : appWidgetIds) {
					WidgetConfig config = ConfigUtil.load(Configuration5.this, tmpWidgetId);
					if (config != null) {
						// Parents that already have a forecast widget are skipped, so each parent
						// links to at most one.
						if (config.forecastWidgetId == -1) {
							// Automatic positioning gets a WIFI/GPS label with the city in
							// brackets, manual positioning just the city; configs with a blank
							// city are left out in both cases.
							if (config.positioning != config.MANUAL && !config.city.trim().equals("")) {
								adapter.add("WIFI/GPS (" + config.city + ")");
								widgetList.add(config);
							} else if (!config.city.trim().equals("")) {
								adapter.add(config.city);
								widgetList.add(config);
							}
						}
					}
				}
								
				Button saveButton = (Button)findViewById(R.id.save_button);
				saveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							WidgetConfig config = widgetList.get(parentWidgetId.getSelectedItemPosition());
							
							// The clone keeps all of the parent's settings; only the id and widget
							// type are changed before it is saved under the new widget id.
							WidgetConfig widgetConfig = config.clone();
							widgetConfig.widgetId = appWidgetId;
							widgetConfig.widgetType = widgetConfig.WIDGET5x1;
							ConfigUtil.save(Configuration5.this, widgetConfig);
							
							// Aggiorno anche il parent col suo forecast id
							config.forecastWidgetId = appWidgetId;
							ConfigUtil.save(Configuration5.this, config);
							
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							setResult(RESULT_OK, resultValue);

							Intent widgetUpdate = new Intent(Configuration5.this, Provider54x1.class);
							widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
							widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetConfig.widgetId});
							sendBroadcast(widgetUpdate);
				
							finish();
						} else {
							finish();
						}
					}
				});
				
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
}
