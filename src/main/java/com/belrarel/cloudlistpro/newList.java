/*
 * Creates or renames a list from a typed title, then opens either the list editor or the item
 * list. onCreate opens the database adapter, reads a registered flag from the app-private
 * properties file user.p, restores any typed text, builds the views and binds
 * ListConnectionService. On confirm, saveState checks the title and inserts the list, passing the
 * service's UID as both UID arguments, or updates the title of an existing list. It then asks the
 * service to start a database update. On success the flag selects ListEdit or ItemList before the
 * activity finishes.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class newList extends Activity {

    static final int EMPTY_LISTNAME_FIELD_ID = 0;
    static final int NOT_UNIQUE_LISTNAME_FIELD_ID = 1;

    /**
     * Static, so every instance shares one adapter; each onCreate replaces it, and onDestroy
     * closes whichever one is current.
     */
    private static DBAdapter mDBHelper;
    private ImageButton		mConfirm;
    private EditText        mTitleText;
    private String	        typedName;
    /**
     * Null until saveState inserts a row; later confirms in the same instance update that row's
     * title instead of inserting again.
     */
    private Long            mListId;
    private ListConnectionService.ConnectionBinder mConnectionBinder;
    /**
     * True only when user.p holds a registered property equal to TRUE; a missing file or missing
     * key leaves it false.
     */
    private boolean mRegistered;
	
    private ServiceConnection conn = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			mConnectionBinder = (ListConnectionService.ConnectionBinder)service;
			
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        mDBHelper = new DBAdapter(this);
    	mDBHelper.open();
    	
    	Properties pList = new Properties();
        
        try {
        	// A missing file throws FileNotFoundException, which is caught below, so mRegistered
        	// keeps its default of false.
        	FileInputStream infile = this.openFileInput("user.p");
        	pList.load(infile);
        	if (pList.containsKey("registered")) {
        		// equals is case-sensitive, so a value such as "true" does not count as
        		// registered.
        		mRegistered = pList.getProperty("registered").equals("TRUE");
        	} else {
        		mRegistered = false;
        	}
        	
        	infile.close();
        	
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        
        // Restores the text saved by onSaveInstanceState so that setupViews can put it back into
        // the field.
        if (savedInstanceState != null) {
        	typedName = savedInstanceState.getString("name");
        } else {
        	typedName = null;
        }
        
        setupViews();
        myClickHandler();
        
		Intent svc = new Intent(this, ListConnectionService.class);
        
        bindService(svc, conn, Activity.BIND_AUTO_CREATE);
    }
    
    private void setupViews() {
    	this.setContentView(R.layout.new_list);
    	
    	mConfirm = (ImageButton) this.findViewById(R.id.confirm_BTN);
    	mTitleText = (EditText) this.findViewById(R.id.newList_title);
    	
    	mTitleText.setText(this.typedName);
    }

    public void myClickHandler()
    {
        mConfirm.setOnClickListener
		 (
			new View.OnClickListener()
			{
				public void onClick(View v) {
					
					// Navigation happens only after a successful save; a failed save has already
					// shown its dialog and keeps this screen open.
					if (saveState()) {
						
						if (mRegistered) {
							editList();
						} else {
							showList();
						}
						
						// The result is set before finish so that the caller receives RESULT_OK.
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		 );
    }
    
	private boolean saveState() {
    	boolean ret = true;
    	
        String title = mTitleText.getText().toString().trim();
        
        // The title is trimmed first, so a title made only of spaces counts as empty.
        if (title.length() == 0) {
        	ret = false;
        	showDialog(EMPTY_LISTNAME_FIELD_ID);
        } else {
        	if (mListId == null) {
        		// mConnectionBinder must already be bound here, because getUID is called on it
        		// twice.
        		long id = mDBHelper.createList(title, mConnectionBinder.getUID(), mConnectionBinder.getUID());
        		
        		if (id > 0) {
        			mListId = id;
        		} else if (id == DBAdapter.ERROR_DUPLICATE_NAME) {
        			ret = false;
        			showDialog(NOT_UNIQUE_LISTNAME_FIELD_ID);
        			return ret;
        		}
        		
        	} else {
        		mDBHelper.updateListTitle(mListId, title);
        	}
        	
        	// Runs on both the insert path and the rename path.
        	mConnectionBinder.startUpdateDatabase();
        	
        }
        
		return ret;
    }

	private void editList() {
    	Intent i = new Intent(this, ListEdit.class);
    	
    	i.putExtra("_id", mListId);
    	// Marks the list as new for ListEdit.
    	i.putExtra("new", true);
    	
    	startActivity(i);
    }
    
    private void showList() {
    	Intent i = new Intent(this, ItemList.class);
    	
    	i.putExtra("_id", mListId);
    	// Passes the untrimmed field text, which can differ from the stored trimmed title by
    	// surrounding spaces.
    	i.putExtra("name", mTitleText.getText().toString());
    	
    	startActivity(i);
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
		// Saves the raw field text so that a recreated instance shows what was typed.
		outState.putString("name", mTitleText.getText().toString());
	}
	
	@Override
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	AlertDialog alert = null;
    	
    	// The empty-name dialog cannot be cancelled, while the duplicate-name dialog can be
    	// dismissed with Back; both only dismiss on OK.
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
    				   .setCancelable(true)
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
        // Releases the binding made in onCreate before the adapter is closed.
        unbindService(conn);
        
		mDBHelper.close();
    	super.onDestroy();
    }
}
