/*
 * Lets the user pick one of a contact's email addresses and sends an invite to it through the
 * bound ListConnectionService. onCreate opens the database adapter, fills a spinner from the
 * contacts provider with the email entries of the person whose id arrives in the intent, and binds
 * the service. A send tap starts a background thread that calls the binder. The thread reports
 * back through a Handler that dismisses the progress dialog and shows a result dialog. After a
 * successful send, confirming that dialog deletes the contact-friend row named by the intent's _id
 * and closes the activity.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Contacts;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

public class SendInvite extends Activity {
    private DBAdapter mDBHelper;
    private ImageButton mSend;
    private Spinner mSpinner;
    private long mRowId;
    private long mContactId;
    private ProgressDialog mBusy;
    /**
     * Set only once the service connects; until then the send button does nothing.
     */
    private ListConnectionService.ConnectionBinder mConnectionBinder;
    
    private ServiceConnection conn = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			mConnectionBinder = (ListConnectionService.ConnectionBinder)service;
			
		}
	};
	
    // Receives the result of the invite thread and shows the matching dialog
    private Handler handler = new Handler() {
		
		// Runs on the main thread that created the handler, so it may dismiss and show dialogs for
		// the worker thread; msg.what carries REQUEST_OK or REQUEST_FAIL.
		@Override
		public void handleMessage(Message msg) {

			mBusy.dismiss();
			
			// Message codes are mapped to dialog ids here; the two sets reuse the same values
			// (REQUEST_OK and COULD_NOT_SEND_REQUEST are both 0) but are never compared with each
			// other.
			switch(msg.what) {
			case REQUEST_OK:
				showDialog(REQUEST_SENT);
				break;
			case REQUEST_FAIL:
				showDialog(COULD_NOT_SEND_REQUEST);
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
		
	};
	
    /**
     * Dialog id for onCreateDialog, separate from the message codes that follow.
     */
    private static final int REQUEST_SENT = 1;

	/**
	 * Message code the worker thread sends through the handler.
	 */
	private static final int REQUEST_OK = 0;
    
	private static final int COULD_NOT_SEND_REQUEST = 0;
	private static final int REQUEST_FAIL = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDBHelper = new DBAdapter(this);
        mDBHelper.open();
        
        this.setContentView(R.layout.invite);
        
        mSend = (ImageButton)this.findViewById(R.id.send_BTN);

        myClickHandler();
        
        // The intent's contact_id overrides any saved value, so the saved state matters only when
        // the intent carries no extras at all.
        mContactId = 0;
        
        if (savedInstanceState != null) {
        	mContactId = savedInstanceState.getLong("contact_id");
        }
        
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
        	mContactId = extras.getLong("contact_id");
        	mRowId = extras.getLong("_id");
        }
        
        mSpinner = (Spinner)this.findViewById(R.id.choose_email);
        
        Uri mContacts = Contacts.ContactMethods.CONTENT_URI; 
        String[] projection = new String[] { Contacts.ContactMethods._ID, Contacts.ContactMethods.DATA };
        ContentResolver content = this.getContentResolver();
        
        // Selects the email rows of one person; for example, mContactId 42 matches rows whose
        // person id is 42 and whose kind is the email kind. Each row yields its _id and its
        // address in DATA.
        Cursor c = content.query(mContacts, 
        		   				 projection, 
        		   				 Contacts.ContactMethods.PERSON_ID + "=" + mContactId +
        		   				 			" AND " + 
        		   				 Contacts.ContactMethods.KIND + "=" + Contacts.KIND_EMAIL,
        		   				 null,
        		   				 null);
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, 
        					  android.R.layout.simple_spinner_item, 
        					  c, 
        					  new String[] {Contacts.ContactMethods.DATA }, 
        					  new int[] {android.R.id.text1 });
        // Hands the cursor's lifecycle to the activity, which deactivates and requeries it along
        // with the activity's own state changes.
        this.startManagingCursor(c);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mSpinner.setAdapter(adapter);
        
        Intent svc = new Intent(this, ListConnectionService.class);
        
        // BIND_AUTO_CREATE starts the service if needed; mConnectionBinder stays null until
        // onServiceConnected runs.
        bindService(svc, conn, Activity.BIND_AUTO_CREATE);
    }
    
    public void myClickHandler()
    {
        mSend.setOnClickListener
		 (
			new View.OnClickListener()
			{
				public void onClick(View v) {
					// Ignores a tap made before the service binds, or when the contact has no
					// email rows to select.
					if (mConnectionBinder == null || mSpinner.getSelectedItem() == null) return;
					startInviteThread();
				}
			}
		 );
    }

    private void startInviteThread() {
		
    	
		// Indeterminate and not cancelable, so the user waits until the handler dismisses it.
		mBusy = ProgressDialog.show(this, "Please wait", "Sending invite...", true, false);
    	
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				
				// The spinner's selected item is the adapter's cursor, positioned on the chosen
				// row, so its DATA column gives the address.
				Cursor cur = (Cursor)mSpinner.getSelectedItem();
				
				String email = cur.getString(cur.getColumnIndexOrThrow(Contacts.ContactMethods.DATA));
				
				// sendInvite runs on this worker thread, and its boolean result becomes the
				// message code.
				if (mConnectionBinder.sendInvite(email)) {
					handler.sendMessage(Message.obtain(handler, REQUEST_OK));
				} else {
					handler.sendMessage(Message.obtain(handler, REQUEST_FAIL));
				}
			}
			
		});
		
		thread.start();
		
	}

    @Override
    protected AlertDialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	AlertDialog alert = null;
    	
    	switch (id) {
		// The failure dialog closes the activity after OK and leaves the contact row in place.
		case COULD_NOT_SEND_REQUEST:
			
			builder.setMessage("Could not send invite. Please check your internet connection.")
				   .setCancelable(true)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
			alert = builder.create();
			break;
			
		case REQUEST_SENT:
			
			builder.setMessage("Invite sent! If your friend accepts, he or she will be added to your friends list automatically.")
			   .setCancelable(true)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// The row named by the intent's _id is removed only after a send has been
					// confirmed.
					mDBHelper.deleteContactFriend(mRowId, false);
					
					finish();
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
