/*
 * Shows the user's friend list from the local database and lets the user add, invite and remove
 * friends through a bound ListConnectionService. Friend requests and invites run on worker threads
 * that call the service binder. Each thread posts a dialog id to a UI-thread Handler, which closes
 * the progress dialog and shows the matching dialog from onCreateDialog. Sync progress arrives as
 * broadcasts, which ListConnectionReceiver turns into spinner, status-text and list updates. The
 * database is opened and the service bound in onCreate and both are released in onDestroy, while
 * the receiver lives from onStart to onStop.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import utils.AnimUtils;

public class Friend extends Activity{
	 	//DATABASE HELPER
	    private DBAdapter mDBHelper;
	    
	    private final String TAG = "FriendList";
	    
       private ListConnectionService.ConnectionBinder mConnectionBinder;
	
	    /**
	     * mConnectionBinder stays null until this runs. Until then the sync button, the request and
	     * invite threads do nothing, and the delete confirmation only marks the row.
	     */
	    private ServiceConnection conn = new ServiceConnection(){
				public void onServiceConnected(ComponentName className, IBinder service){
					Log.d(TAG, "SERVICE CONNECTED");
					mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
					// Shows the service's last sync time as soon as it connects; timeText already
					// exists because setupViews ran earlier in onCreate.
					timeText.setText(mConnectionBinder.getTimeStamp());
				}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "Service disconnected");
		}
	};
	    
	    /**
	     * Sync spinner, made visible only when a sync starts connecting and hidden by fillData and
	     * the other broadcast actions.
	     */
	    private ProgressBar mBusy;
	    
	    /**
	     * Status line (connecting, sending, receiving, last updated or not registered) and the
	     * time beside it, written by onStart, the service connection and the receiver.
	     */
	    private TextView updateText = null;
	    private TextView timeText = null;
  
	   
	    /**
	     * Dialog ids share one numbering with the FRIEND_*, INVITE_* and NO_CONTACT_INFO codes
	     * below, because worker threads post those codes straight to showDialog, so every value
	     * must stay distinct.
	     */
	    static final int DUPLICATE_FRIEND_ID = 0;
	    static final int CONFIRM_FRIEND_DELETE = 1;
	    static final int ADD_EMAIL_ADDRESS = 2;
	    
	    

	    //DELETE TEST
	    private long hackDelete;
	    /**
	     * hackDelete and deleteName hold the row picked by a row's remove button until the
	     * CONFIRM_FRIEND_DELETE dialog uses them.
	     */
	    private String deleteName;

	    /**
	     * Taken from the launching intent's "Main" extra, false when the intent carries no extras.
	     */
	    private boolean mFromMain;

	    /**
	     * The user's own address, loaded from user.p; addFriend compares against it to refuse
	     * adding oneself.
	     */
	    private String mEmail;
	    /**
	     * Address being added. The request thread reads it, and after a not-registered reply the
	     * invite thread reuses it. The success, invite-sent and no-contact dialogs reset it to
	     * empty.
	     */
	    private String mFriend;

	    private ImageButton mNew;
		private ImageButton mListBTN;
		private ImageButton mSync;
		private ImageButton mGroupBTN;
		
