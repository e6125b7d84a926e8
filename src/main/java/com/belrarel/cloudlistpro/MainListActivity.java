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
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.belrarel.cloudlistpro.comm.ListConnectionService;
import com.belrarel.cloudlistpro.user.SettingsEdit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import utils.AnimUtils;

public class MainListActivity extends Activity {
    private static final String TAG = "Main List";
    
    private ListConnectionService.ConnectionBinder mConnectionBinder;
    private static final int ACTIVITY_CREATE=0;
    private static final int ACTIVITY_EDIT=1;
    private static final int ACTIVITY_SETTINGS=2;
    /**
     * Groups and friends share one request code, because on return both only need the request
     * badge refreshed.
     */
    private static final int ACTIVITY_FRIENDGROUP=3;
    
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 4;
    
    private AnimatedListView mListView;
    private ListsCursorAdapter notes;
    
    private static final int MESSAGE_REQUEST = 3;
    private static final int MESSAGE_DUPLICATE_NAME = 4;
    private static final int CONFIRM_LIST_DELETE = 0;
    private static final int CONFIRM_RESET = 1;
    public static final boolean PAID = true;

    public static final int GRAY_GREEN = Color.rgb(153, 204, 153);
    public static final int DARK_GREEN = Color.rgb(6, 90, 5);
    public static final int GREEN = Color.rgb(72, 135, 58);
    public static final int GRAY_RED = Color.rgb(255, 136, 119);
    public static final int DARK_RED = Color.rgb(128, 12, 12);
    public static final int RED = Color.rgb(153, 0, 0);
    
    private DBAdapter mDBHelper;
    
    private Long mListID;
    private String mListName;
    private boolean mHidden;

    private int mTempOrderType;
    private boolean showHidden;
    
    private ProgressBar mBusy;
    private TextView updateText = null;
    private TextView timeText = null;


    private ImageButton mNew;
    private ImageButton mSync;
    private ImageButton mGroupBTN;
    private ImageButton mFriendBTN;
    
    // quick add objects
    private ImageButton mQuickAdd;
    private ImageButton mVoiceBTN;
    private EditText mSearchBox;
    private String filterText;
    private boolean showItems;
    private String KEY_FROMMAIN = "Main";
    
    private static final String version = "2.1";
    private boolean mIsRegistered = true;
    private static final int MESSAGE_SORT = 2;
    private int mOrderType;
    
    /**
     * Each label's index is the order type kept in mOrderType, passed to fetchAllLists and saved
     * as order_by. Reordering the labels changes what stored values mean.
     */
    final CharSequence[] items = { "Date created", "Name",
            "Incomplete", "Priority" };
    
    private int mSize = 0;
    private int mColor;
  
    // *************************************************
    // Activity Methods
    // *************************************************
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creating main activity");
        if (savedInstanceState != null)
        {
            // Restored before setupViews, which copies filterText into the search box that
            // fillData then reads.
            showItems = savedInstanceState.getBoolean("showItems");
            filterText = savedInstanceState.getString("filterText");
        }
        else 
        {
            showItems = false;
            filterText = "";
        }

        // The database must be open before setupViews, because setupFriendRequests inside it
        // queries friend requests.
        mDBHelper = new DBAdapter(this);
        mDBHelper.open();
        setupViews();
        // Listeners are attached after setupViews has looked up the buttons.
        myClickHandler();
        
        showHidden=false;
        Properties pList = new Properties();
        
