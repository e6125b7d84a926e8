/*
 * Shows the items of one list in an expandable list and lets the user add, check, vote on, comment
 * on, prioritise, categorise, copy, move, delete, sort and send them. Each change is written
 * through DBAdapter, then refreshData or fillData requeries the item cursor, and
 * startUpdateDatabase is called on the bound ListConnectionService binder once the service has
 * connected. The service reports sync progress back through ListConnectionReceiver, which drives
 * the status flipper. A group row holds an item's summary and its child row holds details and
 * actions. Fields such as mItemID, mItemName and mPriority carry the tapped item from a row or
 * context menu into the dialogs that showDialog opens.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdView;
import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import utils.AnimUtils;

public class ItemList extends Activity {
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; these two
	 * are the only ones visible outside the class.
	 */
	static final int MESSAGE_DELETE_LIST = 0;
	static final int MESSAGE_DELETE_ITEM = 1;
	private static final int MESSAGE_SORT = 2;
	private static final int MESSAGE_CHECK_ALL = 3;
	private static final int MESSAGE_DUPLICATE_NAME = 4;
	private static final int MESSAGE_DELETE_DONE = 5;
	private static final int MESSAGE_COPY_ITEM = 6;
	private static final int MESSAGE_COPY_OK = 7;
	private static final int MESSAGE_SET_PRIORITY = 8;
	private static final int MESSAGE_SET_CATEGORY = 9;
	private static final int MESSAGE_MOVE_ITEM = 10;
	private static final int MESSAGE_MOVE_OK = 11;
	private static final int MESSAGE_COPY_MOVE = 12;
    /**
     * A request code for startActivityForResult, a separate id space from the dialog ids, so
     * sharing the value 4 with MESSAGE_DUPLICATE_NAME causes no clash; it only has to differ from
     * the ACTIVITY_* codes 0 to 3.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 4;
    
    private static final String TAG = "Item list ";
    
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_EDIT=1;
    private static final int ACTIVITY_EDIT_LIST=2;
    private static final int ACTIVITY_CHECK_LISTS=3;
    
    private DBAdapter mDBHelper;
    private ProgressBar mBusy;
    private TextView textView = null;
    private TextView updateText;
    private TextView timeText;
    private ExpandableListView listView;
    private InputMethodManager mInputMgr;
    private ItemsCursorTreeAdapter cursorAdapter;
    /**
     * Local _id of the shown list, taken from the launching intent in setupViews; it stays null if
     * the intent has no extras.
     */
    private Long mListID;
    private ImageButton mNew;
	private ImageButton mSync;
    private ImageButton mQuickAdd;
    private ImageButton mVoiceBTN;
    private ServiceConnection conn;
    /**
     * Stays null until onServiceConnected runs, so every use of it is guarded by a null check.
     */
    private ListConnectionService.ConnectionBinder mConnectionBinder;
    private ListConnectionReceiver mConnReceiver;
    private TextView mListPriceText;
    private AutoCompleteTextView mNewItemText;
    private ViewFlipper statusFlipper;
    private ItemNameAdapter itemNameAdapter;
    /**
     * User id read from the service binder on connect; it stays 0 until then, and item creation
     * and deletion pass this value.
     */
    private long mUID;
    /**
     * The item the next edit, delete, copy, move, priority or category action works on; row
     * listeners, bindChildView and the context menu all overwrite it before a dialog opens.
     */
    private Long mItemID;
    private Long mServerItemID;
    private int mNumComments;
    /**
     * _id of the item whose detail row last ran the slide-in animation, paired with mChildView so
     * the animation runs once per newly expanded item instead of on every rebind.
     */
    private long mFocusedID;
    private View mChildView;
    /**
     * Sort index from the items array in the low bits, plus DBAdapter.ORDER_CATEGORY_FLAG when
     * items are grouped by category.
     */
    private int mOrderType;
    /**
     * Server id of the list, or 0 when the intent has none; 0 selects the createItem overload that
     * takes no server id.
     */
    private long mServerListID;
    private int mPriority;
    /**
     * 1 hides items marked done in the unfiltered query, 0 shows them; it is saved to the list row
     * and the intent by the show_done option.
     */
    private int mHideDone;
    private float mListPrice;
	private TextView mNumShareText;
    
    /**
     * Index picked in the check-all dialog: 0 checks every item and 1 unchecks every item.
     */
    private int mCheckedOption;
	
	/**
	 * Positions match the sort indices in mOrderType, since setSingleChoiceItems reports the
	 * tapped position as the new order.
	 */
	final CharSequence[] items = {"Date created", "Name", "Priority", "Done", "Votes", "Unread"};
	final CharSequence[] check_items = {"Check All", "Uncheck All"};
	/**
	 * Positions 0 to 3 equal the stored priority values, which bindGroupView maps to marker
	 * colours for 1, 2 and 3.
	 */
	final CharSequence[] priorities = {"None", "Low", "Medium", "High"};
	/**
	 * Position 0 opens the copy dialog and 1 the move dialog.
	 */
	final CharSequence[] copy_move = {"Copy", "Move"};
	
	/**
	 * Hold the pending dialog choice until OK is pressed, so Cancel leaves mOrderType and
	 * mPriority unchanged.
	 */
	private int mTempOrderType;
	private int mTempPriority;
	/**
	 * Every list except this one, opened once in onCreate, bound to the copy and move choice
	 * dialogs, and closed in onDestroy.
	 */
	private Cursor mListsCopyCsr;
	/**
	 * _id of the chosen copy or move target; 0 means no target, and both OK handlers then do
	 * nothing.
	 */
	private long mCopyList;
	private String mListName;
	private String mItemName;
	
	
	private void expandGroup(int pos)
    {
    	listView.expandGroup(pos);
    }
	
	private void collapseGroup(int pos)
    {
    	listView.collapseGroup(pos);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the item id and name that onSaveInstanceState wrote, so a dialog shown again
        // after recreation still names the same item.
        if(savedInstanceState != null) {
        	mItemID = savedInstanceState.getLong("_id");
        	mItemName = savedInstanceState.getString("name");
        }
        
        // The database must be open before setupViews, which queries it for shares and item names.
        mDBHelper = new DBAdapter(this);
        mDBHelper.open();
        
        // Reset here before setupViews, which may replace mHideDone with the value from the intent
        // extras.
        mHideDone = 0;
        mCheckedOption = 0;
        mChildView = null;
        mListPrice = 0;
        
        setupViews();
        myClickHandler();
        
        // Needs mListID, so it must run after setupViews has read the extras.
        mListsCopyCsr = mDBHelper.fetchAllListsExcept(mListID);
        
        mInputMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Builds the adapter and the price total before the service is bound, so the list shows
        // local data at once.
        fillData();
        
        conn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) 
			{
				Log.d(TAG, "SERVICE CONNECTED");
				// From here on the guarded startUpdateDatabase calls take effect, and new items
				// and deletions use the real UID instead of 0.
				mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
				
				mUID = mConnectionBinder.getUID();
				timeText.setText(mConnectionBinder.getTimeStamp());
		        
		        // Asks the service to sync this list as soon as it connects; its progress comes
		        // back through ListConnectionReceiver.
		        mConnectionBinder.updateDatabaseForListNow(mServerListID);
				
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Service disconnected");
			}
        	
        };
        
        Intent svc = new Intent(this, ListConnectionService.class);
        // BIND_AUTO_CREATE starts the service if needed; onDestroy unbinds it with the same
        // connection object.
        bindService(svc, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
   		
		// Registered here and unregistered in onStop, so the status bar only follows sync
		// broadcasts while the activity is visible.
		mConnReceiver = new ListConnectionReceiver();
		this.registerReceiver(mConnReceiver, new IntentFilter(
				"com.belrarel.cloudlistpro.DONE_UPDATE_ACTION"));
    	// Reads the user settings saved in the private file user.p; if the file is missing or
    	// unreadable the exception is printed and pList stays empty.
    	Properties pList = new Properties();
    	
    	try{
           	FileInputStream infile = openFileInput("user.p");
       	 	pList.load(infile);
       	 	infile.close();
    	} catch (IOException e) {
   			e.printStackTrace();
   		}

    	// The not-registered text appears only when the key exists and is not "TRUE"; a missing
    	// key leaves the sync status as it is.
    	if(pList.containsKey("registered") && !pList.get("registered").equals("TRUE")) {
    		updateText.setText(R.string.not_registered);
    		timeText.setText("");
    	}
    	
    	super.onStart();
    }
    
    
    private void setupViews() {
    	setContentView(R.layout.item_list);
        // All list state comes from these extras; without them mListID stays null and the title,
        // shares and sort settings keep their defaults.
        Bundle extras = getIntent().getExtras();
        
        AdView ad = (AdView) findViewById(R.id.ad);
        ad.setVisibility(View.GONE);
        
        textView = (TextView) findViewById(R.id.title);
        mNew = (ImageButton) findViewById(R.id.new_BTN);
        mSync = (ImageButton) findViewById(R.id.sync_BTN);
        mQuickAdd = (ImageButton) findViewById(R.id.quick_new_BTN);
        mVoiceBTN = (ImageButton) findViewById(R.id.voice_BTN);
        mListPriceText = (TextView) findViewById(R.id.total_cost);
        statusFlipper = (ViewFlipper) findViewById(R.id.status_flipper);
        // Default order, used when the intent carries no extras.
        mOrderType = DBAdapter.ORDER_CREATED;
        
        if (extras != null) {
        	mListName = extras.getString("name");
        	ad.setKeywords(mListName);
        	textView.setText(mListName);
        	mListID = extras.getLong("_id");
        	// Each optional extra falls back to 0: no server id, the first sort index, and done
        	// items shown.
        	mServerListID = extras.containsKey("server_id") ? extras.getLong("server_id") : 0;
        	mOrderType = extras.containsKey("order_by") ? extras.getInt("order_by") : 0; 
        	mHideDone = extras.containsKey("hide_done") ? extras.getInt("hide_done") : 0;
        	
        	TextView title = (TextView) findViewById(R.id.title);
        	title.setOnClickListener(new View.OnClickListener() {
        		@Override
				public void onClick(View v) {
        			editList();
				}
        	});
        	
        	mNumShareText = (TextView) findViewById(R.id.num_shares);
        	Cursor sharesCsr;	
	    	// Shows the number of friends sharing the list as "xN", for example "x3" for three
	    	// rows; with none the label is hidden but keeps its space.
	    	sharesCsr = mDBHelper.fetchAllFriendsInList(mListID);
	    	if(sharesCsr.getCount() > 0) {
	    		mNumShareText.setText("x"+sharesCsr.getCount());
	    		mNumShareText.setVisibility(View.VISIBLE);
	    	} else {
	    		mNumShareText.setVisibility(View.INVISIBLE);
	    	}
	    	sharesCsr.close();
        }
        
        mBusy = (ProgressBar) findViewById(R.id.busy);
        mBusy.setVisibility(View.INVISIBLE);
        updateText = (TextView) findViewById(R.id.updated_text);
        timeText = (TextView) findViewById(R.id.updated_at);
        
        mNewItemText = (AutoCompleteTextView) findViewById(R.id.new_item_text);
        // The item-name cursor feeds the autocomplete suggestions and is managed by the activity,
        // so it follows the activity lifecycle without an explicit close.
        Cursor itemNameCsr = mDBHelper.fetchAllItemNames();
        startManagingCursor(itemNameCsr);
        itemNameAdapter = new ItemNameAdapter(this, itemNameCsr, mDBHelper);
        mNewItemText.setAdapter(itemNameAdapter);
        mNewItemText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP means one Enter press adds one item, not one for the
                // key-down and one for the key-up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            // Trimmed text only; a blank or all-space entry adds nothing but still
                            // consumes the key.
                            String item = mNewItemText.getText().toString().trim();
                    		if(item.length() != 0) {
                    			long id;
                    			
                    			if(mServerListID == 0)
                    				id = mDBHelper.createItem(item, mListID, mUID);
                    			else
                    				id = mDBHelper.createItem(item, mListID, mServerListID, mUID);
                    			
                    			// An id above 0 is taken as success: the field is cleared, the
                    			// keyboard hidden, the list requeried and a sync started; a
                    			// duplicate name shows the duplicate dialog and leaves the text in
                    			// place, and any other result does nothing.
                    			if(id > 0) {
                    				mNewItemText.setText("");
                    				mInputMgr.hideSoftInputFromWindow(mNewItemText.getWindowToken(), 0);
                    				refreshData();
                    				if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
                    			} else if (id == DBAdapter.ERROR_DUPLICATE_NAME){
                    				showDialog(ItemList.MESSAGE_DUPLICATE_NAME);
                    			}
                            }
                            // Returning true for Enter and centre keeps them from reaching the
                            // field's default handling; every other key returns false.
                            return true;
                    }
                }
                return false;
            }
        });
    
  }
    
    /**
     * Wires the buttons and the status flipper, and shows the voice button only when the device
     * can handle speech recognition.
     */
    public void myClickHandler() {
    	  
    	mNew.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view){
        		createItem();
        		
        	}
        });
    	
    	mSync.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view){
        		// Does nothing until the service has connected.
        		if (mConnectionBinder == null) return;
        		// This calls updateDatabaseNow without a list id, unlike the list-specific call
        		// made on connect.
        		mConnectionBinder.updateDatabaseNow();
        	}
        });
    	
      	mQuickAdd.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View view) {
    			// The same add path as the Enter key in setupViews, with the same success and
    			// duplicate-name handling.
    			EditText newItemText = (EditText) findViewById(R.id.new_item_text);
    			String item =  newItemText.getText().toString().trim();
        		if(item.length() != 0) {
        			long id; 
        			if(mServerListID == 0)
        				id = mDBHelper.createItem(item, mListID, mUID);
        			else
        				id = mDBHelper.createItem(item, mListID, mServerListID, mUID);
        			
        			if(id > 0) {
        				newItemText.setText("");
        				mInputMgr.hideSoftInputFromWindow(newItemText.getWindowToken(), 0);
        				refreshData();
        				if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
        			} else if (id == DBAdapter.ERROR_DUPLICATE_NAME){
        				showDialog(ItemList.MESSAGE_DUPLICATE_NAME);
        			}
        		}
    		}
    	});
    	
    	// The flipper switches between the sync status and the total cost view; each tap advances
    	// it one child.
    	statusFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
    	statusFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
    	statusFlipper.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				statusFlipper.showNext();
			}
    	});
    	  	
    	//Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        // Asks the package manager whether any installed activity handles ACTION_RECOGNIZE_SPEECH.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    
        if (activities.size() != 0) {
            mVoiceBTN.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say an item!");
                    // The recognised text comes back in onActivityResult under this request code.
                    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
                }
            });
        } else {
        	Log.e(TAG, "No voice recognizer!");
        	// Hides the button so the user cannot tap an action that has no handler.
        	mVoiceBTN.setVisibility(View.GONE);
        }
   	  }

    /**
     * Sums price times quantity over every item in the list, skipping any negative products,
     * rounds the total to two decimals and shows it in the total cost label.
     */
    private void getTotalPrice() {
    	float quantity;
    	float price;
    	mListPrice = 0;
    	float totalPrice;
    	
		Cursor priceCursor = mDBHelper.fetchAllItemsForList(mListID);
		priceCursor.moveToFirst();
		// The getCount check stops the loop at once on an empty cursor.
		while (!priceCursor.isAfterLast() && priceCursor.getCount() > 0) {
			quantity = priceCursor.getFloat(priceCursor.getColumnIndexOrThrow("quantity"));
			price = priceCursor.getFloat(priceCursor.getColumnIndexOrThrow("price"));
			totalPrice = price*quantity;
			Log.d(TAG,"Item Price: "+price+"*"+quantity+" = "+totalPrice);
			// A negative product, from a negative price or quantity, is left out of the total; a
			// zero product adds nothing.
			if(totalPrice >= 0)
				mListPrice = mListPrice + totalPrice;
			Log.d(TAG,"List Price: "+mListPrice);
			priceCursor.moveToNext();
		}
		priceCursor.close();
		// Rounds to cents: 12.345 becomes 1234.5, rounds to 1235, and the float divided by 100
		// gives 12.35.
		mListPrice = (float) Math.round(mListPrice*100)/100;
		
    	// A zero total shows "0" rather than the float text "0.0".
    	if(mListPrice <= 0)
    		mListPriceText.setText("0");
    	else
    		mListPriceText.setText(String.valueOf(mListPrice));
    	
    	Log.d(TAG,"List Price: "+mListPrice);
    }
    
    /**
     * Rebuilds the item adapter from scratch with the current order, hide-done and filter
     * settings, and recomputes the total price. It is called after sort, hide-done or priority
     * changes and on every activity result, while refreshData only requeries the existing cursor.
     */
    private void fillData()  {        

    	Cursor notesCursor;
    	getTotalPrice();
    	
    	final String filterText = mNewItemText.getText().toString();
    	// With text in the new-item field the list is narrowed to names matching it; this name
    	// query is not passed mHideDone.
    	if(mNewItemText.getText().toString().equals("")) {
    		notesCursor = mDBHelper.fetchAllItemsForList(mListID, mOrderType, mHideDone == 1);
    	} else {
    		notesCursor = mDBHelper.fetchAllItemsForListByName(mListID, mOrderType, filterText);
    	}
    	
    	// The cursor of the adapter being replaced is released, not left open until onDestroy.
    	if(cursorAdapter != null) {
    		// The old cursor is unmanaged before it is closed, so the activity does not try to
    		// requery or close it again later.
    		stopManagingCursor(cursorAdapter.getCursor());
    		cursorAdapter.getCursor().close();
    	}
        startManagingCursor(notesCursor);
        
        cursorAdapter = 
        	new ItemsCursorTreeAdapter(notesCursor, this);

        // Used by getFilter in the TextWatcher below: a non-empty constraint runs the name query,
        // and an empty one returns the normal list query.
        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {
				if(constraint != null && !constraint.equals("")) 
					return mDBHelper.fetchAllItemsForListByName(mListID, mOrderType, constraint);
				else
					return mDBHelper.fetchAllItemsForList(mListID, mOrderType, mHideDone == 1);
			}
			
		}
        
        );
        
        // Each keystroke in the new-item field filters the list. Only onTextChanged does work; the
        // other two callbacks are left empty.
        mNewItemText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				cursorAdapter.getFilter().filter(s.toString());
			}
        	
        });
        
        // The adapter is set again on every fillData call, which resets the expanded groups.
        listView=(ExpandableListView)findViewById(R.id.item_list);
    	listView.setAdapter(cursorAdapter);
    	listView.setVerticalScrollBarEnabled(true);
    	listView.setItemsCanFocus(true);
    	// The empty view is shown in place of the list whenever the adapter has no groups.
    	listView.setEmptyView(findViewById(R.id.item_list_empty));
        
    }
    
    /**
     * Opens ItemEdit with the list's local and server ids; its result triggers fillData in
     * onActivityResult.
     */
    private void createItem() {
    	
    	Intent i = new Intent(this, ItemEdit.class);
    	
        i.putExtra("clist_id", mListID);
        i.putExtra("server_clist_id", mServerListID);
    	
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    /**
     * Edits mItemID, which the last bindChildView or context menu set.
     */
    private void editItem() {
    	Intent i = new Intent(this, ItemEdit.class);
    	
    	i.putExtra("_id", mItemID);
    	i.putExtra("clist_id", mListID);
    	
    	startActivityForResult(i, ACTIVITY_EDIT);
    }
    
    /**
     * Opens ListCheckMultiSelect for the item name when the multilist_check setting is "TRUE" or
     * absent; any other stored value skips it.
     */
    private void checkOtherLists() {
    	Properties pList = new Properties();
    	
    	try{
           	FileInputStream infile = openFileInput("user.p");
       	 	pList.load(infile);
       	 	infile.close();
    	} catch (IOException e) {
   			e.printStackTrace();
   		}

    	Intent i = new Intent(this, ListCheckMultiSelect.class);
    	
        i.putExtra("name", mItemName);
        
        if(pList.containsKey("multilist_check")) {
        	if(pList.get("multilist_check").equals("TRUE")) {
        		startActivityForResult(i, ACTIVITY_CHECK_LISTS);
        	}
        } else {
        	startActivityForResult(i, ACTIVITY_CHECK_LISTS);
        }
    }
    
    /**
     * Opens ItemComments for the item chosen by a row's comment tap; the same request code as
     * editing is used, so fillData still runs on return.
     */
    private void itemComment() {
    	Intent i = new Intent(this, ItemComments.class);
    	
    	i.putExtra("name", mItemName);
    	i.putExtra("_id", mItemID);
    	i.putExtra("clist_id", mListID);
    	i.putExtra("server_id", mServerItemID);
    	i.putExtra("numnotes", mNumComments);
    	
    	startActivityForResult(i, ACTIVITY_EDIT);
    }
    
    /**
     * Opens ListEdit; on return onActivityResult reloads the title, which the list edit may have
     * renamed.
     */
    private void editList() {
    	Intent i = new Intent(this, ListEdit.class);
    	
    	i.putExtra("_id", mListID);
    	
        startActivityForResult(i, ACTIVITY_EDIT_LIST);
    }
    
    /**
     * Writes the state of every item in the list in one call, starts a sync if the service is
     * bound, then requeries.
     */
    private void checkAll(boolean check) {
    	mDBHelper.updateAllCheck(mListID, check);
    	if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
    	refreshData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Reloads the title from the database after ListEdit returns, whatever its result code.
        if(requestCode == ACTIVITY_EDIT_LIST){
        	TextView textView = null;
        	
        	textView = (TextView) findViewById(R.id.title);
        	Cursor cursor = mDBHelper.fetchList(mListID, false);
    		textView.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));
    		cursor.close();
        }
        
        // Only the first and most likely phrase is used; setting the text also runs the
        // TextWatcher, so the list is filtered by the spoken name.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Put the first recognized phrase into the new item field
            ArrayList<String> matches = intent.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            mNewItemText.setText(matches.get(0));
        }
        
        // Runs for every request code and result, so the list is rebuilt after any child activity
        // closes, even a cancelled one.
        fillData();
    }
    
    /**
     * Copies mItemID into mCopyList for the user mUID; only a duplicate-name result is treated as
     * failure, and every other value reports success.
     */
    private void copyItem() {
    	
    	// No refresh or sync follows here, since the shown list does not change.
    	long op = mDBHelper.copyItemToList(mItemID, mCopyList, mUID);
    	if(op == DBAdapter.ERROR_DUPLICATE_NAME)
    		showDialog(MESSAGE_DUPLICATE_NAME);
    	else
    		showDialog(MESSAGE_COPY_OK);
    	
    }
    
    /**
     * Like copyItem, but the item leaves this list, so a successful move requeries and starts a
     * sync before confirming.
     */
    private void moveItem() {
    	long op = mDBHelper.moveItemToList(mItemID, mCopyList, mUID);
    	if(op == DBAdapter.ERROR_DUPLICATE_NAME)
    		showDialog(MESSAGE_DUPLICATE_NAME);
    	else {
    		if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
    		refreshData();
    		showDialog(MESSAGE_MOVE_OK);
    	}
    	
    }
    
    /**
     * Builds the plain-text body used by the send option. Each item becomes one line, for example
     * "[X]\t2 kg\tApples" for a checked item with quantity 2 and unit "kg"; a quantity of 0 drops
     * the number, and unchecked items show two spaces between the brackets.
     */
    private String convertListToString() {
    	
    	String out = mListName + "\n";
    	out += "-------------------------------------\n";
    	
    	boolean checked;
    	int quantity;
    	String unit;
    	String name;
    	
		// Passing false here sends done items as well, whatever the hide-done setting is.
		Cursor itemsCsr = mDBHelper.fetchAllItemsForList(mListID, mOrderType, false);
		itemsCsr.moveToFirst();
		while (!itemsCsr.isAfterLast()) {
			checked = itemsCsr.getInt(itemsCsr.getColumnIndexOrThrow("state")) == DBAdapter.DONE;
			// Read as an integer, so a fractional quantity such as 1.5 is cut to 1 in the text.
			quantity = itemsCsr.getInt(itemsCsr.getColumnIndexOrThrow("quantity"));
			unit = itemsCsr.getString(itemsCsr.getColumnIndexOrThrow("unit"));
			name = itemsCsr.getString(itemsCsr.getColumnIndexOrThrow("name"));
			
			out += "[" + (checked ? 
						"X" : "  ") + "]\t" + 
						(quantity != 0 ? quantity + " " : "") + 
						unit + 
						"\t" + name + "\n"; 
			itemsCsr.moveToNext();
		}
		itemsCsr.close();
		
		// A fixed footer is appended after three blank lines.
		out += "\n\n\n Find out more or sign up for cloudList at http://lists.example ";
		
    	return out;
    }
    
    private String getSubjectLineString() {
    	String out = "[cloudList] I've shared the list \"" + mListName + "\" with you";
    	return out;
    }
    
    /**
     * Each group row is one item from the list cursor; its children come from getChildrenCursor
     * and show that item's details, votes and action buttons.
     */
    private class ItemsCursorTreeAdapter extends CursorTreeAdapter
    {

		public ItemsCursorTreeAdapter(Cursor cursor, Context context) {
			super(cursor, context);
		}

		@Override
		protected View newChildView(Context context, Cursor cursor,
				boolean isLastChild, ViewGroup parent) {
			// The expanded layout holds the detail and action controls that bindChildView wires.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_row_expanded, parent, false);
            
            return v;
		}

		@Override
		protected View newGroupView(Context context, Cursor cursor,
				boolean isExpanded, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_row, parent, false);
            
            return v;
		}

		/**
		 * Fills an item's detail row. It also sets mItemID to this item, so the edit button and
		 * later dialogs act on the most recently bound child, and it runs the slide-in animation
		 * only when a different item is focused.
		 */
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor,
				boolean isLastChild) {
			
			final long id = 
		         cursor.getLong(cursor.getColumnIndex("_id"));
			final long server_id = 
		         cursor.getLong(cursor.getColumnIndex("server_id"));
			final int numNotes = 
		         cursor.getInt(cursor.getColumnIndexOrThrow("numnotes"));
			final String name = 
		         cursor.getString(cursor.getColumnIndexOrThrow("name"));
			final int priority = 
			     cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
			final int voteState = 
			     cursor.getInt(cursor.getColumnIndexOrThrow("votes"));
			final int modifiedAt =
			     cursor.getInt(cursor.getColumnIndexOrThrow("modified"));
			
			// The edit button relies on this assignment; it does not capture id itself.
			mItemID = id;
			
			TextView creatorView = (TextView) view.findViewById(R.id.creator);
			creatorView.setText(mDBHelper.getItemCreator(id));
			
			TextView modifiedByView = (TextView) view.findViewById(R.id.modifier);
			modifiedByView.setText(mDBHelper.getItemModifier(id, true));
			
			TextView modifiedAtView = (TextView) view.findViewById(R.id.modified);
			modifiedAtView.setText(" " + getHumanTime(modifiedAt));
			
			CheckBox upVote = (CheckBox) view.findViewById(R.id.plus_BTN);
			final CheckBox downVote = (CheckBox) view.findViewById(R.id.minus_BTN);
			LinearLayout voteInfo = (LinearLayout) view.findViewById(R.id.vote_info);
			
			TextView numComments = (TextView) view.findViewById(R.id.num_comments);
			
			int voteDir;
			// The stored vote direction for this item: 1 up, -1 down, or 0 when no vote row
			// exists.
			Cursor voteCsr = mDBHelper.fetchVote(id, false);
			if(voteCsr.getCount() == 0) {
				voteDir = 0;
			} else {
				voteDir = voteCsr.getInt(voteCsr.getColumnIndexOrThrow("vote_dir"));
			}
            
			voteCsr.close();
			
			upVote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Up and down act as a pair: checking one stores 1 or -1 and unchecks the
					// other, and unchecking stores 0.
					if(upVote.isChecked()) {
						mDBHelper.vote(id, server_id, 1);
						downVote.setChecked(false);
					}
					else
						mDBHelper.vote(id, server_id, 0);
					
					if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
					refreshData(); 
				}
				
			});
			// Set after the listener is attached; setChecked does not fire an OnClickListener, so
			// binding does not write a vote.
			upVote.setChecked(voteDir == 1);
			
			downVote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(downVote.isChecked()) {
						mDBHelper.vote(id, server_id, -1);
						upVote.setChecked(false);
					}
					else
						mDBHelper.vote(id, server_id, 0);
					
					if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
					refreshData();
				}
				
			});
			downVote.setChecked(voteDir == -1);
			
			// The vote controls show only when the item's votes column is 1.
			if(voteState == 1) 
				voteInfo.setVisibility(View.VISIBLE);
			else
				voteInfo.setVisibility(View.GONE);
			
			ImageButton editButton = (ImageButton) view.findViewById(R.id.edit_item_BTN);
			editButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					editItem();
				}
				
			});
			
			ImageButton copyButton = (ImageButton) view.findViewById(R.id.copy_item_BTN);
			copyButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records the name for the copy and move dialog titles; mItemID already holds
					// this item from the assignment above.
					mItemName = name;
					showDialog(MESSAGE_COPY_MOVE);
				}
				
			});
			
			LinearLayout commentsButton = (LinearLayout) view.findViewById(R.id.comments_info);
			commentsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sets the extras itemComment sends; mItemID is the id bound above.
					mServerItemID = server_id;
		        	mNumComments = numNotes;
		        	mItemName = name;
		        	itemComment();
				}
				
			});
			numComments.setText(String.valueOf(numNotes));
			
			ImageButton checkButton = (ImageButton) view.findViewById(R.id.priority_BTN);
			checkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPriority = priority;
					showDialog(MESSAGE_SET_PRIORITY);
				}
				
			});
			
			// When the same item is rebound, for example after a requery, the view is reused
			// without animating again; a new item takes over mChildView and mFocusedID.
			if(mChildView == null || mFocusedID != id) {
				mChildView = view.findViewById(R.id.item_row_expanded_container);
				mChildView.setVisibility(View.VISIBLE);
				AnimUtils.runSlideAnimationOn(context, mChildView, true);
				mFocusedID = id;
			}
		}

		/**
		 * Fills an item's summary row: name with the filter text highlighted, priority marker,
		 * votes, quantity, price, unit, category or category header, checkbox and comment count.
		 * The listeners it sets expand or collapse the row, toggle done, open comments and delete.
		 */
		@Override
		protected void bindGroupView(View view, Context context,
				final Cursor cursor, boolean isExpanded) {
			// Captured now because listeners run later, when the cursor may have moved.
			final int rowPos = cursor.getPosition();
			final long server_id =
			     cursor.getLong(cursor.getColumnIndex("server_id"));
			final int unread =
			     cursor.getInt(cursor.getColumnIndexOrThrow("unread"));
			final int priority = 
			     cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
			final long id = 
		         cursor.getLong(cursor.getColumnIndex("_id"));
			final String name =
			     cursor.getString(cursor.getColumnIndexOrThrow("name"));
			float quantity =
			     cursor.getFloat(cursor.getColumnIndexOrThrow("quantity"));
			String unit =
			     cursor.getString(cursor.getColumnIndexOrThrow("unit"));
			float price =
			     cursor.getFloat(cursor.getColumnIndexOrThrow("price"));
			int state =
			     cursor.getInt(cursor.getColumnIndexOrThrow("state"));
			int numVotes =
			     cursor.getInt(cursor.getColumnIndexOrThrow("numvotes"));
			final int numNotes = 
			     cursor.getInt(cursor.getColumnIndexOrThrow("numnotes"));
			int voteState = 
			     cursor.getInt(cursor.getColumnIndexOrThrow("votes"));
			String category =
			     cursor.getString(cursor.getColumnIndexOrThrow("category"));
			
			boolean isHeader = false;
			// The ORDER_CATEGORY_FLAG bit (8) of mOrderType turns on grouping by category, and the
			// low bits index items. A row starts a new header when its category differs from the
			// previous row's. The first row gets one unless its category is empty.
			if((mOrderType & DBAdapter.ORDER_CATEGORY_FLAG) != 0) {
				// The first row has no previous row, so it gets a header whenever its category is
				// not empty.
				if(cursor.isFirst()) {
					isHeader = !category.equals("");
				} else {
					// Looks at the previous row's category, then steps back so the cursor is left
					// on the row being bound.
					cursor.moveToPrevious();
					isHeader = !cursor.getString(cursor.getColumnIndexOrThrow("category")).equals(category);
					cursor.moveToNext();
				}
			}
		
			
			TextView nameView1 = (TextView) view.findViewById(R.id.item_name1);
			TextView nameView2 = (TextView) view.findViewById(R.id.item_name2);
			TextView nameView3 = (TextView) view.findViewById(R.id.item_name3);
			RelativeLayout listSubinfo = (RelativeLayout) view.findViewById(R.id.list_subinfo);
			TextView quantityView = (TextView) view.findViewById(R.id.item_quantity);
			TextView unitView = (TextView) view.findViewById(R.id.item_unit);
			TextView priceView = (TextView) view.findViewById(R.id.item_price);
			TextView categoryView = (TextView) view.findViewById(R.id.item_category);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
			LinearLayout infoView = (LinearLayout) view.findViewById(R.id.item_info);
			LinearLayout priorityView = (LinearLayout) view.findViewById(R.id.priority_marker);
			
			// Priorities 1, 2 and 3 get green, amber and red markers; any other value hides the
			// marker and keeps its space.
			if(priority == 1) {
				priorityView.setVisibility(View.VISIBLE);
				priorityView.setBackgroundColor(Color.rgb(157, 215, 0));
			} else if(priority == 2) {
				priorityView.setVisibility(View.VISIBLE);
				priorityView.setBackgroundColor(Color.rgb(255, 192, 0));
			} else if(priority == 3) {
				priorityView.setVisibility(View.VISIBLE);
				priorityView.setBackgroundColor(Color.rgb(255, 67, 0));
			} else {
				priorityView.setVisibility(View.INVISIBLE);
			}
			
			// Splits the name around the first case-insensitive match of the field text, for
			// example "mil" in "Milk" gives "", "Mil" and "k" across the three views. With no
			// match the three views keep the text they already had.
			String q = mNewItemText.getText().toString();
			// A collapsed row stays on one line, and an expanded row may wrap.
			nameView1.setSingleLine(!isExpanded);
			nameView2.setVisibility(q.equals("") ? View.GONE : View.VISIBLE);
			nameView3.setVisibility(q.equals("") ? View.GONE : View.VISIBLE);
			
			if(!q.equals("")) {
				int i = name.toLowerCase().indexOf(q.toLowerCase());
				if(i != -1) {
					nameView1.setText(name.substring(0, i));
					nameView2.setText(name.substring(i, q.length()+i));
					nameView3.setText(name.substring(q.length()+i, name.length()));
				} 
			} else {
				nameView1.setText(name);
				nameView2.setText("");
				nameView3.setText("");
			}
			
			nameView1.setTextColor(isExpanded ? getResources().getColor(R.color.text_white) : getResources().getColor(R.color.text_gray));
			nameView3.setTextColor(isExpanded ? getResources().getColor(R.color.text_white) : getResources().getColor(R.color.text_gray));
			
			TextView voteView = (TextView) view.findViewById(R.id.num_votes);
			// Hidden when there are no votes and voting is off; otherwise a non-zero count shows
			// with a sign, for example "+3" or "-2".
			if(numVotes == 0 && voteState != 1) {
				voteView.setVisibility(View.GONE);
			} else {
				String voteString = "";
				if(numVotes != 0) {
					voteView.setVisibility(View.VISIBLE);
					voteString += (numVotes>0 ? "+" : "" ) + String.valueOf(numVotes);
				} else {
					voteView.setVisibility(View.GONE);
				}
				voteView.setText(voteString);
					
				// With voting on, the colour is green for positive, gray for zero and red for
				// negative; with voting off the gray-green or gray-red constants are used.
				if(voteState == 1) {
					voteView.setTextColor(numVotes > 0 ? getResources().getColor(R.color.forest_green) : numVotes == 0 ? Color.GRAY : getResources().getColor(R.color.title_red));
				} else {
					voteView.setTextColor(numVotes > 0 ? MainListActivity.GRAY_GREEN : MainListActivity.GRAY_RED); 
				}
			}
			
			// A quantity of 0, or 1 with no unit, is hidden as uninformative.
			if(quantity == 0) {
				quantityView.setVisibility(View.GONE);
			} else if (quantity == 1 && unit.length() == 0) {
				quantityView.setVisibility(View.GONE);
			} else {
				quantityView.setVisibility(View.VISIBLE);
				String quantString = Float.valueOf(quantity).toString();
				// Whole numbers lose the ".0" that Float.toString adds: 2.0 shows as "2", while
				// 2.5 stays "2.5".
				quantityView.setText(quantity % 1 == 0 ? quantString.substring(0, quantString.length() - 2): quantString);
			}
			
			float totalPrice = price * quantity;
			
			// Rounded to cents the same way as getTotalPrice, for example 3 × 1.333 = 3.999,
			// giving 399.9, then 400, then 4.0.
			totalPrice = (float) Math.round(totalPrice * 100) / 100;
			
			// No price is shown for a zero or negative total, and the unit gets the extra width.
			if(totalPrice <= 0) {
				priceView.setVisibility(View.GONE);
				unitView.setMaxWidth(250);
			} else {
				priceView.setVisibility(View.VISIBLE);
				String totalPriceString = Float.valueOf(totalPrice).toString();
				String s = totalPriceString;
				// When quantity and price are both whole, the total is whole, so ".0" is cut: 3 ×
				// 2 shows "$6".
				if(quantity % 1 == 0 && price % 1 == 0) 
					s = totalPriceString.substring(0, totalPriceString.length() - 2);
				
				priceView.setText("$" + s);	
				unitView.setMaxWidth(150);
			}
			
			unitView.setText(unit);
			
			TextView categoryHeaderView = (TextView) view.findViewById(R.id.category);
			// When grouping by category, the category shows only as a header on the first row of
			// each group; otherwise it shows inline in brackets on every row, with empty
			// categories as empty text.
			if((mOrderType & DBAdapter.ORDER_CATEGORY_FLAG) != 0) {
				if(isHeader) {
					categoryHeaderView.setVisibility(View.VISIBLE);
					categoryHeaderView.setText(category);
				} else {
					categoryHeaderView.setVisibility(View.GONE);
				}
				categoryView.setVisibility(View.GONE);
			} else {
				categoryHeaderView.setVisibility(View.GONE);
				categoryView.setVisibility(View.VISIBLE);
				if(category.equals("")) {
					categoryView.setText(category);
				} else {
					categoryView.setText("[" + category + "]");
				}
			}
			
			// The sub-info line collapses when it would show nothing: no header, no unit, no
			// quantity and no price.
			if(categoryHeaderView.getVisibility() == View.GONE &&
					unit.length() == 0 && 
					quantityView.getVisibility() == View.GONE && 
					priceView.getVisibility() == View.GONE) {
				listSubinfo.setVisibility(View.GONE);
			} else {
				listSubinfo.setVisibility(View.VISIBLE);
			}
			
		
			checkBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Stores DONE for checked and PENDING for unchecked, using the UID straight from
					// the service binder. Until the service has connected, the tap is undone.
					if (mConnectionBinder == null) { checkBox.setChecked(!checkBox.isChecked()); return; }
					mDBHelper.updateItemField(id, "state", checkBox.isChecked() ? DBAdapter.DONE : DBAdapter.PENDING, mConnectionBinder.getUID());
					mConnectionBinder.startUpdateDatabase();
					refreshData();
		        	// After a change, if another list holds an item with the same name, the
		        	// multi-list check screen is offered for it.
		        	Cursor listsCursor = mDBHelper.fetchAllListsContainingItem(name);
		        	if(listsCursor.getCount() > 1) {
		        		mItemName = name;
		        		checkOtherLists();
		        	}
		        	listsCursor.close();
				}
				
			});
			// As with the votes, setChecked here does not trigger the click listener above.
			checkBox.setChecked(state == DBAdapter.DONE);
			
			// The item id and priority are written to these hidden views so onCreateContextMenu
			// can read them back from the long-pressed row.
			TextView listIDView = (TextView) view.findViewById(R.id.row_id);
			listIDView.setText(Long.valueOf(id).toString());
			
			TextView priorityValueView = (TextView) view.findViewById(R.id.priority_val);
			priorityValueView.setText(Integer.valueOf(priority).toString());
			
			LinearLayout notesContainer = (LinearLayout) view.findViewById(R.id.comments_info);
        	// The comment badge shows only on collapsed rows that have comments; expanded rows
        	// show comments in the child view.
        	if(numNotes == 0 || isExpanded) {
        		notesContainer.setVisibility(View.GONE);
        	} else {
        		notesContainer.setVisibility(View.VISIBLE);
        		notesContainer.setOnClickListener(new View.OnClickListener() {

	        		@Override
					public void onClick(View v) {
						mItemID = id;
			        	mServerItemID = server_id;
			        	mNumComments = numNotes;
			        	mItemName = name;
			        	itemComment();
					}
	        		
	        	});
	            TextView numNotesView = (TextView) view.findViewById(R.id.num_comments);
	            numNotesView.setText(Integer.valueOf(numNotes).toString());
        	}
        	
        	// A long press on the info area opens the item context menu.
        	registerForContextMenu(infoView);
        	// The group count at bind time, used below to collapse every other group when this one
        	// is tapped.
        	final int numGroups = cursor.getCount();
        	
        	ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_item_BTN);
        	// An expanded row gets a white checkbox, steel background and a delete button, and a
        	// tap on it collapses it; a collapsed row shows unread rows with a blue background and
        	// a tap expands it.
        	if(isExpanded) {
				checkBox.setButtonDrawable(R.drawable.checkbox_w);
				view.findViewById(R.id.row_contents).setBackgroundColor(getResources().getColor(R.color.steel));
				infoView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The group is collapsed only when the slide-out ends, so the animation
						// plays on a visible view; mChildView is then cleared so the next
						// expansion animates again.
						Animation animation = AnimUtils.runSlideAnimationOn(context, mChildView, false);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationEnd(Animation animation) {
								mChildView.setVisibility(View.GONE);
				    			mChildView = null;
				    			collapseGroup(rowPos);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							
							}

							@Override
							public void onAnimationStart(
									Animation animation) {

							}
							
						});
					}
				});
				
		        deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The delete dialog reads the item from these fields, which
						// onPrepareDialog uses for its message.
						mItemID = id;
						mItemName = name;
						showDialog(MESSAGE_DELETE_ITEM);
					}
					    
				});
			} else {
				checkBox.setButtonDrawable(R.drawable.checkbox);
				view.findViewById(R.id.row_contents).setBackgroundColor(unread == 1 ? getResources().getColor(R.color.divider_blue) : getResources().getColor(android.R.color.transparent));
				infoView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
		    			// Expands only the tapped row and collapses every other, so at most one
		    			// item is expanded at a time.
		    			for(int i = 0; i < numGroups; i++) {
		    				if(i == rowPos) {
		    					expandGroup(rowPos);
		    				} else {
		    					collapseGroup(i);
		    				}
		    			}
		    			
		    			//Mark as read
		    			if(unread == 1)
		    				mDBHelper.markItemRead(id);
		    			
		    			refreshData();
					}
				});
				deleteButton.setVisibility(View.GONE);
			}
		}
    	
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Each group's child cursor is fetchItem for the same _id, so the child rows describe
			// the same item as their group.
			final long id = 
		         groupCursor.getLong(groupCursor.getColumnIndex("_id"));
			
			Cursor c = mDBHelper.fetchItem(id, false);
    		
    		return c;
		}
    	
    }

    /**
     * Copies the long-pressed row's name, id and priority out of its views into mItemName, mItemID
     * and mPriority, which the context menu's dialogs then use.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    
    	TextView nameView = (TextView) v.findViewById(R.id.item_name1);
    	mItemName = nameView.getText().toString();
    	TextView itemIDView = (TextView) v.findViewById(R.id.row_id);
    	// Parses the hidden row_id that bindGroupView filled from the item's _id.
    	mItemID = Long.parseLong(itemIDView.getText().toString());
    	
    	TextView priorityView = (TextView) v.findViewById(R.id.priority_val);
    	mPriority = Integer.parseInt(priorityView.getText().toString());
    	
    	MenuInflater mi = getMenuInflater();
    	
    	mi.inflate(R.menu.item_long_click_menu, menu);
    	menu.setHeaderTitle(nameView.getText());
    }
    
    /**
     * Routes each context menu choice to an edit or a dialog for the item chosen in
     * onCreateContextMenu; unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean rv;
    	switch(item.getItemId()) {
    	case R.id.edit:
    		editItem();
    		rv = true;
    		break;
    	case R.id.priority:
    		showDialog(MESSAGE_SET_PRIORITY);
    		rv = true;
    		break;
    	case R.id.delete:
    		showDialog(MESSAGE_DELETE_ITEM);
    		rv = true;
    		break;
    	case R.id.copy:
    		showDialog(MESSAGE_COPY_ITEM);
    		rv = true;
    		break;
    	case R.id.move:
    		showDialog(MESSAGE_MOVE_ITEM);
    		rv = true;
    		break;
    	case R.id.category:
    		showDialog(MESSAGE_SET_CATEGORY);
    		rv = true;
    		break;
    	default:
    		rv = super.onContextItemSelected(item);
    		break;
    	}
    	
    	return rv;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.item_list_options_menu, menu);

        MenuItem hideDoneMenu = menu.findItem(R.id.show_done);
        // The title reflects what the option will do: while done items are shown (0) it offers to
        // hide them.
        hideDoneMenu.setTitle(mHideDone == 0 ? R.string.hide_done : R.string.show_done);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu ids not handled here return false.
    	boolean rv = false;
    	switch(item.getItemId()) {
    	case R.id.new_item:
            createItem();
        	rv = true;
        	break;
        case R.id.share:
            editList();
            rv = true;
            break;
        case R.id.delete:
            showDialog(MESSAGE_DELETE_LIST);
            rv = true;
            break;
        case R.id.total_cost:
			// Child 1 of the status flipper is the total cost view.
			statusFlipper.setDisplayedChild(1);
			Context context = getApplicationContext();
			CharSequence text = "For future reference, click on the status bar to see the total cost.";
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
			rv = true;
			break;
    	case R.id.show_done:
    		// Toggles between hiding and showing done items, updates the menu entry to offer the
    		// opposite next, and rebuilds the list.
    		if(mHideDone == 0) {
    			mHideDone = 1;
    			item.setTitle(R.string.show_done);
    			item.setIcon(R.drawable.menu_hide);
    		} else {
    			mHideDone = 0;
    			item.setTitle(R.string.hide_done);
    			item.setIcon(R.drawable.menu_show);
    		}
    		
    		fillData();
        	
        	// Saved on the list row and in this activity's intent, which setupViews reads, so the
        	// choice holds if the activity is created again.
        	mDBHelper.updateListField(mListID, "hide_done", mHideDone);
        	getIntent().putExtra("hide_done", mHideDone);
        	rv = true;
        	break;
        case R.id.sort:
        	showDialog(MESSAGE_SORT);
        	rv = true;
        	break;
        case R.id.check_all:
        	showDialog(MESSAGE_CHECK_ALL);
        	rv = true;
        	break;
        case R.id.delete_done:
        	showDialog(MESSAGE_DELETE_DONE);
        	rv = true;
        	break;
        case R.id.send:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The subject and body come from getSubjectLineString and convertListToString; the
			// chooser lets the user pick the sending app.
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getSubjectLineString());
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					convertListToString());
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		    rv = true;
            break;
        }
    	
    	return rv;
    }
    
   /**
    * Dialogs are created once per id and reused, so this refreshes the parts that depend on the
    * current item each time one is shown.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
	   
	   switch(id) {
		   case MESSAGE_DELETE_ITEM:
			   ((AlertDialog) dialog).setMessage("Do you wish to delete the item \""+mItemName+"\"?");
			   break;
		   case MESSAGE_COPY_ITEM:
			   ((AlertDialog) dialog).setTitle("Copy \"" + mItemName + "\" to:");
			   // Picks up the target left checked from an earlier showing, or 0, so OK without a
			   // new choice matches what the dialog displays.
			   mCopyList = checkedCopyList((AlertDialog) dialog);
			   break;
		   case MESSAGE_SET_PRIORITY:
			   ((AlertDialog) dialog).getListView().setItemChecked(mPriority, true);
			   mTempPriority = mPriority;
			   break;
		   case MESSAGE_MOVE_ITEM:
			   ((AlertDialog) dialog).setTitle("Move \"" + mItemName + "\" to:");
			   mCopyList = checkedCopyList((AlertDialog) dialog);
			   break;
		   case MESSAGE_SET_CATEGORY:
			   AutoCompleteTextView catText = (AutoCompleteTextView) dialog.findViewById(R.id.item_category);
			   // Clears the text left from the last use of this reused dialog.
			   catText.setText("");
			   break;
	   }
    
    	super.onPrepareDialog(id, dialog);
    }
    
    /**
     * Builds each dialog the first time its id is shown. Confirming handlers write through
     * DBAdapter, start a sync when the service is bound, then requery or rebuild the list.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	AlertDialog alert;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	switch(id) {
    	case MESSAGE_DELETE_LIST:
    	    builder.setMessage("Do you wish to delete this list?")
    	           .setCancelable(true)
    	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    // Without a list id nothing is written and the activity stays open.
    	                    if(mListID != null) {

    	                    	// Sets the list's state to DELETED rather than removing the row,
    	                    	// starts the service update, then finishes with RESULT_OK.
    	                    	mDBHelper.updateListField(mListID, "state", DBAdapter.DELETED);
    	                    	
    	                    	if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
    	                    	
    	                    	setResult(RESULT_OK);
    	                    	
    	                    	finish();
    	                    } else {
    	                    	setResult(RESULT_CANCELED);
    	                    }
    	               }
    	           })
    	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	               }
    	           });

    	    alert = builder.create();
    		break;
    	case MESSAGE_DELETE_ITEM:
    		// This message is replaced by onPrepareDialog before every showing, since it is built
    		// only once.
    		builder.setMessage("Do you wish to delete the item "+mItemName+"?")
	           .setCancelable(true)
	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Marks mItemID for deletion using mUID, then starts a sync and requeries.
	            	   mDBHelper.markItemForDeletion(mItemID, mUID);
	            	   if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
	            	   refreshData();
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });

    		alert = builder.create();
    		break;  
    		
    	case MESSAGE_SORT:
    		
    		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    		// The custom view holds the group-by-category checkbox under the sort choices.
    		final View layout = inflater.inflate(R.layout.list_sort, (ViewGroup) findViewById(R.id.layout_root));
    		
    		final CheckBox categoryBox = (CheckBox) layout.findViewById(R.id.cat_checkbox);
	   		// Set from mOrderType only when the dialog is first created; the dialog is then
	   		// reused.
	   		categoryBox.setChecked((mOrderType & DBAdapter.ORDER_CATEGORY_FLAG) != 0);
	   		// The shown sort without the grouping bit; OK keeps it when no other is tapped.
	   		mTempOrderType = mOrderType & ~DBAdapter.ORDER_CATEGORY_FLAG;
	   		
	   		builder.setTitle(R.string.order_by)
    		    .setView(layout)
    			.setSingleChoiceItems(items, mTempOrderType, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int item) {
    		        	   mTempOrderType = item;
    		           }
    			})
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    				 public void onClick(DialogInterface dialog, int id) {
    					 	// Keeps the chosen sort index in the low bits and adds
    					 	// ORDER_CATEGORY_FLAG (8) for category grouping. For example,
    					 	// "Priority" (2) with the box checked stores 10.
    					 	mOrderType = (mTempOrderType | (categoryBox.isChecked() ? DBAdapter.ORDER_CATEGORY_FLAG : 0));
    	                    mDBHelper.updateListField(mListID, "order_by", mOrderType);
    	                    getIntent().putExtra("order_by", mOrderType);
    	                    // Rebuilds the list with the new order; the value was also saved to
    	                    // the list row and to the intent extras that setupViews reads.
    	                    fillData();
    	                }
    	            })
    	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	               }
    	           });
    		return builder.create();
    	case MESSAGE_CHECK_ALL:
 		   
 		   builder.setTitle("Check / Uncheck All")
 		   .setSingleChoiceItems(check_items, 0, new DialogInterface.OnClickListener() {
 		           public void onClick(DialogInterface dialog, int item) {
 		        	   mCheckedOption = item;
 		           }
 			})
 			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 				 public void onClick(DialogInterface dialog, int id) {
 					 // Option 0 checks every item and option 1 unchecks every item.
 					 checkAll(mCheckedOption == 0);
 	                }
 	            })
 	        	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
 	        		public void onClick(DialogInterface dialog, int id) {
 	                    dialog.cancel();
 	               }
 	           });
 		   return builder.create();
    	
    	case MESSAGE_DUPLICATE_NAME:
    		// Not cancelable, so it can only be closed with its OK button.
    		builder.setMessage("There is already an item with the same name")
 	           .setCancelable(false)
 	           .setNeutralButton("OK", new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	                    dialog.cancel();
 	               }
 	           });
    		
    		alert = builder.create();
    		break;
    	case MESSAGE_DELETE_DONE:
    		builder.setMessage("Do you wish to delete all checked items? There is no undo!")
    			           .setCancelable(true)
    			           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			               public void onClick(DialogInterface dialog, int id) {
    			            	   // Marks every done item in the list for deletion, then syncs
    			            	   // and requeries.
    			            	   mDBHelper.markAllDoneItemsForDeletion(mListID, mUID);
    			            	   if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
    			            	   refreshData();
    			               }
    			           })
    			           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			               public void onClick(DialogInterface dialog, int id) {
    			                    dialog.cancel();
    			               }
    			           });
    		alert = builder.create();
			break;
    	case MESSAGE_COPY_MOVE:
    		
    		builder.setTitle("Copy or Move To")
				.setItems(copy_move, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch(item) {
						case 0:
							showDialog(MESSAGE_COPY_ITEM);
							break;
						case 1:
							showDialog(MESSAGE_MOVE_ITEM);
							break;
						}
					}
				});
    		
    		alert = builder.create();
			break;
    		
    	case MESSAGE_COPY_ITEM:
    		
    		builder.setTitle("Copy \"" + mItemName + "\" to: ")
			.setSingleChoiceItems(mListsCopyCsr, -1, "name", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,	int item) {
					// Maps the tapped position to that list's _id.
					mListsCopyCsr.moveToPosition(item);
					mCopyList = mListsCopyCsr.getLong(mListsCopyCsr.getColumnIndexOrThrow("_id"));
				}
			})
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	 				 public void onClick(DialogInterface dialog, int id) {
	 					if(mCopyList != 0)
	 						copyItem();
	 	                }
	 	            })
	 	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	 	        	public void onClick(DialogInterface dialog, int id) {
	 	                    dialog.cancel();
	 	               }
	 	           });
    		return builder.create();
    	
    	case MESSAGE_COPY_OK:
    	case MESSAGE_MOVE_OK:
    		// Copy and move share one builder; the id picks the message.
    		builder.setMessage(id == MESSAGE_COPY_OK ? "Copy successful!" : "Move successful!")
 	           .setCancelable(false)
 	           .setNeutralButton("OK", new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	                    dialog.cancel();
 	               }
 	           });
    		
    		alert = builder.create();
    		break;
    		
    	case MESSAGE_MOVE_ITEM:
    		
    		builder.setTitle("Move \"" + mItemName + "\" to: ")
			.setSingleChoiceItems(mListsCopyCsr, -1, "name", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,	int item) {
					mListsCopyCsr.moveToPosition(item);
					mCopyList = mListsCopyCsr.getLong(mListsCopyCsr.getColumnIndexOrThrow("_id"));
				}
			})
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	 				 public void onClick(DialogInterface dialog, int id) {
	 					if(mCopyList != 0)
	 						moveItem();
	 	                }
	 	            })
	 	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	 	        	public void onClick(DialogInterface dialog, int id) {
	 	                    dialog.cancel();
	 	               }
	 	           });
    	return builder.create();
    	
    	case MESSAGE_SET_PRIORITY:
    		
    		builder.setTitle("Set Priority")
    		.setSingleChoiceItems(priorities, mPriority, new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int item) {
    		        	   mTempPriority = item;
    		           }
    			})
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    				 public void onClick(DialogInterface dialog, int id) {
    					    mPriority = mTempPriority;
    	                    // The item's priority is written without a sync call; fillData then
    	                    // rebuilds the list to show the new marker.
    	                    mDBHelper.updateItemField(mItemID, "priority", mPriority, -1);
    	                    fillData();
    	                }
    	            })
    	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	               }
    	           });
    		
    		alert = builder.create();
    		break;
    		
    	case MESSAGE_SET_CATEGORY:
    		// A plain Dialog with its own layout, so its buttons are wired by hand and it is
    		// returned directly.
    		final Dialog dialog = new Dialog(this);
    		
    		dialog.setContentView(R.layout.category_pop_up);
    	    dialog.setTitle("Set Category");
    	    
    		final AutoCompleteTextView catText = (AutoCompleteTextView) dialog.findViewById(R.id.item_category);
    		Button cancel = (Button) dialog.findViewById(R.id.cancel_BTN);
    		cancel.setOnClickListener(new View.OnClickListener() {
    			
    	         @Override
    	         public void onClick(View v) {
    	        	 dialog.cancel();
    	         }
    	     });
    		final Button save = (Button) dialog.findViewById(R.id.confirm_BTN);
    		save.setOnClickListener(new View.OnClickListener() {
    			
   	         @Override
   	         public void onClick(View v) {
   	        	// Stores whatever text is in the field, an empty string included, then closes and
   	        	// requeries.
   	        	mDBHelper.updateItemCategory(mItemID, catText.getText().toString());
   	        	dialog.cancel();
   	        	refreshData();
   	         }
   	     });
    		
    		// Suggests existing categories in the field; the cursor is managed by the activity.
    		Cursor csr = mDBHelper.fetchAllCategories();
    		startManagingCursor(csr);
    		catText.setAdapter(new CategoryAdapter(this, csr, mDBHelper));
    		
    		return dialog;
    		
    	default:
    		alert = null;
    		break;

    	}

    	return alert;
    }
    
    /**
     * The _id of the target list that the copy or move dialog shows as checked, or 0 while none is.
     */
    private long checkedCopyList(AlertDialog dialog) {
    	// No checked row, or a position the cursor cannot reach, yields 0, the no-target value.
    	int pos = dialog.getListView().getCheckedItemPosition();
    	if(pos < 0 || !mListsCopyCsr.moveToPosition(pos))
    		return 0;
    	return mListsCopyCsr.getLong(mListsCopyCsr.getColumnIndexOrThrow("_id"));
    }
    
    /**
     * Requeries the current adapter cursor without rebuilding the adapter, so expanded groups stay
     * as they are, then recomputes the total price.
     */
    protected void refreshData() {
		cursorAdapter.getCursor().requery();
		cursorAdapter.notifyDataSetChanged();
		
		getTotalPrice();
	}
	
	@Override
    public void finish() {
		// Marks all items read before the activity closes, whichever path reaches finish.
		mDBHelper.markAllItemsReadForList(mListID);
    	super.finish();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Null fields are saved as "" and 0, and onCreate restores them.
        outState.putString("name", mItemName == null ? "" : mItemName);
        outState.putLong("_id", mItemID == null ? 0 : mItemID);
        
    	super.onSaveInstanceState(outState);
    }
   
    @Override
    protected void onStop() {
    	// Pairs with the registration in onStart.
    	unregisterReceiver(mConnReceiver);
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	// Releases the copy cursor, the database and the service binding that onCreate set up.
    	mListsCopyCsr.close();
    	mDBHelper.close();
    	unbindService(conn);
    	super.onDestroy();
    }
    
    /**
     * Turns a time in seconds since the epoch into a rough age: under 60 seconds gives " just now
     * ", otherwise whole minutes, hours, days, 30-day months or 365-day years followed by "ago".
     * For example a delta of 7200 seconds gives "2 hours ago", and 3600 gives "1 hour ago".
     */
    private String getHumanTime(int updatedAt) {
     	String updated = "";
     	Date updatedDate = new Date(((long) updatedAt) * 1000);
     	Date currentDate = new Date();
     	
     	// Milliseconds converted to whole seconds; a time in the future gives a negative delta,
     	// which falls in the first branch.
     	long delta = (currentDate.getTime() - updatedDate.getTime()) / 1000;
     	
     	if(delta < 60) { //If the difference is less than a minute
     		updated += " just now ";
     	} else {
     		if(delta < 3600) { // If the difference is less than an hour
     			updated += (delta/60) + ((delta/60) == 1 ? " minute " : " minutes ");
     		} else if(delta < 86400) { // If the difference is less than a day
     			updated += (delta/3600) + ((delta/3600) == 1 ? " hour " : " hours ");
     		} else if(delta < 2592000) { // If the difference is less than a month
     			updated += (delta/86400) + ((delta/86400) == 1 ? " day " : " days ");
     		} else if(delta < 31536000) { // If the difference is less than a year
     			updated += (delta/2592000) + ((delta/2592000) == 1 ? " month " : " months ");
     		} else { // Anything greater than a year
     			updated += (delta/31536000) + ((delta/31536000) == 1 ? " year " : " years ");
     		}
     		updated += "ago";
     	}
    	return updated;
    }
    
    /**
     * Receives the service's DONE_UPDATE_ACTION broadcasts while registered between onStart and
     * onStop, and mirrors each sync stage in the spinner and status texts.
     */
    private class ListConnectionReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		 
    	   Bundle extras = intent.getExtras();
    	   
    	   if(extras != null) {
    		   // A missing action reads as 0; whatever the value, the flipper first returns to the
    		   // status child.
    		   int action = extras.getInt("action");
    		   
    		   statusFlipper.setDisplayedChild(0);
    		   
    		   // Start: connecting, with the spinner on. Stop: done, refresh if asked and show the
    		   // timestamp. Abort: done without a new timestamp. Send: sending. Receive:
    		   // receiving. Any other value only resets the flipper.
    		   switch(action) {
    		   case ListConnectionService.UPDATE_START: 
    			   mBusy.setVisibility(View.VISIBLE);
    			   updateText.setText(R.string.connecting);
    			   timeText.setText("");
    			   break;
    		   case ListConnectionService.UPDATE_STOP: 
    			   // The list is requeried only when the service says data changed.
    			   if(extras.containsKey("refresh") && extras.getBoolean("refresh")) {
            		   refreshData();
            	   }
            	   
            	   String ts = "";
            	   // Without a timestamp the time text is cleared.
            	   if(extras.containsKey("timestamp")) {
            		   ts = extras.getString("timestamp");
            	   }
            	   
            	   timeText.setText(ts);
            	   
    			   updateText.setText(R.string.last_updated);
    	           mBusy.setVisibility(View.INVISIBLE);
    	           break;
    		   case ListConnectionService.UPDATE_ABORT: 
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
    		   }
    	   }
    	}
    }
}