//-----------------------------------------------------
		public void onCreate(Bundle savedInstanceState){
    		super.onCreate(savedInstanceState);
    		// Opened here and closed in onDestroy; setupViews and fillData both query it, so it
    		// must be open before they run.
    		mDBHelper = new DBAdapter(this);
    		mDBHelper.open();
    		Bundle extras = getIntent().getExtras();
    		if (extras != null) {
    			mFromMain = extras.getBoolean(KEY_FROMMAIN);
    		} else {
    			mFromMain = false;
    		}
    		mFriend = "";
        	// setupViews must come before fillData, which looks up the list view and mBusy in the
        	// inflated layout.
        	setupViews();
        	fillData();
        	Intent svc = new Intent(Friend.this, ListConnectionService.class);
		    // The connection callback arrives later, so the binder is still null right after this
		    // returns and the buttons that need it do nothing until then.
		    bindService(svc, conn, Context.BIND_AUTO_CREATE);
		}

		@Override
		protected void onStart() {   
			// A fresh receiver is registered on each start and unregistered in onStop, so sync
			// broadcasts update the screen only while it is visible.
			mConnReceiver = new ListConnectionReceiver();
			IntentFilter filter = new IntentFilter("com.belrarel.cloudlistpro.DONE_UPDATE_ACTION");
			registerReceiver(mConnReceiver, filter);
			// Load the stored user e-mail
			Properties pList = new Properties();
			try{
				// If user.p is missing or unreadable the exception is only printed; mEmail then
				// keeps its previous value, which is null on the first start, and pList stays
				// empty.
				FileInputStream infile = openFileInput("user.p");
				pList.load(infile);

				mEmail = pList.containsKey("user") ? (String)pList.get("user") : "";

				infile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Runs only when a registered flag exists and is not exactly "TRUE". For example,
			// registered=FALSE shows the not-registered text and clears the time. An absent flag,
			// including after a failed load, leaves both texts untouched.
			if ((pList.containsKey("registered")) && !pList.get("registered").equals("TRUE")){
				updateText.setText(R.string.not_registered);
				timeText.setText("");
			}

			super.onStart();
		
		}

		private void setupViews()
		{
			setContentView(R.layout.friend_list);
			
			mNew = (ImageButton)findViewById(R.id.new_BTN);
			mSync = (ImageButton)findViewById(R.id.sync_BTN);
			mListBTN = (ImageButton)findViewById(R.id.list_BTN);
			mGroupBTN = (ImageButton)findViewById(R.id.group_BTN);
			// Listeners are attached only after the four buttons are looked up, since
			// myClickHandler uses them directly.
			myClickHandler(); 	
			mBusy = (ProgressBar) findViewById(R.id.busy);
			mBusy.setVisibility(View.INVISIBLE);
			
			updateText = (TextView) findViewById(R.id.updated_text);
			timeText = (TextView) findViewById(R.id.updated_at);
			
	    	((AdView) findViewById(R.id.ad)).setVisibility(View.GONE);
	    	// Shows the pending friend request banner; onActivityResult reruns it when the
	    	// requests screen returns.
	    	setupFriendRequests();
		}
		
		private void setupFriendRequests()
		{
			// Only the row count is needed, so the cursor is closed at once.
			Cursor csr = mDBHelper.fetchAllFriendRequests();
			int reqs = csr.getCount();
			csr.close();
			
			TextView requestCircle = (TextView) findViewById(R.id.friend_requests);
			RelativeLayout requestContainer = (RelativeLayout) findViewById(R.id.friend_request_container);
			// With 3 requests, for example, both the badge and the banner text show "3" and the
			// banner slides in. With none, both views are removed from the layout.
			if (reqs > 0){
				requestCircle.setVisibility(View.VISIBLE);
				requestCircle.setText(Integer.valueOf(reqs).toString());
				
				TextView numRequests = (TextView) findViewById(R.id.num_requests);
				numRequests.setText(Integer.valueOf(reqs).toString());
				
				requestContainer.setVisibility(View.VISIBLE);
    			AnimUtils.slideDownFromTop(requestContainer, this);
    			
    			RelativeLayout requests = (RelativeLayout)findViewById(R.id.friend_text_container);
    			// Tapping the banner opens FriendRequests for a result, so the count is refreshed
    			// on return.
    			requests.setOnClickListener(new View.OnClickListener(){
    				@Override
    				public void onClick(View v) {
    					// go to requests page!
    					goToFriendRequests();
    				}
    			});
			} else {
				requestCircle.setVisibility(View.GONE);
				requestContainer.setVisibility(View.GONE);
			}
		}
		
		public void myClickHandler()
	    {
	    	//Add New Button
	    	mNew.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					popUp();
				}
	    	});
	    	
	    	//Sync Button
	    	mSync.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Ignored until the service has connected.
					if (mConnectionBinder == null) return;
					mConnectionBinder.updateDatabaseNow();
				}
	    	});
	    	
	    	//Main Button
			mListBTN.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}
			
			});
			
			//Group Button
			mGroupBTN.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					manageGroups();
				}
			});
	    }
		
		/**
		 * Opens SendInvite for one list row. Any result from it leads onActivityResult to call
		 * fillData, which reloads the row's status.
		 */
		private void sendInvite(long rowId, long contactId)
		{
			Intent i = new Intent(Friend.this, SendInvite.class);
			i.putExtra("contact_id", contactId);
			i.putExtra("_id", rowId);
			startActivityForResult(i, ACTIVITY_INVITE);
		}
		
		/**
		 * Opens FriendPopUp, whose typed address comes back as the "name" extra under
		 * ACTIVITY_ADD.
		 */
		private void popUp()
		{
			Intent i = new Intent(Friend.this, FriendPopUp.class);
	        startActivityForResult(i, ACTIVITY_ADD);
		}
		 
		/**
		 * Request codes for startActivityForResult, kept apart from the dialog ids.
		 */
		private static final int ACTIVITY_ADD=0;
		private static final int ACTIVITY_INVITE=1;
		private static final int ACTIVITY_REQUEST=2;
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data){
	        // Only ACTIVITY_ADD checks the result code and skips a cancelled popup; the other two
	        // codes refresh their part of the screen whatever the result.
	        switch(requestCode){
	        case ACTIVITY_ADD:
	        	if (resultCode != RESULT_CANCELED){
		            Bundle extras = data.getExtras();
		            String friend = extras.getString("name");
		            addFriend(friend);
	        	}
	        	break;
	        case ACTIVITY_INVITE:
	        	fillData();
	        	break;
	        case ACTIVITY_REQUEST:
	        	setupFriendRequests();
	        	break;
	        }
		}
		
	/**
	 * The self check runs first, so the user's own address shows FRIEND_SELF. An empty string does
	 * nothing, and any other value becomes mFriend and is sent by the request thread.
	 */
	private void addFriend(String name)
	{
		if (name.equals(mEmail)){
			showDialog(FRIEND_SELF);
		} else if (name.length() == 0){
			//DO NOTHING
		} else {
			mFriend = name;
			startFriendRequestThread();
		}
	}
	
	/**
	 * Builds a new cursor and adapter on each call. startManagingCursor ties the cursor to the
	 * activity lifecycle, the empty view shows when there are no rows, and the sync spinner is
	 * hidden as well.
	 */
	private void fillData(){
		Cursor friendsCursor = mDBHelper.fetchAllFriends();
		startManagingCursor(friendsCursor);
		FriendsCursorAdapter cursorAdapter = new FriendsCursorAdapter(this, friendsCursor);
		ListView listView = (ListView) findViewById(R.id.friend_list);
		listView.setAdapter(cursorAdapter);
		listView.setVerticalScrollBarEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setEmptyView(findViewById(R.id.friend_list_empty));
		mBusy.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shown by whichever worker thread was started last and dismissed by handler when that thread
	 * reports back.
	 */
	private ProgressDialog mBusyDialog;
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may show
	 * dialogs. msg.what is a dialog id: the busy dialog is dismissed and, for example, what=4
	 * shows the FRIEND_SUCCESS dialog.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mBusyDialog.dismiss();
			showDialog(msg.what);
			super.handleMessage(msg);
		}
	};
	
	private void startFriendRequestThread()
	{
		// Indeterminate and not cancelable, so the screen stays blocked until the worker thread
		// posts its result. Nothing is sent until the service has connected.
		if (mConnectionBinder == null) return;
		mBusyDialog = ProgressDialog.show(Friend.this, "Please wait", "Sending friend request...", true, false);
		Thread thread = new Thread(new Runnable(){
			public void run(){
				// mFriend is read when the thread runs, after addFriend has set it.
				String email = mFriend;
				// The binder's return value is used directly as a dialog id, so it must match a
				// case in onCreateDialog; any other value yields a null dialog.
				int dialog = mConnectionBinder.addFriend(email);
				handler.sendMessage(Message.obtain(handler, dialog));
			}
		});
		thread.start();
	}
	
	private void startInviteThread()
	{
		if (mConnectionBinder == null) return;
		mBusyDialog = ProgressDialog.show(Friend.this, "Please wait", "Sending invite...", true, false);
		Thread thread = new Thread(new Runnable(){
			public void run(){
				// Reuses the address left in mFriend by the not-registered reply that offered this
				// invite.
				String email = mFriend;
				// The boolean result becomes INVITE_OK (8) or INVITE_FAIL (9) for the handler.
				if (mConnectionBinder.sendInvite(email)){
					handler.sendMessage(Message.obtain(handler, INVITE_OK));
				}else{
					handler.sendMessage(Message.obtain(handler, INVITE_FAIL));
				}
			}
		});
		thread.start();
	}
	
	private void goToFriendRequests()
	{
		Intent i = new Intent(this, FriendRequests.class);
		startActivityForResult(i, ACTIVITY_REQUEST);
	}
	
	/**
	 * Switches to GroupList with the Main extra false and finishes this screen, so it does not
	 * stay on the back stack.
	 */
	private void manageGroups()
	{
		Intent i = new Intent(Friend.this, GroupList.class);
		i.putExtra(KEY_FROMMAIN, false);
		startActivity(i);
		finish();
	}
	
	public static final int FRIEND_SUCCESS = 4;
	public static final int FRIEND_SELF = 11;
	public static final int FRIEND_FAIL = 3;
	public static final int FRIEND_NOT_REGISTERED = 5;
	public static final int FRIEND_ALREADY_FRIEND = 6;
	public static final int FRIEND_NO_CONNECTION = 7;
	private static final int INVITE_OK = 8;
	private static final int INVITE_FAIL = 9;
	private static final int NO_CONTACT_INFO = 10;
	
	/**
	 * The managed dialog mechanism calls this once per id and then reuses the dialog, so text that
	 * changes per use is set in onPrepareDialog. Ids without a case return null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog alert;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch(id) {
	    case DUPLICATE_FRIEND_ID:
    		builder.setMessage("Contact has already been added to friends")
    		.setCancelable(true)
    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		alert = builder.create();
    		break;
	    case CONFIRM_FRIEND_DELETE:
	    	builder.setMessage("Confirm removal of friend: " + deleteName)
    		.setCancelable(true)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// Only marks the row; when the service is connected an update is started to
	    			// carry the removal out. fillData reloads the list at once.
	    			mDBHelper.markFriendForDeletion(hackDelete);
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
	    case ADD_EMAIL_ADDRESS:
	    	builder.setMessage("If you want to send this person an invitation to the app, please add an e-mail address to this contact in your address book.")
	    		.setCancelable(true)
	    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case FRIEND_FAIL:
	    	builder.setMessage("Friend request failed.")
	    		.setCancelable(true)
	    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case FRIEND_SUCCESS:
	    	builder.setMessage("Friend added successfully!")
	    		.setCancelable(true)
	    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				// Reloads the list so the new friend shows, and clears the address for the
	    				// next add.
	    				fillData();
	    				mFriend = "";
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case FRIEND_NOT_REGISTERED:
	    	builder.setMessage("You friend is not registered. Send an invite?")
	    		.setCancelable(true)
	    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		})
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    			// mFriend is not cleared on this path because startInviteThread sends the
	    			// invite to that same address.
	    			public void onClick(DialogInterface dialog, int id){
	    				startInviteThread();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case FRIEND_ALREADY_FRIEND:
	    	builder.setMessage("You are already friends with this person")
	    		.setCancelable(true)
	    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case FRIEND_SELF:
	    	builder.setMessage("Sorry, but you can't add yourself as a friend!")
	    		.setCancelable(true)
	    		.setNeutralButton("Oh, alright then", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case FRIEND_NO_CONNECTION:
	    	builder.setMessage("You are not connected to the network. Please try again later")
	    		.setCancelable(true)
	    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case INVITE_OK:
	    	builder.setMessage("Invite sent! If your friend accepts, he or she will be added to your friends list automatically.")
	    		.setCancelable(true)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    				mFriend = "";
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case INVITE_FAIL:
	    	builder.setMessage("Could not send invite. Please make sure it is a proper email address and check your connection.")
	    		.setCancelable(true)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    case NO_CONTACT_INFO:
	    	builder.setMessage("Your address book contact has no phone number or email set.")
	    		.setCancelable(false)
	    		.setPositiveButton("OK", new DialogInterface.OnClickListener(){
	    			public void onClick(DialogInterface dialog, int id){
	    				dialog.cancel();
	    				mFriend = "";
	    			}
	    		});
	    	alert = builder.create();
	    	break;
	    default:
	    	alert = null;
	    	break;
	    }
	    return alert;
	}
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog){
		switch(id)
		{
		// Managed dialogs are built once, so the message is reset on every show to name the row
		// currently picked for removal.
		case CONFIRM_FRIEND_DELETE:
	    	((AlertDialog)dialog).setMessage("Confirm removal of friend: " + deleteName);
	    	break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Binds rows from fetchAllFriends: the name, a status label, an invite action for unregistered
	 * friends and a remove button.
	 */
	private class FriendsCursorAdapter extends CursorAdapter{

		public FriendsCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			return li.inflate(R.layout.friend_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
	    	// Captured as finals so the click listeners below keep this row's values after the
	    	// cursor moves on.
	    	final long id = cursor.getLong(cursor.getColumnIndex("_id"));
			final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			final int status = cursor.getInt(cursor.getColumnIndex("friend"));
			final long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
			
			//Set custom view's text;
			TextView nameText = (TextView) view.findViewById(R.id.friend_name);
			TextView statusText = (TextView) view.findViewById(R.id.friend_status);
			
			nameText.setText(name);
			// PENDING or NOT_ON_SERVER shows "Friend Pending", NOT_REGISTERED shows the invite
			// prompt, and any other status hides the label.
			statusText.setVisibility((status == DBAdapter.PENDING || status == DBAdapter.NOT_ON_SERVER || status == DBAdapter.NOT_REGISTERED) ? View.VISIBLE : View.GONE);
			statusText.setText((status == DBAdapter.PENDING || status == DBAdapter.NOT_ON_SERVER) ? "Friend Pending" : "");
			
			if (status == DBAdapter.NOT_REGISTERED){
				statusText.setText("Friend not registered! Click to invite");
				
				// Look up e-mail entries of the address book contact
				final Uri mContacts = Contacts.ContactMethods.CONTENT_URI;
				final String[] projection = new String[] { 
						"kind",
						"type",
						"data"
				};
				ContentResolver content = getContentResolver();
				// Runs on every bind of an unregistered row, on the UI thread; the result only
				// decides which click action the row gets.
				Cursor c = content.query(mContacts, projection, "person=" + contactId + " AND kind=1", null, null);
				
				LinearLayout friendInfo = (LinearLayout) view.findViewById(R.id.friend_info);
				friendInfo.setClickable(true);
				friendInfo.setFocusable(true);
				
				// With no matching entries, tapping the row asks the user to add an e-mail
				// address. Otherwise it opens SendInvite for this contact.
				if (c.getCount() == 0){
					friendInfo.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							showDialog(ADD_EMAIL_ADDRESS);
						}
					});
				} else {
					friendInfo.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							sendInvite(id, contactId);
						}
					});
				}
				c.close();
			} else {
				// Row views are recycled, so an invite listener set while the view showed an
				// unregistered friend must be cleared when it is reused for another status.
				view.findViewById(R.id.friend_info).setOnClickListener(null);
			}
			ImageButton removeFriend = (ImageButton) view.findViewById(R.id.removeFriend_BTN);
			removeFriend.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// The row is stored in the activity because showDialog takes only an id; the
					// dialog reads these fields in onPrepareDialog and on OK.
					hackDelete = id;
		    		deleteName = name;
					showDialog(CONFIRM_FRIEND_DELETE);
				}
			});
		}
	}
	
	  /**
	   * Extra key read from the launching intent and written into the GroupList intent in
	   * manageGroups.
	   */
	  private static final String KEY_FROMMAIN = "Main"; 
	  
		/**
		 * Handles DONE_UPDATE_ACTION broadcasts, where the "action" extra selects how the spinner
		 * and status texts change.
		 */
		private class ListConnectionReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras != null){
					// A broadcast without an action extra reads as 0 and falls to default unless a
					// service constant equals 0.
					int action = extras.getInt("action");
					switch (action){
					
					case ListConnectionService.UPDATE_START:
						mBusy.setVisibility(View.VISIBLE);
						updateText.setText(R.string.connecting);
						timeText.setText("");
						break;
					case ListConnectionService.UPDATE_STOP:
						// A finished sync reloads the list and shows the broadcast's timestamp, or
						// an empty time if it carries none.
						fillData();
						String ts = "";
						if (extras.containsKey("timestamp")){
							ts = extras.getString("timestamp");
						}
						timeText.setText(ts);
						updateText.setText(R.string.last_updated);
						mBusy.setVisibility(View.INVISIBLE);
						break;
					case ListConnectionService.UPDATE_ABORT:
						// An aborted sync restores the last-updated label but leaves the time text
						// as it was.
						mBusy.setVisibility(View.INVISIBLE);
						updateText.setText(R.string.last_updated);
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
						
					default:
						break;
					}
				}
			}
		}
		
	   @Override
	   protected void onStop() {
		   // Pairs with registerReceiver in onStart.
		   unregisterReceiver(mConnReceiver);
	       super.onStop();
	   }
	   
	   private ListConnectionReceiver mConnReceiver;
	   
	   @Override
	   	protected void onDestroy() {
	    	// Closes the database opened in onCreate and unbinds the service bound there.
	    	mDBHelper.close();
	    	unbindService(conn);
	   		super.onDestroy();
	   	}
}
