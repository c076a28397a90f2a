/*
 * Runs the setup screen for a calendar widget. On create, a loading dialog appears and a worker
 * thread reads the widget id from the launch extras. That thread loads the widget's
 * CalendarConfig, or creates and saves a default one, wires the views and buttons, and then
 * messages the handler. The handler copies the config into the week-start checkbox and the theme
 * spinner and closes the dialog. Save starts a second thread that writes the view state back into
 * the same config, stores it, reports RESULT_OK, broadcasts an update to ProviderCalendar for this
 * id and finishes.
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
import android.widget.Spinner;

import it.calsalix.weatherwidget.R;
import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.other.CalendarConfig;
import it.calsalix.weatherwidget.provider.ProviderCalendar;
import it.calsalix.weatherwidget.util.CalendarConfigUtil;

/**
 * The lint warning is suppressed because the handler below is an anonymous inner class holding a
 * reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class CalendarConfiguration extends Activity {
    
    private static final String TAG =  "CalendarConfiguration";
    
    /**
     * Stays INVALID_APPWIDGET_ID when the extras carry no id; the save button then does nothing.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Shared by the loader thread, the handler and the save thread; it is always non-null by the
     * time the handler message is sent.
     */
    private CalendarConfig widgetConfig = null;
    
	/**
	 * Holds whichever progress dialog is current: the loading one, then the refreshing one shown
	 * on save.
	 */
	private ProgressDialog dialog = null;
	
    private CheckBox mondayAsFirstDay;
    private Spinner temi;
    
                
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration_calendar);
    	
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        
		// Indeterminate and cancelable; the handler dismisses it once the views are filled.
		dialog = ProgressDialog.show(this,"", getResources().getString(R.string.loading), true, true);
        
        Thread thread = new Thread(new Runnable() {
			
			public void run() {
			
		        Intent launchIntent = getIntent();
		    	Bundle extras = launchIntent.getExtras();
		    		        
		    	if(extras != null) {
		    		appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    		
		    		Intent resultValue = new Intent();
		    		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		    		// The result is cancelled up front, so leaving without saving tells the host
		    		// the widget was not configured; save replaces it with RESULT_OK.
		    		setResult(RESULT_CANCELED, resultValue);
		    	}
		    	else {
		    		dialog.dismiss();
		    	    finish();
		    	    return;
		    	}
		    	
		    	// With no valid id the load is skipped, so a default config for
		    	// INVALID_APPWIDGET_ID is built and saved below.
		    	if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
		    		widgetConfig = CalendarConfigUtil.load(CalendarConfiguration.this, appWidgetId);
				
				// First setup for this widget: defaults are saved at once so later loads find a
				// stored config.
				if(widgetConfig == null) {
				    widgetConfig = new  CalendarConfig(appWidgetId);
				    CalendarConfigUtil.save(CalendarConfiguration.this, widgetConfig);
				}
			
		    	mondayAsFirstDay = (CheckBox) findViewById(R.id.mondayAsFirstDay);
		    	temi = (Spinner) findViewById(R.id.temi);
		    	// The listener does nothing; the theme is only read from the spinner when save
		    	// runs.
		    	temi.setOnItemSelectedListener(new OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						
					}

					public void onNothingSelected(AdapterView<?> arg0) {
						
					}
				});
		    	
		    	Button infoButton = (Button) findViewById(R.id.infoButton);
		    	infoButton.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
				    	Intent intent = new Intent(CalendarConfiguration.this, InfoBox.class);
				        startActivity(intent);
					}
				});
		    			
		        Button button = (Button) findViewById(R.id.save_button);
		        button.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) { 
						
						// Without a valid widget id the click has no effect.
						if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							dialog = ProgressDialog.show(CalendarConfiguration.this,"", getResources().getString(R.string.refreshing), true, true);
						
							Thread thread = new Thread(new Runnable() {
								
								public void run() {
									
									widgetConfig.mondayAsFirst = mondayAsFirstDay.isChecked();
									widgetConfig.tema = temi.getSelectedItemPosition();
									
									WLog.i(TAG, "Saving info for widget " + widgetConfig.widgetId);
									CalendarConfigUtil.save(CalendarConfiguration.this, widgetConfig);
									WLog.i(TAG, "Configuration OK");
									
									Intent resultValue = new Intent();
									resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
									// Replaces the cancelled result set at launch.
									setResult(RESULT_OK, resultValue);
									
									WLog.i(TAG, "Send update intent for widget " + widgetConfig.widgetId);
									// An explicit broadcast to the provider, carrying only this
									// id, so that widget redraws with the new settings.
									Intent widgetUpdate = new Intent(CalendarConfiguration.this, ProviderCalendar.class);
									widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
									widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
									sendBroadcast(widgetUpdate);
									
									if(dialog != null && dialog.isShowing())
										dialog.dismiss();
									
									finish();
								}
							});
									
							thread.start();
						}
					}
				});
		        
		        // Sent last, after widgetConfig and the view fields are set, because handleMessage
		        // reads both.
		        handler.sendEmptyMessage(0);
			}
		});
		
		thread.start();        
    }
    
	/**
	 * Created while the activity is constructed on the main thread, so its messages are handled
	 * there.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message m) {
			
	       	mondayAsFirstDay.setChecked(widgetConfig.mondayAsFirst);
	       	
	        // tema is stored as a spinner position, so the index saved by getSelectedItemPosition
	        // restores the same entry.
	        temi.setSelection(widgetConfig.tema);
		       
			dialog.dismiss();
		}
	};

    
}
