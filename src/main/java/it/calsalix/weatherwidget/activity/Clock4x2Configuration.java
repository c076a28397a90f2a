/*
 * Runs the setup screen for a 4x2 clock widget. On create, a worker thread reads the widget id
 * from the launch extras, then loads or creates the widget's Clock4x2Config and wires the views.
 * The handler then fills the views from that config and marks the screen loaded. The find icon
 * opens the ScegliLocalita picker. The picker stores its choice as a WidgetConfig under the same
 * id, and onActivityResult copies that choice into the views and the coordinates into this config.
 * If the pick arrives before loading ends, it waits until the handler replays it. Save checks the
 * location mode, copies every view into the config, stores it, reports RESULT_OK and broadcasts an
 * update to ProviderClock4x2.
 */
package it.calsalix.weatherwidget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.Clock4x2Config;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.provider.ProviderClock4x2;
import it.calsalix.weatherwidget.util.Clock4x2ConfigUtil;
import it.calsalix.weatherwidget.util.ConfigUtil;

@SuppressLint("HandlerLeak")
public class Clock4x2Configuration extends Activity {
	
	private static final String TAG =  "Clock4x2Configuration";
    
    /**
     * Stays INVALID_APPWIDGET_ID when the extras lack an id; save then just closes the screen.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Shared by the loader thread, the handler, onActivityResult and the save thread; it is
     * non-null before the handler message is sent.
     */
    private Clock4x2Config widgetConfig = null;
    
	/**
	 * Holds the loading dialog first, then the refreshing one shown on save.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Tags the picker launch so onActivityResult, and the handler's replay, can recognise its
	 * result.
	 */
	private final static int SCEGLI_LOCALITA_REQUEST_CODE = 10;
	
	/**
	 * Together with woeid, this holds the chosen place; both are copied into the config on save,
	 * and in manual mode at least one must be non-empty.
	 */
	private TextView city;
	private TextView woeid;
	
	private Spinner temp;
    private Spinner wind;
    private Spinner pressure;
    private CheckBox use24;
    private Spinner refreshTime;
    private Spinner temi;
    
    private Spinner positioning;
	private RelativeLayout cityRow;
	private ImageView findIcon;
	
