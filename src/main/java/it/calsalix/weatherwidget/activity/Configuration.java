/*
 * Lets the user edit one weather widget's settings and apply them. onCreate shows a progress
 * dialog and, on a worker thread, reads the widget id from the launching intent, loads its
 * WidgetConfig through ConfigUtil (creating and saving a default one if none exists), looks up the
 * views and wires their listeners; it then posts to handler, which copies the config into the
 * views and closes the dialog. Pressing save checks the location choice, writes the view values
 * back into this config and into any linked forecast widget's config, sets RESULT_OK and sends an
 * update broadcast to Provider4x2. onActivityResult refreshes the city and woeid fields when the
 * location picker returns.
 */
package it.calsalix.weatherwidget.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import it.calsalix.weatherwidget.dialog.ColorPickerDialog;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.WidgetConfig;
import it.calsalix.weatherwidget.provider.Provider4x2;
import it.calsalix.weatherwidget.util.ConfigUtil;

public class Configuration extends Activity {
	
	private static final String TAG = "Configuration";
	/**
	 * Request code given to startActivityForResult for the ScegliLocalita picker; onActivityResult
	 * only reacts when the returned code matches it.
	 */
	private static final int SCEGLI_LOCALITA_REQUEST_CODE = 10;
	
	/**
	 * Stays INVALID_APPWIDGET_ID until read from the intent extras; while it is invalid, the save
	 * button just closes the activity without saving.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private WidgetConfig widgetConfig = null;
	private TextView city;
	private TextView woeid;
	private ProgressDialog dialog = null;
	private Spinner temp;
	private Spinner wind;
	private Spinner pressure;
	private CheckBox showData;
	private Spinner refreshTime;
	private Spinner temi;
	private Spinner positioning;
	private RelativeLayout cityRow;
	private ImageView findIcon;
	/**
	 * Current max and min temperature colour strings. handler seeds them from the config, the
	 * colour pickers change them, and save copies them back into the config; they must be strings
	 * that Color.parseColor accepts, or the swatch calls throw.
	 */
	private String red;
	private String blue;
	private ImageView redColor;
	private ImageView blueColor;
	private Button menu1;
	private Button menu2;
	private Button menu3;
	private Button menu4;
	private ImageView menu;
	private RelativeLayout menuList;
	private Button infoButton;
	
