/*
 * Edits one list's title and sharing. On create it opens the database, reads the list id from
 * saved state or the launch extras, fills in the title and owner, binds the connection service and
 * shows the friends already sharing the list. Owners get an editable title that is checked and
 * saved on confirm; others see the name read-only, and confirm just closes the screen. Friends and
 * groups are picked through two autocomplete fields backed by prefix name queries, and each add
 * goes through a confirmation dialog. Title saves and friend or group adds are followed by
 * startUpdateDatabase on the service binder, so the taps that lead to them return early until the
 * binder has arrived.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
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

public class ListEdit extends Activity {
	/**
	 * Opened in onCreate and closed in onDestroy; every query and update in this activity goes
	 * through it.
	 */
	private static DBAdapter mDBHelper;
    /**
     * Id of the edited list; when it is null, populateFields and the two add methods do nothing.
     */
    private Long mListId;
    /**
     * True only when the launch extras hold the key new and no id came from saved state; a
     * confirmed save then opens the item list.
     */
    private boolean mNew;
    private EditText mTitleText;
    private TextView mTitleTextView;
    private ImageButton mConfirm, mAddFriendToList, mAddGroupToList;
    private AutoCompleteTextView autoFriendView, autoGroupView;
    private TextView mOwnerText;
    static final int EMPTY_LISTNAME_FIELD_ID = 0; // id for dialog when name of list is empty
    static final int NOT_UNIQUE_LISTNAME_FIELD_ID = 1; // id for dialog when name of list is the same as another list
	static final int CONFIRM_FRIEND_ADD = 2;
	static final int CONFIRM_GROUP_ADD = 3;
	static final int CONFIRM_NEW_FRIEND = 4;
    private FriendListAdapter adapterFriends;
    private GroupListAdapter adapterGroups;
    private Cursor cursorFriends;
    private Cursor cursorGroups;
    /**
     * Set by populateFields from the owner name; decides whether confirm saves the title or just
     * closes.
     */
    private boolean isOwner;
    /**
     * User id from the service, passed to the uniqueness check in saveState; it stays zero until
     * the binder connects.
     */
    private long mUID;
    /**
     * Set by a row's add button and read by the CONFIRM_NEW_FRIEND dialog, both when it is
     * prepared and when OK is tapped.
     */
    private long mFriendId;
    private String mFriendName;
    // Set once the title is in its field, so a resume or a restore keeps an unsaved edit.
    private boolean mFilled;
    
    /**
     * Null until onServiceConnected runs; confirm and the add dialogs check it before any path
     * that calls startUpdateDatabase.
     */
    private ListConnectionService.ConnectionBinder mConnectionBinder;
	private ServiceConnection conn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keep the service binder and fetch the user id from it
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
			mUID = mConnectionBinder.getUID();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
    	
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Initialize database
    	mDBHelper = new DBAdapter(this);
    	mDBHelper.open();
    	
    	// Initialize cursor for autocomplete
    	cursorFriends = mDBHelper.fetchAllFriends();
    	// These two cursors back the autocomplete adapters built in setupViews, so they must be
    	// fetched before it runs.
    	startManagingCursor(cursorFriends);
    	cursorGroups = mDBHelper.fetchAllGroups();
    	startManagingCursor(cursorGroups);

    	// Views must exist before myClickHandler attaches listeners and before populateFields and
    	// fillData write to them.
    	setupViews();
    	myClickHandler();
    	// A saved id wins over the launch extras, and mNew is read only when no saved id was
    	// found, so after a restore it stays false.
    	mListId = (savedInstanceState != null) ? savedInstanceState.getLong("_id")
    			: null;
    	if (mListId == null){
    		Bundle extras = getIntent().getExtras();
    		mListId = (extras != null) ? extras.getLong("_id")
    				: null;
    		mNew = extras != null && extras.containsKey("new");
    	}
    	populateFields();
    	Intent shareUpdatesService = new Intent(this, ListConnectionService.class);
    	// Binding is asynchronous, so mConnectionBinder and mUID stay unset until
    	// onServiceConnected; hence the null checks on taps.
    	bindService(shareUpdatesService, conn, Context.BIND_AUTO_CREATE);
    	
    	fillData();
    }
    
    // Called in onCreate
    private void setupViews(){
    	setContentView(R.layout.edit_list);
		mTitleText = (EditText) findViewById(R.id.title);
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mConfirm = (ImageButton) findViewById(R.id.confirm_BTN);
		
		mAddFriendToList = (ImageButton) findViewById(R.id.addFriendToList_BTN);
		mAddGroupToList = (ImageButton) findViewById(R.id.addGroupToList_BTN);
		mOwnerText = (TextView) findViewById(R.id.owner_text);
		autoFriendView = (AutoCompleteTextView) findViewById(R.id.addFriendToList);
		autoGroupView = (AutoCompleteTextView) findViewById(R.id.addGroupToList);
		adapterFriends = new FriendListAdapter(this, cursorFriends);
		autoFriendView.setAdapter(adapterFriends);
		adapterGroups = new GroupListAdapter(this, cursorGroups);
		autoGroupView.setAdapter(adapterGroups);
		autoFriendView.setText(save_addFriend);
		autoGroupView.setText(save_addGroup);
    }
    
	private String save_addFriend = null;
	private String save_addGroup = null;

    /**
     * Wires the three buttons; the two add buttons only open confirmation dialogs, and the dialogs
     * do the adding.
     */
    public void myClickHandler(){
    	mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores the tap until the binder has arrived, since saveState calls it and needs
				// mUID.
				if (mConnectionBinder == null) return;
				if (isOwner){
					if (saveState()){
						setResult(RESULT_OK);
						// Only a newly created list opens its item list, which is started before
						// this activity finishes.
						if (mNew){
							goToItemList();
						}
						finish();
					}
				}
				else{
					// A non-owner cannot rename the list, so confirm closes with RESULT_OK without
					// saving.
					setResult(RESULT_OK);
					finish();
				}
			}
    	});
    	mAddFriendToList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(CONFIRM_FRIEND_ADD);
			}
		});
		
		mAddGroupToList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(CONFIRM_GROUP_ADD);
			}
		});
    }
    
    
    /**
     * Nothing is added without a list id and a non-empty name. The id added is that of the friend
     * matching the typed name.
     */
    private void addFriendToList(){
    	if (mListId != null){
    		String friendName = autoFriendView.getText().toString();
    		if (friendName.length() != 0){
    			// Looks the friend up by the typed text; if no row comes back, nothing is linked
    			// and nothing is sent to the service.
    			Cursor tempCursor = mDBHelper.fetchFriends(friendName);
    			if (tempCursor.getCount() != 0){
    				mDBHelper.addFriendToList(tempCursor.getLong(tempCursor.getColumnIndex("_id")), mListId);
    				// Needs a non-null binder, which the OK handler of CONFIRM_FRIEND_ADD checks
    				// before calling this method.
    				mConnectionBinder.startUpdateDatabase();
    			}
    			tempCursor.close();
    		}
    	}
    	// Refreshes the shared-friends list even when nothing was added.
    	fillData();
    }
    
    /**
     * Same flow as addFriendToList but for a group: the typed name is looked up with fetchGroup
     * and the matched group's id is linked to this list.
     */
    private void addGroupToList(){
    	if (mListId != null){
    		String groupName = autoGroupView.getText().toString();
    		if (groupName.length() != 0){
    			Cursor tempCursor = mDBHelper.fetchGroup(groupName);
    			if (tempCursor.getCount() != 0){
    				mDBHelper.addGroupToList(tempCursor.getLong(tempCursor.getColumnIndex("_id")), mListId);
    				mConnectionBinder.startUpdateDatabase();
    			}
    			tempCursor.close();
    		}
    	}
    	fillData();
    }
    
    /**
     * Builds a fresh adapter on a new managed cursor on every call, so each refresh requeries the
     * friends on this list. The cursor of the adapter it replaces is closed.
     */
    private void fillData() {
        // The new cursor is fetched and managed before the old one is released, so the old adapter
        // keeps its cursor until the replacement exists.
        Cursor listFriendsCursor = mDBHelper.fetchAllFriendsInList(mListId);
        startManagingCursor(listFriendsCursor);
        CursorAdapter shown = (CursorAdapter) ((ListView) findViewById(R.id.friendShare_list)).getAdapter();
        // On the first call the list has no adapter yet; on later calls the replaced cursor is
        // unmanaged and closed so refreshes do not pile up open cursors.
        if (shown != null) { stopManagingCursor(shown.getCursor()); shown.getCursor().close(); }

    	FriendsCursorAdapter listFriends =
    		new FriendsCursorAdapter(this, listFriendsCursor);
    	ListView shareFriendsListView = (ListView) findViewById(R.id.friendShare_list);
    	shareFriendsListView.setAdapter(listFriends);
    	shareFriendsListView.setVerticalScrollBarEnabled(true);
    	shareFriendsListView.setItemsCanFocus(true);
    }
    

    
    /**
     * Switches the screen between owner and viewer mode from the owner name, where the string Me
     * marks the current user; the name cursor is read and closed within this call.
     */
    private void populateFields() {
        if (mListId != null) {
        	String owner = mDBHelper.getOwner(mListId);
        	mOwnerText.setText("Owner: " + owner);
            Cursor List = mDBHelper.fetchList(mListId, false);
            startManagingCursor(List);
            if(owner.equals("Me")){
                mTitleText.setVisibility(View.VISIBLE);
            	if (!mFilled) mTitleText.setText(List.getString(
            		List.getColumnIndexOrThrow("name")));
            	mFilled = true;
            	mTitleTextView.setText("name");
            	isOwner = true;
            	mOwnerText.setVisibility(View.GONE);
            }
            else{
            	// INVISIBLE rather than GONE keeps the field's space in the layout while the name
            	// is shown in the TextView.
            	mTitleText.setVisibility(View.INVISIBLE);
            	mTitleTextView.setVisibility(View.VISIBLE);
            	mTitleTextView.setText(List.getString(List.getColumnIndexOrThrow("name")));
            	isOwner = false;
            	mOwnerText.setText("by " + owner);
            }
            stopManagingCursor(List);
            List.close();
        }

    }
    
    /**
     * Returns true only when the trimmed title is non-empty and passes verifyUniqueListWithID for
     * this list id and user id; for example '  Milk ' is saved as 'Milk'. A failed check shows a
     * dialog and leaves the stored title as it was.
     */
    private boolean saveState() {
        String title = mTitleText.getText().toString().trim();
        boolean isSaved = false;

        if (title.length() == 0){
        	showDialog(EMPTY_LISTNAME_FIELD_ID);
        }
        else if (!mDBHelper.verifyUniqueListWithID(title, mListId,mUID)){
        	showDialog(NOT_UNIQUE_LISTNAME_FIELD_ID);
        } else {
        	mDBHelper.updateListTitle(mListId, title);
        	mConnectionBinder.startUpdateDatabase();
        	isSaved = true;
        }

        return isSaved;
    }
    
    /**
     * The extras carry the list id and the same trimmed title that saveState stored.
     */
    private void goToItemList(){
    	Intent i = new Intent(this, ItemList.class);
    	i.putExtra("_id", mListId);
    	i.putExtra("name", mTitleText.getText().toString().trim());
    	startActivity(i);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs again after onCreate and after returning from another screen, so the owner is
    	// re-read each time. The editable title is filled only the first time.
    	populateFields();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; onCreate reads it back ahead of the launch extras.
        if (mListId!=null){
        	outState.putLong("_id", mListId);
        }
    }
    @Override
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog alert;
    	AlertDialog.Builder builder;
    	builder = new AlertDialog.Builder(this);
    	switch(id) {
    		case EMPTY_LISTNAME_FIELD_ID:
    			builder.setMessage("Enter a list name")
    			.setCancelable(false)
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    			});
    			alert = builder.create();
    			break;
    		case NOT_UNIQUE_LISTNAME_FIELD_ID:
    			builder.setMessage("A list by that name already exists")
    			.setCancelable(false)
    			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    			});
    			alert = builder.create();
    			break;
    		case CONFIRM_FRIEND_ADD:
    			builder.setMessage("You cannot unshare a list on the phone. Use the web app to remove a friend. Proceed?")
    				.setCancelable(false)
    				.setPositiveButton("OK", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked because the dialog can be confirmed before the binder
							// connects, and addFriendToList calls startUpdateDatabase.
							if (mConnectionBinder == null) return;
							addFriendToList();
							// Cleared only after the add, since addFriendToList reads the typed
							// name.
							autoFriendView.setText("");
							return;
						}
    				})
    				.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
				alert = builder.create();
    			break;
    		case CONFIRM_GROUP_ADD:
    			builder.setMessage("You cannot unshare a friend once you've shared a list. Proceed?")
    				.setCancelable(false)
    				.setPositiveButton("OK", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mConnectionBinder == null) return;
							addGroupToList();
							autoGroupView.setText("");
							return;
						}
    				})
    				.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
				alert = builder.create();
    			break;
    		case CONFIRM_NEW_FRIEND:
    			builder.setMessage("Do you want to add this friend to your friends list?")
    				.setCancelable(false)
    				.setPositiveButton("OK", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After the state change, fillData rebinds the rows, and the row's add
							// button is shown only while the state is NOT_A_FRIEND.
							mDBHelper.updateFriendState(mFriendId, DBAdapter.NOT_ON_SERVER);
							fillData();
						}
    				})
    				.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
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
    protected void onPrepareDialog(int id, Dialog dialog){
    	switch(id){
    		case CONFIRM_NEW_FRIEND:
    			((AlertDialog)dialog).setMessage("Do you want to add " + mFriendName + " to your friends list?");
    		default:
    			break;
    	}
    	super.onPrepareDialog(id, dialog);
    }
    
    /**
     * Feeds the friend autocomplete: each row shows the name column, and convertToString puts the
     * picked row's name into the text field.
     */
    private class FriendListAdapter extends CursorAdapter implements Filterable{

    	public FriendListAdapter(Context context, Cursor c) {
    		super(context, c);
    	}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		LayoutInflater inflater = LayoutInflater.from(context);
    		TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    		view.setText(cursor.getString(cursor.getColumnIndex("name")));
    		view.setTextColor(getResources().getColor(R.color.text_gray));
    		return view;
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
    	}
    	
    	@Override
    	public String convertToString(Cursor cursor) {
    		return cursor.getString(cursor.getColumnIndex("name"));
    	}
    	
    	/**
    	 * Called by the adapter's filter as the user types. Without a filter query provider it
    	 * matches names by prefix, ignoring case: typing 'an' gives the argument 'AN*' against
    	 * UPPER(name), so 'Anna' and 'ANDY' both match; GLOB itself is case-sensitive, hence both
    	 * sides are uppercased. A null constraint returns a null cursor.
    	 */
    	@Override
    	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    		if (getFilterQueryProvider() != null) { return getFilterQueryProvider().runQuery(constraint); }

    		StringBuilder buffer = null;
    		String[] args = null;
    		if (constraint != null) {
    			buffer = new StringBuilder();

    			buffer.append("UPPER(");
    			buffer.append("name");
    			buffer.append(") GLOB ?");
    			args = new String[] { constraint.toString().toUpperCase() + "*" };
    		}

    		Cursor cursor = null;
    		if (constraint != null) {
    			cursor = mDBHelper.fetchFriends(buffer, args);
    		}
    		return cursor;
    	}
    	
    }
    
    /**
     * Same behaviour as FriendListAdapter, for group names, filtering through fetchGroups.
     */
    private class GroupListAdapter extends CursorAdapter implements Filterable{

    	public GroupListAdapter(Context context, Cursor c) {
    		super(context, c);
    	}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		LayoutInflater inflater = LayoutInflater.from(context);
    		TextView view = (TextView) inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    		view.setText(cursor.getString(cursor.getColumnIndex("name")));
    		view.setTextColor(getResources().getColor(R.color.text_gray));
    		return view;
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("name")));
    	}
    	
    	@Override
    	public String convertToString(Cursor cursor) {
    		return cursor.getString(cursor.getColumnIndex("name"));
    	}
    	
    	@Override
    	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
    		if (getFilterQueryProvider() != null) { return getFilterQueryProvider().runQuery(constraint); }

    		StringBuilder buffer = null;
    		String[] args = null;
    		if (constraint != null) {
    			buffer = new StringBuilder();

    			buffer.append("UPPER(");
    			buffer.append("name");
    			buffer.append(") GLOB ?");
    			args = new String[] { constraint.toString().toUpperCase() + "*" };
    		}

    		Cursor cursor = null;
    		if (constraint != null) {
    			cursor = mDBHelper.fetchGroups(buffer, args);
    		}
    		return cursor;
    	}
    	
    }
    
    /**
     * Shows each friend sharing this list, with an add button only on rows whose friend state is
     * NOT_A_FRIEND.
     */
    private class FriendsCursorAdapter extends CursorAdapter {
    	
        public FriendsCursorAdapter(Context context, Cursor cursor){
            super(context, cursor);
        }
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final View view = inflater.inflate(R.layout.friendlist_row, parent, false);
    		
    		return view;
    	}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Final copies for the click listener, which runs after the cursor has moved on to
			// other rows.
			final long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			// Only NOT_A_FRIEND rows get an active add button.
			int state = cursor.getInt(cursor.getColumnIndexOrThrow("friend"));
			
			TextView friendNameTextView = (TextView) view.findViewById(R.id.list_friend_name);
			friendNameTextView.setText(name);
			ImageButton addFriendButton = (ImageButton) view.findViewById(R.id.addFriend_BTN);
			// Only contacts who are not yet friends can be added to the friends list
			if (state == DBAdapter.NOT_A_FRIEND){
				addFriendButton.setEnabled(true);
				addFriendButton.setVisibility(View.VISIBLE);
				// A new listener is set on every bind because row views are reused for other rows.
				addFriendButton.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						mFriendId = rowId;
						mFriendName = name;
						showDialog(CONFIRM_NEW_FRIEND);	
					}
				});
			}
			else{
				// Reset explicitly, since a reused view may still carry an enabled button from an
				// earlier row.
				addFriendButton.setEnabled(false);
				addFriendButton.setVisibility(View.INVISIBLE);
			}
		}

    	
    }
    
    @Override
    protected void onDestroy() {
    	// Undoes the bind and the database open done in onCreate.
    	unbindService(conn);
    	mDBHelper.close();
    	super.onDestroy();
    }
}
