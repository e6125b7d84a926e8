/*
 * Configures a home-screen widget by letting the user pick one of the stored lists from a spinner.
 * On Done, it saves three integers under keys built from the widget id: the list id, an item
 * position of 0 and the count of items not done. It then asks the bound FourByOneWidgetService to
 * draw the widget and returns the widget id with RESULT_OK. Static helpers read, write and remove
 * those keys in one shared preferences file. For widget 7, the keys are "widgetId_7", "7_pos" and
 * "7_items".
 */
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

public class FourByOneWidgetConfigure extends Activity {
	static final String TAG = "WidgetConfigure";

	private static final String PREFS_NAME = "com.belrarel.cloudlistpro.WidgetProvider";
    private static final String PREF_PREFIX_KEY = "widgetId_";
	private static final String PREF_SUFFIX_KEY = "_pos";
	private static final String PREF_ITEMS_KEY = "_items";

	Spinner mSpinner;
	/**
	 * Stays invalid until a widget id is read from the intent extras.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	private DBAdapter mDBHelper;

	private FourByOneWidgetService.ConnectionBinder mConnectionBinder;

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "SERVICE CONNECTED");
			mConnectionBinder = (FourByOneWidgetService.ConnectionBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d(TAG, "Creating widget configure activity");
		super.onCreate(icicle);

		Intent svc = new Intent(this, FourByOneWidgetService.class);
		bindService(svc, conn, BIND_AUTO_CREATE);

		// Set first so that leaving by Back or bailing reports a cancel, and the host then drops
		// the widget.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.appwidget_configure);

		mDBHelper = new DBAdapter(this);
		mDBHelper.open();

		mSpinner = (Spinner) findViewById(R.id.appwidget_spinner);

		Cursor cursorLists = mDBHelper.fetchAllLists(true, 1);

		// Only the cursor's "name" column is shown; "_id" is read back on Done and in the
		// preselect loop.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, cursorLists,
				new String[] { "name" },
				new int[] { android.R.id.text1 });

		// The activity manages the cursor's lifecycle along with its own.
		startManagingCursor(cursorLists);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinner.setAdapter(adapter);

		// With no lists, Done only cancels and finishes.
		if (cursorLists.getCount() > 0) {
			findViewById(R.id.configure_done_BTN).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Done does nothing until the service connection has delivered its binder.
					if (mConnectionBinder == null) return;
					Context context = FourByOneWidgetConfigure.this;

					// The spinner's selected item is the adapter cursor moved to the chosen row.
					Cursor mCursor = (Cursor) mSpinner.getSelectedItem();
					int listId = mCursor.getInt(mCursor.getColumnIndex("_id"));
					int itemsNotDone = mDBHelper.fetchAllItemsNotDoneByListId(listId);

					savePref(context, mAppWidgetId, listId);
					// Each new configuration starts at item position 0, the same value passed as
					// the last argument of the update call below.
					savePrefPos(context, mAppWidgetId, 0);
					savePrefItems(context, mAppWidgetId, itemsNotDone);

					Log.d(TAG, "listid = " + listId + " itemsNotDone = " + itemsNotDone);

					mCursor.close();

					// Push widget update to surface
					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(context);

					Log.d(TAG, "Calling from widgetConfigure");
					mConnectionBinder.updateAppWidgetBinder(context, appWidgetManager, mAppWidgetId, listId, 0);

					// Make sure we pass back the original appWidgetId
					Intent resultValue = new Intent();
					// The host needs the same widget id back to accept the configuration.
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
							mAppWidgetId);
					setResult(RESULT_OK, resultValue);
					finish();
				}
			});
		} else {
			findViewById(R.id.configure_done_BTN).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "Bailing");
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			Log.d(TAG, "we gotz an extra for widgets");

		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.d(TAG, "Bailing");
			finish();
		}

		// When nothing is stored, loadPref returns INVALID_APPWIDGET_ID, so the loop selects a row
		// only if a list has that id.
		int listId = loadPref(this, mAppWidgetId);
		int itemPos = loadPrefPos(this, mAppWidgetId);

		Log.d(TAG, "Configure Spinner: " + mAppWidgetId + " listId=" + listId + " itemPos=" + itemPos);

		// The spinner keeps its first row unless a list id matches the stored one.
		for (int i = 0; i < mSpinner.getCount(); i++) {
			Cursor value = (Cursor) mSpinner.getItemAtPosition(i);
			long id = value.getLong(value.getColumnIndex("_id"));

			if (id == listId) {
				mSpinner.setSelection(i);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(conn);
		mDBHelper.close();
		Log.d(TAG, "Destroying widget configure activity");
		super.onDestroy();
	}

	static void savePref(Context context, int appWidgetId, int listId) {
		// Mode 0 is MODE_PRIVATE, and commit writes the value before returning.
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId, listId);
        prefs.commit();
	}

	static void savePrefPos(Context context, int appWidgetId, int itemPos) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putInt(appWidgetId + PREF_SUFFIX_KEY, itemPos);
		prefs.commit();
	}

	static void savePrefItems(Context context, int appWidgetId, int items) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
		prefs.putInt(appWidgetId + PREF_ITEMS_KEY, items);
        prefs.commit();
	}

	static int loadPref(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		int id = AppWidgetManager.INVALID_APPWIDGET_ID;

		// The value set above is overwritten here; the same invalid id is the default for a
		// missing key.
		id = prefs.getInt(PREF_PREFIX_KEY + appWidgetId, AppWidgetManager.INVALID_APPWIDGET_ID);

		return id;
	}

	static int loadPrefPos(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		// A missing key gives position 0, the same value Done stores.
		return prefs.getInt(appWidgetId + PREF_SUFFIX_KEY, 0);
	}

	static int loadPrefItems(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

		return prefs.getInt(appWidgetId + PREF_ITEMS_KEY, 0);
	}

	static void deletePref(Context context, int appWidgetId) {
		// All three keys for the widget are removed in one commit.
		context.getSharedPreferences(PREFS_NAME, 0).edit().remove(PREF_PREFIX_KEY + appWidgetId)
				.remove(appWidgetId + PREF_SUFFIX_KEY).remove(appWidgetId + PREF_ITEMS_KEY).commit();
	}

	static void loadAllPref(Context context, ArrayList<Integer> appWidgetIds, ArrayList<String> texts) {
	}
}
