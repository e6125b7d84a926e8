/*
 * Loads the user's preferences from the private file user.p into fields, shows them in check boxes
 * and a poll-minutes stepper, and on confirm writes them back and pushes them to
 * ListConnectionService through its binder. Advanced notification flags and text colour and size
 * are edited in NotificationSettings and CustomUI; they travel out as intent extras and come back
 * in onActivityResult under the same keys. A long press on plus or minus starts a thread that
 * steps mPollMinutes every 50 ms until the click at release clears mTouchDown, and it updates the
 * text through the handler. A cache dialog clears categories or item names through DBAdapter.
 * Settings are loaded before setupViews so the widgets show them, and saving needs the service
 * binder to have arrived.
 */
package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrarel.cloudlistpro.DBAdapter;
import com.belrarel.cloudlistpro.R;
import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// View class for editing user settings
public class SettingsEdit extends Activity {

	/**
	 * saveSettings puts its values into this same object and stores all of it, so keys this screen
	 * never edits, such as registered and user, are written back unchanged.
	 */
	private Properties mPList;
	/**
	 * Dialog id passed to showDialog by clearCache and matched in onCreateDialog.
	 */
	private static final int MESSAGE_CACHE = 0;
	private static final int MESSAGE_COLOR = 1;
	private static final int UPDATE_MINUTES = 0;
	private static final String TAG = "Settings Edit";

	/**
	 * Volatile because the click listeners write it on the UI thread while the stepping thread
	 * reads it in its loop condition.
	 */
	private volatile boolean mTouchDown;
	private boolean mAuto; // remember password
	private boolean mMultiListCheckEnabled;
	private boolean mRegistered; // registered to server / cloud
	public boolean mNotificationEnabled; // notifications enabled
	public boolean mSyncEnabled; // sync with server enabled
	private boolean mSoundEnabled, mVibrateEnabled, mLEDEnabled,
			mNotifyMultipleEnabled, mNotifyNewItemsEnabled,
			mNotifyUpdatedItemsEnabled, mNotifySharedListsEnabled,
			mNotifyFriendsEnabled;

	/**
	 * Kept in minutes here but stored and sent to the service in milliseconds, so a stored
	 * "1800000" loads as 1800000 / 60000 = 30. The stepper never moves it above 60 or below 1, but
	 * a value loaded outside that range stays until stepped.
	 */
	private int mPollMinutes; // polling period in minutes
	/**
	 * 0 maps to "WHITE" in user.p and anything else to "BLACK".
	 */
	private int mColor; // text color
	/**
	 * 0 maps to "LARGE" in user.p and anything else to "SMALL".
	 */
	private int mSize; // text size

	private String mEmail; // user email address

	private CheckBox mRemember;
	private CheckBox mNotify; // enable notifications
	private CheckBox mSync; // sync with server enabled
	private CheckBox mMultiList;

	private Button mCustomUI;
	private Button mNotificationAdv;
	private Button mClearCache;

	private TextView mPollText;

	private LinearLayout mPollView;
	private ImageButton mPlus;
	private ImageButton mMinus;
	private ImageButton mConfirm;

	/**
	 * Labels for the cache dialog; index 0 and 1 match the whichButton cases in onCreateDialog.
	 */
	final CharSequence[] items = { "Categories", "Item Names" };

