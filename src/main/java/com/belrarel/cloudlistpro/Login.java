/*
 * Routes start-up to the right first screen. onCreate starts the connection service, so it keeps
 * running after unbinding; onStart binds to it, and the first connection reads the user.p
 * properties file to launch the welcome, returning-login or main list screen. Whatever that screen
 * returns, this activity then finishes. onStop asks the binder whether the service should stay
 * alive, and onDestroy stops it if not.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.belrarel.cloudlistpro.comm.ListConnectionService;
import com.belrarel.cloudlistpro.user.ReturningLogin;
import com.belrarel.cloudlistpro.user.Welcome;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Login extends Activity {

	public static final String NEW_INSTALL = "new_install";
	public static boolean login = false;
	public static final String KEY_ISREMINDER = "is_reminder";
	public static final String PHONE = "phone";
	private static final String TAG = "Login";
	public static final String BOX_TEXTCOLOR = "box_textcolor";
	public static final String ROOT_GROUP = "rootGroup";
	public static final String MULTILIST_CHECK = "multilist_check";
	public static final String LIST_ROWSIZE = "list_rowsize";
	public static final String SYNC = "sync";
	public static final String POLL = "poll";

	/**
	 * Not final, unlike the other keys here; used as the extra name that carries the login flag to
	 * the main list.
	 */
	public static String KEY_NEWLOGIN = "login";
	/**
	 * Name of the private properties file that setup reads and may write back.
	 */
	public static final String PLIST = "user.p";
	/**
	 * Request code for every screen launched here; onActivityResult does not check it.
	 */
	private static final int MAIN_ACTIVITY = 0;
	public static final String AUTO = "auto";
	public static final String REGISTERED = "registered";
	public static final String USER = "user";
	public static final String HASH_USER = "hash_user";
	public static final String UID = "uid";
	public static final String PASS = "pass";
	public static final String LAST_UPDATED = "last_updated";
	public static final String NAME = "name";
	public static final String CONNECT = "connect";

	public static final String NOTIFY = "notify";
	public static final String NOTIFY_NEW_ITEM = "notify_new_item";
	public static final String NOTIFY_UPDATED_ITEM = "notify_updated_items";
	public static final String NOTIFY_SHARED_LISTS = "notify_shared_lists";
	public static final String NOTIFY_FRIENDS = "notify_friends";
	public static final String NOTIFY_SOUND = "notify_sound";
	public static final String NOTIFY_VIBRATE = "notify_vibrate";
	public static final String NOTIFY_LED = "notify_led";
	public static final String NOTIFY_MULTIPLE = "notify_multiple";

	/**
	 * False until onStop sees a binder; if the binder never arrives, onDestroy leaves the service
	 * running.
	 */
	private boolean killService;
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	private ServiceConnection conn = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Keep the service binder, then decide which screen to launch
			Log.d(TAG, "SERVICE CONNECTED");
			// Only the first connection launches a screen; later ones come on the way to finish.
			boolean first = mConnectionBinder == null;
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
			if (first) setup();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -------------- First start the service ---------------
		Intent startConnectionService = new Intent(this, ListConnectionService.class);
		// Started, not only bound, so unbinding in onStop does not end the service; only onDestroy
		// stops it.
		startService(startConnectionService);
		
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Intent shareUpdatesService = new Intent(this, ListConnectionService.class);
		// Bound on every start, since onStop unbinds.
		bindService(shareUpdatesService, conn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Checks the flags in a fixed order: RESET=TRUE wipes the database and shows welcome; no
	 * registered key shows welcome; registered FALSE shows welcome as a reminder; FORCE_LOGIN=TRUE
	 * stores the loaded properties back and shows the returning login; auto TRUE opens the main
	 * list; anything else shows the returning login.
	 */
	private void setup(){
		try {
			Properties pList = new Properties();
			FileInputStream infile = null;
			infile = openFileInput(PLIST);
			pList.load(infile);
			infile.close();
			System.out.println(pList.get("FORCE_LOGIN"));
			if (pList.containsKey("RESET") && pList.get("RESET").equals("TRUE")) {
				DBAdapter mDBHelper = new DBAdapter(this);
				mDBHelper.open();
				mDBHelper.resetDatabase();
				mDBHelper.close();
				launchWelcome(false);
			} else if (!pList.containsKey(REGISTERED)) {
				launchWelcome(false);
			} else if (pList.get(REGISTERED).equals("FALSE")) {
				launchWelcome(true);
			} else if (pList.containsKey("FORCE_LOGIN") && pList.get("FORCE_LOGIN").equals("TRUE")) { // check for forced login flag
				FileOutputStream outfile;
				outfile = openFileOutput(PLIST,MODE_PRIVATE);
				pList.store(outfile, "");
				outfile.close();
				launchReturningLogin();
			} else if (pList.containsKey(AUTO) && pList.getProperty(AUTO).equals("TRUE")) {
				launchMain();
			} else {
				launchReturningLogin();
			}
		} catch (FileNotFoundException e) {
			Log.e("Login", "File not found");
			launchWelcome(false);
		} catch (IOException e) {
			e.printStackTrace();

		}
	}
	private void launchReturningLogin() {
		Intent i = new Intent(this, ReturningLogin.class);
		startActivityForResult(i,MAIN_ACTIVITY);

	}

	private void launchWelcome(boolean isReminder) {
		Intent i = new Intent(this, Welcome.class);
		i.putExtra(KEY_ISREMINDER, isReminder);
		startActivityForResult(i,MAIN_ACTIVITY);
	}

	private void launchMain() {
		Intent i = new Intent(this, MainListActivity.class);
		i.putExtra(KEY_NEWLOGIN, login);
		startActivityForResult(i,MAIN_ACTIVITY);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finish();
	}
	
	@Override
	protected void onStop(){
    	// Skipped while the binder has not arrived yet. The service is kept only when
    	// notifications and sync are both enabled.
    	if (mConnectionBinder != null)
    		killService = !(mConnectionBinder.getNotificationsEnabled() && mConnectionBinder.getSync());
		// Pairs with the bind in onStart.
		unbindService(conn);
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		// Stops the service started in onCreate only when onStop found notifications or sync
		// turned off.
		if (killService){
			Intent connectionService = new Intent(this, ListConnectionService.class);
			stopService(connectionService);
		}
		Log.d(TAG,"Destroying Login activity");
		super.onDestroy();
	}
	
}
