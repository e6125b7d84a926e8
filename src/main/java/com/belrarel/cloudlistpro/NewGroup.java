/*
 * Collects a group name from a text field, checks it against the database through DBAdapter, and
 * either creates a new group row or renames an existing one. onCreate opens the adapter, builds
 * the views and wires the confirm button, then takes any name and _id passed in the launching
 * intent. A confirm tap runs saveState. Only when that returns true does the activity report
 * RESULT_OK, launch GroupEdit with the resulting id and name, and finish. The adapter opened in
 * onCreate is closed in onDestroy.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class NewGroup extends Activity {

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; the two values must stay
     * distinct.
     */
    static final int EMPTY_GROUPNAME_FIELD_ID = 0;
    static final int NOT_UNIQUE_GROUPNAME_FIELD_ID = 1;

    /**
     * Static, so every instance of this activity shares one adapter; each onCreate replaces it
     * with a newly opened one, and onDestroy closes whichever one is current.
     */
    private static DBAdapter mDBHelper;
    private ImageButton		mConfirm;
    private EditText        mTitleText;
    private String	        typedName;
    private String          mGroupName;
    /**
     * Boxed so that null can mean no group row exists yet; saveState then inserts a row instead of
     * updating one.
     */
    private Long            mGroupId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDBHelper = new DBAdapter(this);
    	mDBHelper.open();
        
        setupViews();
        myClickHandler();
        if (savedInstanceState != null) {
        	mGroupName = savedInstanceState.getString("name");
        } else {
        	mGroupName = null;
        }
        
        // A new instance always starts with mGroupId null, so this block always runs, and intent
        // extras replace any name restored from the saved state.
        if (mGroupId == null) {
        	Bundle extras = getIntent().getExtras();
        	
        	if (extras != null) {
        		mGroupName = extras.getString("name");
        		// getLong yields 0 when no _id extra is present, so any non-null extras bundle
        		// leaves mGroupId non-null, and saveState then takes the update path.
        		mGroupId = extras.getLong("_id");
        	} else {
        		mGroupId = null;
        		mGroupName = null;
        	}
        }
    }
    
    
    private void setupViews() {
    	this.setContentView(R.layout.new_group);
    	
    	mConfirm = (ImageButton) this.findViewById(R.id.confirm_BTN);
    	mTitleText = (EditText) this.findViewById(R.id.groupName);
    	
    	mTitleText.setText(this.typedName);
    }

    public void myClickHandler()
    {
        mConfirm.setOnClickListener
		 (
			new View.OnClickListener()
			{
				public void onClick(View v) {
					
					// On failure the activity stays open for another try. saveState has shown a
					// dialog for a blank or taken name.
					if (saveState()) {
						setResult(RESULT_OK);
						editGroup();
						finish();
					}
				}
			}
		 );
    }
    
	private void editGroup() {
    	Intent i = new Intent(this, GroupEdit.class);
    	
    	// Carries either the id from the launching intent or the row id that saveState just
    	// created.
    	i.putExtra("_id", mGroupId);
    	i.putExtra("name", mGroupName);
    	
    	startActivity(i);
    }
	
    private boolean saveState() {
    	boolean ret = true;
    	
        mGroupName = mTitleText.getText().toString().trim();
        mGroupName = mGroupName.trim();
        
        // A blank name is rejected before the uniqueness check, so the database is queried only
        // with a non-empty trimmed name; for example, "  Work " is checked as "Work".
        if (mGroupName.length() == 0) {
        	ret = false;
        	showDialog(EMPTY_GROUPNAME_FIELD_ID);
        } else if (!mDBHelper.verifyUniqueGroup(mGroupName)) {
        	ret = false;
        	showDialog(NOT_UNIQUE_GROUPNAME_FIELD_ID);
        } else {
        	// A non-positive id from createGroup counts as failure and leaves mGroupId null, so
        	// the next confirm tries the insert again.
        	if (mGroupId == null) {
        		long id = mDBHelper.createGroup(mGroupName);
        		
        		if (id > 0) {
        			mGroupId = id;
        		} else {
        			ret = false;
        		}
        		
        	} else {
        		mDBHelper.updateGroup(mGroupId, mGroupName);
        	}
        }
        
		return ret;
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
		// The name is saved only once a group id exists; onCreate reads it back, but intent extras
		// can replace it.
		if (mGroupId != null) {
			outState.putString("name", mGroupName);
		}
	}
	
    @Override
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	AlertDialog alert = null;
    	
    	// Both dialogs are non-cancelable and their OK button only dismisses them; any other id
    	// returns null.
    	switch(id) {
    		case EMPTY_GROUPNAME_FIELD_ID:
    			
    			builder.setMessage("Enter a group name")
    				   .setCancelable(false)
    				   .setNeutralButton("OK", new DialogInterface.OnClickListener() {
    					   public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                           }
                       });
    			alert = builder.create();
    			break;	
    	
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
		// Closes the adapter opened in onCreate before the activity is torn down.
		mDBHelper.close();
    	super.onDestroy();
    }
}
