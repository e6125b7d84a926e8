/*
 * Shows the comments on one list item, fetched from the server through the bound
 * ListConnectionService, and lets the user add one. Binding supplies the user id and triggers the
 * first fetch; updateComments and startCommentThread do their server calls on worker threads and
 * post results to handler, which updates the list or shows a dialog on the main thread. A new
 * comment comes back from CommentsPopUp via onActivityResult, which stores it in rComment before
 * starting the add thread; after a successful add, the dialog's OK fetches the comments again.
 */
package com.belrarel.cloudlistpro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemComments extends ListActivity {
	/**
	 * These codes serve both as message "what" values for handler and as dialog ids for
	 * showDialog.
	 */
	private static final int COMMENT_ADD_FAIL = 1;
	private static final int COMMENT_ADD_SUCCESS = 0;
	private static final int COMMENT_GET_SUCCESS = 2;
	private static final int COMMENT_GET_FAIL = 3;
	
	private static final String TAG = "Item Comments";
	private DBAdapter mDBHelper;
	private ProgressDialog mBusy;
	private ImageButton mSync;
	private ProgressBar mBusyBar;
	private String mItemName;
	private long mServerID;
	private long mUID;
	/**
	 * Boxed so that a missing saved state can be held as null.
	 */
	private Long mRowId;
	private JSONObject jComments;
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
            mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
            mUID = mConnectionBinder.getUID();
            // Load the comments once the service is available
            updateComments();
		}
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	private ImageButton addCommentButton = null;
	private int mNumComments;
	private List<String[]> lComments = new ArrayList<String[]>();
	private TextView updateText=null;
	private static final int ACTIVITY_COMMENT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state without the key yields 0, which also falls through to the extras; getExtras
		// must then be non-null or this throws.
		mRowId = (savedInstanceState != null) ?
		        savedInstanceState.getLong("server_id") : null;
		        
		        if(mRowId == null || mRowId == 0){
		            Bundle extras = getIntent().getExtras();
		            mServerID = extras.getLong("server_id");
		            mRowId = extras.getLong("_id");
		            mItemName = extras.getString("name");
		            mNumComments = extras.getInt("numnotes");
		        }
		mDBHelper = new DBAdapter(this);
        mDBHelper.open();
        // setupViews runs after the extras are read because it shows mItemName.
        setupViews();
        myClickHandler();
        Intent svc = new Intent(ItemComments.this, ListConnectionService.class);
        bindService(svc, conn, BIND_AUTO_CREATE);
        
	}

	private void setupViews(){
		setContentView(R.layout.item_comments);
		mSync = ((ImageButton)this.findViewById(R.id.sync_BTN));
		addCommentButton = (ImageButton) this.findViewById(R.id.new_BTN);
		addCommentButton.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				popUp();
			}
		});
		TextView addCommentText = (TextView) this.findViewById(R.id.add_comment_text);
		addCommentText.setText(mItemName);
		mBusyBar = (ProgressBar)this.findViewById(R.id.busy);
		mBusyBar.setVisibility(View.INVISIBLE);
		updateText=(TextView)this.findViewById(R.id.updated_text);
		updateText.setText("");
		
	}
	
	/**
	 * mUID is sent as both "_id" and "clist_id"; it is 0 until the service connects.
	 */
	private void popUp() {
		Intent i = new Intent(this, CommentsPopUp.class);
		i.putExtra("_id", mUID);
		i.putExtra("clist_id", mUID);
		i.putExtra("server_id", mServerID);
        startActivityForResult(i, ACTIVITY_COMMENT);		
	}
	
	public void myClickHandler()
    {				
		mSync.setOnClickListener(new View.OnClickListener() {		
			public void onClick(View v) {
				// updateComments dereferences the binder on its worker thread, so it is not
				// started before binding.
				if (mConnectionBinder == null) return;
				updateComments();
			}
		});
    }
	
	/**
	 * Runs the blocking server call off the main thread. The expected reply is an object with a
	 * "note" array of entries holding "user" and "note" strings, so
	 * {"note":[{"user":"a","note":"b"}]} yields one row {"a","b"}.
	 */
	private void updateComments() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				jComments = mConnectionBinder.getComments(mServerID);
				try {
					// A null response or bad JSON leaves lComments as it was and reports
					// COMMENT_GET_FAIL, so the previous list stays on screen. The new list is built
					// apart and goes to the handler, which swaps it in on the main thread.
					if(jComments != null) {	        				
						List<String[]> fresh = new ArrayList<String[]>();
						JSONArray cArray = jComments.getJSONArray(FIELD_NOTE);
						for(int i=0, n = cArray.length();i<n;i++){
							JSONObject entry = cArray.getJSONObject(i);
							fresh.add(new String[]{entry.getString(FIELD_USER), entry.getString(FIELD_NOTE)});
						}
						handler.sendMessage(Message.obtain(handler, COMMENT_GET_SUCCESS, fresh));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				handler.sendMessage(Message.obtain(handler, COMMENT_GET_FAIL));
			}
		});

		thread.start();
	}

	/**
	 * rComment must already be set by onActivityResult. The progress dialog is indeterminate and
	 * not cancelable; handler dismisses it on either outcome.
	 */
	private void startCommentThread() {
		mBusy = ProgressDialog.show(this, "Please wait", "Adding Comment...", true, false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				if(mConnectionBinder.addComment(rComment, mServerID)){
					// The success message is posted before the count is stored, so the dialog may
					// show before the database write ends.
					handler.sendMessage(Message.obtain(handler, COMMENT_ADD_SUCCESS));
					// The local count is raised only after the server has accepted the comment,
					// through a helper of its own, as onDestroy may have closed mDBHelper by then.
					mNumComments++;
					DBAdapter db = new DBAdapter(getApplicationContext()).open();
					db.updateItemField(mRowId, "numnotes", mNumComments, -1L);
					db.close();
				}
				else {
					handler.sendMessage(Message.obtain(handler, COMMENT_ADD_FAIL));
				}
			}
		});

		thread.start();
		
	}
	
	private String rComment;
	public static final String FIELD_USER = "user";
	public static final String FIELD_NOTE = "note";
	
	/**
	 * COMMENT_GET_SUCCESS has no dialog and returns null.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog alert;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
			case COMMENT_ADD_SUCCESS:
				builder.setMessage("Comment Successfully Added.")
				   .setCancelable(true)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Fetching again makes the new comment appear in the list.
							updateComments();
				       }
				   });
				alert = builder.create();
				break;
			case COMMENT_ADD_FAIL:
				builder.setMessage("Failed to add comment.   Please check your connection.")
				   .setCancelable(true)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int id) {
				    	    dialog.cancel();
				       }
				   });
				alert = builder.create();
				break;
			case COMMENT_GET_FAIL:
				builder.setMessage("Cannot connect to the server.  Please check your connection.")
				   .setCancelable(true)
				   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
	
	/**
	 * Created as a field on the main thread, so handleMessage runs there and may touch views and
	 * dismiss mBusy.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case (COMMENT_ADD_FAIL): {
					mBusy.dismiss();
					showDialog(COMMENT_ADD_FAIL);
					break;
				}
				case (COMMENT_ADD_SUCCESS): {
					mBusy.dismiss();
					showDialog(COMMENT_ADD_SUCCESS);
					break;
				}
				case (COMMENT_GET_FAIL): { 
			    	// falls through: hide the loading view and show the current list
				}
				// Both outcomes rebuild the adapter from lComments and hide the loading view, even
				// when nothing new was fetched. A success brings the new list in msg.obj.
				case (COMMENT_GET_SUCCESS): { 
					// Failures carry no object, so lComments keeps its last value, empty on the
					// first fetch.
					if (msg.obj != null) lComments = (List<String[]>) msg.obj;
			        LinearLayout lLin = (LinearLayout) findViewById(R.id.loading);
			        lLin.setVisibility(View.GONE);
			    	FrameLayout lFrame = (FrameLayout) findViewById(R.id.frame_list);
			        lFrame.setVisibility(View.VISIBLE);
			        CommentsArrayAdapter ic = new CommentsArrayAdapter(getApplicationContext(), R.layout.comment_item, lComments);
					setListAdapter(ic);					
				}
			}
			
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (ACTIVITY_COMMENT) :
			// Only RESULT_OK from the comment pop-up starts an add; a cancel does nothing, and
			// data must carry "COMMENT".
			if(resultCode == RESULT_OK) {
				rComment = data.getStringExtra("COMMENT");
				startCommentThread();
			}
		}
	}		
	
	@Override
	protected void onDestroy(){
		mDBHelper.close();
		unbindService(conn);
		super.onDestroy();
	}
	
	/**
	 * Each item is a String[] of {user, comment}; rows are reused via convertView and refilled on
	 * every call.
	 */
	private class CommentsArrayAdapter extends ArrayAdapter {
		
		public CommentsArrayAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			if ( row == null ) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.comment_item, parent, false);
			}
			
			String displayName = ((String[])getItem(position))[0];
			TextView tName = (TextView) row.findViewById(R.id.name);
			tName.setText(displayName);

			// Change color based on hash of name
			int colorCode = displayName.hashCode();
			// Cap each channel at 200
			int r = Color.red(colorCode)>200?200:Color.red(colorCode);
			int g = Color.green(colorCode)>200?200:Color.green(colorCode);
			int b = Color.blue(colorCode)>200?200:Color.blue(colorCode);
			// Alpha from the hash is dropped and set opaque; a hash with red 0xF0 (240) gets red
			// 200, while 0x50 (80) stays 80.
			colorCode = Color.argb(0xFF, r, g, b);
			TextView comFrame = (TextView) row.findViewById(R.id.comment);
			comFrame.setBackgroundColor(colorCode);
			comFrame = (TextView) row.findViewById(R.id.comment);
			comFrame.setText(((String[])getItem(position))[1]);

			return row;
		}
	}
}