        try {
            // A missing or unreadable user.p is only logged. pList then stays empty and every
            // setting below falls back to its default.
            FileInputStream infile = openFileInput("user.p");
            pList.load(infile);
            infile.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Only the exact value "TRUE" counts as registered. An absent key means not registered.
        mIsRegistered = pList.containsKey("registered") ? pList.get("registered").equals("TRUE") : false;
        // order_by must hold integer text. It is the index into items, 0 to 3, and defaults to 0
        // (date created).
        mOrderType = pList.containsKey("order_by") ? Integer.parseInt(pList.getProperty("order_by")) :0;
        
        Intent svc = new Intent(this, ListConnectionService.class);
        // Binding is asynchronous, so mConnectionBinder stays null until onServiceConnected runs.
        // That is why the lifecycle methods check it.
        bindService(svc, conn, BIND_AUTO_CREATE);

        fillData();
        
        // new_install records the version for which the release notes were last shown. Absent
        // means first run, and any other value, including "reset" written by reset(), means a
        // version change. In both cases the current version is stored and ReleaseNotes opens once.
        if (!pList.containsKey("new_install"))
        {
            try {
                pList.put("new_install", version);
                FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
                pList.store(outfile, "");
                outfile.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //First Run

            Intent i = new Intent(this, ReleaseNotes.class);
            startActivity(i);
        }
        else if (!pList.get("new_install").equals(version))
        {
            try {
                pList.put("new_install", version);
                FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
                pList.store(outfile, "");
                outfile.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //New version install
            Intent i = new Intent(this, ReleaseNotes.class);
            startActivity(i);
        }

    }
    
    protected void onStart()
    {
        // On the first start the service is usually not connected yet. onServiceConnected then
        // does the same setup.
        if (mConnectionBinder != null)
        {
            mConnectionBinder.setInApp(true);
            mConnectionBinder.cancelNotifications();
        }
                
        mConnReceiver = new ListConnectionReceiver();
        // Registered here and unregistered in onStop, so status broadcasts update the views only
        // while the activity is visible.
        registerReceiver(mConnReceiver, new IntentFilter("com.belrarel.cloudlistpro.DONE_UPDATE_ACTION") );

        Properties pList = new Properties();
        try {
            FileInputStream infile = openFileInput("user.p");
            pList.load(infile);
            infile.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Read on every start, as settings may have changed them while this screen was stopped.
        if (pList.containsKey("box_textcolor")) mColor = pList.get("box_textcolor").equals("WHITE") ? 0 :1;
        else mColor = 0;
        if (pList.containsKey("list_rowsize")) mSize = pList.get("list_rowsize").equals("LARGE") ? 0: 1;
        else mSize = 0;
        
        timeText.setVisibility(View.VISIBLE);
        // Shows an empty timestamp until the service has connected.
        timeText.setText(mConnectionBinder != null ? mConnectionBinder.getTimeStamp() : "");
        updateText.setText(R.string.last_updated);
        mBusy.setVisibility(View.GONE);
        
        // Unlike onCreate, this shows the not-registered text only when a stored value other than
        // "TRUE" exists. An absent key leaves the last-updated line.
        if (pList.containsKey("registered") && !pList.get("registered").equals("TRUE"))
        {
            updateText.setText(R.string.not_registered);
            timeText.setText("");
            
        }
        super.onStart();
    }
    
    
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "SERVICE CONNECTED");
            mConnectionBinder =
                (ListConnectionService.ConnectionBinder) service;
            mConnectionBinder.readProperties();
            timeText.setText(mConnectionBinder.getTimeStamp());
            mConnectionBinder.setInApp(true);
            
            // Sync starts automatically on connect only for registered users. The sync button
            // calls it regardless.
            if(mIsRegistered) mConnectionBinder.updateDatabaseNow();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            
        }
        
    };
    
    
    private void goToItemList(long rowID, String rowName, long server_id, int order_by,int hide_done) {
        Intent i = new Intent(this, ItemList.class);
        i.putExtra("_id", rowID);
        i.putExtra("name", rowName);
        i.putExtra("server_id", server_id);
        i.putExtra("order_by", order_by);
        i.putExtra("hide_done", hide_done);
        startActivity(i);
    }
    
