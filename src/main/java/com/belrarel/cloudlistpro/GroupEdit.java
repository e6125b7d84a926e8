package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

/**
 * Edits one group: renames it, adds friends chosen through autocomplete, and removes members. Each
 * membership change triggers a database sync through ListConnectionService.
 */
public class GroupEdit extends Activity implements KeyEvent.Callback {

	private static DBAdapter mDBHelper;

	private Long mGroupId;
	private String mGroupName;
	private String mNewGroupName;
	private ImageButton mConfirm;
	private ImageButton mAddFriendToGroup;
	
	private final String TAG = "GroupEdit";
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "Service disconnected");
		}

		; 

		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "SERVICE CONNECTED");
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
		};
	}; 
	
	private EditText mNameText;

	//Our references to the widgits found in our manage_group.xml file
	private EditText editName = null;
	private ListView listView;
	private AutoCompleteTextView autoTextView;

	//This holds the string of the friend name that the user is trying to add
	private String typedName;

	//These are our unique IDs to represent the types of errors that we will need to display.
	static final int DUPLICATE_FRIEND_ID = 0;
	static final int EMPTY_GROUPNAME_FIELD_ID = 1;
	static final int NOT_UNIQUE_GROUPNAME_FIELD_ID = 2;
	
	
	private ContactListAdapter adapter;

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDBHelper = new DBAdapter(this);
		mDBHelper.open();
		
		//Query the database for a cursor containing all of the user's stored friends. We can set the adapter of our autoText to look at this
		//cursor to provide autocomplete
		cursor = mDBHelper.fetchAllFriends();
		startManagingCursor(cursor);

		//Construct the adapter that provides the autocompletion
		adapter = new ContactListAdapter(this, cursor);
		
		// mGroupId is a Long so that null can mean no group. onSaveInstanceState writes "_id" and
		// "name", so a restore gets both back.
		mGroupId = savedInstanceState != null ? savedInstanceState.getLong("_id")
				: null;
		mGroupName = savedInstanceState != null ? savedInstanceState.getString("name")
				: null;
		mNewGroupName = mGroupName;
		
		// With no saved state, the group comes from the launching intent's extras.
		if (mGroupId == null) {
			Bundle extras = getIntent().getExtras();
			mGroupId = extras != null ? extras.getLong("_id")
					: null;
			mGroupName = extras != null ? extras.getString("name")
					: null;
			mNewGroupName = mGroupName;
		}
		
		
		//Setup our views.
		setupViews();

		//Attach the necessary event listeners for the views
		myClickHandler();

		fillData();
		
		Intent svc = new Intent(this, ListConnectionService.class);
		bindService(svc, conn, Context.BIND_AUTO_CREATE);
		
	}

	/*
	 * This method does all of the initialization work on the views contained in the manage_group layout.
	 * For instance, it assigns the pertinent adapter to the autoTextView so that the correct autocompletion is given.
	 */
	private void setupViews(){
		setContentView(R.layout.manage_group);

		mNameText = (EditText) findViewById(R.id.groupName);
		mConfirm = (ImageButton) findViewById(R.id.confirm_BTN);
		mAddFriendToGroup = (ImageButton) findViewById(R.id.addFriendToGroup_BTN);
		
		//Initialize our editable group name.
		editName = (EditText)findViewById(R.id.groupName);
		editName.setText(mNewGroupName);

		//Initialize our autoCompleteText to look at the correct adapter and fill the autocomplete text with the user's previous input.
		autoTextView = (AutoCompleteTextView)findViewById(R.id.autoFriendGroup);
		autoTextView.setAdapter(adapter);
		autoTextView.setText(typedName);

		//The list of the friends in this group.
		listView = (ListView)findViewById(R.id.manageFriend_list);

	}

	/*
	 * Attaches the click listeners to the confirm and add friend buttons.
	 */
	public void myClickHandler(){
    	mConfirm.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			//Save everything on confirm!
    			if(saveState()){
    				finish();
    			}
    		}
    	});
    	
    	
    	mAddFriendToGroup.setOnClickListener(new View.OnClickListener(){
    		//When a user adds a friend to a group, we take the text in the autocompleteText box, 
    		//check that it's valid, add that user to the group, and finally refresh the listView so that the change actually appears.
	    	public void onClick(View v) {
	    		addFriendToGroup();
	    		//This clears the text in the autocompleteEditText so that it's ready for another friend.
	    		autoTextView.setText("");
	    	}
	    });
	}
	
	


	//If the check passes, then add this friend to the current group.
	private void addFriendToGroup(){
		
		String friendName = autoTextView.getText().toString();

		//If our text in the autocomplete isn't blank...
		if(friendName.length() != 0) {
			// The friend with this name, if there is one.
			Cursor tmpCursor = mDBHelper.fetchFriends(friendName);
			//If this person is actually our friend
			if (tmpCursor.getCount()>0) {
				//...then add that user to the group, if they're not already!
				if(mDBHelper.addFriendToGroup(tmpCursor.getLong(tmpCursor.getColumnIndex("_id")), mGroupId)==0) {						
					// A return of 0 is taken to mean the friend is already in this group.
					showDialog(DUPLICATE_FRIEND_ID);
				}
			}
			// tmpCursor is not managed by the activity, so it has to be closed here.
			tmpCursor.close();
		}
		// This runs even when the text was empty or nothing was added, once the service has
		// connected.
		if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase(); 

		//Now we should refresh the listview so that the XML displays this change
		fillData();
	}

	private void fillData() {
		// Without a group id there are no members to list, and the list keeps no adapter.
		if (mGroupId != null) {
			Cursor friendsCursor = mDBHelper.fetchAllFriendsInGroup(mGroupId);  
			startManagingCursor(friendsCursor);
				
			FriendsCursorAdapter cursorAdapter = new FriendsCursorAdapter(this, friendsCursor);
			listView = (ListView)findViewById(R.id.manageFriend_list);
			listView.setAdapter(cursorAdapter);
			listView.setVerticalScrollBarEnabled(true);
			// Lets the remove button inside each row take focus and clicks instead of the row
			// swallowing them.
			listView.setItemsCanFocus(true);
		}
	}

	
	// Updates the group name if it was changed; returns true when nothing is left to save
	private boolean saveState() {
		// Trimming makes "  Work " compare equal to "Work" and turns a whitespace-only name into
		// an empty one, which the blank check then catches.
		String groupName = mNameText.getText().toString().trim();
		boolean success = false;

		// An unchanged name needs no database work and counts as saved.
		if (groupName.equals(mGroupName)) {
			success = true;
		} else {
			
			// Save changes to names
			// Dialog for no group name
			// Dialog for duplicate group name
			mNewGroupName = groupName;

			// Field cannot be left blank
			if (mNewGroupName.length() == 0) {
				showDialog(EMPTY_GROUPNAME_FIELD_ID);
				
			} else if (!mDBHelper.verifyUniqueGroup(mNewGroupName)) {

				showDialog(NOT_UNIQUE_GROUPNAME_FIELD_ID);
			}
			else { 
				//Otherwise, update!
				if (mGroupId != null) {  //If the group exists in our database...
					// Send update to phone database
					if (mDBHelper.updateGroup(mGroupId, mNewGroupName)) {
	
						success = true;
					} 
				} 
			}
		}
		return success;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mGroupId != null) {
			outState.putLong("_id", mGroupId);
			outState.putString("name", mGroupName);
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = null;

		switch(id){

		//Alert for duplicate user being added to a relationship
		case DUPLICATE_FRIEND_ID:
			builder.setMessage("You've already added this friend")
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();		
			break;
			
		//Alert for no group name
		case EMPTY_GROUPNAME_FIELD_ID:
			builder.setMessage("Group name cannot be blank")
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();		
			break;
			
		//Alert for duplicate group name
		case NOT_UNIQUE_GROUPNAME_FIELD_ID:
			builder.setMessage("A group by that name already exists")
			.setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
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
		unbindService(conn);
		mDBHelper.close();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without calling saveState. Only the confirm button saves a rename.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			}
		}
		return false;
	}

	
	/* This class exists in order to adapt the results of the query of user's whose name matches the one
	 * input from the autoCompleteTextView
	 */
	private class ContactListAdapter extends CursorAdapter implements Filterable {
		
		public ContactListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			final TextView view = (TextView) inflater.inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
			view.setText(cursor.getString(cursor.getColumnIndex("name")));
			view.setTextColor(context.getResources().getColor(R.color.text_gray));
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
		}

		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex("name"));
		};

		/**
		 * Filters friends by a case-insensitive prefix. For example, typing "ann" binds "ANN*" to
		 * UPPER(name) GLOB ?, which matches "Anna" and "annie". A null constraint returns a null
		 * cursor.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor cursor = null;
			if (getFilterQueryProvider() != null){
				cursor = getFilterQueryProvider().runQuery(constraint);
			}
			else{
				StringBuilder buffer = null;
				String[] args = null;
				if (constraint != null) {
					buffer = new StringBuilder();
					buffer.append("UPPER(");
					buffer.append("name");
					buffer.append(") GLOB ?");
					args = new String[] {constraint.toString().toUpperCase() + "*"};			
				}
				if(constraint != null){
					cursor = mDBHelper.fetchFriends(buffer, args); 
				}
			}

			return cursor;
		}
	}
	
	
	
	/**
	 * Shows the current members of the group, each with a button that removes it from the group.
	 */
	private class FriendsCursorAdapter extends CursorAdapter { 

		public FriendsCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}


		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			return inflater.inflate(R.layout.friendgroup_row, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name")); 

			final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

			TextView nameView = (TextView) view.findViewById(R.id.group_friend_name);
			nameView.setText(name);

			// Setup up the remove friend button for the listview of friends
			ImageButton removeFriend = (ImageButton) view.findViewById(R.id.removeFriendFromGroup_BTN);
			// contactId is captured on every bind, so a recycled row's button always targets the
			// friend it currently shows.
			removeFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//Only this friend's membership in the group is marked for deletion, not the friend itself.
					mDBHelper.markFriendGroupForDeletion(contactId, mGroupId);
					//Start a database update so the change gets synced.
					if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase(); 
					//Now we should refresh the listview so that the change appears.
					fillData();
				}
			});
		}
	}
	

}
