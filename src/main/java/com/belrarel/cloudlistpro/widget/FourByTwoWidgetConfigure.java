package com.belrarel.cloudlistpro.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.belrarel.cloudlistpro.DBAdapter;
import com.belrarel.cloudlistpro.R;

import java.util.ArrayList;

/**
 * Configuration screen for one widget. It picks a list, stores the per-widget state in shared
 * preferences, and returns the widget id so the host keeps the widget.
 */
public class FourByTwoWidgetConfigure extends Activity {

	static final String TAG = "WidgetConfigure";
	/**
	 * All per-widget state lives in one preferences file that the provider also reads. For widget
	 * 12 the keys are "widgetId_12" (list id), "12_pos" (first item shown) and "12_items"
	 * (unfinished count).
	 */
	private static final String PREFS_NAME = "com.belrarel.cloudlistpro.WidgetProvider";
    private static final String PREF_PREFIX_KEY = "widgetId_";
    private static final String PREF_SUFFIX_KEY = "_pos";
    private static final String PREF_ITEMS_KEY = "_items";
    private DBAdapter mDBHelper;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    Spinner mSpinner;
    private FourByTwoWidgetService.ConnectionBinder mConnectionBinder;
    
	@Override
    public void onCreate(Bundle icicle) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d(TAG,"Creating widget configure activity");
        
		super.onCreate(icicle);
		Intent serviceIntent = new Intent(this, FourByTwoWidgetService.class);
		// The bound binder is what the done button uses to draw the widget right away. The binding
		// is released in onDestroy.
		bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		// Canceled is the default result, so backing out, or finishing with no widget id, makes
		// the host drop the widget. Only the done button sets OK, and only when lists exist.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.appwidget_configure);
		mDBHelper = new DBAdapter(this);
		mDBHelper.open();

		mSpinner = (Spinner) findViewById(R.id.appwidget_spinner);
		// The cursor must expose "_id" and "name". The adapter shows "name", and the click handler
		// and the selection loop read "_id".
		Cursor cursorLists = mDBHelper.fetchAllLists(true, 1);
        SimpleCursorAdapter listAdapter =
		    new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursorLists,
		    		new String[] {"name"},
		    		new int[] {android.R.id.text1});
        startManagingCursor(cursorLists);

        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(listAdapter);
        
        //If cursorLists > 0 then continue.
        if (cursorLists.getCount()>0) {
			// Since we have lists lets set the button for OK.
	        findViewById(R.id.configure_done_BTN).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					// Done does nothing until the service connection has delivered its binder.
					if (mConnectionBinder == null) return;

					final Context context = FourByTwoWidgetConfigure.this;

					// Get the selected item
					Cursor mCursor = (Cursor) mSpinner.getSelectedItem();
					int listId = mCursor.getInt(mCursor.getColumnIndex("_id"));
					
            		int itemsNotDone = mDBHelper.fetchAllItemsNotDoneByListId(listId);
					
					savePref(context, mAppWidgetId, listId);
					// Choosing a list restarts paging at item 0. The count saved next is the bound
					// the provider's next button checks against.
					savePrefPos(context, mAppWidgetId, 0);
					savePrefItems(context, mAppWidgetId, itemsNotDone);

					Log.d(TAG, "listid = " + listId + " itemsNotDone = " + itemsNotDone);

					// Clean up the cursor
					mCursor.close();


 		            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
 		            Log.d(TAG,"Calling from widgetConfigure");
 		            // Position 0 here matches the position just saved.
 		            mConnectionBinder.updateAppWidgetBinder(context, appWidgetManager, mAppWidgetId, listId, 0);
 	                
 	                Intent resultValue = new Intent();
 	                // The host only accepts the configuration if the result carries the widget id.
 	                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
 	                setResult(RESULT_OK, resultValue);
 	                finish();
	            }
	        });
        } else {
			// We do not have a list, so the button just cancels the configuration.
	        findViewById(R.id.configure_done_BTN).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {

	            	//Bail
	                Log.d(TAG,"Bailing");
	                setResult(RESULT_CANCELED);
	                finish();
	            }
	        });

	        
        }
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Log.d(TAG,"we gotz an extra for widgets");
            // This runs after the listeners are installed. That is fine, because they read
            // mAppWidgetId when clicked, not when created.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.d(TAG,"Bailing");
            finish();
        }
        // Both loads return 0 when nothing is saved. For a new widget the spinner stays on its
        // first entry unless some list has _id 0.
        int listId = loadPref(this, mAppWidgetId);
        int itemPos = loadPrefPos(this, mAppWidgetId);
        Log.d(TAG,"Configure Spinner: " +mAppWidgetId + " listId="+listId+ " itemPos="+itemPos);
        
        // Lets find the location in the spinner and select it.
        for (int pos = 0; pos < mSpinner.getCount(); pos++){
		    Cursor value = (Cursor) mSpinner.getItemAtPosition(pos);  
		    long rowId = value.getLong(value.getColumnIndex("_id"));
		    if (rowId == listId) {
		    	mSpinner.setSelection(pos);
		    }
        }
    }
	
	@Override
	protected void onDestroy() {
		// Pairs with bindService in onCreate.
		this.unbindService(conn);
		mDBHelper.close();
		Log.d(TAG,"Destroying widget configure activity");
		super.onDestroy();
	}
    
    // Write the list id to the SharedPreferences object for this widget
	static void savePref(Context context, int appWidgetId, int listId) {
        // commit() writes synchronously, so the provider sees the value on its next read.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId, listId);
        prefs.commit();
    }

    // Write the item position to the SharedPreferences object for this widget
	static void savePrefPos(Context context, int appWidgetId, int itemPos) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(appWidgetId + PREF_SUFFIX_KEY, itemPos);
        prefs.commit();
    }
	
    // Write the count of unfinished items to the SharedPreferences object for this widget
	static void savePrefItems(Context context, int appWidgetId, int items) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(appWidgetId + PREF_ITEMS_KEY, items);
        prefs.commit();
    }
	
    // Read the list id from the SharedPreferences object for this widget, 0 if none is saved.
	static int loadPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        int mListId = prefs.getInt(PREF_PREFIX_KEY + appWidgetId, 0);
        return mListId;
    }

	
    // Read the item position from the SharedPreferences object for this widget, 0 if none is saved.
	static int loadPrefPos(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        int mPosId = prefs.getInt(appWidgetId + PREF_SUFFIX_KEY, 0);
        return mPosId;
    }
	
    // Read the count of unfinished items from the SharedPreferences object for this widget, 0 if none is saved.
	static int loadPrefItems(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        int mPosId = prefs.getInt(appWidgetId + PREF_ITEMS_KEY, 0);
        return mPosId;
    }


	
	static void deletePref(Context context, int appWidgetId) {
		context.getSharedPreferences(PREFS_NAME, 0).edit().remove(PREF_PREFIX_KEY + appWidgetId)
				.remove(appWidgetId + PREF_SUFFIX_KEY).remove(appWidgetId + PREF_ITEMS_KEY).commit();
	}

    
    static void loadAllPref(Context context, ArrayList<Integer> appWidgetIds,
            ArrayList<String> texts) {
    }
	
    /**
     * Keeps the service's binder once binding completes. The done button calls through it.
     */
    private ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG,"SERVICE CONNECTED");
            mConnectionBinder = (FourByTwoWidgetService.ConnectionBinder)service;
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

}
