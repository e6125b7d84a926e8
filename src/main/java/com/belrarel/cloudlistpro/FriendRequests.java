/*
 * Lists the pending friend requests stored in the local database and lets the user confirm or
 * reject one, sending the answer through a bound ListConnectionService. Tapping a row stores its
 * name and id in mName and mId and opens dialog 0, whose buttons start a worker thread that calls
 * handleFriendRequest with mId. The thread reports back through handler, which dismisses the
 * progress dialog, shows a result dialog and reloads the list. The database is opened in onCreate
 * and closed, with the service unbound, in onDestroy.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

public class FriendRequests extends Activity {

	private DBAdapter mDBHelper;
	private String mName;
	private long mId;
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	/**
	 * mConnectionBinder stays null until onServiceConnected runs. The confirm and reject threads
	 * call it directly, so neither starts before then.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {}; 
		public void onServiceConnected(ComponentName name, IBinder service) { 
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service; 
		};
	}; 
	
	private static final int REQUEST_OK = 0; 
	/**
	 * Posted by either worker thread when handleFriendRequest returns false; handler turns it into
	 * the COULD_NOT_SEND_REQUEST dialog.
	 */
	private static final int REQUEST_FAIL = 1;

	private static final int MESSAGE_HANDLE_REQUEST = 0;
	/**
	 * Dialog ids share one space with onCreateDialog's case 0, the confirm/reject prompt, so 0, 2
	 * and 3 must stay distinct.
	 */
	private static final int REQUEST_SENT = 3;
	
	// Need handler for callbacks to the UI thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread, and every message comes from a worker started only after
			// mBusy was shown, so mBusy is set here.
			mBusy.dismiss();
			switch(msg.what){
			case MESSAGE_HANDLE_REQUEST:
				showDialog(REQUEST_SENT);
				break;
			case REQUEST_FAIL:
				showDialog(COULD_NOT_SEND_REQUEST);
				break;
			}
			// The list is reloaded after success and failure alike, so it shows whatever the
			// database holds once the service has handled the request.
			fillData();
			super.handleMessage(msg);
		}
	};

			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDBHelper = new DBAdapter(this);
		mDBHelper.open();
		
		setContentView(R.layout.friendrequests);
		
		// The list fills from local data right away; the service is only needed once a response is
		// sent.
		fillData();
		
		Intent svc = new Intent(this, ListConnectionService.class);
		bindService(svc, conn, Context.BIND_AUTO_CREATE);
	}

	private void fillData() {
		Cursor requestsCursor = mDBHelper.fetchAllFriendRequests();
		// Each call makes a new managed cursor and adapter, and the activity requeries and closes
		// managed cursors along with its own lifecycle.
		startManagingCursor(requestsCursor);
		
		RequestsCursorAdapter cursorAdapter = new RequestsCursorAdapter(this, requestsCursor);
		final ListView requestLists = (ListView) findViewById(R.id.request_list);
		requestLists.setAdapter(cursorAdapter);
		requestLists.setVerticalScrollBarEnabled(true);
	}
	
	private class RequestsCursorAdapter extends CursorAdapter {

		public RequestsCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.request_row, parent, false);
		
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			// name and id are copied into finals so the click listener keeps this row's values;
			// the cursor itself moves on as rows are bound and reused.
			final String name = cursor.getString(cursor.getColumnIndexOrThrow("name")); 
			String email = cursor.getString(cursor.getColumnIndexOrThrow("username")); 			
			final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id")); 
	
			TextView nameView = (TextView) view.findViewById(R.id.friend_name);
			TextView emailView = (TextView) view.findViewById(R.id.friend_email);
			nameView.setText(name); 
			emailView.setText(email); 
			
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mName = name;
					mId = id;
					// onCreateDialog caches a dialog by id, and its text holds mName, so dropping
					// it first makes the prompt rebuild with the newly tapped name.
					removeDialog(0);
					showDialog(0);
				}
			});

			
			
		}
		
	}

	// Thread for sending the confirmation of a friend request to the server
	private void startNewConfirmThread(){
		// Indeterminate and not cancelable, so no second request can start until the handler
		// dismisses it. Nothing is sent until the service has connected.
		if (mConnectionBinder == null) return;
		mBusy = ProgressDialog.show(this, "Please wait", "Sending response...", true,
				false);

		Thread thread = new Thread(new Runnable() {
			public void run() {	
				// mId is read when the thread runs, not when it was started, and the blocking call
				// stays off the UI thread.
				if (mConnectionBinder.handleFriendRequest(mId, true)) {
					handler.sendMessage(Message.obtain(handler, MESSAGE_HANDLE_REQUEST));
				} else {
					handler.sendMessage(Message.obtain(handler, REQUEST_FAIL));
				}		
			}
		});

		// Start the thread
		thread.start();	
	}
	
	private ProgressDialog mBusy;
	
	// Thread for sending the rejection of a friend request to the server
	private void startNewRejectThread(){
		// Same guard as the confirm path: a tap before the service connects does nothing and shows
		// no progress dialog.
		if (mConnectionBinder == null) return;
		mBusy = ProgressDialog.show(this, "Please wait", "Logging in", true,
				false);

		Thread thread = new Thread(new Runnable() {
			public void run() {	
				if (mConnectionBinder.handleFriendRequest(mId, false)) {
					handler.sendMessage(Message.obtain(handler, MESSAGE_HANDLE_REQUEST));
				} else {
					handler.sendMessage(Message.obtain(handler, REQUEST_FAIL));
				}		
			}
		});

		// Start the thread
		thread.start();		
	}
	
	private static final int COULD_NOT_SEND_REQUEST = 2;

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = null;
		switch (id) {
		// Confirm and Reject both act on the request last tapped, read from mId.
		case 0:
			builder.setMessage("Do you wish to confirm " + mName + " as a friend?")
					.setCancelable(true)
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startNewConfirmThread();
						}
					})
					.setNeutralButton("Reject", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
							startNewRejectThread();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case COULD_NOT_SEND_REQUEST:
			builder.setMessage("Could not send confirm/reject to server. Please check your internet connection.")
					.setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case REQUEST_SENT:
			builder.setMessage("Response sent!")
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			break;
		}
		return alert;
	}

	@Override
	protected void onDestroy() {
		// The binding made in onCreate is released before the database helper is closed.
		unbindService(conn);
		mDBHelper.close();
		super.onDestroy();
	}

}