	private Button infoButton;
	/**
	 * Set once the handler has filled the views. A pick that comes back before, to a screen made
	 * anew while the picker was open, waits in pickPending.
	 */
	private boolean loaded = false, pickPending = false;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_clock_4x2);
        
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
		// Indeterminate and cancelable; the handler dismisses it after filling the views.
		dialog = ProgressDialog.show(this,"", getResources().getString(R.string.loading), true, true);

        Thread thread = new Thread(new Runnable() {
			
			public void run() {
				Intent launchIntent = getIntent();
		    	Bundle extras = launchIntent.getExtras();
		    		        
		    	if(extras != null) {
		    		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    		
		    		Intent resultValue = new Intent();
		    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		    		// The result is cancelled up front, so backing out leaves the widget
		    		// unconfigured until save sets RESULT_OK.
		    		setResult(RESULT_CANCELED, resultValue);
		    	}
		    	else {
		    		dialog.dismiss();
		    	    finish();
		    	    return;
		    	}
		    	
		    	// Without a valid id the load is skipped, and a default config for
		    	// INVALID_APPWIDGET_ID is built and saved.
		    	if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
		    		widgetConfig = Clock4x2ConfigUtil.load(Clock4x2Configuration.this, appWidgetId);
				
				// First setup for this widget: defaults are stored at once so later loads find
				// them.
				if(widgetConfig == null) {
				    widgetConfig = new Clock4x2Config(appWidgetId);
				    Clock4x2ConfigUtil.save(Clock4x2Configuration.this, widgetConfig);
				}
		    	
				city = (TextView) findViewById(R.id.city);
			    woeid = (TextView) findViewById(R.id.woeid);
					    
			    temp = (Spinner) findViewById(R.id.temp);
			    wind = (Spinner) findViewById(R.id.wind);
			    pressure = (Spinner) findViewById(R.id.pressure);
			    use24 = (CheckBox) findViewById(R.id.use24);
			    refreshTime = (Spinner) findViewById(R.id.refreshTime);
				temi = (Spinner) findViewById(R.id.temi);
				
				cityRow = (RelativeLayout) findViewById(R.id.cityRow);
				findIcon = (ImageView) findViewById(R.id.findIcon);
				
				infoButton = (Button) findViewById(R.id.infoButton);
				infoButton.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
				    	Intent intent = new Intent(Clock4x2Configuration.this, InfoBox.class);
				        startActivity(intent);
					}
				});
				
				findIcon.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent localitaIntent = new Intent(Clock4x2Configuration.this, ScegliLocalita.class);
						// The picker gets this widget id because onActivityResult reads the pick
						// back through ConfigUtil under the same id.
						localitaIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						startActivityForResult(localitaIntent, SCEGLI_LOCALITA_REQUEST_CODE);
					}
				});
				
				positioning = (Spinner) findViewById(R.id.positioning);
				positioning.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
						// Spinner positions are compared with the MANUAL, GPS and NET values,
						// so the entry order in the layout must match them. Only manual mode shows
						// the city row.
						if(pos == widgetConfig.MANUAL) {
							cityRow.setVisibility(RelativeLayout.VISIBLE);
						}
						else {
							// Non-manual modes hide the place row and check that the matching
							// system location provider is on.
							cityRow.setVisibility(RelativeLayout.GONE);
							
							LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							String provider = null;
							
							if(pos == widgetConfig.GPS) provider = LocationManager.GPS_PROVIDER;
							else if(pos == widgetConfig.NET) provider = LocationManager.NETWORK_PROVIDER;
							
							// A disabled provider brings a toast naming GPS or network and opens
							// the system location settings; the spinner keeps the chosen mode.
							if(!lm.isProviderEnabled(provider)) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Toast.makeText(getApplicationContext(), getString((pos == widgetConfig.GPS) ? R.string.enable_gps : R.string.enable_network), Toast.LENGTH_LONG).show();
								startActivity(intent);
							}
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
				
		    	// The listener does nothing; the theme is read only when save runs.
		    	temi.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
		    	        
		        Button button = (Button) findViewById(R.id.save_button);
		        button.setOnClickListener(new OnClickListener() {
					
		        	public void onClick(View v) {
		        		
		    			if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
		        			// Manual mode is refused only when both city and woeid are empty;
		        			// either one alone lets the save go on.
		        			if(positioning.getSelectedItemPosition() == widgetConfig.MANUAL && city.getText().toString().equals("") && woeid.getText().toString().equals("")) {
		        				Toast.makeText(Clock4x2Configuration.this, getString(R.string.scegli_localita1), Toast.LENGTH_LONG).show();
		        			}
		        			else {
		        				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			        			
		        				String provider = null;
			        			
		        				if(positioning.getSelectedItemPosition() == widgetConfig.GPS) provider = LocationManager.GPS_PROVIDER;
		        				else if(positioning.getSelectedItemPosition() == widgetConfig.NET) provider = LocationManager.NETWORK_PROVIDER;
			        		
			        			// In manual mode the provider stays null, so this check is
			        			// skipped; for GPS or NET a disabled provider stops the save and
			        			// opens settings, with the config left unchanged.
			        			if(provider != null && !lm.isProviderEnabled(provider)) {
			        				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			        				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        				Toast.makeText(getApplicationContext(), getString((positioning.getSelectedItemPosition() == widgetConfig.GPS) ? R.string.enable_gps : R.string.enable_network), Toast.LENGTH_LONG).show();
			        				startActivity(intent);
			        			}
			        			else {
			        				dialog = ProgressDialog.show(Clock4x2Configuration.this,"", getResources().getString(R.string.refreshing), true, true);
									            				
			        				Thread thread = new Thread(new Runnable() {
							
										public void run() {
											// Spinner positions are stored as ints, and the
											// handler restores the same indices with setSelection.
											widgetConfig.positioning = positioning.getSelectedItemPosition();
											widgetConfig.city = city.getText().toString();
											widgetConfig.woeid = woeid.getText().toString();
											widgetConfig.temperature = temp.getSelectedItemPosition();
											widgetConfig.wind = wind.getSelectedItemPosition();
											widgetConfig.pressure = pressure.getSelectedItemPosition();
											widgetConfig.use24 = use24.isChecked();
											widgetConfig.refreshTime = refreshTime.getSelectedItemPosition();
											widgetConfig.tema = temi.getSelectedItemPosition();
											// Set on every save and stored with the other fields.
											widgetConfig.forceRefresh = true;
					            			
											WLog.i(TAG, "Saving info for widget " + widgetConfig.widgetId);
											Clock4x2ConfigUtil.save(Clock4x2Configuration.this, widgetConfig);
											WLog.i(TAG, "Configuration OK");
											
											Intent resultValue = new Intent();
											resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
											setResult(RESULT_OK, resultValue);
											
											WLog.i(TAG, "Send update intent for widget " + widgetConfig.widgetId);
											Intent widgetUpdate = new Intent(Clock4x2Configuration.this, ProviderClock4x2.class);
											widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
											widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
											// Only this widget id is sent, so only this clock
											// widget redraws.
											sendBroadcast(widgetUpdate);
										
											if(dialog != null && dialog.isShowing())
												dialog.dismiss();
											finish();
										}
									});
							
			        				thread.start();        				
	        					}
		        			}
		        		}
		        		else {
							// Without a valid id nothing is saved and the screen closes with the
							// result set at launch.
							if(dialog != null && dialog.isShowing())
								dialog.dismiss();
							
		        			finish();
		        		}
					}
				});
		        
				// Sent last, after widgetConfig and every view field are set, because
				// handleMessage reads them all.
				handler.sendEmptyMessage(0);

			}
		});
		
		thread.start();
    }
    
	/**
	 * Built during activity construction on the main thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message m) {

			city.setText(widgetConfig.city);
			woeid.setText(widgetConfig.woeid);
			temp.setSelection(widgetConfig.temperature);
			wind.setSelection(widgetConfig.wind);
			pressure.setSelection(widgetConfig.pressure);
			use24.setChecked(widgetConfig.use24);
			refreshTime.setSelection(widgetConfig.refreshTime);
			temi.setSelection(widgetConfig.tema);

			// The place row's visibility is set from the stored mode before the spinner selection,
			// so it matches even before any selection callback.
			if(widgetConfig.positioning == widgetConfig.MANUAL)
				cityRow.setVisibility(RelativeLayout.VISIBLE);
			else
				cityRow.setVisibility(RelativeLayout.GONE);

			positioning.setSelection(widgetConfig.positioning);

			dialog.dismiss();
			// loaded is set only after the views hold the stored values, so a replayed pick
			// overwrites city and woeid instead of being overwritten by them.
			loaded = true;
			// The replay passes null data, which is harmless because the pick is read from
			// storage, not from the intent.
			if (pickPending)
				onActivityResult(SCEGLI_LOCALITA_REQUEST_CODE, RESULT_OK, null);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK) {
			if(requestCode == SCEGLI_LOCALITA_REQUEST_CODE) {
				// Views not filled yet: the pick is remembered, and the handler calls back here
				// once loading ends.
				if(!loaded) {
					pickPending = true;
					return;
				}
				// The picker saved its choice as a WidgetConfig for this id: city and woeid go to
				// the views, the coordinates to this config. Other views keep their current,
				// possibly unsaved, state.
				WidgetConfig picked = ConfigUtil.load(this, appWidgetId);
				WLog.i(TAG, "Selected " + picked.city + " (" + picked.woeid + ")");
				// The coordinates reach storage only if save runs afterwards, since only the save
				// thread writes widgetConfig.
				widgetConfig.latitude = picked.latitude;
				widgetConfig.longitude = picked.longitude;
				city.setText(picked.city);
				woeid.setText(picked.woeid);
			}
		}
	}
    
}
