/*
 * Shows the user's groups from the local database as a list, each row with its name, friend count
 * and a delete button, plus a status bar for background syncs. The activity binds to
 * ListConnectionService in onCreate and unbinds in onDestroy; until it connects, mConnectionBinder
 * is null, so sync and the post-delete update are skipped. A receiver, registered in onStart and
 * unregistered in onStop, turns the service's progress broadcasts into status text and spinner
 * changes, and re-queries the list when an update stops. Deleting goes from a row's button through
 * hackDelete to the confirm dialog, which marks the group and starts an update.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class GroupList extends Activity implements KeyEvent.Callback {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is opened before setupViews because setupFriendRequests queries it, and
		// setupViews must run before myClickHandler and fillData, which use the buttons and mBusy
		// it looks up.
		mDBHelper = new DBAdapter(this);
        mDBHelper.open();
        Bundle extras = getIntent().getExtras();
		if(extras != null)
			mFromMain = extras.getBoolean(KEY_FROMMAIN);
		else
			mFromMain = false;
        
        setupViews();
        myClickHandler();
        fillData();
        
        // Bind to the connection service
        Intent svc = new Intent(GroupList.this, ListConnectionService.class);
        bindService(svc, conn, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStart() {
		mConnReceiver = new ListConnectionReceiver();
		// Each onStart makes a new receiver, and onStop unregisters it, so exactly one is
		// registered while the activity is visible.
		registerReceiver(mConnReceiver, new IntentFilter("com.belrarel.cloudlistpro.DONE_UPDATE_ACTION"));
		
		// Registration info, check to make sure we're registered
		Properties pList = new Properties();
		// If "user.p" cannot be read, the stack trace is printed and pList stays empty, so the
		// check below leaves the status text unchanged.
		try {
			FileInputStream infile = openFileInput("user.p");
			pList.load(infile);
			infile.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// Only a present key whose value isn't exactly "TRUE" counts as unregistered; a value of
		// "true" in lower case would show not_registered.
		if(pList.containsKey("registered") && !pList.get("registered").equals("TRUE")){
			updateText.setText(R.string.not_registered);
			timeText.setText("");
		}
		
		super.onStart();
	}

	private static final String TAG = "Group List";
	static final int CONFIRM_GROUP_DELETE = 0;
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "SERVICE CONNECTED");
            mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
            // Set initial values for textviews
            timeText.setText(mConnectionBinder.getTimeStamp());
		}
		public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
		}
	};
	
	// Hold an instance of the remote service
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	// Broadcast receiver to respond to events from connection manager
	private ListConnectionReceiver mConnReceiver;
	//buttons
	private ImageButton mNew;
	private ImageButton mSync;
	private ImageButton mListBTN;
	private ImageButton mFriendBTN;
	//Database
	private DBAdapter mDBHelper;
	
	private ProgressBar mBusy;
	private TextView updateText=null;
	private TextView timeText=null;
	/**
	 * Id of the row whose delete button was tapped last; the confirm dialog's OK reads it at click
	 * time.
	 */
	private long hackDelete;
	private boolean mFromMain;
	private String KEY_FROMMAIN = "Main";
	
	private void setupViews(){

		//Object Initialization
		//Buttons and Labels
		setContentView(R.layout.group_list);
		mNew = ((ImageButton)findViewById(R.id.new_BTN));
		mSync = ((ImageButton)findViewById(R.id.sync_BTN));
		mBusy = ((ProgressBar)findViewById(R.id.busy));
		mBusy.setVisibility(View.INVISIBLE);
		updateText=(TextView)findViewById(R.id.updated_text);
		timeText=(TextView)findViewById(R.id.updated_at);
		mListBTN = ((ImageButton)findViewById(R.id.list_BTN));
		mFriendBTN = ((ImageButton)findViewById(R.id.friend_BTN));
		((AdView)findViewById(R.id.ad)).setVisibility(View.GONE);
		setupFriendRequests();
		
	}
	
	/**
	 * Only the count is needed, so the cursor is closed at once; 3 pending requests show "+3", and
	 * 0 hides the badge.
	 */
	private void setupFriendRequests(){
		Cursor csr = mDBHelper.fetchAllFriendRequests();
		int reqs = csr.getCount();
		csr.close();
		TextView requests = (TextView)findViewById(R.id.friend_requests);
		if(reqs > 0){
			requests.setVisibility(View.VISIBLE);
			requests.setText("+" + reqs);
		} else {
			requests.setVisibility(View.GONE);
		}
	}

	public void myClickHandler()
    {
		mNew.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				newGroup();
			}
		});
		
		mSync.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				// Taps before the service connects are ignored rather than queued.
				if (mConnectionBinder == null) return;
				mConnectionBinder.updateDatabaseNow();
			}
		});	
		
		mListBTN.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				finish();
			}
		});
		
		mFriendBTN.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View view) {
				manageFriends();
			}
		});
	}

	/**
	 * This activity finishes after starting Friend, so Back from Friend does not return here.
	 */
	private void manageFriends() {
		Intent i = new Intent(GroupList.this, Friend.class);
		i.putExtra(KEY_FROMMAIN, false);
		startActivity(i);
		finish();
	}

	private void editGroup(long id, String name){
		Intent i = new Intent(GroupList.this, GroupEdit.class);
		i.putExtra("_id", id);
		i.putExtra("name", name);
		startActivity(i);
	}
	
	private void newGroup(){
		Intent i = new Intent(GroupList.this, NewGroup.class);
		startActivity(i);
	}

	/**
	 * Each call runs a new query and attaches a new adapter; it is called at start, after a delete
	 * is confirmed and when an update stops. The activity manages the cursor's lifecycle, and the
	 * empty view shows whenever the query returns no rows.
	 */
	private void fillData() {
        Cursor groupsCursor = mDBHelper.fetchAllGroups();
        startManagingCursor(groupsCursor);
        
        GroupsCursorAdapter cursorAdapter = new GroupsCursorAdapter(this, groupsCursor);
		final ListView listView = (ListView) findViewById(R.id.group_list);
        
		listView.setAdapter(cursorAdapter);
		listView.setVerticalScrollBarEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setEmptyView(findViewById(R.id.group_list_empty));
        
        mBusy.setVisibility(View.INVISIBLE);
	}

	/**
	 * showDialog caches the dialog per id after the first call, so the OK listener cannot capture
	 * a row id and reads hackDelete instead. It is not cancelable, so only OK or Cancel closes it.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog alert;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case CONFIRM_GROUP_DELETE:
			builder.setMessage("Confirm Deletion")
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			    	   // If the service isn't bound yet, the mark is still saved but no update is
			    	   // started here.
			    	   mDBHelper.markGroupForDeletion(hackDelete);
			    	   // Start the update
			    	   if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
			    	   fillData();
						dialog.cancel();
			       }
			   })
			   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			       }
			   });
			alert = builder.create();
			break;
		default:
			alert = null;
		}
		return alert;
	}

	@Override
	protected void onStop(){
		// Pairs with the registration in onStart; unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(mConnReceiver);
		super.onStop();
	}
	@Override
	protected void onDestroy(){
		// Pairs with bindService in onCreate.
		unbindService(conn);
		mDBHelper.close();
		super.onDestroy();
	}
	
	/**
	 * Maps the "action" int from the service's broadcast to status text; only UPDATE_START shows
	 * the spinner, and SEND and RECEIVE hide it again. Broadcasts without extras are ignored.
	 */
	private class ListConnectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if(extras != null) {
				int action = extras.getInt("action");				
				switch(action){
				case ListConnectionService.UPDATE_ABORT:
					mBusy.setVisibility(View.INVISIBLE);
					updateText.setText(R.string.last_updated);
					break;
				case ListConnectionService.UPDATE_START:
					mBusy.setVisibility(View.VISIBLE);
					updateText.setText(R.string.connecting);
					timeText.setText("");
					break;
				case ListConnectionService.UPDATE_SEND:
					mBusy.setVisibility(View.INVISIBLE);
					updateText.setText(R.string.sending);
					timeText.setText("");
					break;
				case ListConnectionService.UPDATE_RECEIVE:
					mBusy.setVisibility(View.INVISIBLE);
					updateText.setText(R.string.receiving);
					timeText.setText("");
					break;
				case ListConnectionService.UPDATE_STOP:
					// Re-queries so changes the update brought in appear in the list.
					fillData();
					String ts = "";
					// Without a "timestamp" extra the time text is cleared.
					if(extras.containsKey("timestamp")){
						ts = extras.getString("timestamp");
					}
					timeText.setText(ts);
					updateText.setText(R.string.last_updated);
					mBusy.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Binds each group row; views are recycled, so bindView re-sets every listener and text for
	 * the cursor's current row.
	 */
	private class GroupsCursorAdapter extends CursorAdapter {
		
		public GroupsCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = 
	            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        return inflater.inflate(R.layout.group_row, parent, false);
			
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
	        // The id and name are final so the click listeners below capture this row's values.
	        final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	        
	        TextView nameView = (TextView) view.findViewById(R.id.group_name);
	        nameView.setText(name);
	        
	        LinearLayout groupInfo = (LinearLayout) view.findViewById(R.id.group_info);
	        groupInfo.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					editGroup(id, name);
					
				}
			});
	        
	        // One extra query per bound row, run each time a row scrolls into view; the cursor is
	        // closed right after counting.
	        Cursor friendsCsr = mDBHelper.fetchAllFriendsInGroup(id);
	        int numFriends = friendsCsr.getCount();
	        friendsCsr.close();
	        TextView numFriendsView = (TextView) view.findViewById(R.id.num_friends);
	        numFriendsView.setText(((Integer) numFriends).toString());
	        
	        ImageButton deleteGroup = (ImageButton) view.findViewById(R.id.delete_group_BTN);
	        deleteGroup.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// The id is kept in the field because the cached dialog cannot receive it.
					hackDelete = id;
					showDialog(CONFIRM_GROUP_DELETE);
					
				}
			});
		    
		}

	}

}