    private void fillData() {
        Log.d(TAG, "Main: filling data");
        // The search box decides the mode: empty text lists all lists, and anything else searches
        // item names.
        filterText = mSearchBox.getText().toString().trim();
        
        Cursor notesCursor;
        if (filterText.equals(""))
        {
            Log.d(TAG, "nothing in filter");
            notesCursor = mDBHelper.fetchAllLists(showHidden, mOrderType);; 
        }
        else
        {
            Log.d(TAG, "something in filter");
            notesCursor = mDBHelper.fetchAllItemsByName(filterText);
        }
        startManagingCursor(notesCursor);
        
        notes =
            new ListsCursorAdapter(this, notesCursor);

        // Filtering swaps the cursor in place and sets showItems, which bindView uses to choose
        // between item-result rows and list rows.
        notes.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                Cursor cursor = null;
                if (constraint != null && !constraint.equals(""))
                {
                    showItems = true;
                    cursor=
                        mDBHelper.fetchAllItemsByName(constraint);
                }
                else
                {
                    showItems = false;
                    cursor =
                        mDBHelper.fetchAllLists(showHidden, mOrderType);
                }               
                return cursor;
            }
        });
        
        mSearchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the filter query through the adapter's Filter, off the
                // UI thread.
                notes.getFilter().filter(s.toString());
            }
             
         });
        
        mListView = (AnimatedListView)findViewById(R.id.list);
        mListView.setAdapter(notes);

        mListView.setVerticalScrollBarEnabled(true);
        mListView.setItemsCanFocus(true);
        mListView.setEmptyView(findViewById(R.id.list_empty));
        mBusy.setVisibility(View.INVISIBLE);
    }
    
// *************************************************
// Option Menu Items
// *************************************************
    private void launchSettings() {
        Intent i = new Intent(this, SettingsEdit.class);
        startActivityForResult(i, ACTIVITY_SETTINGS);
    }
    
    private void createList() {
        Intent i = new Intent(this, newList.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
    
    private void editList(boolean isNew) {
        Intent i = new Intent(this, ListEdit.class);
        
        if (isNew) i.putExtra("new", true);
        i.putExtra("_id", mListID);
        
        startActivityForResult(i, ACTIVITY_EDIT);
    }
    
    private void manageGroups() {
        Intent i = new Intent(this, GroupList.class);
        i.putExtra(KEY_FROMMAIN, true);
        startActivityForResult(i, ACTIVITY_FRIENDGROUP);
    }
    private void manageFriends() {
        Intent i = new Intent(this, Friend.class);
        i.putExtra(KEY_FROMMAIN, true);
        startActivityForResult(i, ACTIVITY_FRIENDGROUP);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings may change row size or text colour, which onStart has read, so the rows
        // are made anew. Returning from groups or friends refreshes the request badge.
        switch (requestCode){
        case ACTIVITY_SETTINGS:
            mListView.setAdapter(notes);
            break;
        case ACTIVITY_FRIENDGROUP:
            setupFriendRequests();
            break;
        default:
            break;
            
        }
        // A successful result rebuilds the adapter from the search box. Any other result only
        // requeries the current cursor.
        if (resultCode==RESULT_OK) 
        {
            if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) 
            {
                // Only the first, best-ranked recognition result goes into the search box. setText
                // fires the text watcher, which filters on it.
                ArrayList<String> matches = data.getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS);
                mSearchBox.setText(matches.get(0));
            }
            fillData();
        } else refreshData();
        notes.getCursor().requery();
        notes.notifyDataSetChanged();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_options_menu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.settings:
            launchSettings();
            return true;
        case R.id.sort:
            showDialog(MESSAGE_SORT);
            return true;
        case R.id.new_list:
            createList();
            return true;
        case R.id.show_hide:
            showHidden = !showHidden;
            if (showHidden) {
                item.setTitle(R.string.hide_hidden);
                item.setIcon(R.drawable.menu_show);
            }
            else {
                item.setTitle(R.string.show_hidden);
                item.setIcon(R.drawable.menu_hide);
            }
            fillData();
            return true;
        case R.id.markread:
            mDBHelper.markAllItemsRead();
            fillData();
            return true;
        case R.id.reset:
            showDialog(CONFIRM_RESET);
            return true;
        case R.id.release_notes:
            Intent i = new Intent(this, ReleaseNotes.class);
            startActivity(i);
            return true;
        }
        return false;
    }

