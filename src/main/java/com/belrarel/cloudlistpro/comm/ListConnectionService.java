/*
 * Keeps a local list database in step with a remote list server, acting as an Android bound
 * service that exchanges URL-encoded form posts carrying JSON. A timer-driven loop,
 * handleUpdating, runs updateDatabase. That method fetches the server's summary, removes local
 * rows the server no longer lists, pushes local adds and deletions and then local edits, pulls
 * changed lists, groups, items and group members, applies votes and shares, and raises
 * notifications. Nearly every request goes through sendPostForJSON, which attaches the user id and
 * session token and fetches a new token once when the reply is the bad-token string. Bound screens
 * use ConnectionBinder to start syncs, change settings and make one-off calls, and most of those
 * calls first wait on the shared updating flag. Settings and credentials come from the private
 * "user.p" properties file through readPList; until it or checkCredentials supplies a user id,
 * mUID stays "0" and handleUpdating skips syncing.
 */
package com.belrarel.cloudlistpro.comm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Contacts;
import android.util.Log;

import com.belrarel.cloudlistpro.DBAdapter;
import com.belrarel.cloudlistpro.Friend;
import com.belrarel.cloudlistpro.Login;
import com.belrarel.cloudlistpro.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared between the timer thread that runs syncs, threads started by the binder,
 * and the binder callers' own threads, with the updating flag as the only coordination between
 * them.
 */
public class ListConnectionService extends Service {
	private static final String TAG = "ListConnectionService";
	
	/* Broadcast Update Info */
	public static final String UPDATE_ACTION = "com.belrarel.cloudlistpro.DONE_UPDATE_ACTION";
	/**
	 * Extra key of every UPDATE_ACTION broadcast. A normal sync sends START, SEND, RECEIVE, then
	 * STOP carrying REFRESH and TIMESTAMP. ABORT replaces the rest when a step fails, and FAIL is
	 * sent by handleUpdating after repeated failed syncs.
	 */
	public static final String ACTION = "action";
	public static final int UPDATE_START = 0;
	public static final int UPDATE_STOP = 1;
	public static final int UPDATE_ABORT = 2;
	public static final int UPDATE_SEND = 3;
	public static final int UPDATE_RECEIVE = 4;
	public static final int UPDATE_FAIL = 5;
	public static final String REFRESH = "refresh";
	public static final String TIMESTAMP = "timestamp";
	
	/* Server Error Messages */
	public static final String BAD_CREDENTIALS = "\"Incorrect password or username.\"";
	/**
	 * Compared with the whole raw reply body, quotes included, because that reply is a bare JSON
	 * string and not an object that carries a token.
	 */
	private static final String BAD_TOKEN = "\"Bad Token\"";
	
	/* Internal Updating Flags */
	private boolean updating;
	/**
	 * Mirrors the system background-data setting; it is read in onCreate and kept current by
	 * ActionBackgroundReceiver, and canAccessNetwork refuses every request while it is false.
	 */
	private boolean canConnect;
	/**
	 * The user's own permission to connect, loaded from the "connect" property or set through the
	 * binder; like canConnect, it gates canAccessNetwork.
	 */
	private boolean allowConnect;
	/**
	 * When true, handleUpdating schedules the next sync after each run, and onDestroy makes one
	 * last sync; it is loaded from the "sync" property and changed by setSync.
	 */
	private boolean mSync;
	/**
	 * Countdown of failed syncs, kept by handleUpdating: 0 means healthy, while any positive value
	 * selects the short retry interval instead of the poll interval.
	 */
	private int fail;
	
	
	/* Login/Credential Data */
	public static final String POST_USERNAME = "data[Mobile][username]";
	public static final String POST_PASSWORD = "data[Mobile][password]";
	
	/* Networking Data */
	private ConnectionBinder mConnectionBinder;
	private ActionBackgroundReceiver mActionBackgroundReceiver;
	private DefaultHttpClient client;
	private static ConnectivityManager mConnectivityManager;
	/**
	 * Delay between periodic syncs in milliseconds; 1000 * 60 * 30 is 1,800,000 ms, thirty
	 * minutes. readPList and setPoll replace it.
	 */
	private int POLL_INTERVAL = 1000 * 60 * 30;
	/**
	 * Ten-second delay used instead of POLL_INTERVAL while fail is above zero.
	 */
	private int RETRY_INTERVAL = 1000 * 10;
	/**
	 * The value fail is reset to on the first failure; with 3 the FAIL broadcast comes on the
	 * fourth consecutive failure, as traced in handleUpdating.
	 */
	private static int NUM_FAILS = 3;
	/**
	 * Used as both the connection and socket timeout (10 seconds), and in updateAllFromServer to
	 * derive the window (10000 / 10) * 2 = 2000 inside which a fresh local item edit is protected.
	 */
	private int TIMEOUT_MIL = 10000;
	/**
	 * Delay in milliseconds that startUpdateDatabase waits before syncing.
	 */
	private static final int UPDATE_INTERVAL = 15000;
	/**
	 * Display text of the last finished sync; loaded from "last_updated", replaced by
	 * broadcastDoneIntent and returned by the binder.
	 */
	private String mTimeStamp;
	
	/* Hosted Service Data */
	public static final String REQUEST_HOME = System.getProperty("cloudlist.home", "http://cloudlist.example");
	/**
	 * The host comes from the "cloudlist.home" system property with a fixed default; because every
	 * endpoint below is concatenated once when the class initialises, the property has to be set
	 * before this class is first loaded.
	 */
	public static final String REQUEST_GET_TOKEN = REQUEST_HOME+"/mobiles/requestToken.json";
	private static final String REQUEST_ADD_TO_GROUP = REQUEST_HOME+"/mobiles/addToFgroup.json";
	private static final String REQUEST_SEND_INVITE = REQUEST_HOME+"/mobiles/sendInvite.json";
	private static final String REQUEST_GET_ALL_UPDATES = REQUEST_HOME+"/mobiles/checkSync.json";
	private static final String REQUEST_GET_ITEM_UPDATES = REQUEST_HOME+"/mobiles/totalSync.json";
	private static final String REQUEST_UPDATE_ALL = REQUEST_HOME+"/mobiles/updateAll.json";
	public static final String REQUEST_GET_ROOT = REQUEST_HOME+"/mobiles/getRoot.json";
	public static final String REQUEST_REGISTER_USER = REQUEST_HOME+"/mobiles/registerUser.json";
	private static final String REQUEST_ADD_COMMENT = REQUEST_HOME+"/mobiles/addNote.json";
	private static final String REQUEST_GET_COMMENTS = REQUEST_HOME+"/mobiles/getNotes.json";
	
	/* DB ADAPTER */
	private DBAdapter mDBHelper;
	/**
	 * Server id of the user's root friend group. Friends added by this service are sent with it as
	 * their group id, and updateAllFromServer never requests, creates or renames that group. A
	 * value of 0 makes readPList ask the server for it.
	 */
	private long mRootGroupId;
	
	//GLOBAL API DEFINITIONS	
	/* Main POST JSON Objects */
	public static final String FIELD_JSON = "json";
	/**
	 * These keys name the arrays inside the JSON object posted under data[Mobile][all_updates],
	 * and the reply's "table" object uses the same keys for its result arrays.
	 */
	private static final String FIELD_ADDLIST = "addClist";
	private static final String FIELD_ADDGROUP = "addGroup";
	private static final String FIELD_ADDTOGROUP = "addToGroup";
	private static final String FIELD_ADDITEM = "addItem";
	private static final String FIELD_REMFROMGROUP = "remFromGroup";
	private static final String FIELD_DELITEM = "delItem";
	private static final String FIELD_DELLIST = "delClist";
	private static final String FIELD_DELFRIEND = "delFriend";
	private static final String FIELD_DELGROUP = "delGroup";
	private static final String FIELD_EDITITEM = "editItem";
	private static final String FIELD_EDITLIST = "editClist";
	private static final String FIELD_EDITGROUP = "editGroup";
	private static final String FIELD_SHARELIST = "shareClist";
	public static final String FIELD_VOTEITEM = "voteItem";
	public static final String FIELD_FRIEND = "friend";
	public static final String FIELD_GROUP = "group";
	public static final String FIELD_SHARE = "share";
	public static final String FIELD_REQUEST = "request";
	
	/* Inner JSON Fields */
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_MOBILE = "Mobile";
	public static final String FIELD_ID = "id";
	/**
	 * Form field, as data[Mobile][fadd], that carries the one-friend array sent by
	 * addFriendByEmail.
	 */
	private static final String FIELD_FRIEND_ADD = "fadd";
	public static final String FIELD_GROUP_ID = "fgroup_id";
	public static final String FIELD_USER_ID = "user_id";
	public static final String FIELD_NOTE_ID = "note_id";
	public static final String FIELD_JOIN_ID = "join_id";
	public static final String FIELD_LIST_ID = "clist_id";
	public static final String FIELD_ITEM_ID = "item_id";
	private static final String FIELD_EMAIL = "email";
	private static final String FIELD_ITEM = "item";
	private static final String FIELD_CLIST = "clist";
	private static final String FIELD_UPDATE = "all_updates";
	private static final String FIELD_SYNC_ALL = "sync_all";
	
	/**
	 * Reply key of the result array or object for adds, deletions and friend requests.
	 */
	private static final String FIELD_TABLE = "table";
	public static final String FIELD_VOTE = "vote";
	public static final String FIELD_VOTE_DIR = "vote_dir";
	public static final String FIELD_NOTE = "note";
	
	/* Account Data */
	public static final String FIELD_TOKEN = "token";
	public static final String FIELD_ROOTGROUP = "root";
	
	/* Notification Data */
	private CharSequence contentTitle;
	private CharSequence contentText;
	/**
	 * These counters grow across syncs and are reset only in onCreate and cancelAllNotifications,
	 * so a notification can count items from earlier syncs; the new* flags below are reset at the
	 * start of each updateDatabase.
	 */
	private int notifyLists;
	private int notifyUpdatedItems;
	private int notifyNewItems;
	private int notifyFriends;
	/**
	 * Set only when lists or items arrive from the server, never for friend requests;
	 * handleNotifications needs it to pick the combined or the lists-only text.
	 */
	private boolean notifyAll;
	private boolean mNotificationEnabled;
	/**
	 * Set by the binder while a screen is showing; handleNotifications then cancels what it just
	 * posted, which also resets the counters.
	 */
	public boolean mInApp;
	private boolean mSoundEnabled;
	private boolean mVibrateEnabled;
	private boolean mLEDEnabled;
	private boolean mNotifyMultipleEnabled;
	private boolean mNotifyNewItemsEnabled;
	private boolean mNotifyUpdatedItemsEnabled;
	private boolean mNotifySharedListsEnabled;
	private boolean mNotifyFriendsEnabled;
	private boolean newFriends;
	private boolean newLists;
	private boolean newNewItems;
	private boolean newUpdatedItems;
	private Context context;
	private CharSequence tickerText;
	private Notification notification;
	private NotificationManager mNotificationManager;
	/**
	 * Each kind of notification has its own id, so the notification manager replaces or cancels
	 * each one separately.
	 */
	public static final int NOTIFICATION_SIMPLE = 1;
	public static final int NOTIFICATION_MULTIPLE = 2;
	public static final int NOTIFICATION_NEW_FRIENDS = 6;
	public static final int NOTIFICATION_NEW_ITEMS = 3;
	public static final int NOTIFICATION_UPDATED_ITEMS = 4;
	public static final int NOTIFICATION_SHARED_LISTS = 5;
	public static final int NOTIFICATION_BAD_PASSWORD = 7;
	
	
	/* User Data*/
	private String mUser;
	private String mPass;
	private String mUID;
	private String mToken;

	
	@Override
	public void onCreate(){
		super.onCreate();
		Log.d(TAG, "Creating Connection Service");
		// The database stays open for the whole life of the service and is closed in onDestroy
		// after the final sync.
		mDBHelper = new DBAdapter(this);
		mDBHelper.open();
		fail = 0;
		// "0" marks an unknown user; handleUpdating will not sync until readPList or
		// checkCredentials replaces it.
		mUID = "0";
		// The same params object configures the requests and the connection manager: HTTP/1.1,
		// UTF-8 bodies, no Expect: 100-continue handshake, and 10-second connect and read
		// timeouts.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 
													TIMEOUT_MIL);
		HttpConnectionParams.setSoTimeout(params, 
													TIMEOUT_MIL);
		// Screens call the binder from their own threads while a sync runs, so each call takes
		// its own connection from a thread-safe manager.
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		
		mConnectionBinder = new ConnectionBinder();
		
		mConnectivityManager = (ConnectivityManager)
							getSystemService(Context.CONNECTIVITY_SERVICE);
		
		canConnect = mConnectivityManager.getBackgroundDataSetting();
		updating = false;
		allowConnect = true;
		// The receiver tracks changes to the background-data setting and is unregistered in
		// onDestroy.
		mActionBackgroundReceiver = new ActionBackgroundReceiver();
		registerReceiver(mActionBackgroundReceiver, new
				IntentFilter(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED));
		canConnect = mConnectivityManager.getBackgroundDataSetting();
		// A java.util.Timer cannot schedule again after cancel(), so every place that cancels
		// mTimer and still wants future syncs puts a new Timer here.
		mTimer = new Timer();
		
	    // Notification counters and flags start empty; only the flags are reset again per sync.
	    notifyLists = 0;
	    notifyFriends = 0;
	    notifyNewItems = 0;
	    notifyUpdatedItems = 0;
	    notifyAll = false;
	    newLists = false;
	    newFriends = false;
	    newNewItems = false;
	    newUpdatedItems = false;
	    