	/**
	 * Null until the service connects; saveSettings calls through it, so the confirm button
	 * returns early while it is null.
	 */
	private ListConnectionService.ConnectionBinder mConnectionBinder;
	private DBAdapter mDBHelper;

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the bound service hands back a
			// ListConnectionService.ConnectionBinder.
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Both start true to match the pre-checked array in the cache dialog, so pressing Clear
	 * without toggling clears both caches.
	 */
	private boolean mClearCategories = true;
	private boolean mClearItemNames = true;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch mPollText; the stepping thread posts UPDATE_MINUTES here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// UPDATE_MINUTES shares the value 0 with MESSAGE_CACHE, but they never meet: one is a
			// message code and the other is a dialog id.
			switch (msg.what) {
			case UPDATE_MINUTES:
				// Reads mPollMinutes when the message is handled, not when it was sent, so queued
				// messages can show the same value.
				mPollText.setText(Integer.valueOf(mPollMinutes).toString());
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened here and closed in onDestroy; only the cache dialog uses it.
		mDBHelper = new DBAdapter(this);
		mDBHelper.open();

		try {
			// load user settings
			mPList = new Properties();
			// If user.p is missing or unreadable, the catch skips every default below, so the
			// flags stay false, mPollMinutes stays 0 and mPList stays empty; saveSettings then writes
			// a fresh file from that empty list.
			FileInputStream infile = openFileInput("user.p");
			mPList.load(infile);
			infile.close();
			// Only the exact, case-sensitive string "TRUE" counts as true; a missing key or a
			// value such as "true" gives false.
			mRegistered = (mPList.containsKey("registered") && mPList.get(
					"registered").equals("TRUE")) ? true : false;
			mAuto = mPList.containsKey("auto") ? ((mPList.get("auto")
					.equals("TRUE")) ? true : false) : false;
			// Unlike registered and auto, notify and sync default to true when their key is
			// absent.
			mNotificationEnabled = mPList.containsKey("notify") ? ((mPList
					.get("notify").equals("TRUE")) ? true : false) : true;
			mSyncEnabled = mPList.containsKey("sync") ? ((mPList.get("sync")
					.equals("TRUE")) ? true : false) : true;
			mEmail = mPList.containsKey("user") ? (String) mPList.get("user")
					: "";

			// advanced notification settings
			mSoundEnabled = mPList.containsKey("notify_sound") ? ((mPList
					.get("notify_sound").equals("TRUE")) ? true : false) : true;
			mVibrateEnabled = mPList.containsKey("notify_vibrate") ? ((mPList
					.get("notify_vibrate").equals("TRUE")) ? true : false)
					: true;
			mLEDEnabled = mPList.containsKey("notify_led") ? ((mPList.get(
					"notify_led").equals("TRUE")) ? true : false) : true;
			// The only advanced notification flag that defaults to false when missing.
			mNotifyMultipleEnabled = mPList.containsKey("notify_multiple") ? ((mPList
					.get("notify_multiple").equals("TRUE")) ? true : false)
					: false;
			mNotifyNewItemsEnabled = mPList.containsKey("notify_new_item") ? ((mPList
					.get("notify_new_item").equals("TRUE")) ? true : false)
					: true;
			mNotifyUpdatedItemsEnabled = mPList.containsKey("notify_updated_items") ? ((mPList
					.get("notify_updated_items").equals("TRUE")) ? true : false)
					: true;
			mNotifySharedListsEnabled = mPList.containsKey("notify_shared_lists") ? ((mPList
					.get("notify_shared_lists").equals("TRUE")) ? true : false)
					: true;
			mNotifyFriendsEnabled = mPList.containsKey("notify_friends") ? ((mPList
					.get("notify_friends").equals("TRUE")) ? true : false)
					: true;

			// custom UI settings
			mMultiListCheckEnabled = mPList.containsKey("multilist_check") ? ((mPList
					.get("multilist_check").equals("TRUE")) ? true : false)
					: true;

			// A present value other than "LARGE" gives 1, which saveSettings writes back as
			// "SMALL", so an unknown value is normalised on the next save.
			if (mPList.containsKey("list_rowsize")) {
				if (mPList.get("list_rowsize").equals("LARGE"))
					mSize = 0;
				else
					mSize = 1;
			} else {
				mSize = 0;
			}

			// Same scheme as row size: any present value other than "WHITE" gives 1 and is saved
			// back as "BLACK".
			if (mPList.containsKey("box_textcolor")) {
				if (mPList.get("box_textcolor").equals("WHITE"))
					mColor = 0;
				else
					mColor = 1;
			} else {
				mColor = 0;
			}

			// polling rate
			mPollMinutes = mPList.containsKey("poll") ? Integer
					.parseInt((String) mPList.get("poll")) / 60000 : 30;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A saved state overrides the file's poll value, so a recreated screen keeps the stepper
		// value the user had not yet confirmed.
		if (savedInstanceState != null) {
			mPollMinutes = savedInstanceState.getInt("poll");
		}
		// Must follow loading so the check boxes receive loaded values; the service binds
		// asynchronously afterwards and sets mConnectionBinder when ready.
		setupViews();
		Intent svc = new Intent(this, ListConnectionService.class);
		this.bindService(svc, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Copies the check box states and the fields into mPList, sends the same values to the service
	 * through the binder, then stores the whole list in user.p. The caller must make sure
	 * mConnectionBinder is set, as the confirm handler does.
	 */
	public void saveSettings() {
		FileOutputStream outfile = null;
		try {
			outfile = openFileOutput("user.p",
					Context.MODE_PRIVATE);

			// General Settings
			mPList.put("auto", mRemember.isChecked() ? "TRUE" : "FALSE"); // save
																			// auto
																			// login
																			// info
			mPList.put("poll", Integer.valueOf(mPollMinutes * 60000).toString()); // convert
																				// online
																				// poll
																				// to
																				// millisecond
			mPList.put("notify", mNotify.isChecked() ? "TRUE" : "FALSE"); // save
																			// notifications
			mPList.put("sync", mSync.isChecked() ? "TRUE" : "FALSE");

			// Notification Settings
			mPList.put("notify_sound", mSoundEnabled ? "TRUE" : "FALSE");
			mPList.put("notify_vibrate", mVibrateEnabled ? "TRUE" : "FALSE");
			mPList.put("notify_led", mLEDEnabled ? "TRUE" : "FALSE");
			mPList.put("notify_multiple", mNotifyMultipleEnabled ? "TRUE"
					: "FALSE");
			mPList.put("notify_new_item", mNotifyNewItemsEnabled ? "TRUE"
					: "FALSE");
			mPList.put("notify_updated_items", mNotifyUpdatedItemsEnabled ? "TRUE"
					: "FALSE");
			mPList.put("notify_shared_lists", mNotifySharedListsEnabled ? "TRUE"
					: "FALSE");
			mPList.put("notify_friends", mNotifyFriendsEnabled ? "TRUE"
					: "FALSE");

			// Custom UI Settings
			mPList.put("multilist_check", mMultiList.isChecked() ? "TRUE"
					: "FALSE");
			mPList.put("box_textcolor", (mColor == 0) ? "WHITE" : "BLACK");
			mPList.put("list_rowsize", (mSize == 0) ? "LARGE" : "SMALL");

			// Refreshed from the check box so the field matches what is sent to the service.
			mNotificationEnabled = mNotify.isChecked();

			mConnectionBinder.setNotifications(mNotificationEnabled);
			mConnectionBinder.setNotificationLED(mLEDEnabled);
			mConnectionBinder.setNotificationSound(mSoundEnabled);
			mConnectionBinder.setNotificationVibrate(mVibrateEnabled);
			mConnectionBinder.setMultipleNotifications(mNotifyMultipleEnabled);
			mConnectionBinder.setNotificationNewItems(mNotifyNewItemsEnabled);
			mConnectionBinder.setNotificationUpdatedItems(mNotifyUpdatedItemsEnabled);
			mConnectionBinder.setNotificationSharedLists(mNotifySharedListsEnabled);
			mConnectionBinder.setNotificationFriends(mNotifyFriendsEnabled);

			mConnectionBinder.setSync(mSync.isChecked()); // save sync enabled
			// For example 15 minutes is sent as 900000 ms, the same figure written under "poll".
			mConnectionBinder.setPoll(mPollMinutes * 60000); // convert poll rate
															// to millisecond

			mPList.store(outfile, "User Info"); // save to file
			outfile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream also when put, a binder call or store threw before the close in
			// the try block.
			try {
				if (outfile != null) outfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inflates the layout, looks up the widgets and wires their listeners, then shows either the
	 * settings panel with the loaded values or only the registration text.
	 */
	private void setupViews() {
		setContentView(R.layout.settings);
		mRemember = (CheckBox) findViewById(R.id.remember);
		mMultiList = (CheckBox) findViewById(R.id.multilist);
		mSync = (CheckBox) findViewById(R.id.sync);
		mNotify = (CheckBox) findViewById(R.id.notifications);

		TextView regText = (TextView) findViewById(R.id.registered_text);
		TextView emailText = (TextView) findViewById(R.id.email_text);

		mPollText = (TextView) findViewById(R.id.poll_text);
		mPollView = (LinearLayout) findViewById(R.id.poll_setter);

		mPlus = (ImageButton) findViewById(R.id.plus_BTN);
		mMinus = (ImageButton) findViewById(R.id.minus_BTN);
		mConfirm = (ImageButton) findViewById(R.id.confirm_BTN);

		mNotificationAdv = (Button) findViewById(R.id.advanced_notifications);
		mClearCache = (Button) findViewById(R.id.cache);
		mCustomUI = (Button) findViewById(R.id.custom_ui);

		// Has to come after the findViewById calls above, because it dereferences those button
		// fields.
		myClickHandler();

		RelativeLayout rel = (RelativeLayout) findViewById(R.id.settings);

		// check if registered, load previous user settings
		if (mRegistered) {
			regText.setVisibility(View.GONE);
			rel.setVisibility(View.VISIBLE);
			// These setChecked calls run before the listeners below are attached, so they do not
			// fire them; the matching visibility is set explicitly instead.
			mRemember.setChecked(mAuto);
			mMultiList.setChecked(mMultiListCheckEnabled);
			mNotify.setChecked(mNotificationEnabled);
			mSync.setChecked(mSyncEnabled);

			// set enabled visibility of views, depending on sync status
			mNotify.setVisibility((mSyncEnabled ? View.VISIBLE : View.GONE));
			mNotificationAdv.setVisibility((mSyncEnabled ? View.VISIBLE
					: View.GONE));
			mPollView.setVisibility((mSyncEnabled ? View.VISIBLE : View.GONE));

			// onChangeListener for synchronize, enable / disable notifications
			// (enable advanced notifications)
			mSync.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Unchecking sync hides the notification box, the poll stepper and the
					// advanced button, but the box keeps its checked state and saveSettings still
					// saves it.
					if (isChecked) {
						mNotify.setEnabled(true);
						mNotify.setVisibility(View.VISIBLE);
						mPollView.setVisibility(View.VISIBLE);
						mNotificationAdv.setVisibility(View.VISIBLE);
					} else {
						mNotify.setEnabled(false);
						mNotify.setVisibility(View.GONE);
						mPollView.setVisibility(View.GONE);
						mNotificationAdv.setVisibility(View.GONE);
					}

				}
			});
			mNotify.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The advanced button follows the notification box here, though re-checking
					// sync shows it again whatever the box's state.
					if (isChecked)
						mNotificationAdv.setVisibility(View.VISIBLE);
					else
						mNotificationAdv.setVisibility(View.GONE);
				}
			});

			emailText.setText(mEmail);
			mPollText.setText(Integer.valueOf(mPollMinutes).toString());
		} else {
			// For an unregistered user only the notice shows; the long-click listeners below are
			// still attached.
			rel.setVisibility(View.GONE);
			regText.setVisibility(View.VISIBLE);
		}

		// long click events for the plus / minus button
		ImageButton plus = (ImageButton) findViewById(R.id.plus_BTN);
		plus.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				startThread(true);
				// Returning false leaves the long press unconsumed, so on release Android also
				// delivers the normal click, whose handler steps once more and clears mTouchDown
				// to stop the thread.
				return false;
			}
		});

		ImageButton minus = (ImageButton) findViewById(R.id.minus_BTN);
		minus.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				startThread(false);
				return false;
			}
		});

	}

	private void myClickHandler() {

		// clickhandler for plus/minus buttons - quick clicks also end a long click
		mPlus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				increment();
				mTouchDown = false;
			}
		});
		mMinus.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				decrement();
				mTouchDown = false;
			}
		});
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing until the service has connected, since saveSettings calls the
				// binder.
				if (mConnectionBinder == null) return;
				saveSettings();
				finish();
			}
		});
		mNotificationAdv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				advancedNotifications();
			}
		});
		mClearCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearCache();
			}
		});
		mCustomUI.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				customUI();
			}
		});

	}

	/**
	 * Sends the current colour and size; CustomUI's result returns them under the same extra keys.
	 */
	private void customUI() {
		Intent i = new Intent(this, CustomUI.class);
		i.putExtra("color", mColor);
		i.putExtra("size_change", mSize);
		// The request code lets onActivityResult tell this result from the notification screen's.
		startActivityForResult(i, ACTIVITY_CUSTOMUI);
	}

	private void clearCache() {
		// start dialog for choosing which caches to clear
		showDialog(MESSAGE_CACHE);
	}

	private void advancedNotifications() {
		Intent i = new Intent(this, NotificationSettings.class);
		i.putExtra("vibrate", mVibrateEnabled);
		i.putExtra("sound", mSoundEnabled);
		i.putExtra("led", mLEDEnabled);
		i.putExtra("multiple", mNotifyMultipleEnabled);
		i.putExtra("new_items", mNotifyNewItemsEnabled);
		i.putExtra("updated_items", mNotifyUpdatedItemsEnabled);
		i.putExtra("shared_lists", mNotifySharedListsEnabled);
		i.putExtra("friends", mNotifyFriendsEnabled);
		// The returned flags replace the fields only on RESULT_OK and are written to user.p and
		// the service when the user confirms.
		startActivityForResult(i, ACTIVITY_NOTIFICATION);
	}

	/**
	 * Each long press starts a new thread that steps once every 50 ms; starting at 30 and holding
	 * plus reaches 60 after 30 steps, about 1.5 s, then keeps posting updates until the release
	 * click clears mTouchDown.
	 */
	private void startThread(boolean up) {
		mTouchDown = true;
		final boolean dir = up;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (mTouchDown) {
					if (dir && mPollMinutes < 60)
						mPollMinutes++;
					if (!dir && mPollMinutes > 1)
						mPollMinutes--;
					// The text view is updated through the handler because this loop runs off the
					// UI thread.
					handler.sendMessage(Message.obtain(handler,
							UPDATE_MINUTES));
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Runs on the UI thread, so it sets the text directly instead of going through the handler.
	 */
	private void increment() {
		if (mPollMinutes < 60)
			mPollMinutes++;
		mPollText.setText(Integer.valueOf(mPollMinutes).toString());
	}

	private void decrement() {
		if (mPollMinutes > 1)
			mPollMinutes--;
		mPollText.setText(Integer.valueOf(mPollMinutes).toString());
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;

		switch (id) {

		case MESSAGE_CACHE:

			// Starts checked to match the initial values of mClearCategories and mClearItemNames.
			final boolean[] checked = { true, true };
			builder.setTitle("Select the cache you wish to clear")
					.setMultiChoiceItems(items, checked,
							new DialogInterface.OnMultiChoiceClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton, boolean isChecked) {
									// Records each toggle so the positive button knows which
									// caches to clear when pressed.
									switch (whichButton) {
									case 0:
										mClearCategories = isChecked ? true
												: false;
										Log.d(TAG,
												"clear categories: "
														+ mClearCategories);
										break;
									case 1:
										mClearItemNames = isChecked ? true
												: false;
										Log.d(TAG,
												"clear item names: "
														+ mClearItemNames);
										break;
									}
								}
							})
					.setCancelable(true)
					.setPositiveButton("Clear Cache",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Calls the DBAdapter delete method for each flag still set;
									// with both unchecked nothing is deleted.
									if (mClearCategories)
										mDBHelper.deleteAllCategoriesNotUsed();
									if (mClearItemNames)
										mDBHelper.deleteAllItemNamesNotUsed();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			break;
		default:
			// Any id other than MESSAGE_CACHE gets no dialog.
			alert = null;
		}

		return alert;
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Extras keys must match the ones put in advancedNotifications and customUI.
		if (requestCode == ACTIVITY_NOTIFICATION && resultCode == RESULT_OK) {
			Log.d(TAG, "On Result OK from adv notifications");
			Bundle extras = data.getExtras();
			mVibrateEnabled = extras.getBoolean("vibrate");
			mSoundEnabled = extras.getBoolean("sound");
			mLEDEnabled = extras.getBoolean("led");
			mNotifyMultipleEnabled = extras.getBoolean("multiple");
			mNotifyNewItemsEnabled = extras.getBoolean("new_items");
			mNotifyUpdatedItemsEnabled = extras.getBoolean("updated_items");
			mNotifySharedListsEnabled = extras.getBoolean("shared_lists");
			mNotifyFriendsEnabled = extras.getBoolean("friends");
		} else if (requestCode == ACTIVITY_CUSTOMUI && resultCode == RESULT_OK) {
			Log.d(TAG, "On Result OK from custom ui");
			Bundle extras = data.getExtras();
			// Colour and size are only held in fields until saveSettings writes them to user.p.
			mColor = extras.getInt("color");
			mSize = extras.getInt("size_change");
		}

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored in minutes under "poll" and read back in onCreate after the file has loaded.
		outState.putInt("poll", mPollMinutes);
	}

	protected void onDestroy() {
		// Releases the database opened and the service bound in onCreate.
		mDBHelper.close();
		unbindService(conn);
		super.onDestroy();
	}

	/**
	 * Request codes for the two child screens; they must stay distinct for onActivityResult to
	 * route results.
	 */
	final private static int ACTIVITY_NOTIFICATION = 0;
	final private static int ACTIVITY_CUSTOMUI = 1;

}