// *************************************************
// Context Menu Items
// ************************************************* 
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        TextView nameView =
            (TextView)v.findViewById(R.id.list_title1);
        mListName = nameView.getText().toString();
        
        TextView listIDView =
            (TextView )v.findViewById(R.id.row_id);
        // Relies on bindView having written the list id into this row's hidden row_id view.
        mListID = Long.parseLong(listIDView.getText().toString());

        TextView hideView = (TextView)v.findViewById(R.id.hidden);
        mHidden = Integer.parseInt(hideView.getText().toString())==1;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.long_click_menu, menu);
        menu.setHeaderTitle(nameView.getText());
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.delete:
            showDialog(CONFIRM_LIST_DELETE);
            return true;
        case R.id.edit:
            editList(false);
            return true;
        case R.id.hide:
            // Writes the opposite of the hidden flag read from the row, so 1 becomes 0 and 0
            // becomes 1.
            mDBHelper.updateListField(mListID, "hidden", mHidden ? 0 : 1);
            refreshData();
            return true;
       default:
            return super.onContextItemSelected(item);            
        }
    }
// *************************************************
// Other methods
// ************************************************* 
    
    private void setupViews()
    {
        setContentView(R.layout.main);
        mNew = (ImageButton) findViewById(R.id.new_BTN);
        mSync = (ImageButton) findViewById(R.id.sync_BTN);
        mGroupBTN = (ImageButton) findViewById(R.id.group_BTN);
        mFriendBTN = (ImageButton) findViewById(R.id.friend_BTN);
        
        mBusy = (ProgressBar) findViewById(R.id.busy);
        mBusy.setVisibility(View.GONE);
        updateText =
            (TextView)findViewById(R.id.updated_text);
        timeText =
            (TextView)findViewById(R.id.updated_at);     
        
        AdView ad = 
            (AdView)findViewById(R.id.ad);
            ad.setVisibility(View.GONE);
        
        setupFriendRequests();

        mQuickAdd = (ImageButton) findViewById(R.id.quick_new_BTN);
        mVoiceBTN = (ImageButton) findViewById(R.id.voice_BTN);
        mSearchBox =
            (EditText) findViewById(R.id.filter_text);
        mSearchBox.setText(filterText);
    }
    
    private void setupFriendRequests()
    {
        Cursor csr = mDBHelper.fetchAllFriendRequests();
        int reqs = csr.getCount();
        csr.close();
        TextView requests =
            (TextView) findViewById(R.id.friend_requests);
        // Two pending requests, for example, show "+2". Zero hides the badge.
        if (reqs > 0)
        {
            requests.setVisibility(View.VISIBLE);
            requests.setText("+" + reqs);
        }
        else {
            requests.setVisibility(View.GONE);
        }
    }
    
    public void myClickHandler()
    {
        mNew.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    createList();
                }
            });
        mSync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mConnectionBinder == null) return;
                mConnectionBinder.updateDatabaseNow();
            }
        });
        
        mQuickAdd.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) {
                if (mConnectionBinder == null) return;
                String list =
                    mSearchBox.getText().toString().trim();
                
                // Blank or whitespace-only input does nothing.
                if (list.length()!=0)
                {
                    long id = mDBHelper.createList(list, mConnectionBinder.getUID(), mConnectionBinder.getUID());
                    // createList returns a positive row id on success and ERROR_DUPLICATE_NAME for a
                    // duplicate name. Any other result is ignored without a message.
                    if (id >0) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                              Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);

                            mConnectionBinder.startUpdateDatabase();
                            // The new list becomes the target of editList, which opens with the
                            // "new" extra.
                            mListID = id;
                            mSearchBox.setText("");
                            editList(true);
                    }
                    else if (id == DBAdapter.ERROR_DUPLICATE_NAME)
                    {
                        showDialog(MESSAGE_DUPLICATE_NAME);
                    }
                }
                }
            });
        mGroupBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                manageGroups();
            }
        });
        mFriendBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                manageFriends();
            }
        });
        // Check if any recognizer exists
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                // Without an activity that handles ACTION_RECOGNIZE_SPEECH, the voice button is
                // hidden instead of wired.
                if (activities.size() != 0) {
                    mVoiceBTN.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                                "Say an item or new list!");
                            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
                        }
                    });
                } else {
                    Log.e(TAG,"No voice recognizer!");
                    mVoiceBTN.setVisibility(View.GONE);
                }
    }
    
    
    // *************************************************
    // Dialog Methods
    // *************************************************
    @Override
    protected AlertDialog onCreateDialog(int id) {
        // The activity builds each dialog once per id and caches it, so text that changes per list
        // is set in onPrepareDialog. These ids are a separate namespace from the activity request
        // codes.
        AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);;
        
        switch(id) {
        case CONFIRM_LIST_DELETE:
            builder.setMessage("Do you wish to delete permanantly this list?")
            .setCancelable(true)
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mConnectionBinder == null) return;
                    if (mListID != null) {
                        // The list is only marked here. startUpdateDatabase carries the deletion
                        // to the server.
                        mDBHelper.markListForDeletion(mListID);
                        mConnectionBinder.startUpdateDatabase();
                        fillData();
                    }
                    else setResult(RESULT_CANCELED);
                }
            })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
           alert = builder.create();
           break;
        case CONFIRM_RESET:
        builder.setMessage("WARNING!\n\nReset will remove all data from the phone and restore the app to defaults. Any local data not synced with cloudList servers will be lost! \n\nAre you sure you want to proceed?")
            .setCancelable(true)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                   if (mConnectionBinder == null) return;
                   reset();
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
            builder.setTitle(R.string.order_by)
            .setSingleChoiceItems(items, mOrderType,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // The choice is staged here and copied to mOrderType only when OK is
                            // pressed. Cancel leaves the order unchanged.
                            mTempOrderType=item;
                        }
                    })
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // onDestroy stores the committed order in user.p as order_by.
                    mOrderType =mTempOrderType;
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
        
       
        case MESSAGE_REQUEST:
            builder.setMessage("You have a friend request!\n\nClick on the phone's Menu button -> Manage Friends -> Requests! ")
            .setCancelable(true)
            .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                    }
                });
            alert = builder.create();
            break;
        case MESSAGE_DUPLICATE_NAME:
            builder.setMessage("A list by that name already exists")
            .setCancelable(true)
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert = builder.create();
            break;
            default:
                alert= null;
        }
        return alert;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case CONFIRM_LIST_DELETE:
            ((AlertDialog) dialog).setMessage("Do you wish to delete the list \"" +
                    mListName + "\"? \n\nIf you are not the owner, you will simply be unshared from the list.");
            break;
        case MESSAGE_SORT:
            // OK without a tap keeps the current order, which is also the one shown checked.
            mTempOrderType = mOrderType;
            ((AlertDialog) dialog).getListView().setItemChecked(mOrderType, true);
            break;
        }
        super.onPrepareDialog(id, dialog);
    }
    
    // *************************************************
    // ListView Receiver
    // ************************************************* 
    
    private ListConnectionReceiver mConnReceiver;
    protected void refreshData()
    {
        notes.getCursor().requery();
        notes.notifyDataSetChanged();
        setupFriendRequests();
    }
    private class ListConnectionReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    // Codes from the service: UPDATE_START shows the spinner and connecting text,
                    // and UPDATE_SEND and UPDATE_RECEIVE show sending and receiving. UPDATE_STOP and
                    // UPDATE_ABORT return to the last-updated line, and UPDATE_FAIL shows the
                    // failure text. Other codes are ignored.
                    int action = extras.getInt("action");

                    switch(action)
                    {
                    case ListConnectionService.UPDATE_START:
                        mBusy.setVisibility(View.VISIBLE);
                        updateText.setText(R.string.connecting);
                        timeText.setVisibility(View.GONE);
                        break;
                    case ListConnectionService.UPDATE_FAIL:
                        mBusy.setVisibility(View.GONE);
                        updateText.setText(R.string.fail);
                        timeText.setVisibility(View.VISIBLE);
                        break;
                    case ListConnectionService.UPDATE_RECEIVE:
                        updateText.setText(R.string.receiving);
                        timeText.setVisibility(View.GONE);
                        break;
                    case ListConnectionService.UPDATE_SEND:
                        updateText.setText(R.string.sending);
                        timeText.setVisibility(View.GONE);
                        break;
                    case ListConnectionService.UPDATE_STOP:
                        // Rows are requeried only when the broadcast sets refresh to true.
                        if (extras.containsKey("refresh") && extras.getBoolean("refresh")) refreshData();
                        String ts = "";
                        if (extras.containsKey("timestamp")) ts = extras.getString("timestamp");
                        timeText.setVisibility(View.VISIBLE);
                        timeText.setText(ts);
                        updateText.setText(R.string.last_updated);
                        mBusy.setVisibility(View.GONE);
                        break;
                    case ListConnectionService.UPDATE_ABORT:
                        mBusy.setVisibility(View.GONE);
                        updateText.setText(R.string.last_updated);
                        timeText.setVisibility(View.VISIBLE);
                        break;
                    }
                }
        }
    }
    
    // *************************************************
    // Clean up / save data
    // *************************************************
    
    private void reset()
    {
        Properties pList = new Properties();
        try {
            // user.p is rewritten with only these two keys, so registration, sort order and
            // display settings return to their defaults. new_install "reset" makes the next launch
            // show the release notes.
            pList.put("RESET", "TRUE");
            pList.put("new_install", "reset");

            FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
            pList.store(outfile, "");
            outfile.close();
            
            mConnectionBinder.setSync(false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Finishes with RESULT_OK, the same result the back key sets.
        setResult(RESULT_OK);
        finish();
    }
    
    @Override
    protected void onStop()
    {
        // Pairs with the registration in onStart.
        unregisterReceiver(mConnReceiver);
        if (mConnectionBinder != null) mConnectionBinder.setInApp(false);
        super.onStop();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves through Home, before onPause, so the service learns early
        // that the app is in the background.
        if (mConnectionBinder != null) mConnectionBinder.setInApp(false);
        super.onUserLeaveHint();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("showItems", showItems);
        // Saved trimmed. onCreate restores it into filterText before setupViews.
        outState.putString("filterText", mSearchBox.getText().toString().trim());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Properties pList = new Properties();
        try {
            // The file is reloaded so that only order_by and last_updated change and all other
            // keys survive. If it cannot be read, nothing is written.
            FileInputStream infile = openFileInput("user.p");
            pList.load(infile);
            infile.close();
            
            pList.put("order_by", Integer.valueOf(mOrderType).toString());
            pList.put("last_updated", timeText.getText().toString());
            FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
            pList.save(outfile, "");
            outfile.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        mDBHelper.close();       
        unbindService(conn);
        Log.d(TAG, "Destroying main activity");
        super.onDestroy();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Reports a back-key exit as RESULT_OK to whatever started this activity.
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }
 
    // *************************************************
    // animated list view
    // *************************************************
    public static class AnimatedListView extends ListView
    {
        /**
         * Set by the first layout pass and never reset. newView checks it so that only the initial
         * set of rows is animated.
         */
        public boolean initialized = false;

        public AnimatedListView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        @Override
        protected void layoutChildren() {
            super.layoutChildren();
            initialized = true;
        }
    }
    
    // *************************************************
    // Custom Adapter
    // *************************************************
    
    private class ListsCursorAdapter extends CursorAdapter {

        public ListsCursorAdapter(Context context, Cursor c) {

            super(context, c);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            
            LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            // mSize is 0 when list_rowsize is "LARGE" or absent in user.p, which selects the full
            // row layout. Any other stored value gives the small layout.
            if (mSize == 0) v = inflater.inflate(R.layout.list_row, parent, false);
            else v = inflater.inflate(R.layout.list_row_small, parent, false);
            // Rows inflated before the list's first layout pass slide in from the left. Rows
            // created later while scrolling appear without animation, because initialized turns
            // true after the first layoutChildren.
            if (!mListView.initialized)
                AnimUtils.slideFromLeft(
                        ((ViewGroup)v.findViewById(R.id.list_subinfo)), context);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
                        
            TextView nameView1 =
                (TextView)view.findViewById(R.id.list_title1);
            TextView nameView2 =
                (TextView)view.findViewById(R.id.list_title2);
            TextView nameView3 =
                (TextView)view.findViewById(R.id.list_title3);
            TextView listOwner =
                (TextView)view.findViewById(R.id.list_owner);
            TextView numItemsView =
                (TextView)view.findViewById(R.id.num_items);
            final  LinearLayout listInfo =
                (LinearLayout)view.findViewById(R.id.list_info);
            
            // The owner text turns white while the row has focus and goes back to orange when
            // focus leaves.
            listInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                
                public void onFocusChange(View v, boolean hasFocus) {
                    ((TextView)v.findViewById(R.id.list_owner)).setTextColor(
                            hasFocus ? Color.WHITE :
                                (getResources().getColor(R.color.text_orange)));            
                }
            });
            
            final CheckBox hideBox =
                (CheckBox) view.findViewById(R.id.hide_BTN);
            if (showItems) {
                // The item-search cursor is read by position: column 0 is the list id, 1 the list
                // name and 5 the item name. The remaining columns are looked up by name.
                final String itemName = cursor.getString(5);
                final String listName = cursor.getString(1);
                final long listId = cursor.getLong(0);
                final long server_id = cursor.getLong(cursor.getColumnIndexOrThrow("server_clist_id"));
                final int order_by = cursor.getInt(cursor.getColumnIndexOrThrow("order_by"));
                final int hide_done = cursor.getInt(cursor.getColumnIndexOrThrow("hide_done"));

                final String q = mSearchBox.getText().toString();
                // Case-insensitive search for the typed text inside the item name. A result of -1
                // means no match, and the three name views are left as they were.
                int i = itemName.toLowerCase().indexOf(q.toLowerCase());
                
                if (i != -1)
                {
                    // Splits the name around the match into three views so the middle one can be
                    // styled. For "Green apples" and "app", i is 6, giving "Green ", "app" and
                    // "les".
                    nameView1.setText(itemName.substring(0, i) );
                    
                    nameView2.setVisibility(View.VISIBLE);
                    nameView2.setText(itemName.substring(i, q.length()+i));
                    
                    nameView3.setVisibility(View.VISIBLE);
                    nameView3.setText(itemName.substring(q.length()+i, itemName.length()));
                }
                
                listOwner.setVisibility(View.VISIBLE);
                listOwner.setText(listName);

                numItemsView.setVisibility(View.GONE);
                hideBox.setVisibility(View.GONE);
                // A recycled list row would keep its menu and the row_id of the list shown before.
                unregisterForContextMenu(listInfo);
                listInfo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Clearing the box fires the text watcher, which filters with an empty
                        // constraint. That switches the adapter back to list rows before the item
                        // list opens.
                        mSearchBox.setText("");
                        goToItemList(listId, listName, server_id, order_by, hide_done);
                    }
                });
            } 
            else {
                final long listId =
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                final String name =
                    cursor.getString(cursor.getColumnIndexOrThrow("name"));
                final long server_id =
                    cursor.getLong(cursor.getColumnIndexOrThrow("server_id"));
                final int order_by = cursor.getInt(cursor.getColumnIndexOrThrow("order_by"));
                final int hide_done = cursor.getInt(cursor.getColumnIndexOrThrow("hide_done"));
                // Each bind runs this query plus three counting queries for the list. Each
                // counting cursor is closed right after its count is read.
                int priority = mDBHelper.fetchMaxPriority(listId);
                
                Cursor itemsCsr =
                    mDBHelper.fetchAllItemsForList(listId);
                int numItems = itemsCsr.getCount();
                itemsCsr.close();
                
                Cursor doneItemsCsr =
                    mDBHelper.fetchAllDoneItemsForList(listId);
                int numDoneItems = doneItemsCsr.getCount();
                doneItemsCsr.close();
                numItemsView.setVisibility(View.VISIBLE);
                // Shows how many items are still open, and stays blank when none are, including
                // for an empty list. With 7 items and 3 done it shows "4".
                numItemsView.setText(numItems == numDoneItems? "" : Integer.valueOf(numItems - numDoneItems).toString());
                
                Cursor unreadItemsCsr =
                    mDBHelper.fetchAllUnreadItemsForList(listId);
                int numUnreadItems = unreadItemsCsr.getCount();
                unreadItemsCsr.close();
                // Lists with unread items get inverted colours: a blue row with a postit badge and
                // white owner text.
                if (numUnreadItems > 0)
                {
                    view.setBackgroundColor(getResources().getColor(R.color.divider_blue));
                    numItemsView.setBackgroundColor(getResources().getColor(R.color.postit));
                    numItemsView.setTextColor(getResources().getColor(R.color.text_gray));
                    listOwner.setTextColor(getResources().getColor(R.color.text_white));
                }
                else {
                    view.setBackgroundColor(getResources().getColor(R.color.postit));
                    numItemsView.setBackgroundColor(getResources().getColor(R.color.divider_blue));
                    // mColor is 0 when box_textcolor is "WHITE" or absent in user.p. Any other
                    // stored value gives gray badge text.
                    if (mColor == 0) numItemsView.setTextColor(Color.WHITE);
                    else numItemsView.setTextColor(getResources().getColor(R.color.text_gray));
                    listOwner.setTextColor(getResources().getColor(R.color.text_orange));
                }
                
                // Overrides the badge colour set above. It is lime green when every item of a
                // non-empty list is done, postit when there are unread items, and divider_blue
                // otherwise.
                if (numDoneItems == numItems && numItems != 0)
                {
                    numItemsView.setBackgroundColor(getResources().getColor(R.color.lime_green));
                }
                else if (numUnreadItems > 0) 
                {
                    numItemsView.setBackgroundColor(getResources().getColor(R.color.postit));
                }
                else {
                    numItemsView.setBackgroundColor(getResources().getColor(R.color.divider_blue));
                }
                
                
                
                nameView1.setText(name);
                nameView2.setVisibility(View.GONE);
                nameView3.setVisibility(View.GONE);
                
                String ownerName = mDBHelper.getOwner(listId);
                listOwner.setText(ownerName);
                // Hides the owner label for lists whose owner name is "Me".
                listOwner.setVisibility(ownerName.equals("Me") ? View.GONE : View.VISIBLE);
                
                // Hidden lists get the grayer title colour.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("hidden"))==1) nameView1.setTextColor(getResources().getColor(R.color.text_grayer));
                else nameView1.setTextColor(getResources().getColor(R.color.text_gray));
                
                listInfo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            goToItemList(listId, name, server_id, order_by, hide_done);
                        }
                    });
                
                LinearLayout priorityView =
                    (LinearLayout)view.findViewById(R.id.priority_marker);
                // Priorities 1 to 3 pick green, amber and red markers. Any other value hides the
                // marker but keeps its space in the layout.
                if (priority == 1)
                {
                    priorityView.setVisibility(View.VISIBLE);
                    priorityView.setBackgroundColor(Color.rgb(157, 215, 0));
                }
                else if (priority == 2)
                {
                    priorityView.setVisibility(View.VISIBLE);
                    priorityView.setBackgroundColor(Color.rgb(255, 192, 0));
                }
                else if (priority == 3)
                {
                    priorityView.setVisibility(View.VISIBLE);
                    priorityView.setBackgroundColor(Color.rgb(255, 67, 0));
                }
                else
                {
                    priorityView.setVisibility(View.INVISIBLE);
                }
                
                TextView listIDView =
                    (TextView )view.findViewById(R.id.row_id);
                listIDView.setText(Long.valueOf(listId).toString());
                
                // The context menu is registered only for list rows and dropped again for item
                // search results. onCreateContextMenu therefore always finds row_id and hidden
                // filled in by the lines around this one.
                registerForContextMenu(listInfo);


                final boolean hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden"))==1;
                TextView hiddenView = (TextView)view.findViewById(R.id.hidden);
                // Written as "1" or "0" because onCreateContextMenu reads it back with
                // Integer.parseInt and compares it to 1.
                hiddenView.setText(hidden ? "1" : "0");
                
                if (showHidden) {
                    hideBox.setVisibility(View.VISIBLE);
                    // Tapping the box stores the new hidden state, starts a sync and rebuilds the
                    // list.
                    hideBox.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (hideBox.isChecked())
                                mDBHelper.updateListField(listId, "hidden", 1);
                            else
                                mDBHelper.updateListField(listId, "hidden", 0);
                            if (mConnectionBinder != null) mConnectionBinder.startUpdateDatabase();
                            fillData();
                        }
                    });
                    // setChecked does not fire the click listener set above, so restoring the box
                    // state here never writes to the database. Only a user tap does.
                    hideBox.setChecked(cursor.getInt(cursor.getColumnIndexOrThrow("hidden"))==1);
                }
                else
                    hideBox.setVisibility(View.GONE);
            }
        }
    }
 
}