	    mNotificationManager = (NotificationManager) getSystemService(
	    		   Context.NOTIFICATION_SERVICE);
	}
	
	
	/**
	 * Loads settings and credentials from the private "user.p" file. A boolean key is true only
	 * when its value is exactly "TRUE". A missing key defaults to true, except notify_multiple,
	 * which defaults to false. When the file does not exist, only the credentials, the user id and
	 * allowConnect are reset, and every other field keeps its value.
	 */
	private void readPList(){
		Log.d(TAG, "Reading Properties File");
        try{
        	Properties pList = new Properties();
        	FileInputStream infile = openFileInput("user.p");
        	pList.load(infile);
        	infile.close();
    		
        	mNotificationEnabled = pList.containsKey("notify") ?
        			 				pList.getProperty("notify").equals("TRUE") : 
        				   			true;
        	mSoundEnabled = pList.containsKey("notify_sound") ?
	 				pList.getProperty("notify_sound").equals("TRUE") : 
				   			true;
        	mVibrateEnabled = pList.containsKey("notify_vibrate") ?
	 				pList.getProperty("notify_vibrate").equals("TRUE") : 
				   			true;
        	mLEDEnabled = pList.containsKey("notify_led") ?
	 				pList.getProperty("notify_led").equals("TRUE") : 
				   			true;
        	mNotifyMultipleEnabled = pList.containsKey("notify_multiple") ?
	 				pList.getProperty("notify_multiple").equals("TRUE") : 
				   			false;
        	mNotifyNewItemsEnabled = pList.containsKey("notify_new_item") ?
	 				pList.getProperty("notify_new_item").equals("TRUE") : 
				   			true;
        	mNotifySharedListsEnabled = pList.containsKey("notify_shared_lists") ?
	 				pList.getProperty("notify_shared_lists").equals("TRUE") : 
				   			true;
        	mNotifyUpdatedItemsEnabled = pList.containsKey("notify_updated_items") ?
	 				pList.getProperty("notify_updated_items").equals("TRUE") : 
				   			true;
        	mNotifyFriendsEnabled = pList.containsKey("notify_friends") ?
	 				pList.getProperty("notify_friends").equals("TRUE") : 
				   			true;
        	
        	// The stored user name is read from the "hash_user" key and sent as the username form
        	// field by getToken.
        	mUser = pList.containsKey("hash_user") ? 
        			(String)pList.get("hash_user") : 
        			"";
        	mPass = pList.containsKey("pass") ? 
        			(String)pList.get("pass") : 
        			"";
        	mUID = pList.containsKey("uid") ? 
        			(String)pList.get("uid") : 
        			"0";
        	
        	
        	// A missing or non-numeric "rootGroup" value becomes 0, which triggers the lookup
        	// below.
        	try{
        		mRootGroupId = pList.containsKey("rootGroup") ? 
           				Long.parseLong((String)pList.get("rootGroup")) : 
        			0;
        	}catch(NumberFormatException e){
        		mRootGroupId = 0;
        	}
        	// The lookup is a network call through sendPostForJSON, so it uses whatever user id
        	// and token are set at this point. When it succeeds, the whole property set, with
        	// rootGroup added, is written back to user.p.
        	if(mRootGroupId == 0){
        		Log.e(TAG, "Root Group ID is 0, attempting to retrieve it again");
        		String groupID = getRootGroupID();
        		if(groupID != ""){
        			mRootGroupId = Long.parseLong(groupID);
        			FileOutputStream outfile = openFileOutput("user.p",
				               		   							Context.MODE_PRIVATE);
		        	pList.put("rootGroup", groupID);
		        	pList.store(outfile,"User settings");
		        	outfile.close();
        		}
        	}
        	
        	// "connect" and "registered" are compared with "TRUE" the same way; a missing key
        	// means true.
        	allowConnect = pList.containsKey("connect") ? 
    					pList.get("connect").equals("TRUE") : 
    				   true;
        					
    		registered = pList.containsKey("registered") ? 
    					pList.get("registered").equals("TRUE") : 
    				   true;   	
    		
    		
    		// The "poll" value is taken as milliseconds, like the default of thirty minutes.
    		POLL_INTERVAL = pList.containsKey("poll") ?
    						Integer.parseInt((String)pList.get("poll")) :
    							1000 * 60 *30;
    		
    		mSync = pList.containsKey("sync") ? 
        					((String)pList.get("sync")).equals("TRUE") : 
        				   true;
        	
        	//Update TimeStamp
    		mTimeStamp = pList.containsKey("last_updated") ?
    					pList.getProperty("last_updated") : "";
    		
        }catch (FileNotFoundException e){	
        	// No settings file yet: empty credentials and user id "0" keep handleUpdating from
        	// syncing, and connecting stays allowed.
        	mUser = "";
    		mPass = "";
    		mUID = "0";
    		allowConnect = true;
        }catch(IOException e){
        	e.printStackTrace();
        }
	}

	@Override
	public IBinder onBind(Intent i){
		Log.d(TAG, "Binding service");
		// A screen that binds while a sync is already running would otherwise miss that sync's
		// START broadcast, so it is sent again here.
		if(updating){
			Intent startIntent = new Intent(UPDATE_ACTION);
		 	startIntent.putExtra(ACTION, UPDATE_START);
		 	sendBroadcast(startIntent);	
		}

		return mConnectionBinder;
	}
	
	/** 
	 * Checks to see if we have a connection to the internet 
	 * AND if the user has allows the app to connect.
	 * @return true if we have a connection
	 */
	private boolean canAccessNetwork(){
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		boolean isConnected = (info!=null && info.isConnected());
		if(!isConnected){
			Log.e(TAG, "Unable to connect to network");
		}
		// Besides a connected active network, both the system background-data setting and the
		// user's own allowConnect choice must allow it.
		return canConnect && allowConnect && isConnected;
	}
	
	/**
	 * Fetches a session token string from the web service
	 * which allows the user to perform subsequent
	 * POST requests without re-authenticating with username 
	 * and password.
	 * @return false if there is no network, the credentials were
	 * rejected or the response could not be parsed, true otherwise
	 */
	private boolean getToken(){
		HttpPost post = new HttpPost(REQUEST_GET_TOKEN);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(POST_USERNAME,mUser));
		form.add(new BasicNameValuePair(POST_PASSWORD,mPass));
		
		try{
			// Credentials go as data[Mobile][username] and data[Mobile][password], and the reply
			// is read as text by BasicResponseHandler.
			post.setEntity(new UrlEncodedFormEntity(form,"UTF-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		boolean retval;
		
		if(!canAccessNetwork()){
			retval = false;
		}else{
			try {
				String req = client.execute(post, responseHandler);
				// The rejection reply is a bare quoted string, so it is matched before JSON
				// parsing, which would fail on it.
				if(req.equals(BAD_CREDENTIALS)){
					Log.e(TAG, "Incorrect password.");
					// This cancels the sync timer, writes FORCE_LOGIN to user.p, turns sync off
					// and posts a sign-in notification.
					sendIncorrectPasswordNotification();
					return false;
				}
				JSONObject json = new JSONObject(req);
				// The new token is used by every later sendPostForJSON call until a reply replaces
				// it.
				mToken = json.getString(FIELD_TOKEN);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			retval = true;
		}
		return retval;
	
	}
	
	/**
	 * Generic send function given a form and the request url.
	 * Adds the user id and token to the form; on a bad token
	 * a new token is fetched and the request is sent again.
	 * @param form list of name value pairs
	 * @param url the requested url
	 * @return the server's JSON response, or null on failure
	 */
	private JSONObject sendPostForJSON(List<NameValuePair> form, String url){
		// The caller's list gets the user id and token appended, so a form should be passed in
		// only once.
		form.add(new BasicNameValuePair(
				formatPOSTid(FIELD_MOBILE,FIELD_USER_ID),mUID));
		form.add(new BasicNameValuePair(
				formatPOSTid(FIELD_MOBILE,FIELD_TOKEN),mToken));
		
		HttpPost post = new HttpPost(url);
		try{
			post.setEntity(new UrlEncodedFormEntity(form,"UTF-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		JSONObject json;
		if(!canAccessNetwork()){
			json = null;
		}else{
			try {
				String request = client.execute(post, responseHandler);
				// Only the exact bad-token body triggers the retry; any other reply goes straight
				// to JSON parsing.
				if(request.equals(BAD_TOKEN)){
					Log.e(TAG,"Bad Token");
				
					Log.e(TAG, "First attempt failed, getting token " +
							"and trying again");
					// When the token cannot be refreshed, request still holds the bad-token body
					// and the check below returns null.
					if(getToken()){
						// The new id and token pairs are appended after the first ones, so the
						// retried form carries both the old and the new pairs, old first.
						form.add(new BasicNameValuePair(
								formatPOSTid(FIELD_MOBILE,FIELD_USER_ID),mUID));
						form.add(new BasicNameValuePair(
								formatPOSTid(FIELD_MOBILE,FIELD_TOKEN),mToken));
						
						post = new HttpPost(url);
						try{
							post.setEntity(new UrlEncodedFormEntity(form,"UTF-8"));
						}catch(UnsupportedEncodingException e){
							e.printStackTrace();
						}
						
						request = client.execute(post, responseHandler);
					}
					if(request.equals(BAD_TOKEN)){
						return null;
					}
					Log.e(TAG, "Second attemps OK");
				}
				json = new JSONObject(request);
				// Every accepted reply must carry a token. A reply without one raises
				// JSONException, and the method then returns null even when the rest of the data
				// is there.
				mToken = json.getString(FIELD_TOKEN);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				json = null;
			} catch (IOException e) {
				e.printStackTrace();
				json = null;
			} catch (JSONException e) {
				e.printStackTrace();
				json = null;
			}
		}
		return json;
	}

	
	/**
	 * Formats a field string "data[someJSON][objectID]"
	 * @param name
	 * @param field
	 * @return the formatted field name
	 */
	private String formatPOSTid(String name, String field){
		// For example, formatPOSTid("Mobile", "token") gives "data[Mobile][token]".
		return "data["+name+"]["+field+"]";
	}
	
	
	
	/**
	 * Gets a JSONObject for a list cursor
	 * @param csr
	 * @return new JSONObject
	 */
	private JSONObject getJSONObjectForListCursor(Cursor csr){
		// Reads only the row the cursor is on and never moves it, so the caller advances the
		// cursor; the server id goes out under "id".
		JSONObject json = new JSONObject();
		long id = csr.getLong(csr.getColumnIndexOrThrow("server_id"));
		String name = csr.getString(csr.getColumnIndexOrThrow("name"));
		int priority = csr.getInt(csr.getColumnIndexOrThrow("priority"));
		int state = csr.getInt(csr.getColumnIndexOrThrow("state"));
		int hidden = csr.getInt(csr.getColumnIndexOrThrow("hidden"));
		try{
			json.put("id", id);
			json.put("name", name);
			json.put("priority", priority);
			json.put("state", state);
			json.put("hidden", hidden);
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	/**
	 * Gets a JSONObject for a group cursor
	 * @param csr
	 * @return new JSONObject
	 */
	private JSONObject getJSONObjectForGroupCursor(Cursor csr){
		JSONObject json = new JSONObject();
		long id = csr.getLong(csr.getColumnIndexOrThrow("server_id"));
		String name = csr.getString(csr.getColumnIndexOrThrow("name"));
		try{
			json.put("id", id);
			json.put("name", name);
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	/**
	 * Appends JSONObjects for a friend cursor row to arr: one by
	 * server id, otherwise one per e-mail of the contact, or one per
	 * phone number if the contact has no e-mail.
	 * @param csr
	 * @param arr
	 * @param friendRowIds receives rowId once per appended object
	 * @param rowId
	 */
	private void getJSONObjectForFriendCursor(Cursor csr, JSONArray arr,
									 ArrayList<Long> friendRowIds, long rowId){
		long id = csr.getLong(csr.getColumnIndexOrThrow("contact_id"));
		// contact_id 0 marks a friend not linked to a phone contact. It is sent by server id with
		// an empty username, and the method returns after this one entry.
		if(id == 0){
			long serverId = csr.getLong(csr.getColumnIndexOrThrow(
												"server_id"));
			JSONObject json = new JSONObject();
			try{
				json.put(FIELD_USERNAME, "");
				json.put(FIELD_GROUP_ID, mRootGroupId);
				json.put(FIELD_USER_ID, serverId);
				arr.put(json);
				// friendRowIds stays parallel to arr, one entry for each object appended. A
				// contact with two e-mails therefore appears twice, and
				// sendAllAddDeletionsToServer matches each result position back to its row through
				// this list.
				friendRowIds.add(rowId);
				Log.d(TAG, "     Preparing friend with server ID " +
						serverId +" to add to server");
				return;
			}catch(JSONException e){
				e.printStackTrace();
			}			
		}
				
		Uri mContacts = Contacts.ContactMethods.CONTENT_URI;
		String[] projection = new String[] {
			    Contacts.ContactMethods.KIND,
			    Contacts.ContactMethods.TYPE,
			    Contacts.ContactMethods.DATA
			};
		ContentResolver content = getContentResolver();
		
		// Old Contacts API: every contact method (e-mail and other kinds) of this person is
		// listed, and the loop keeps only the e-mail kind.
		Cursor c = content.query(mContacts, projection, 
				"person="+id , null, null);
		c.moveToFirst();
		boolean success = false;
		for(int i = 0; i < c.getCount(); i ++ ){
		  if(c.getInt(c.getColumnIndexOrThrow(Contacts.ContactMethods.KIND)) ==
			  	Contacts.KIND_EMAIL){
			  success = true;
			  String email = c.getString(c.getColumnIndexOrThrow(
					  Contacts.ContactMethods.DATA));
		  
			  JSONObject json = new JSONObject();
			  try{
				  json.put(FIELD_USERNAME, email);
				  json.put(FIELD_GROUP_ID, mRootGroupId);
				  json.put(FIELD_USER_ID, "");
				  arr.put(json);
				  friendRowIds.add(rowId);
				  Log.d(TAG, "     Preparing friend with email " +
						  email +" to add to server");
			  }catch(JSONException e){
				  e.printStackTrace();
			  }
		  }
		  c.moveToNext();
		}
		c.close();
		// Phone numbers are used only when the contact has no e-mail. A contact with neither adds
		// nothing, so its row is not sent in this sync.
		if(!success){
			Cursor peopleCursor = content.query(
				    Contacts.Phones.CONTENT_URI,
				    new String[] { Contacts.Phones.NUMBER },
				    "person="+id , null, null);
			peopleCursor.moveToFirst();
			for(int i = 0; i < peopleCursor.getCount(); i ++ ){
				String phone = peopleCursor.getString(
					   peopleCursor.getColumnIndexOrThrow(
					   Contacts.Phones.NUMBER));
				JSONObject json = new JSONObject();
				try{
					json.put(FIELD_USERNAME, phone);
					json.put(FIELD_GROUP_ID, mRootGroupId);
					json.put(FIELD_USER_ID, "");
					arr.put(json);
					friendRowIds.add(rowId);
					Log.d(TAG, "     Preparing friend with phone " +
							phone +" to add to server");
				}catch(JSONException e){
					e.printStackTrace();
				}
				peopleCursor.moveToNext();
			}
			peopleCursor.close();
		}
	}

	/**
	 * Gets a JSONObject for a friendgroup cursor 
	 * @param csr
	 * @return new JSONObject
	 */
	private JSONObject getJSONObjectForFriendGroupCursor(Cursor csr){
		JSONObject json = new JSONObject();
		long id = csr.getLong(
				csr.getColumnIndexOrThrow("server_id"));
		long contact_id = csr.getLong(
				csr.getColumnIndexOrThrow("contact_id"));
		long group_id = csr.getLong(
				csr.getColumnIndexOrThrow("group_id"));
		// The join row holds local contact and group ids, which are turned into the server ids the
		// server expects by reading the lookup cursors at their current position.
		Cursor c = mDBHelper.fetchFriend(contact_id);
		Cursor d = mDBHelper.fetchGroup(group_id,false);
		
		long group_server_id = d.getLong(
				d.getColumnIndexOrThrow("server_id"));
		long contact_server_id = c.getLong(
				c.getColumnIndexOrThrow("server_id"));
		
		c.close();
		d.close();
		
		try{
			json.put("id", id);
			json.put("fgroup_id", group_server_id);
			json.put("user_id", contact_server_id);
			json.put("username", "");
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * Gets a JSONObject for a friend list (share) cursor 
	 * @param csr
	 * @return new JSONObject
	 */
	private JSONObject getJSONObjectForFriendListCursor(Cursor csr){
		JSONObject json = new JSONObject();
		long id = csr.getLong(
				csr.getColumnIndexOrThrow("server_id"));
		long contact_id = csr.getLong(
				csr.getColumnIndexOrThrow("contact_id"));
		long list_id = csr.getLong(
				csr.getColumnIndexOrThrow("clist_id"));
		Cursor c = mDBHelper.fetchFriend(contact_id);
		// Works like the friend-group case, but with a list: the local list id and contact id
		// become server ids for a share.
		Cursor d = mDBHelper.fetchList(list_id, false);
		
		long list_server_id = d.getLong(
				d.getColumnIndexOrThrow("server_id"));
		long contact_server_id = c.getLong(
				c.getColumnIndexOrThrow("server_id"));
		
		c.close();
		d.close();
		
		try{
			json.put("id", id);
			json.put("clist_id", list_server_id);
			json.put("user_id", contact_server_id);
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	
	/**
	 * Gets a JSONObject for a item cursor 
	 * @param csr
	 * @return new JSONObject
	 */
	private JSONObject getJSONObjectForItemCursor(Cursor csr){
		JSONObject json = new JSONObject();
		long id = csr.getLong(
				csr.getColumnIndexOrThrow("server_id"));
		// The list reference comes from the item's stored server_clist_id, not a local list id, so
		// the server can place the item.
		long clist_id = csr.getLong(
				csr.getColumnIndexOrThrow("server_clist_id"));
		String name = csr.getString(
				csr.getColumnIndexOrThrow("name"));
		float quantity = csr.getFloat(
				csr.getColumnIndexOrThrow("quantity"));	
		String unit = csr.getString(
				csr.getColumnIndexOrThrow("unit"));	
		float price = csr.getFloat(
				csr.getColumnIndexOrThrow("price"));
		String category = csr.getString(
				csr.getColumnIndexOrThrow("category"));	
		int state = csr.getInt(
				csr.getColumnIndexOrThrow("state"));	
		int vote = csr.getInt(
				csr.getColumnIndexOrThrow("votes"));
		int priority = csr.getInt(
				csr.getColumnIndexOrThrow("priority"));	
		try{
			json.put("id", id);
			json.put("name", name);
			json.put("clist_id", clist_id);
			// Quantity and price are sent as Float.toString text; a quantity of 2 goes out as
			// "2.0".
			json.put("quantity", Float.valueOf(quantity).toString());
			json.put("unit", unit);
			json.put("price", Float.valueOf(price).toString());
			json.put("state", state);
			json.put("priority", priority);
			json.put("votes", vote);
			json.put("category", category);
			Log.d("test",json.toString(5));
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	/**
	 * Gets a JSONObject for a vote cursor 
	 * @param csr
	 * @return new JSONObject
	 */
	private JSONObject getJSONObjectForVotesCursor(Cursor csr){
		JSONObject json = new JSONObject();
		
		// A vote is sent only as the item's server id and a direction; no vote row id is included.
		long item_server_id = csr.getLong(csr.getColumnIndexOrThrow(
				"item_server_id"));
		int vote_dir = csr.getInt(csr.getColumnIndexOrThrow(
				"vote_dir"));
		
		try{
			json.put(FIELD_ITEM_ID, item_server_id);
			json.put(FIELD_VOTE_DIR, vote_dir);
		}catch(JSONException e){
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	/**
	 * Sends an add-to-group request to the server for
	 * a single friend to be added
	 * @return error code
	 */
	private int addFriendByEmail(String email){
		Log.d(TAG, "Sending friend request to " + email);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		JSONArray jArr = new JSONArray();
		JSONObject friend = new JSONObject();
		try{
			friend.put(FIELD_USERNAME,email);
			friend.put(FIELD_GROUP_ID,mRootGroupId);
			friend.put(FIELD_USER_ID,"");
		}catch(JSONException e){
		}
		jArr.put(friend);
		
		
		form.add(new BasicNameValuePair(
				formatPOSTid(FIELD_MOBILE,FIELD_FRIEND_ADD),
				jArr.toString()));
		JSONObject json = sendPostForJSON(form,REQUEST_ADD_TO_GROUP);
		if(json == null){
			return Friend.FRIEND_FAIL;
		}
		JSONArray resultAddFriends;
		try{
			resultAddFriends = json.getJSONArray(FIELD_TABLE);
			
			for(int i = 0; i < resultAddFriends.length(); i++){
				long row;
				try{
					row = resultAddFriends.getLong(i);
					
					// An existing non-friend row with that server id is reused and set PENDING;
					// otherwise a new PENDING friend row is created with the e-mail as its name.
					Cursor csr = mDBHelper.fetchNotFriendByServerID(row);
					if(csr.getCount() == 0){
						mDBHelper.createContactFriendFromServer(row,email,DBAdapter.PENDING);
					}else{
						long rowID = csr.getLong(
								csr.getColumnIndexOrThrow("_id"));
						mDBHelper.updateFriendServerId(rowID, row, DBAdapter.PENDING);
					}
					csr.close();
					Log.d(TAG, "Adding friend with server id "+row);
					return Friend.FRIEND_SUCCESS;
				}catch(JSONException e){
					try{
						// getLong failed, so the entry is read as text to tell a known refusal
						// from an unknown one.
						String errMsg = resultAddFriends.getString(i);
						if(errMsg.equals("Not registered")){
							Log.d(TAG,"Friend not registered");
							return Friend.FRIEND_NOT_REGISTERED;
						}else if(errMsg.equals("Already friend")){
							Log.d(TAG,"Already friend");
							return Friend.FRIEND_ALREADY_FRIEND;
						}else{
							continue;
						}
					}catch(JSONException ex){
						continue;
					}
				}
				
			}
		}catch(JSONException e){}
		return Friend.FRIEND_FAIL;
	}

	private JSONObject getAllServerUpdates(){
		Log.d(TAG, "Getting all server updates");
		// Sends only the user id and token. updateDatabase expects the reply to hold the clist,
		// friend, group, share, vote and request arrays.
		JSONObject json = sendPostForJSON(new ArrayList<NameValuePair>(),
				REQUEST_GET_ALL_UPDATES);
		if(json == null){
			Log.e(TAG, "Get all server udpates request failed.");
		}
		return json;
	}
	
	
	/**
	 * Compares the server's list and group modification times with
	 * the local ones, requests the changed lists and groups and
	 * applies the returned lists, groups, items and friend groups
	 * @return true if something was updated from the server
	 */
	private boolean updateAllFromServer(JSONArray lists,
										JSONArray groups,
										JSONArray votes){
		/* Things to update */
		Log.d(TAG,"Updating all from server");
		JSONArray listHash = new JSONArray();
		JSONArray groupHash = new JSONArray();
		boolean update = false;
		
		/* Get hashes */
		boolean listToUpdateAlreadyListed = false;
		try{
			// A list is requested when it is missing locally or its stored modified value differs
			// from the server's. For example, server 1700 against local 1650 means it is
			// requested.
			for(int i = 0; i < lists.length(); i++){
				JSONObject listData = lists.getJSONObject(i);
				int mod = listData.getInt("modified");
				long id = listData.getLong(FIELD_ID);
				Cursor c = mDBHelper.fetchList(id,true);
				if(c.getCount() == 0 ||
					c.getLong(c.getColumnIndexOrThrow("modified")) 
					!= mod){
					listHash.put(id);
					Log.d(TAG, "     Requesting list for update: " + id);
					if(listToUpdate == id){
						listToUpdateAlreadyListed = true;
					}
				}
				c.close();
			}
			// A list named through updateDatabaseForListNow is added even when unchanged, and the
			// flag avoids adding it twice. A nonzero listToUpdate therefore always keeps the early
			// return below from happening.
			if(!listToUpdateAlreadyListed && listToUpdate != 0){
				listHash.put(listToUpdate);
			}
			
			for(int i = 0; i < groups.length(); i++){
				JSONObject itemHashData = groups.getJSONObject(i);
				int mod = itemHashData.getInt("modified");
				long id = itemHashData.getLong(FIELD_ID);
				Cursor c = mDBHelper.fetchGroup(id,true);
				if((c.getCount() == 0 ||
					c.getLong(c.getColumnIndexOrThrow("modified")) 
					!= mod) && id != mRootGroupId){
					groupHash.put(id);
					Log.d(TAG, "     Requesting group for update: " + id);
				}
				c.close();

			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		if(listHash.length() == 0 && groupHash.length() == 0){
			//Nothing to update from server
			return false;
		}
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		JSONObject json = new JSONObject();
		try{
			json.put(FIELD_CLIST, listHash);
			json.put(FIELD_GROUP,groupHash);
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// The body is {"clist":[ids],"group":[ids]} under data[Mobile][sync_all]; the reply
		// returns the full rows plus their items and group members.
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_SYNC_ALL), 
								  json.toString()));
		JSONObject itemListHash = sendPostForJSON(form, REQUEST_GET_ITEM_UPDATES);
		
		if(itemListHash == null){
			Log.e(TAG, "Update all request Failed");
			return false;
		}
		try{
			
			
			// This first pass only creates lists missing locally. Because setSynced stores the
			// server's modified value for them, the later pass that renames changed lists leaves
			// them alone.
			JSONArray tempLists = itemListHash.getJSONArray(FIELD_CLIST);
			
			for(int i = 0; i < tempLists.length(); i ++ ){
				JSONObject listData;
				try{
					listData = tempLists.getJSONObject(i);
				}catch(JSONException e){
					continue;
				}
				
				long id = listData.getLong(FIELD_ID);
				String name = listData.getString("name");
				int mod = listData.getInt("modified");
				int created = listData.getInt("created");
				long creatorID = listData.getLong("creator_id");
				int hidden = listData.getInt("hidden");
				Cursor c = mDBHelper.fetchList(id,true);
				if(c.getCount() == 0){
					//List is not stored locally yet, so create it
					long localListID = mDBHelper.createList(name,
									    creatorID,
									    Long.parseLong(mUID));
					if(localListID > 0){
						mDBHelper.updateListField(localListID,
								"hidden", hidden);
						if(mDBHelper.setSynced(localListID,id,mod,created,
								DBAdapter.TABLE_LIST)){
							Log.d(TAG, "     Adding a new list from server: "+
							name +" " + localListID + " " + id);
							update = true;
							notifyLists = notifyLists + 1;
							newLists = true;
							notifyAll = true;
						}
					}
				}
				c.close();
			}
			
			JSONArray tempGroups = itemListHash.getJSONArray(FIELD_GROUP);
			
			for(int i = 0; i < tempGroups.length(); i ++ ){
				JSONObject groupData;
				try{
					groupData = tempGroups.getJSONObject(i);
				}catch(JSONException e){
					continue;
				}
				
				long id = groupData.getLong(FIELD_ID);
				String name = groupData.getString("name");
				
				// The root group and groups with an empty name are never created or changed here.
				if(id == mRootGroupId || name.equals("")){
					//Continue to next group,
					//we don't want to modify the root group
					continue;
				}
				
				
				int mod = groupData.getInt("modified");
				Cursor c = mDBHelper.fetchGroup(id,true);
				
				if(c.getCount() == 0){
					/* The group is not in our list
					 * of groups so we create it
					 */
					long localGroupID = 
						mDBHelper.createGroup(name);
					if(mDBHelper.setSynced(localGroupID,id,mod,
							DBAdapter.TABLE_GROUP)){
						Log.d(TAG, "     Adding a new group from server: "+
									name + id);
						update = true;
					}

				}
				c.close();
			}
			
			//Mark every local item of the requested lists as not seen,
			//items the server doesn't return are deleted afterwards
			HashMap<Long, HashMap<Long, Boolean>> hm = 
								new HashMap<Long, HashMap<Long, Boolean>>();
				
			// hm maps each requested list's server id to its item server ids, each marked unseen
			// (false). Items returned below flip to true, and the rest are deleted at the end.
			// Lists with no local items get no entry.
			for(int i = 0; i < listHash.length(); i++){
				Cursor c = mDBHelper.fetchAllItemsForListServerId(
												listHash.getLong(i));
				if(c.getCount() == 0){
					c.close();
					continue;
				}
				long listId = listHash.getLong(i);
				
				hm.put(listId, new HashMap<Long, Boolean>());
				for(int j = 0; j < c.getCount(); j ++){
					long id = c.getLong(c.getColumnIndexOrThrow(
												"server_id"));
					hm.get(listId).put(id, false);
					c.moveToNext();
				}
				c.close();
			}
			
			
			//Mark every local friend of the requested groups as not seen,
			//friends the server doesn't return are removed afterwards
			HashMap<Long, HashMap<Long, Boolean>> gm = 
								new HashMap<Long, HashMap<Long, Boolean>>();
				
			// gm does the same for group members, keyed by the join's server id; the root group
			// and groups without local members are skipped.
			for(int i = 0; i < groupHash.length(); i++){
				if(groupHash.getLong(i) == mRootGroupId){
					continue;
				}
				Cursor c = mDBHelper.fetchAllFriendGroupsServerID(
												groupHash.getLong(i));
				if(c == null){
					continue;
				}
				c.moveToFirst();
				if(c.getCount() == 0){
					c.close();
					continue;
				}
				
				
				long groupId = groupHash.getLong(i);
				
				gm.put(groupId, new HashMap<Long, Boolean>());
				for(int j = 0; j < c.getCount(); j ++){
					long id = c.getLong(c.getColumnIndexOrThrow(
												"server_id"));
					gm.get(groupId).put(id, false);
					c.moveToNext();
				}
				c.close();
			}
			
			JSONArray tempItems = itemListHash.getJSONArray(FIELD_ITEM);
			for(int i = 0; i < tempItems.length(); i ++ ){
				JSONObject data = tempItems.getJSONObject(i);
				long id = data.getLong(FIELD_ID);
				long serverListID = data.getLong(FIELD_LIST_ID);
				String name = data.getString("name");
				float quantity = Float.parseFloat(
						data.getString("quantity"));
				int state = data.getInt("state");
				String unit = data.getString("unit");
				float price = (data.getString("price") != "null") ?
							  Float.parseFloat(
							  data.getString("price")) : -1;
				String category = data.getString("category");
				int priority = data.getInt("priority");
				int enableVote = data.getInt("votes");
				int totalNotes = data.getInt("numnotes");
				long modifierID = data.getLong("modifier_id");
				long creatorID = data.getLong("creator_id");
				int mod = data.getInt("modified");
				int created = data.getInt("created");
				// "numvotes" is optional in the reply and counts as 0 when absent.
				int totalVote;
				try{
					totalVote = data.getInt("numvotes");
				}catch(JSONException e){
					totalVote = 0;
				}

				// Marks the item as still present on the server, but only for lists tracked in hm.
				if(hm.containsKey(serverListID)){
					hm.get(serverListID).put(id,true);
				}
				Cursor c = mDBHelper.fetchItem(id, true);
					
				int localMod;
				if(c.getCount() == 0){
					localMod = 0;
				}else{
					localMod = c.getInt(
							c.getColumnIndexOrThrow("modified"));
				}
				
				// A new item is created only when its list already exists locally; otherwise it is
				// dropped for this sync.
				if(c.getCount() == 0 ){
					Cursor b = mDBHelper.fetchList(serverListID,true);
					if(b.getCount() > 0){
						long localItemID = mDBHelper.createItem(name,quantity,
											unit,price,state,
											b.getLong(b.getColumnIndexOrThrow(
													"_id")),
											serverListID,
											creatorID,
											modifierID,
											priority,
											enableVote,
											totalVote,
											totalNotes,
											1,
											category);
						if(localItemID > 0){
							Log.d(TAG, "     Adding a new item from server: "+
									name);
							notifyNewItems = notifyNewItems + 1;
							newNewItems = true;
							notifyAll = true;
							update = true;
							mDBHelper.setSynced(localItemID, id, mod, created, 
											DBAdapter.TABLE_ITEM);
						}
					}
					b.close();
				}else if(localMod != mod ||
						listToUpdate == serverListID){
					//Item changed on the server or its list was requested explicitly
					long localItemID = c.getLong(
							c.getColumnIndexOrThrow("_id"));
					// Difference between the item's local modified value and updateStart, the sync
					// start in seconds. A value from 0 to 2000 means the item was edited while
					// this sync ran, so the server copy is not applied. With updateStart 1000, a
					// local value of 1500 gives 500 and is skipped, while 900 gives -100 and is
					// overwritten.
					int timeSinceUpdateStart = (int)
						       (localMod-updateStart);
					if(	timeSinceUpdateStart
						<= (TIMEOUT_MIL/10) * 2 &&
						timeSinceUpdateStart >= 0){
						Log.d(TAG, "     Item \"" +
								name+"\"" +
								"was updated after updates were sent to server");
					}else{
						mDBHelper.updateItem(localItemID,name,quantity,unit,
								price,state,modifierID,priority,enableVote, 
								(localMod != mod ? 1 : 
									0),category);
						mDBHelper.updateTotalVote(localItemID,totalVote);
						mDBHelper.updateItemField(localItemID,"numnotes",
													   totalNotes,-1);
						Log.d(TAG, "     Updating an item from server: "+
								name);
						Log.d(TAG, "       num votes: " + totalVote);
						Log.d(TAG, "       num notes: " + totalNotes);

						// A forced refresh does not count as an updated item for notifications.
						if(localMod != mod){
							notifyUpdatedItems = notifyUpdatedItems + 1;
							newUpdatedItems = true;
							notifyAll = true;
						}
						update = true;
						mDBHelper.setSynced(localItemID, id, mod, 
									     DBAdapter.TABLE_ITEM);
					}
				}
				c.close();
			}
			Log.d(TAG, "item length: "+ tempItems.length());
			
			
			JSONArray tempFriends = itemListHash.getJSONArray(FIELD_FRIEND);
			for(int i = 0; i < tempFriends.length(); i ++ ){
				JSONObject friend = tempFriends.getJSONObject(i);
				long id = friend.getLong(FIELD_ID);
				long serverGroupID = friend.getLong(FIELD_GROUP_ID);
				long serverUserID = friend.getLong(FIELD_USER_ID);
				// Members of the root group are neither tracked nor joined here.
				if(serverGroupID != mRootGroupId){
					if(gm.containsKey(serverGroupID)){
						gm.get(serverGroupID).put(id,true);
					}
					
					Cursor c = mDBHelper.fetchFriendGroupByServerID(id);
					long localFriendGroupID = 0;
					if(c.getCount() == 0){
						//If friend is not in group then add him
						Log.d(TAG, "     Adding a new friend to group from server: "
								+ id);
						Cursor d = mDBHelper.fetchFriendByServerID(serverUserID);
						Cursor e = mDBHelper.fetchGroup(serverGroupID, true);
						// A join is added only when both the friend and the group already exist
						// locally.
						if(d.getCount() > 0 && e.getCount() > 0){
							long localFriendID = d.getLong(
									d.getColumnIndexOrThrow("_id"));
							long localGroupID = e.getLong(
									e.getColumnIndexOrThrow("_id"));

							localFriendGroupID = mDBHelper.addFriendToGroup(localFriendID, 
									localGroupID);
						}
						d.close();
						e.close();
						
						Log.d(TAG, "     Adding a new friend to group from server: "
							+ id);
						update = true;
					}
					mDBHelper.setSynced(localFriendGroupID, id, 0, DBAdapter.TABLE_FRIEND_GROUP);
					c.close();
				}
			}

			
			Set<Long> s = hm.keySet();
			Log.d(TAG, "     Handling item deletions");
			// Items of requested lists that the server did not return are deleted by server id. An
			// id of 0 is never deleted, since that item was never on the server.
			for(long listId : s){
				Set<Long> itemIDS = hm.get(listId).keySet();
				for(long itemId : itemIDS){
					if(hm.get(listId).get(itemId) == false &&itemId != 0){
						Log.d(TAG, "          Deleting item with server id "
										+itemId);
						mDBHelper.deleteItem(itemId,true);						
						update = true;
					}
				}
			}
			
			Set<Long> g = gm.keySet();
			Log.d(TAG, "     Handling friend group removals");
			// Members not returned for a requested group are removed by join server id, with 0
			// skipped in the same way.
			for(long groupId : g){
				Set<Long> friendIDS = gm.get(groupId).keySet();
				for(long friendGroupId : friendIDS){
					if(gm.get(groupId).get(friendGroupId) == false 
							&& friendGroupId != 0){
						Log.d(TAG, "          Removing group with serverId "
								+ friendGroupId);
						mDBHelper.deleteFriendGroupByServerId(friendGroupId);
						update = true;
					}
				}
			}
			
			// Second list pass: lists already stored locally whose modified value differs get
			// their title and hidden flag from the server and store the new modified value.
			for(int i = 0; i < tempLists.length(); i ++ ){
				JSONObject listData;
				try{
					listData = tempLists.getJSONObject(i);
				}catch(JSONException e){
					continue;
				}
				long id = listData.getLong(FIELD_ID);
				String name = listData.getString("name");
				int mod = listData.getInt("modified");
				int hidden = listData.getInt("hidden");
				Cursor c = mDBHelper.fetchList(id,true);
				if(c.getCount() > 0 &&
					c.getInt(c.getColumnIndexOrThrow("modified")) 
					!= mod){
					long localListID = 
						c.getLong(c.getColumnIndexOrThrow("_id"));
					mDBHelper.updateListTitle(localListID,name);
					mDBHelper.updateListField(localListID,
							"hidden", hidden);
					mDBHelper.setSynced(localListID,id,mod,DBAdapter.TABLE_LIST);
					Log.d(TAG, "     Syncing list from server: "+name);

					update = true;

				}
				c.close();
			}

			// Second group pass: renames groups whose modified value differs and records the
			// server's value.
			for(int i = 0; i < tempGroups.length(); i ++ ){
				JSONObject groupData;
				try{
					groupData = tempGroups.getJSONObject(i);
				}catch(JSONException e){
					continue;
				}
				long id = groupData.getLong(FIELD_ID);
				String groupName = groupData.getString("name");
				int mod = groupData.getInt("modified");
				Cursor c = mDBHelper.fetchGroup(id,true);
				if(c.getInt(c.getColumnIndexOrThrow("modified")) 
															!= mod){
					long localListID = 
						c.getLong(c.getColumnIndexOrThrow("_id"));
					mDBHelper.updateGroup(localListID,groupName);
					mDBHelper.setSynced(localListID,id,mod,DBAdapter.TABLE_GROUP);
					Log.d(TAG, "     Syncing list from server: "+groupName);

					update = true;

				}
				c.close();
			}

		}catch(JSONException e){
			e.printStackTrace();
		}
		return update;
	}

	/**
	 * Part of database update. 
	 * Sends all add, or deleted items to server
	 */
	private boolean sendAllAddDeletionsToServer(){
		Log.d(TAG, "Sending all local adds and deletions to server");
		/* Get locally added and deleted lists and items from the db */
		Cursor addListCsr = mDBHelper.fetchAllListsNotOnServer();
		Cursor addGroupCsr = mDBHelper.fetchAllGroupsNotOnServer();
		Cursor listCsr = mDBHelper.fetchAllDeletedLists();
		Cursor itemCsr = mDBHelper.fetchAllDeletedItems();
		Cursor groupCsr = mDBHelper.fetchAllDeletedGroups();
		Cursor friendCsr = mDBHelper.fetchAllDeletedFriends();
		Cursor removeFriendCsr = mDBHelper.fetchAllFriendsRemovedFromGroup();
		Cursor addFriendCsr = mDBHelper.fetchAllFriendsNotOnServer();

		
		
		
		/* Prepare our json update object to send to the server */
		JSONObject json = new JSONObject();
		
		JSONArray addListArray = new JSONArray();
		JSONArray addGroupArray = new JSONArray();
		JSONArray listArray = new JSONArray();
		JSONArray itemArray = new JSONArray();
		JSONArray groupArray = new JSONArray();
		JSONArray friendArray = new JSONArray();
		JSONArray removeFriendArray = new JSONArray();
		JSONArray addFriendArray = new JSONArray();
		
		// listRowIds[i] is the local id of the i-th list sent, and the i-th entry of the server's
		// addClist result is written back to that row, so the server must keep the order.
		long listRowIds[] = new long[addListCsr.getCount()];
		for(int i = 0; i < addListCsr.getCount(); i ++){
			addListArray.put(getJSONObjectForListCursor(addListCsr));
			long id = addListCsr.getLong(
					addListCsr.getColumnIndexOrThrow("_id"));
			listRowIds[i] = id;
			Log.d(TAG, "     Preparing list with local id "+id+" to add to server");
			addListCsr.moveToNext();
		}
		addListCsr.close();

		long groupRowIds[] = new long[addGroupCsr.getCount()];
		for(int i = 0; i < addGroupCsr.getCount(); i ++){
			addGroupArray.put(getJSONObjectForGroupCursor(addGroupCsr));
			long id = addGroupCsr.getLong(
					addGroupCsr.getColumnIndexOrThrow("_id"));
			groupRowIds[i] = id;
			Log.d(TAG, "     Preparing group with local id "+id+" to add to server");
			addGroupCsr.moveToNext();
		}
		addGroupCsr.close();

		ArrayList<Long> friendRowIds = new ArrayList<Long>();
		for(int i = 0; i < addFriendCsr.getCount(); i ++){
			long id = addFriendCsr.getLong(
					addFriendCsr.getColumnIndexOrThrow("_id"));
			getJSONObjectForFriendCursor(addFriendCsr,addFriendArray,friendRowIds,id);
			addFriendCsr.moveToNext();
		}
		addFriendCsr.close();

		
		
		// Deletions send only the server id of each row marked deleted.
		for(int i = 0; i < listCsr.getCount(); i ++){
			JSONObject obj = new JSONObject();
			long id = listCsr.getLong(
					listCsr.getColumnIndexOrThrow("server_id"));
			try{
				obj.put(FIELD_ID, id);
				listArray.put(obj);
				Log.d(TAG, "     Preparing list with server id " + id+
						"to delete from server");
			}catch(JSONException e){
				e.printStackTrace();
			}
			listCsr.moveToNext();
		}
		listCsr.close();

		for(int i = 0; i < itemCsr.getCount(); i ++){
			JSONObject obj = new JSONObject();
			long id = itemCsr.getLong(
					itemCsr.getColumnIndexOrThrow("server_id"));
			try{
				obj.put(FIELD_ID, id);
				itemArray.put(obj);
				Log.d(TAG, "     Preparing item with server id " + id + 
						" to delete from server");
			}catch(JSONException e){
				e.printStackTrace();
			}
			itemCsr.moveToNext();
		}
		itemCsr.close();

		for(int i = 0; i < groupCsr.getCount(); i ++){
			JSONObject obj = new JSONObject();
			long id = groupCsr.getLong(
					groupCsr.getColumnIndexOrThrow("server_id"));
			try{
				obj.put(FIELD_ID, id);
				groupArray.put(obj);
				Log.d(TAG, "     Preparing group with server id " + id + 
						" to delete from server");
			}catch(JSONException e){
				e.printStackTrace();
			}
			groupCsr.moveToNext();
		}
		groupCsr.close();
		
		for(int i = 0; i < friendCsr.getCount(); i ++){
			JSONObject obj = new JSONObject();
			long id = friendCsr.getLong(
					friendCsr.getColumnIndexOrThrow("server_id"));
			try{
				obj.put(FIELD_ID, id);
				friendArray.put(obj);
				Log.d(TAG, "     Preparing friend with server id " + id + 
						" to delete from server");
			}catch(JSONException e){
				e.printStackTrace();
			}
			friendCsr.moveToNext();
		}
		friendCsr.close();

		for(int i = 0; i < removeFriendCsr.getCount(); i ++){
			JSONObject obj = new JSONObject();
			long id = removeFriendCsr.getLong(
					removeFriendCsr.getColumnIndexOrThrow("server_id"));
			try{
				// Removals from a group are sent by the join's server id under join_id, not id.
				obj.put(FIELD_JOIN_ID, id);
				removeFriendArray.put(obj);
				Log.d(TAG, "     Preparing to remove friend with join id " + id + 
						" to remove from group");
			}catch(JSONException e){
				e.printStackTrace();
			}
			removeFriendCsr.moveToNext();
		}
		removeFriendCsr.close();

		
		// When there is nothing to add or delete, no request is made.
		if( addListArray.length() == 0 && listArray.length() == 0 &&
			itemArray.length() == 0 && addGroupArray.length() == 0 &&
			groupArray.length() == 0 && friendArray.length() == 0 &&
			removeFriendArray.length() == 0 && addFriendArray.length() == 0
			){
			//do nothing
			Log.d(TAG, "  Nothing new to send");
			return true;
		}
		
		try{
			json.put(FIELD_ADDLIST, addListArray);
			json.put(FIELD_DELLIST, listArray);
			json.put(FIELD_DELITEM, itemArray);
			json.put(FIELD_ADDGROUP, addGroupArray);
			json.put(FIELD_DELGROUP, groupArray);
			json.put(FIELD_DELFRIEND, friendArray);
			json.put(FIELD_REMFROMGROUP,removeFriendArray);
			json.put(FIELD_ADDTOGROUP,addFriendArray);
			// These keys are sent empty because sendAllUpdatesToServer posts their contents to the
			// same endpoint separately.
			json.put(FIELD_EDITLIST,new JSONArray());
			json.put(FIELD_SHARELIST,new JSONArray());
			json.put(FIELD_ADDITEM,new JSONArray());
			json.put(FIELD_EDITITEM,new JSONArray());
			json.put(FIELD_EDITGROUP,new JSONArray());

		}catch(JSONException e){
			Log.e(TAG, "Error making JSON for add/deletes");
			return false;
		}
		
		/* Send data */
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_UPDATE),
				 json.toString()));
		JSONObject returnJSON = sendPostForJSON(form,REQUEST_UPDATE_ALL);
		if(returnJSON == null){
			Log.e(TAG,"Send all add / deletes request Failed");
			return false;
		}
		
		JSONArray resultAddLists;
		JSONArray resultAddGroups;
		JSONArray resultLists;
		JSONArray resultItems;
		JSONArray resultGroups;
		JSONArray resultFriends;
		JSONArray resultRemoveFriends;
		JSONArray resultAddFriends; 
		
		/* Get results */
		try{
			// Every result array must be present; one missing key makes the whole step fail, and
			// no result is applied.
			JSONObject resultTable = returnJSON.getJSONObject(FIELD_TABLE);
			resultAddLists = resultTable.getJSONArray(FIELD_ADDLIST);
			resultAddGroups = resultTable.getJSONArray(FIELD_ADDGROUP);
			resultLists = resultTable.getJSONArray(FIELD_DELLIST);
			resultItems = resultTable.getJSONArray(FIELD_DELITEM);
			resultGroups = resultTable.getJSONArray(FIELD_DELGROUP);
			resultFriends = resultTable.getJSONArray(FIELD_DELFRIEND);
			resultRemoveFriends = resultTable.getJSONArray(FIELD_REMFROMGROUP);
			resultAddFriends = resultTable.getJSONArray(FIELD_ADDTOGROUP);
		
		}catch(JSONException e){
			Log.e(TAG, "Add/delete didn't return a JSON.");
			return false;
		}
		
		/* Sync recently added lists */
		for(int i = 0; i < resultAddLists.length(); i ++){
			try{
				JSONObject dataObj = resultAddLists.getJSONObject(i);
				long newID = dataObj.getLong(FIELD_ID);
				int date = dataObj.getInt("modified");
				// Records the server id and modified value on the matching local row, so the next
				// sync sees it as on the server.
				mDBHelper.setSynced(listRowIds[i], newID, date, 
								 DBAdapter.TABLE_LIST);
				Log.d(TAG, "     Syncing list with local id "+listRowIds[i]);

			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		
		/* Sync recently added groups */
		for(int i = 0; i < resultAddGroups.length(); i ++){
			try{
				JSONObject dataObj = resultAddGroups.getJSONObject(i);
				long newID = dataObj.getLong(FIELD_ID);
				int date = dataObj.getInt("modified");
				mDBHelper.setSynced(groupRowIds[i], newID, date, 
								 DBAdapter.TABLE_GROUP);
				Log.d(TAG, "     Syncing group with local id "+groupRowIds[i]);

			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		/* Sync recently added friends */
		HashMap<Long, Boolean> successMap = new HashMap<Long, Boolean>();
		// A numeric entry is a server id. If a non-friend row with that id already exists, that
		// row takes over and the contact row is deleted; otherwise the contact row gets the id.
		// Either way the row becomes PENDING.
		for(int i = 0; i < resultAddFriends.length(); i ++){
			try{
				long row = resultAddFriends.getLong(i);
				Cursor csr = mDBHelper.fetchNotFriendByServerID(row);
				long rowID;
				if(csr.getCount() == 0){
					rowID = friendRowIds.get(i);
				}else{
					rowID = csr.getLong(
							csr.getColumnIndexOrThrow("_id"));
					mDBHelper.deleteContactFriend(friendRowIds.get(i), false);
				}
				csr.close();
				mDBHelper.updateFriendServerId(rowID, row, DBAdapter.PENDING);
				Log.d(TAG, "     Adding friend with server id "+row);
				successMap.put(friendRowIds.get(i), true);
			}catch(JSONException e){
				// One contact can produce several entries (one per e-mail), so an error entry is
				// ignored once an earlier entry for the same row succeeded. For row 7 with results
				// [55, "Not registered"], row 7 gets server id 55 and the refusal for the second
				// address is skipped.
				if(successMap.containsKey(friendRowIds.get(i))){
					if(successMap.get(friendRowIds.get(i)) == true){
						continue;
					}
				}
				try{
					String errMsg = resultAddFriends.getString(i);
					if(errMsg.equals("Not registered")){
						mDBHelper.updateFriendState(friendRowIds.get(i),DBAdapter.NOT_REGISTERED);
						Log.e(TAG,"Friend not registered");
						successMap.put(friendRowIds.get(i), false);
					}
					// The server already lists this person as a friend, so the duplicate contact
					// row is removed.
					if(errMsg.equals("Already friend")){
						Log.e(TAG,"Already friend, deleting contact");
						mDBHelper.deleteContactFriend(friendRowIds.get(i), false);
					}
					continue;
				}catch(JSONException ex){
					successMap.put(friendRowIds.get(i), false);
					continue;
				}
			}
		}
		
		
		/* Sync deleted lists, items and groups from local db */
		for(int i = 0; i < resultLists.length(); i ++){
			try{
				long row = resultLists.getLong(i);
				// The server echoes the ids it deleted, and the local rows are then removed by
				// server id. Throughout this class the true flag goes with server ids, while
				// deleteLocally passes local row ids with false.
				mDBHelper.deleteList(row, true);
				Log.d(TAG, "     Deleting local list with server id" + row);
			}catch(JSONException e){
				Log.e(TAG, "Error deleting list");
			}
		}

		for(int i = 0; i < resultItems.length(); i ++){
			try{
				long row = resultItems.getLong(i);
				mDBHelper.deleteItem(row, true);
				Log.d(TAG, "     Deleting local item with server id" + row);
			}catch(JSONException e){
				Log.e(TAG, "Error deleting item");
			}
		}

		for(int i = 0; i < resultGroups.length(); i ++){
			try{
				long row = resultGroups.getLong(i);
				mDBHelper.deleteGroup(row, true);
				Log.d(TAG, "     Deleting local group with server id" + row);
			}catch(JSONException e){
				Log.e(TAG, "Error deleting group!");
			}
		}

		for(int i = 0; i < resultFriends.length(); i ++){
			try{
				long row = resultFriends.getLong(i);
				mDBHelper.deleteContactFriend(row,true);
				Log.d(TAG, "     Deleting local friend with server id" + row);
			}catch(JSONException e){
				Log.e(TAG, "Error deleting friend!");
			}
		}
		
		for(int i = 0; i < resultRemoveFriends.length(); i ++){
			try{
				long row = resultRemoveFriends.getLong(i);
				mDBHelper.deleteFriendGroupByServerId(row);
				Log.d(TAG, "     Removing friend from group");
			}catch(JSONException e){
				Log.e(TAG, "Error removing friend from group!");
			}
		}
		return true;
	}

	
	
	/**
	 * Part of database update. 
	 * Sends all updated items and lists to server
	 */
	private boolean sendAllUpdatesToServer(){
		Log.d(TAG, "Send all updates to server");
		int numUpdates = 8;
		Cursor[] csr = new Cursor[numUpdates];
		int[] types  = new int[numUpdates];
		String[] keys= new String[numUpdates];
		
		// The table of each kind of update, as setSynced takes it
		types[0] = DBAdapter.TABLE_LIST; 
		types[1] = DBAdapter.TABLE_LIST; 
		types[2] = DBAdapter.TABLE_ITEM; 
		types[3] = DBAdapter.TABLE_ITEM; 
		types[4] = DBAdapter.TABLE_GROUP; 
		types[5] = DBAdapter.TABLE_FRIEND_GROUP; 
		types[6] = DBAdapter.TABLE_FRIEND_LIST; 
		types[7] = DBAdapter.TABLE_VOTES; 
				
		keys[0] = FIELD_ADDLIST;
		keys[1] = FIELD_EDITLIST;
		keys[2] = FIELD_ADDITEM;
		keys[3] = FIELD_EDITITEM;
		keys[4] = FIELD_EDITGROUP;
		keys[5] = FIELD_ADDTOGROUP;
		keys[6] = FIELD_SHARELIST;
		keys[7] = FIELD_VOTEITEM;

		csr[0] = mDBHelper.fetchAllListsNotOnServer();
		csr[1] = mDBHelper.fetchAllDirtyLists();
		csr[2] = mDBHelper.fetchAllItemsNotOnServer();
		csr[3] = mDBHelper.fetchAllDirtyItems();
		csr[4] = mDBHelper.fetchAllDirtyGroups();
		csr[5] = mDBHelper.fetchAllFriendGroupsNotOnServer();
		csr[6] = mDBHelper.fetchAllFriendListsNotOnServer();
		csr[7] = mDBHelper.fetchAllDirtyVotes();

		JSONObject jArrays = new JSONObject();
		// rowIDs.get(i)[j] holds the local id of the j-th row of category i, so the j-th result of
		// that category can be written back to it.
		ArrayList<long[]> rowIDs = new ArrayList<long[]>();
		int count = 0;
		for(int i = 0; i < numUpdates; i++){
			JSONArray jArray = new JSONArray();
			rowIDs.add(new long[csr[i].getCount()]);
			
			for(int j = 0; j < csr[i].getCount(); j ++){
				count++;
				switch(types[i]){
				case DBAdapter.TABLE_LIST:
					jArray.put(getJSONObjectForListCursor(csr[i]));
					break;
				case DBAdapter.TABLE_ITEM:
					jArray.put(getJSONObjectForItemCursor(csr[i]));
					break;
				case DBAdapter.TABLE_GROUP:
					jArray.put(getJSONObjectForGroupCursor(csr[i]));
					break;
				case DBAdapter.TABLE_FRIEND_GROUP:
					jArray.put(getJSONObjectForFriendGroupCursor(csr[i]));
					break;
				case DBAdapter.TABLE_FRIEND_LIST:
					jArray.put(getJSONObjectForFriendListCursor(csr[i]));
					break;
				case DBAdapter.TABLE_VOTES:
					jArray.put(getJSONObjectForVotesCursor(csr[i]));
					break;
				}
				rowIDs.get(i)[j] = csr[i].getLong(csr[i].getColumnIndexOrThrow("_id"));
				csr[i].moveToNext();
			}
			
			csr[i].close();
			try{
				jArrays.put(keys[i], jArray);
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		
		// count totals rows over all categories; zero means no request is made.
		if(count == 0){
			//do nothing
			Log.d(TAG, "  Nothing to update");
			return true;
		}
		
		// These keys are sent empty because sendAllAddDeletionsToServer handles them.
		try{
			jArrays.put(FIELD_ADDGROUP, new JSONArray());
			jArrays.put(FIELD_REMFROMGROUP, new JSONArray());
			jArrays.put(FIELD_DELLIST, new JSONArray());
			jArrays.put(FIELD_DELITEM, new JSONArray());
			jArrays.put(FIELD_DELGROUP, new JSONArray());
			jArrays.put(FIELD_DELFRIEND, new JSONArray());
		}catch(JSONException e){
			e.printStackTrace();
		}
		//Send data
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_UPDATE),
				 jArrays.toString()));
		JSONObject json = sendPostForJSON(form,REQUEST_UPDATE_ALL);

		if(json == null){
			Log.e(TAG,"Send all updates request Failed");
				return false;
		}
		
		JSONObject tables;
		/* Get results */
		try{
			tables = json.getJSONObject(FIELD_TABLE);
		}catch(JSONException e){
			Log.e(TAG, "SendAllUpdates did not return a JSON.");
			return false;
		}
		
		/* Sync recently added/updated rows */
		for(int i = 0; i < numUpdates; i++){
			// A missing key stops the method with false, and the rows of that category and every
			// later one are not marked synced in this run.
			if(!tables.has(keys[i]))
				return false;
			JSONArray temp = null;
			try {
				temp = tables.getJSONArray(keys[i]);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Results are applied from last to first, each matched to its row by position.
			for(int j = temp.length()- 1; j >= 0; j--){
				// Friend-group and share results are plain ids, stored with a modified value of 0.
				// Other results are objects with an id and a modified value, and votes have no
				// modified value, so they store 0.
				if(types[i] == DBAdapter.TABLE_FRIEND_GROUP ||
				   types[i] == DBAdapter.TABLE_FRIEND_LIST){
					try{
						long id = temp.getLong(j);
						mDBHelper.setSynced(rowIDs.get(i)[j],id,0,types[i]);
						Log.d(TAG, "     Syncing "+keys[i]+": " + id);
					}catch(JSONException e){
						Log.e(TAG, "Failed to add a friend to group or list");
					}
					continue;
				}
				try{
					JSONObject dataObj = temp.getJSONObject(j);
					long newID = dataObj.getLong(FIELD_ID);
					int date = (types[i] != DBAdapter.TABLE_VOTES) ? 
							    dataObj.getInt("modified") : 0;
                    mDBHelper.setSynced(rowIDs.get(i)[j], newID, date, types[i]);
					Log.d(TAG, "     Syncing "+keys[i]+": " + newID);
				}catch(JSONException e){
					//update failed
					continue;
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks whether an object in arr has the given server id
	 * (its user_id for friends, its id otherwise)
	 * @param arr
	 * @param x
	 * @param friend
	 * @return true if found
	 */
	private boolean existsInJSONArray(JSONArray arr, long x, boolean friend){
		// Linear scan. For friends the server's user_id is compared, for everything else the id.
		// Entries that cannot be read are logged and skipped.
		for(int i = 0; i < arr.length(); i ++){
			try {
				if((friend ? arr.getJSONObject(i).getLong(FIELD_USER_ID) : 
					arr.getJSONObject(i).getLong(FIELD_ID)) == x)
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Deletes the local rows whose server id is no longer
	 * in the server's array
	 * @param lists the server's array
	 * @param csr the local rows
	 * @param type DBAdapter.TABLE_LIST, TABLE_GROUP, TABLE_FRIEND or TABLE_FRIEND_LIST
	 */
	private void deleteLocally(JSONArray lists,
								  Cursor csr ,int type){
		// Equal sizes return at once without comparing any ids. For groups the server array may
		// hold one more entry than the local rows; for example, 5 server groups against 4 local
		// ones return at once.
		if((type == DBAdapter.TABLE_GROUP &&
				lists.length() == csr.getCount() + 1) ||
		   (type != DBAdapter.TABLE_GROUP && 
		   lists.length() == csr.getCount())){
			return;
		}
		
		for(int i = 0; i < csr.getCount(); i ++){
			long rowId = csr.getLong(
					csr.getColumnIndexOrThrow("_id"));
			long serverRow = csr.getLong(
					csr.getColumnIndexOrThrow("server_id"));
			// Rows with server_id 0 were never uploaded, so they are kept even though the server
			// does not list them.
			if(serverRow != 0){
				if(!existsInJSONArray(lists,serverRow,
							  type == DBAdapter.TABLE_FRIEND)){
					switch(type){
						case DBAdapter.TABLE_LIST:
							mDBHelper.deleteList(rowId,false);
							String name = 
	                    csr.getString(csr.getColumnIndexOrThrow("name"));
					    	Log.d(TAG, "     Deleting "+name);
							break;
						case DBAdapter.TABLE_GROUP:
							mDBHelper.deleteGroup(rowId,false);
							name = 
	                    csr.getString(csr.getColumnIndexOrThrow("name"));
					    	Log.d(TAG, "     Deleting "+name);
							break;
						case DBAdapter.TABLE_FRIEND:
							int state = csr.getInt(csr.getColumnIndexOrThrow(
														"friend"));
							// Friend rows in the NOT_A_FRIEND or NOT_ON_SERVER state are kept even
							// when the server does not list them.
							if(state != DBAdapter.NOT_A_FRIEND &&
							   state != DBAdapter.NOT_ON_SERVER){
								mDBHelper.deleteContactFriend(rowId,false);
								name = 
	                    					csr.getString(csr.getColumnIndexOrThrow(
	                    							"name"));
								Log.d(TAG, "     Deleting "+name);
							}
							break;
						case DBAdapter.TABLE_FRIEND_LIST:
							mDBHelper.deleteFriendList(rowId);
							Log.d(TAG, "     Deleting " + serverRow);
							break;
					}
				}
			}
			csr.moveToNext();
		}
	}
	
	
	/**
	 * Updates flagged friends
	 * @param arr
	 */
	private void updateFriends(JSONArray arr){
		Log.d(TAG,"Updating friends:");
		for(int i =0; i < arr.length(); i ++){
			try{
				JSONObject friend = arr.getJSONObject(i);
				long userId = friend.getLong(FIELD_USER_ID);
				String name = friend.getString("name");
				// The server's state 0 is stored as 1 and any other value as 0; for example, state
				// 0 becomes 1 and state 2 becomes 0.
				int serverState = (
					(friend.getInt("state") ==
					0) ? 
					1 : 0);
				Cursor f = mDBHelper.fetchFriendByServerID(userId);
				if(f.getCount() == 0){
					Log.d(TAG,"     Adding friend "+name);
					mDBHelper.createContactFriendFromServer(userId,name,serverState);
				}else{
					int state = 
							f.getInt(f.getColumnIndexOrThrow("friend"));
					Log.d(TAG,"     Updating friend "+name);
					// A row the user deleted locally stays DELETED, so the server copy does not
					// bring it back before the deletion is sent.
					mDBHelper.updateFriend(f.getLong(
								f.getColumnIndexOrThrow("_id")),
								name,
								state == DBAdapter.DELETED ? 
										DBAdapter.DELETED :
										serverState);
				}
				f.close();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Updates flagged votes
	 * @param arr
	 * @param blacklist local item ids with unsent votes
	 */
	private void updateVotes(JSONArray arr, ArrayList<Long> blacklist){
		Log.d(TAG,"Updating votes:");
		for(int i =0; i < arr.length(); i ++){
			try{
				JSONObject vote = arr.getJSONObject(i);
				long itemServerId = vote.getLong(FIELD_ITEM_ID);
				int vote_dir = vote.getInt("vote_dir");
				
				Cursor f = mDBHelper.fetchItem(itemServerId,true);
				if(f.getCount() == 0){
					f.close();
					continue;
				}
				long itemId = f.getLong(f.getColumnIndexOrThrow("_id"));
				f.close();
				
				// The blacklist holds local item ids whose votes were dirty before this sync
				// pushed them. The summary was fetched before that push, so its vote for those
				// items is ignored.
				if(blacklist.contains(itemId)){
					//dirty vote
					Log.d(TAG,"     Item "+itemId+" skipped for vote");
					continue;
				}
				
				Cursor f2 = mDBHelper.fetchVote(itemServerId,true);
				// A missing vote is created; an existing one is rewritten only when the direction
				// differs.
				if(f2.getCount() == 0){
					Log.d(TAG,"     Adding vote "+vote_dir+" to "+itemServerId);
					mDBHelper.createVoteDirFromServer(itemServerId,itemId,vote_dir);
				}else if(f2.getInt(f2.getColumnIndexOrThrow("vote_dir")) != 
								vote_dir){
					Log.d(TAG,"     Updating vote "+vote_dir+" to "+itemServerId);
					mDBHelper.updateVoteDirFromServer(itemServerId,itemId,vote_dir);
				}
				f2.close();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates flagged shares
	 * @param arr
	 */
	private void updateShares(JSONArray arr){
		Log.d(TAG,"Updating shares:");
		for(int i =0; i < arr.length(); i ++){
			try{
				JSONObject share = arr.getJSONObject(i);
				long listServerId = share.getLong(FIELD_LIST_ID);
				long userServerId = share.getLong(FIELD_USER_ID);
				long serverId = share.getLong(FIELD_ID);
				String name = share.getString("name");
				// Shares that name the current user are skipped, because they describe lists
				// shared with this user rather than friends to record.
				if(userServerId != Long.parseLong(mUID)){
					Cursor sFID = mDBHelper.fetchFriendListByServerID(serverId);
					if(sFID.getCount() == 0){
						long contact_id = 0;
						long list_id = 0;
						Cursor sLID = mDBHelper.fetchList(listServerId,true);
						if(sLID.getCount() != 0){
							list_id = sLID.getLong(
									sLID.getColumnIndexOrThrow("_id"));
						}
						sLID.close();
	
						Cursor sUID = mDBHelper.fetchFriendByServerID(userServerId);
						if(sUID.getCount() == 0){
							//friend doesn't exist yet...
							Log.d(TAG,"     Adding a new friend "+name);
							// The person a list is shared with may not be a friend yet, so a
							// NOT_A_FRIEND row is created for the share to point to.
							contact_id = mDBHelper.createContactFriendFromServer(userServerId,
													name,
													DBAdapter.NOT_A_FRIEND);
						}else{
							contact_id = sUID.getLong(
									sUID.getColumnIndexOrThrow("_id"));
						}
						sUID.close();
						
						long localId = 0;

						// The share is created only when both the list and the contact exist
						// locally. A list that has not arrived yet leaves the share for a later
						// sync, since no local share row is recorded.
						if(contact_id != 0 && list_id != 0){
							//friend and list exist in data base, create share
							Log.d(TAG,"     Sharing list "+ list_id+" with "+contact_id);
							localId = mDBHelper.addFriendToList(contact_id,
									    list_id); 
						}
						
						if(localId != 0){
							mDBHelper.setSynced(localId, serverId, 0, DBAdapter.TABLE_FRIEND_LIST);
						}
					}
					sFID.close();
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Part of database update. 
	 * Updates reqeusts in local db
	 */
	private void updateFriendRequests(JSONArray arr){
		Log.d(TAG,"Updating friend requests:");
		Cursor csr = mDBHelper.fetchAllFriendRequests();
		HashMap<String, Boolean> hashm = new HashMap<String, Boolean>();
		// The server's array is treated as the complete set of pending requests: unknown usernames
		// create local requests and count toward notifyFriends, and every username seen is
		// remembered.
		for(int i = 0; i < arr.length(); i ++){
			try {
				JSONObject dataObj = arr.getJSONObject(i);
				String name = dataObj.getString("name");
				String username = dataObj.getString("username");
				String confirm = dataObj.getString("confirm");
				String reject = dataObj.getString("reject");
				
				hashm.put(username,true);
				Cursor b = mDBHelper.fetchFriendRequestByUsername(username);
				if(b.getCount() == 0){
					if(mDBHelper.createFriendRequest(name,
										  username,
										  confirm,
										  reject) != 0){
						Log.d(TAG,"     Creating a friend request from  "+name);
						notifyFriends = notifyFriends + 1;
						newFriends = true;
					}
				}
				
				b.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		csr.moveToFirst();
		// Local requests whose username the server no longer lists have been handled elsewhere, so
		// they are deleted.
		for(int i = 0; i < csr.getCount(); i ++){
			String username = csr.getString(
					csr.getColumnIndexOrThrow("username"));
			if(!hashm.containsKey(username)){
				mDBHelper.deleteFriendRequest(
						csr.getLong(csr.getColumnIndexOrThrow("_id")));
				Log.d(TAG,"     Deleting friend request from  "+username);
			}
			csr.moveToNext();
		}
		csr.close();
	}

	private void broadcastAbortIntent(){
		Intent startIntent = new Intent(UPDATE_ACTION);
		startIntent.putExtra(ACTION, UPDATE_ABORT);
		sendBroadcast(startIntent);
	}
	
	private void broadcastSendIntent(){
		Intent startIntent = new Intent(UPDATE_ACTION);
		startIntent.putExtra(ACTION, UPDATE_SEND);
		sendBroadcast(startIntent);
	}

	private void broadcastReceiveIntent(){
		Intent startIntent = new Intent(UPDATE_ACTION);
		startIntent.putExtra(ACTION, UPDATE_RECEIVE);
		sendBroadcast(startIntent);
	}

	private void broadcastDoneIntent(boolean update){
		Intent doneIntent = new Intent(UPDATE_ACTION);
		doneIntent.putExtra(ACTION, UPDATE_STOP);
		doneIntent.putExtra(REFRESH, update);
		
		// The timestamp is refreshed here, so the binder's getTimeStamp returns the time of the
		// last finished sync; it is not written to user.p here.
		mTimeStamp = getTimeStamp();
		doneIntent.putExtra(TIMESTAMP, mTimeStamp);

		sendBroadcast(doneIntent);
	}
	
	private void broadcastFailIntent(){
		Intent startIntent = new Intent(UPDATE_ACTION);
		startIntent.putExtra(ACTION, UPDATE_FAIL);
		sendBroadcast(startIntent);
	}
	
	/**
	 * Builds text like "1/7/24 3:05PM". Month and day are not padded, the year is two digits (for
	 * example 5 becomes "05"), the hour is on a 12-hour clock with 0 shown as 12, the minute is
	 * zero-padded, and AM or PM follows with no space.
	 */
	private String getTimeStamp(){
		Calendar c = Calendar.getInstance();
    	int min = c.get(Calendar.MINUTE);
    	String m;
    	if(min < 10){
    		m = "0"+min;
    	}else{
    		m = Integer.valueOf(min).toString();
    	}
    	int year = c.get(Calendar.YEAR) % 100;
    	String y;
    	if(year < 10){
    		y = "0"+year;
    	}else{
    		y = Integer.valueOf(year).toString();
    	}
    	String dayNight;
    	if(c.get(Calendar.AM_PM) == Calendar.AM){
    		dayNight = "AM";
    	}else{
    		dayNight = "PM";
    	}
    	return (c.get(Calendar.MONTH)+1) 
    			+"/"+c.get(Calendar.DAY_OF_MONTH)
    			+"/"+y+" "
    			+(c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))+":"
    			+m+
    			dayNight;
	}
	
	/**
	 * Synchronizes local database with server
	 * Recieves updates from server, sends local updates
	 * and deletions, replaces server with local changes
	 * for updates and notifies user of updates from server
	 * @return true if the synchronization completed
	 */
	private boolean updateDatabase(){
		/* New Notification Update */
	    notifyAll = false;
		// These flags describe only this sync, but the counters keep growing until notifications
		// are cancelled.
		newLists = false;
		newNewItems = false;
		newFriends = false;
		newUpdatedItems = false;
		
		Log.d(TAG, "Updating the database");
		Intent startIntent = new Intent(UPDATE_ACTION);
		startIntent.putExtra(ACTION, UPDATE_START);
		sendBroadcast(startIntent);
		
		JSONObject json = getAllServerUpdates();	
		// Without the summary nothing can be compared, so the sync aborts before any local change.
		if(json == null){
			broadcastAbortIntent();
			return false;
		}
		JSONArray groups,lists,shares,votes,friends,friendRequests;
		try{
			lists = json.getJSONArray(FIELD_CLIST);
			friends = json.getJSONArray(FIELD_FRIEND);
			groups = json.getJSONArray(FIELD_GROUP);
			shares = json.getJSONArray(FIELD_SHARE);
			votes = json.getJSONArray(FIELD_VOTE);
			friendRequests = json.getJSONArray(FIELD_REQUEST);
		}catch(JSONException e){
			Log.e(TAG, "JSON Error");
			broadcastAbortIntent();
			return false;
		}

		// Friend requests and local deletions are applied from the summary before anything is
		// pushed.
		updateFriendRequests(friendRequests);
		
		Log.d(TAG, "Handling local deletions.");
		// Each deleteLocally call removes local rows whose server ids no longer appear in the
		// matching summary array.
		Cursor csr = mDBHelper.fetchAllListsIncludingDeleted();
		deleteLocally(lists,csr,DBAdapter.TABLE_LIST);
		csr.close();
		
		csr = mDBHelper.fetchAllFriendsIncludingDeleted();
		deleteLocally(friends,csr,DBAdapter.TABLE_FRIEND);
		csr.close();
		
		csr = mDBHelper.fetchAllGroupsIncludingDeleted();
		deleteLocally(groups,csr,DBAdapter.TABLE_GROUP);
		csr.close();

		csr = mDBHelper.fetchAllFriendListsIncludingDeleted();
		deleteLocally(shares,csr,DBAdapter.TABLE_FRIEND_LIST);
		csr.close();
		
		updateFriends(friends);
		
		// Items with dirty votes are collected before the pushes mark those votes synced, so
		// updateVotes can skip them after the push.
		ArrayList<Long> voteBlacklist = new ArrayList<Long>();
		Cursor c = mDBHelper.fetchAllDirtyVotes();
		if(c.getCount()!= 0){
			while(!c.isAfterLast()){
				voteBlacklist.add(c.getLong(c.getColumnIndexOrThrow(
								"item_row_id")));
				c.moveToNext();
			}
		}
		c.close();
		
		boolean toReturn = false;

		broadcastSendIntent();
		
		// Adds and deletions go first, so new lists and groups already have server ids when edits
		// are sent.
		if(!sendAllAddDeletionsToServer()){
			broadcastAbortIntent();
			return false;
		}

		if(!sendAllUpdatesToServer()){
			broadcastAbortIntent();
			return false;
		}

		broadcastReceiveIntent();
		// Pulls from the server using the lists and groups of the summary fetched before the
		// pushes.
		if(!updateAllFromServer(lists,groups,votes)){
			Log.d(TAG,"  Nothing updated from server");
		}else{
			toReturn = true;
		}
		
		// The explicit list request is used by only one sync.
		listToUpdate = 0;

		// Votes and shares are applied after updateAllFromServer, so items and lists created in
		// this sync can be found.
		updateVotes(votes,voteBlacklist);	
		updateShares(shares);
		
		if(mNotificationEnabled){
			handleNotifications();
		}
		Log.d(TAG, "Done updating");
		broadcastDoneIntent(toReturn);

		// A sync that pulled nothing still counts as successful; only an aborted step returns
		// false.
		return true;
	}


	
	
    /**
     * Sends a notification that the username or password was incorrect
     */
	private void sendIncorrectPasswordNotification(){ 
		// Stops the pending sync; the timer is not replaced here.
		mTimer.cancel();
		mTimer.purge();
        Properties pList = new Properties();

    	try
        { 
        	// The stored settings stay; FORCE_LOGIN sends the next start to the returning login.
        	FileInputStream infile = openFileInput("user.p");
        	pList.load(infile);
        	infile.close();
        }catch(IOException e){
        }
    	try
        { 
        	// The other stored settings stay, and FORCE_LOGIN is added to them.
        	pList.put("FORCE_LOGIN", "TRUE");

        	FileOutputStream outfile = openFileOutput("user.p",
	               Context.MODE_PRIVATE);
	        pList.store(outfile,"");
	        outfile.close();
	        // Going through the binder turns sync off and cancels the timer, but only when sync
	        // was on.
	        mConnectionBinder.setSync(false);
        }catch(FileNotFoundException e){
        	e.printStackTrace();
        }catch(IOException e){
        	e.printStackTrace();
        }

		// Posted under its own id with lights, sound and vibration always on, regardless of the
		// user's notification settings.
		int icon = android.R.drawable.stat_notify_error;
		tickerText = "CloudList: Error";
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
		context = getApplicationContext();
		contentTitle = "CloudList Error";
		contentText = "There was an error with your authentication. Please sign in again!";
		Intent notificationIntent = new Intent(this, Login.class);	
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
			notificationIntent, 0);	
		
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(
				NOTIFICATION_BAD_PASSWORD, notification);
	}
	
	/**
	 * Shows the notification 
	 */
	private void handleNotifications(){
		Log.d(TAG, "Handling notifications"+
				(mInApp ?" IN APP" : " NOT IN APP"));
		
		int icon = R.drawable.notice;
		tickerText = "CloudList: New Updates";
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
		context = getApplicationContext();
		contentTitle = "CloudList Updates";
		contentText = "Default Text"; 
		Intent notificationIntent = new Intent(this, Login.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, 
																notificationIntent, 0);

		// These user settings decide which default effects are added.
		if(mLEDEnabled){
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}
		if(mSoundEnabled){
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if(mVibrateEnabled){
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		Log.d(TAG, "Sending notifications");
		if(mNotifyMultipleEnabled){
			if(notifyFriends > 0 && mNotifyFriendsEnabled && newFriends){
				contentTitle = "CloudList Friend Requests";
				if(notifyFriends == 1){
					contentText = "You have a friend request.";
				}else{
					contentText = "You have " + String.valueOf(notifyFriends) 
		           		   	  		+ " friend requests.";
				}
				notification.setLatestEventInfo(context, contentTitle, 
						contentText, contentIntent);
				mNotificationManager.notify(NOTIFICATION_NEW_FRIENDS, notification);
			}
			
			if(notifyLists > 0 && mNotifySharedListsEnabled && newLists){
				contentTitle = "CloudList New Lists";
				if(notifyLists == 1){
					contentText = "You have a new list.";
				}else{
					contentText = "You have " + String.valueOf(notifyLists) 
		           		   	  		+ " new lists.";
				}
				notification.setLatestEventInfo(context, contentTitle, 
						contentText, contentIntent);
				mNotificationManager.notify(NOTIFICATION_SHARED_LISTS, notification);
			}
			
			if(notifyNewItems > 0 && mNotifyNewItemsEnabled && newNewItems){
				contentTitle = "CloudList New Items";
				if(notifyNewItems == 1){
					contentText = "You have a new item";
				}else{
					contentText = "You have " + String.valueOf(notifyNewItems) 
		           		   	  			  + " new items.";
				}
				notification.setLatestEventInfo(context, contentTitle, 
						contentText, contentIntent);
				mNotificationManager.notify(NOTIFICATION_NEW_ITEMS, notification);
			}
			
			if(notifyUpdatedItems > 0  && mNotifyUpdatedItemsEnabled && newUpdatedItems){
				contentTitle = "CloudList Updated Items";
				if(notifyUpdatedItems == 1){
					contentText = "You have an updated item.";
				}else{
					contentText = "You have updated items.";
				}
				notification.setLatestEventInfo(context, contentTitle, 
						contentText, contentIntent);
				mNotificationManager.notify(NOTIFICATION_UPDATED_ITEMS, notification);
			}

		}else{
			// Friend requests together with list or item changes keep the default title and get
			// the combined text. For example, notifyFriends 2 with newNewItems and notifyAll set
			// gives "You have updated lists and friends.". Requests alone fall to the next branch,
			// because notifyAll is never set for friends.
			if(notifyFriends > 0 && notifyAll &&
			   (newNewItems || newUpdatedItems || newFriends || newLists)){
				//friends and other updated items
				contentText = "You have updated lists and friends.";
			}else if(notifyFriends > 0 && newFriends){
				//just friend updated
				contentTitle = "CloudList Friend Request";
				contentText = "You have friend requests.";
			}else if(notifyAll && (newNewItems || newUpdatedItems || newLists)){
				//some other updated item
				contentTitle = "CloudList Updated Lists";
				contentText = "You have updated lists.";
			}else{
				//Nothing to update
				return;
			}
			notification.setLatestEventInfo(context, contentTitle, 
					contentText, contentIntent);
			mNotificationManager.notify(NOTIFICATION_SIMPLE, notification);
		}
		
		// While a screen is showing, the notification is cancelled right after posting, and the
		// counters reset, so counts do not build up.
		if(mInApp){
			cancelAllNotifications();
		}
	}
	
	/**
	 * Cancels all notifications
	 */
	private void cancelAllNotifications(){
		// Clears every id this service posts except the bad-password notice, and resets all four
		// counters.
		Log.d(TAG, "cancelling notification");
		mNotificationManager.cancel(NOTIFICATION_MULTIPLE);
		mNotificationManager.cancel(NOTIFICATION_NEW_FRIENDS);
		mNotificationManager.cancel(NOTIFICATION_NEW_ITEMS);
		mNotificationManager.cancel(NOTIFICATION_SHARED_LISTS);
		mNotificationManager.cancel(NOTIFICATION_UPDATED_ITEMS);
		mNotificationManager.cancel(NOTIFICATION_SIMPLE);
		notifyFriends = 0;
		notifyLists = 0;
		notifyNewItems = 0;
		notifyUpdatedItems = 0;
		
	}
	
	/**
	 * Start of the current sync in seconds; updateAllFromServer compares item modified values
	 * against it.
	 */
	private long updateStart;
	
	/**
	 * Server id of a list that the next sync must refresh even when unchanged; 0 means none.
	 */
	private long listToUpdate = 0;
	private boolean registered;
	private Timer mTimer;
	/**
	 * Runs one sync, then schedules the next. A call that arrives while updating is true returns
	 * at once, and so does not reschedule either.
	 */
	private void handleUpdating(){
		if(!updating){
			updating = true;
			updateStart = System.currentTimeMillis()/1000;
			// Without a user id nothing is synced, but the next check is still scheduled when sync
			// is on.
			if(mUID.equals("0")){
				//Don't update if we haven't registered
			}else if(canAccessNetwork()){
				if(!updateDatabase()){
					// fail counts down after the first failure. Failures give 3, 2, 1, then 0,
					// which sends FAIL, and a fifth failure starts again at 3. Any success resets
					// it to 0.
					fail = (fail > 0 ? fail - 1 : NUM_FAILS);
					if(fail == 0){
						broadcastFailIntent();
					}
				}else{
					fail = 0;
				}
				// After a login, the first sync that gets this far marks every item read once and
				// clears the shared flag.
				if(Login.login){
					Log.d(TAG, "Mark All Items Read");
					mDBHelper.markAllItemsRead();
					Login.login = false;
				}
			}
			// Retry after ten seconds while failing, otherwise wait the poll interval.
			int mSecs = (fail > 0 ? 
					RETRY_INTERVAL : 
						POLL_INTERVAL);
			try{
				// A retry is scheduled even with sync off. The old timer is cancelled and
				// replaced, because a cancelled Timer cannot schedule, and the next run happens on
				// that timer's thread.
				if(fail > 0 || mSync){
					Log.d(TAG, "Scheduling an update in "+mSecs);
					mTimer.cancel();
					mTimer.purge();
					mTimer = new Timer();
					mTimer.schedule(new TimerTask(){
						public void run(){
							handleUpdating();
						}
					},mSecs);
				}
			}catch(IllegalStateException e){
				Log.e(TAG, "Timer was cancelled");
			}
			// Cleared only after scheduling, so waitForUpdating callers continue once the next run
			// is already queued.
			updating = false;
		}
	}
	
	
	
	/**
	 * Sends the user's confirm or reject response to a stored
	 * friend request and removes the request when it is handled.
	 */
	private boolean sendFriendConfirmReject(long rowId, boolean confirm){
		/* Get request's details */
		Cursor csr = mDBHelper.fetchFriendRequest(rowId);
		if(csr.getCount() == 0){
			//No such request
			csr.close();
			return false;
		}else{
			Log.d(TAG, "Sending friend request response");
			String url;
			if(confirm){
				url = csr.getString(
							csr.getColumnIndexOrThrow("confirm"));				
			}else{
				url = csr.getString(
							csr.getColumnIndexOrThrow("reject"));
			}
			// The stored confirm or reject path is requested as REQUEST_HOME + path + ".json" with
			// a plain GET, so no user id or token is sent and no token retry happens.
			HttpGet httpGet = new HttpGet(REQUEST_HOME+url+".json");
	
			ResponseHandler<String> responseHandler = 
								new BasicResponseHandler();
			String name = csr.getString(
					csr.getColumnIndexOrThrow("name"));
			csr.close();
			try{
				String request = client.execute(httpGet, responseHandler);
				if(confirm){
					// Accepting returns the new friend's server id, which becomes a friend row
					// with state 1. Rejecting must answer with the id "Rejected". The request is
					// deleted only in these two cases, and every error returns false.
					JSONObject json = new JSONObject(request);
					long id = json.getLong(FIELD_ID);
					Log.d(TAG,"Friending "+name);
					mDBHelper.createContactFriendFromServer(id,name,
														1);
			   		return mDBHelper.deleteFriendRequest(rowId);
				}else{
					JSONObject json = new JSONObject(request);
					if(json.getString(FIELD_ID).equals("Rejected")){
						Log.d(TAG,"Rejecting "+name);
						return mDBHelper.deleteFriendRequest(rowId);
					}
				}
			}catch(ClientProtocolException e){
			}catch(IOException e){
			}catch(JSONException e){
			}
		}
		return false;
	}

	private JSONObject getAllComments(long item_id){
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Asks for the notes of one item, identified by the item id value passed in; the whole
		// reply is handed to the caller.
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_ITEM_ID),
				 Long.toString(item_id)));
		JSONObject rJson = sendPostForJSON(form,REQUEST_GET_COMMENTS);
		if(rJson == null){
			return null;
		}
		try{
			mToken = rJson.getString(FIELD_TOKEN);
		}catch(JSONException e){
			e.printStackTrace();
			return null;
		}
		return rJson;
	}
	
	private boolean addNewComment(String comment, long item_id){
		JSONObject json = new JSONObject();
		try {
			json.put(FIELD_ID, item_id);
			json.put(FIELD_NOTE, comment);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// The note is sent as {"id": item id, "note": text}. The reply's "note" field carries the
		// refusal strings checked below.
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_NOTE),
				 json.toString()));
		JSONObject rJson = sendPostForJSON(form,REQUEST_ADD_COMMENT);
		if(rJson == null){
			return false;
		}
		try{
			mToken = rJson.getString(FIELD_TOKEN);
			String noteR = rJson.getString(FIELD_NOTE); 
			if(noteR.equals("Not Member") || 
					noteR.equals("Not Saved") || 
					noteR.equals("No Note"))
				return false;
		}catch(JSONException e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Gets json for invite and sends to server
	 * @param username
	 */
	private boolean sendInviteRequest(String username){
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		try {
			arr.put(username);
			json.put(FIELD_EMAIL, arr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpPost post = new HttpPost(REQUEST_SEND_INVITE);
		
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_EMAIL),
				 json.toString()));
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_USER_ID),
				 mUID));
		form.add(new BasicNameValuePair(formatPOSTid(FIELD_MOBILE,FIELD_TOKEN),
				 mToken));
		try{
			post.setEntity(new UrlEncodedFormEntity(form,"UTF-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			String req = client.execute(post, responseHandler);
			JSONObject rJson = new JSONObject(req);
			mToken = rJson.getString(FIELD_TOKEN);
			
			String returnEmail = rJson.getJSONArray(FIELD_TABLE).getString(0);
			
			if(returnEmail.equals("\"Invalid email\"")){
				Log.e(TAG,"Invalid email");
				return false;
			}
			
			return returnEmail.equals(username);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * performs a quick request to check the username and password
	 * @return error code or the user_id
	 */
	private String checkCreds(String user, String pw){
		Log.d(TAG,"Checking credentials");
		
		HttpPost post = new HttpPost(REQUEST_GET_TOKEN);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(POST_USERNAME,user));
		form.add(new BasicNameValuePair(POST_PASSWORD,pw));
		
		try{
			post.setEntity(new UrlEncodedFormEntity(form,"UTF-8"));
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		try {
			String req = client.execute(post, responseHandler);
			if(req.equals(BAD_CREDENTIALS)){
				Log.e(TAG, "Bad credentials!");
				sendIncorrectPasswordNotification();
				return BAD_CREDENTIALS;
			}
			JSONObject json = new JSONObject(req);
			String uid = json.getString(FIELD_USER_ID);
			mToken = json.getString(FIELD_TOKEN);
			return uid;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Gets root group ID for user
	 * @return root group ID if successful, an empty string otherwise
	 */
	private String getRootGroupID(){
		// The form is empty apart from the user id and token; the reply's "rootGroup" value is
		// returned as text.
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		JSONObject json = sendPostForJSON(form,REQUEST_GET_ROOT);
		String retval;
		if(json == null){
			retval = "";
		}else{
			try {
				retval = json.getString("rootGroup");
			} catch (JSONException e) {
				Log.e(TAG,"Failed to get root group for user " + mUID);
				retval = "";
			}
		}
		return retval;
	}
	
	private boolean waitForUpdating(){
		if(updating){
			// Polls every 100 ms until the flag clears and reports whether it had to wait. Only
			// the thread that set updating clears it, so that thread must never call this.
			while(updating){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onDestroy(){
		// One last sync runs only when sync is on and no sync was running; if one was running,
		// this waits for it and skips the extra sync. The database is closed only after that.
		if(mSync && !waitForUpdating()){
			if(canAccessNetwork()){
				updateDatabase();
			}
		}
		mTimer.cancel();
		mTimer.purge();
		unregisterReceiver(mActionBackgroundReceiver);
		mDBHelper.close();
		super.onDestroy();
		Log.d(TAG, "Destroying Service");
	}
	
	/**
	 * Runs when the system background-data setting changes. Turning it off blocks all requests and
	 * drops the scheduled sync; turning it on lets requests through again.
	 */
	private class ActionBackgroundReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		   // canConnect ends up true on both paths of this branch.
		   if (mConnectivityManager.getBackgroundDataSetting())
		   {
			   Log.d(TAG, "Background data setting ok.");
			   if(canAccessNetwork() && !updating && !canConnect){
					   mTimer.cancel();
					   mTimer.purge();
					   mTimer = new Timer();
					   canConnect = true;
					   handleUpdating();
			   }else{
				   canConnect = true;
			   }
		   }else
		   {
			   Log.d(TAG, "Background data setting ok.");
		      // With canConnect false, canAccessNetwork refuses every request, and the fresh Timer
		      // holds no pending sync.
		      canConnect = false;
		      mTimer.cancel();
		      mTimer.purge();
		      mTimer = new Timer();
		   }
		}
    }

	/**
	 * Interface for bound screens. The network calls (handleFriendRequest, sendInvite,
	 * getComments, addComment, addFriend) run on the caller's thread after waiting for any running
	 * sync, while updateDatabaseNow and setAllowConnect start a thread of their own. The
	 * notification setters change memory only and write nothing to user.p.
	 */
	public class ConnectionBinder extends Binder{

		/**
		 * Getter for user's id
		 * @return the user's id
		 */
		public long getUID(){
			// Returns 0 until a user id is known.
			return Long.parseLong(mUID);
		}
		
		public boolean isRegistered(){
			return registered;
		}
		
		/**
		 * Sets the polling time between updates
		 * @param time to poll
		 */
		public void setPoll(int time){
			// A changed interval triggers an immediate sync, whose reschedule already uses the new
			// value.
			if(POLL_INTERVAL != time){
				POLL_INTERVAL = time;
				updateDatabaseNow();
			}
		}
		
		
		
		/**
		 * Tells the service to wait a certain about of time
		 * then update the database
		 */
		public void startUpdateDatabase(){
			// Each call cancels the pending timer and schedules a sync 15 seconds later, so
			// repeated edits push it back. Calls at 0 s and 10 s give a sync at 25 s.
			if(canAccessNetwork() && !updating){
				Log.d(TAG, "Want to update database");
				mTimer.cancel();
				mTimer.purge();
				mTimer = new Timer();
				mTimer.schedule(new TimerTask(){
					public void run(){
						handleUpdating();
					}
				},UPDATE_INTERVAL);
			}
		}
		
		/**
		 * Requests the background service to contact the server
		 * and sync up the Database with Server
		 */
		public void updateDatabaseNow(){
			// Resets fail so the manual sync starts a fresh countdown, and runs it on a new thread
			// so the caller is not blocked.
			if(!updating && canAccessNetwork()){
				Log.d(TAG, "Update database now!");
				mTimer.cancel();
				mTimer.purge();
				mTimer = new Timer();
				fail = 0;
				Runnable r = new Runnable(){
					public void run(){
						handleUpdating();
					}
				};
				Thread thread = new Thread(r);
				thread.start();
			}
		}
		
		public void updateDatabaseForListNow(long listID){
			// listToUpdate is set even when no sync starts now, and the next sync that reaches its
			// update step uses it.
			listToUpdate = listID;
			updateDatabaseNow();
		}
		
		/**
		 * Allows the user to choose whether or not the
		 * background connection service should be allowed
		 * to connect to the CloudList server.
		 * @param want
		 */
		public void setAllowConnect(boolean want){
			// Only the in-memory value changes here. When connecting is allowed again, a fresh
			// token is fetched before the sync on a new thread.
			allowConnect = want;
			if(want && canAccessNetwork() && !updating){
				Runnable r = new Runnable(){
					public void run(){
						getToken();
						handleUpdating();
					}
				};
				Thread thread = new Thread(r);
				thread.start();
			}
		}
		
		/**
		 * Retrieves the sync settings from the connection service
		 * @return whether or not the Connection service should sync
		 */
		public boolean getSync(){
			return mSync;
		}
		
		/**
		 * Sets the sync settings of the connection service
		 * and updates the database now
		 * @param sync
		 */
		public void setSync(boolean sync){
			// Turning sync off cancels the timer without replacing it; turning it on starts a sync
			// at once, which reschedules itself.
			if(mSync != sync){
				mSync = sync;
				if(!sync){
					mTimer.cancel();
					mTimer.purge();
				}else{
					updateDatabaseNow();
				}
			}
		}
		
		public boolean handleFriendRequest(long rowId, boolean confirm){
			waitForUpdating();
			if(canAccessNetwork()){
				return sendFriendConfirmReject(rowId,confirm);
			}
			return false;
		}
		
		public boolean sendInvite(String username){
			waitForUpdating();
			if(canAccessNetwork()){
				return sendInviteRequest(username);
			}
			return false;
		}
		
		public void setNotifications(boolean notify){
			mNotificationEnabled = notify;
		}
		
		public boolean getNotificationsEnabled(){
			return mNotificationEnabled;
		}
		
		public void setMultipleNotifications(boolean multiple){
			mNotifyMultipleEnabled = multiple;
		}
		
		public void setNotificationLED(boolean led){
			mLEDEnabled = led;
		}
		
		public void setNotificationVibrate(boolean vibrate){
			mVibrateEnabled = vibrate;
		}
		
		public void setNotificationSound(boolean sound){
			mSoundEnabled = sound;
		}
		
		public void setNotificationNewItems(boolean newItems){
			mNotifyNewItemsEnabled = newItems;
		}

		public void setNotificationUpdatedItems(boolean updatedItems){
			mNotifyUpdatedItemsEnabled = updatedItems;
		}

		public void setNotificationSharedLists(boolean sharedLists){
			mNotifySharedListsEnabled = sharedLists;
		}

		public void setNotificationFriends(boolean friends){
			mNotifyFriendsEnabled = friends;
		}
		
		public void setInApp(boolean inApp){
			mInApp = inApp;
		}

		public void cancelNotifications(){
			cancelAllNotifications();
		}
		
		public JSONObject getComments(long item_id){
			waitForUpdating();
			if(canAccessNetwork()){
				return getAllComments(item_id);
			}
			return null;
		}
		
		public boolean addComment(String comments, long item_id){
			waitForUpdating();
			if(canAccessNetwork()){
				return addNewComment(comments,item_id);
			}
			return false;
		}
		
		public int addFriend(String email){
			waitForUpdating();
			if(canAccessNetwork()){
				return addFriendByEmail(email);
			}
			return Friend.FRIEND_NO_CONNECTION;
		}
		
		public void readProperties(){
			readPList();
		}
		
		public String checkCredentials(String user, String pw){
			String userID = "";
			if(canAccessNetwork() && !updating){
				// Setting updating here keeps a sync from starting during the check and makes
				// waiting calls block. mUID changes only when a real user id comes back.
				updating = true;
				userID = checkCreds(user,pw);
				updating = false;		
				if(!userID.equals(BAD_CREDENTIALS) && !userID.equals("")){
					mUID = userID;
				}
			}
			return userID;
		}
		
		public String getRootGroup(){
			// Runs the network lookup on the caller's thread without waiting for a running sync.
			return getRootGroupID();
		}
		
		public boolean canConnect(){
			return canAccessNetwork();
		}
		
		public String getTimeStamp(){
			return mTimeStamp;
		}
	}

}