	@SuppressLint("HandlerLeak")
	private Handler handler =  new Handler() {
		@Override
	    public void handleMessage(android.os.Message msg) {
			city.setText(widgetConfig.city);
			woeid.setText(widgetConfig.woeid);
			temp.setSelection(widgetConfig.temperature);
			wind.setSelection(widgetConfig.wind);
			pressure.setSelection(widgetConfig.pressure);
			showData.setChecked(widgetConfig.showData);
			refreshTime.setSelection(widgetConfig.refreshTime);
			temi.setSelection(widgetConfig.tema);
			redColor.setBackgroundColor(Color.parseColor(widgetConfig.maxTempColor));
			blueColor.setBackgroundColor(Color.parseColor(widgetConfig.minTempColor));
			red = widgetConfig.maxTempColor;
			blue = widgetConfig.minTempColor;
			// The city row is shown only for manual positioning, the same rule the positioning
			// spinner listener applies.
			if (widgetConfig.positioning == widgetConfig.MANUAL) cityRow.setVisibility(View.VISIBLE);
			else cityRow.setVisibility(View.GONE);
			positioning.setSelection(widgetConfig.positioning);
			dialog.dismiss();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuration);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Indeterminate, cancelable loading dialog kept in the dialog field; handler or the
		// no-extras branch dismisses it.
		dialog = ProgressDialog.show(Configuration.this, "", getResources().getString(R.string.loading), true, true);
		new Thread(new Runnable() {
			public void run() {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// A missing id extra leaves appWidgetId invalid; the load below is then
					// skipped and a default config is built for the invalid id.
					appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

					// Rigiro l'id del widget se tutto va male.
					Intent resultValue = new Intent();
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					setResult(RESULT_CANCELED, resultValue);
				} else {
					// finish() does not stop this thread, so it returns here.
					dialog.dismiss();
					finish();
					return;
				}
				
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					widgetConfig = ConfigUtil.load(Configuration.this, appWidgetId);
				}
				
				// Covers both a failed load and an invalid id: a fresh WidgetConfig is saved at
				// once, so later loads by this id, such as the one in onActivityResult, find a
				// stored record.
				if (widgetConfig == null) {
					widgetConfig = new WidgetConfig(appWidgetId);
					ConfigUtil.save(Configuration.this, widgetConfig);
				}
				
				city = (TextView)findViewById(R.id.city);
				woeid = (TextView)findViewById(R.id.woeid);
				temp = (Spinner)findViewById(R.id.temp);
				wind = (Spinner)findViewById(R.id.wind);
				pressure = (Spinner)findViewById(R.id.pressure);
				showData = (CheckBox)findViewById(R.id.showData);
				refreshTime = (Spinner)findViewById(R.id.refreshTime);
				temi = (Spinner)findViewById(R.id.temi);
				cityRow = (RelativeLayout)findViewById(R.id.cityRow);
				findIcon = (ImageView)findViewById(R.id.findIcon);
				redColor = (ImageView)findViewById(R.id.redColor);
				blueColor = (ImageView)findViewById(R.id.blueColor);
				
				menu1 = (Button)findViewById(R.id.menu1);
				menu2 = (Button)findViewById(R.id.menu2);
				menu3 = (Button)findViewById(R.id.menu3);
				menu4 = (Button)findViewById(R.id.menu4);
				menu = (ImageView)findViewById(R.id.menu);
				menuList = (RelativeLayout)findViewById(R.id.menuList);
				
				infoButton = (Button)findViewById(R.id.infoButton);
				infoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Configuration.this, InfoBox.class);
						startActivity(intent);
					}
				});
				
				// Toggles the menu list between shown and hidden on each tap.
				menu.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (menuList.getVisibility() == View.VISIBLE) menuList.setVisibility(View.GONE);
						else menuList.setVisibility(View.VISIBLE);
					}
				});
				
				// Each of the four menu buttons opens its own fixed URI through ACTION_VIEW.
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "market://search?q=pname:it.calsalix.weatherwidget.donate";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				});
				
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "market://search?q=pname:it.calsalix.weatherwidget.donate.twoeuro";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				});
				
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "market://search?q=pname:it.calsalix.weatherwidget.donate.fiveeuro";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				});
				
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = "market://search?q=pname:it.calsalix.weatherwidgetpro";
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
				});
				
				// Opens the location picker for this widget id; its answer arrives in
				// onActivityResult under SCEGLI_LOCALITA_REQUEST_CODE.
				findIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(Configuration.this, ScegliLocalita.class);
						intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						startActivityForResult(intent, SCEGLI_LOCALITA_REQUEST_CODE);
					}
				});
				
				positioning = (Spinner)findViewById(R.id.positioning);
				// Spinner positions are compared directly with WidgetConfig's MANUAL, GPS and NET
				// values, so the entry at each position must match the constant with that value.
				positioning.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
						if (pos == widgetConfig.MANUAL) {
							cityRow.setVisibility(View.VISIBLE);
						} else {						
							cityRow.setVisibility(View.GONE);
							// Se vuole la posizione controllo che sia attivata almeno gps/rete
							LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
							String provider = null;
							if (pos == widgetConfig.GPS) {
								provider = LocationManager.GPS_PROVIDER;
							} else if (pos == widgetConfig.NET) {
								provider = LocationManager.NETWORK_PROVIDER;
							}
							// If the chosen provider is off, a toast names GPS or network and the
							// system location settings screen opens in a new task; the spinner
							// selection itself is kept.
							if (!locationManager.isProviderEnabled(provider)) {
								Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								Toast.makeText(getApplicationContext(), getString((pos == widgetConfig.GPS) ? R.string.enable_gps : R.string.enable_network), Toast.LENGTH_LONG).show();
								startActivity(intent);
							}
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
				
				temi.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				
				// Both swatches open a ColorPickerDialog seeded with the current colour string;
				// the callback repaints the swatch and stores the new string, which reaches the
				// config only on save.
				redColor.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ColorPickerDialog(Configuration.this, new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(String color) {
								redColor.setBackgroundColor(Color.parseColor(color));
								red = color;
							}
						}, red).show();
					}
				});
				
				blueColor.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ColorPickerDialog(Configuration.this, new ColorPickerDialog.OnColorChangedListener() {
							@Override
							public void colorChanged(String color) {
								blueColor.setBackgroundColor(Color.parseColor(color));
								blue = color;
							}
						}, blue).show();
					}
				});
				
				Button saveButton = (Button)findViewById(R.id.save_button);
				saveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							// Manual positioning needs a city or a woeid; with both empty a toast
							// asks for a location and nothing is saved.
							if (positioning.getSelectedItemPosition() == widgetConfig.MANUAL && city.getText().toString().equals("") && woeid.getText().toString().equals("")) {
								Toast.makeText(Configuration.this, getString(R.string.scegli_localita1), Toast.LENGTH_LONG).show();
							} else {
								//Controllo provider
								LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
								String provider = null;
								if (positioning.getSelectedItemPosition() == widgetConfig.GPS) {
									provider = LocationManager.GPS_PROVIDER;
								} else if (positioning.getSelectedItemPosition() == widgetConfig.NET) {
									provider = LocationManager.NETWORK_PROVIDER;
								}
								// provider stays null for manual positioning, which skips this
								// check; a disabled GPS or network provider sends the user to
								// location settings instead of saving.
								if (provider != null && !locationManager.isProviderEnabled(provider)) {
									Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Toast.makeText(getApplicationContext(), getString((positioning.getSelectedItemPosition() == widgetConfig.GPS) ? R.string.enable_gps : R.string.enable_network), Toast.LENGTH_LONG).show();
									startActivity(intent);
								} else {
									// The dialog field now points at this refreshing dialog; the
									// loading dialog was already dismissed by handler.
									dialog = ProgressDialog.show(Configuration.this, "", getResources().getString(R.string.refreshing), true, true);
									new Thread(new Runnable() {
										public void run() {
											// Every form value is copied over, spinners as their
											// selected positions, and forceRefresh is set to true
											// before the config is saved.
											widgetConfig.positioning = positioning.getSelectedItemPosition();
											widgetConfig.city = city.getText().toString();
											widgetConfig.woeid = woeid.getText().toString();
											widgetConfig.temperature = temp.getSelectedItemPosition();
											widgetConfig.wind = wind.getSelectedItemPosition();
											widgetConfig.pressure = pressure.getSelectedItemPosition();
											widgetConfig.showData = showData.isChecked();
											widgetConfig.refreshTime = refreshTime.getSelectedItemPosition();
											widgetConfig.maxTempColor = red;
											widgetConfig.minTempColor = blue;
											widgetConfig.tema = temi.getSelectedItemPosition();
											widgetConfig.forceRefresh = true;
											WLog.i(TAG, "Saving info for widget " + widgetConfig.widgetId);
											ConfigUtil.save(Configuration.this, widgetConfig);
											
											// controllo se ho un widget forecast associato
											// nel caso lo aggiorno
											if (widgetConfig.forecastWidgetId != -1) {
												// A linked forecast widget gets the same settings
												// except forceRefresh; any exception, such as a
												// failed load giving null, is swallowed so the main
												// widget's save and update still go ahead.
												WidgetConfig forecastConfig = ConfigUtil.load(Configuration.this, widgetConfig.forecastWidgetId);
												try {
													forecastConfig.tema = temi.getSelectedItemPosition();
													forecastConfig.positioning = positioning.getSelectedItemPosition();
													forecastConfig.refreshTime = refreshTime.getSelectedItemPosition();
													forecastConfig.city = city.getText().toString();
													forecastConfig.woeid = woeid.getText().toString();
													forecastConfig.temperature = temp.getSelectedItemPosition();
													forecastConfig.wind = wind.getSelectedItemPosition();
													forecastConfig.pressure = pressure.getSelectedItemPosition();
													forecastConfig.showData = showData.isChecked();
													forecastConfig.maxTempColor = red;
													forecastConfig.minTempColor = blue;
													WLog.i(TAG, "Saving info for forecast widget " + forecastConfig.widgetId);
													ConfigUtil.save(Configuration.this, forecastConfig);
												} catch (Exception e) {
												}
											}
											
											WLog.i(TAG, "Configuration OK");
											
											// RESULT_OK with the id replaces the cancelled result
											// set in onCreate, telling the host the configuration
											// succeeded.
											Intent resultValue = new Intent();
											resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
											setResult(RESULT_OK, resultValue);
											
											WLog.i(TAG, "Send update intent for widget " + widgetConfig.widgetId);
											
											// Explicit ACTION_APPWIDGET_UPDATE broadcast to
											// Provider4x2 carrying only this widget's id, so that
											// widget is updated from the newly saved config.
											Intent widgetUpdate = new Intent(Configuration.this, Provider4x2.class);
											widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
											widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
											sendBroadcast(widgetUpdate);

											if (dialog != null && dialog.isShowing()) dialog.dismiss();
											
											finish();
										}
									}).start();
								}
							}
						} else {
							// With no valid id there is nothing to save; the activity closes and
							// the cancelled result stands.
							if (dialog != null && dialog.isShowing()) dialog.dismiss();
							finish();
						}
					}
				});
				
				// Hands off to handler on the main thread to fill the views; this must come after
				// widgetConfig and every view field are assigned.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the location picker counts. The config is reloaded from
		// storage and only the city and woeid fields are refreshed from it, leaving other unsaved
		// form edits as they are; the two views are looked up again in case the worker thread has
		// not assigned them yet.
		if (resultCode == RESULT_OK && requestCode == SCEGLI_LOCALITA_REQUEST_CODE) {
			widgetConfig = ConfigUtil.load(Configuration.this, appWidgetId);
			if (city == null) city = (TextView)findViewById(R.id.city);
			if (woeid == null) woeid = (TextView)findViewById(R.id.woeid);
			try {
				if (widgetConfig != null) {
					city.setText(widgetConfig.city);
					woeid.setText(widgetConfig.woeid);
				}
			} catch (Exception e) {
			}
		}
	}
}
