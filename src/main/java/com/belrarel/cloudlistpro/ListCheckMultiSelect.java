/*
 * Shows every list that DBAdapter reports as containing the item named in the intent extra "name",
 * one row per list with a checkbox for the state. onCreate opens the database, binds
 * ListConnectionService, sets the title and fills the ListView from a managed cursor. Each
 * checkbox tap writes DONE or PENDING with the user id from the binder, then starts a sync through
 * the same binder, so taps rely on the service being connected.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

public class ListCheckMultiSelect extends Activity {

	private DBAdapter mDBHelper;
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	private ListsCursorAdapter cursorAdapter;
	private ListView listView;
	private String mItemName;

	private static final String TAG = "List multiselect ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, which setupViews calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mDBHelper = new DBAdapter(this);
		
		// Open the db
		mDBHelper.open();

		Intent svc = new Intent(this,ListConnectionService.class);
		this.bindService(svc,conn,BIND_AUTO_CREATE);
		
		setupViews();
		
		fillData();
	}

	private void setupViews() {
		setContentView(R.layout.list_check_multi_select);
		
		// Starts empty so that a missing extras bundle leaves a non-null name for the database
		// query.
		mItemName = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mItemName = extras.getString("name");
		}

		TextView textView = (TextView) findViewById(R.id.title);
		if (mItemName != "") {
			textView.setText("Other lists containing: " + mItemName);
		}
	}

	private void fillData() {

		// bindView reads the _id, name and state columns, so the cursor must provide all three;
		// CursorAdapter also needs _id.
		Cursor listsCursor = mDBHelper.fetchAllListsContainingItem(mItemName);
		startManagingCursor(listsCursor);

		cursorAdapter = new ListsCursorAdapter(this, listsCursor);

		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(cursorAdapter);
		listView.setVerticalScrollBarEnabled(true);
		// Lets the checkbox inside each row take focus and receive clicks.
		listView.setItemsCanFocus(true);
	}

	private class ListsCursorAdapter extends CursorAdapter {

		public ListsCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with the parent for layout parameters but not attached; CursorAdapter
			// attaches it.
			View v = inflater.inflate(R.layout.list_multi_select_row, parent, false);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Read on each bind and captured as final, so a recycled row view writes to the row it
			// now shows.
			final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
			TextView nameView = (TextView) view.findViewById(R.id.list_name);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_checkbox);
			
			nameView.setText(name);
			// A new listener replaces the previous one on every bind.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (checkBox.isChecked()) {
						// A checked box stores DONE and an unchecked box stores PENDING. The user id
						// is read at click time from the bound service.
						mDBHelper.updateItemField(id, "state", DBAdapter.DONE, mConnectionBinder.getUID());
					} else {
						mDBHelper.updateItemField(id, "state", DBAdapter.PENDING, mConnectionBinder.getUID());
					}

					// Sync starts after each single change, not in a batch.
					mConnectionBinder.startUpdateDatabase();
				}
			});
			
			// Set after the listener; setChecked does not fire an OnClickListener, so restoring
			// the box writes nothing to the database.
			checkBox.setChecked(state==DBAdapter.DONE);

		}
	}


	@Override
	protected void onDestroy() {
		mDBHelper.close();
		// Unbinds the service that onCreate bound.
		unbindService(conn);
		super.onDestroy();
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG,"SERVICE CONNECTED");
			// Kept for the checkbox listeners, which read the user id and start the sync through
			// it.
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG,"Service disconnected");
		}
	};
}
