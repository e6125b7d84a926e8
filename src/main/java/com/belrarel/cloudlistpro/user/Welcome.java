/*
 * Runs the first-launch screen, where the user logs in, opens registration or chooses to stay
 * offline. The activity binds to ListConnectionService and wires its buttons only after the binder
 * arrives. A login runs on a worker thread: it encodes the typed name and password, checks them
 * through the binder, and on success rewrites the private file "user.p" before opening
 * MainListActivity. Failures go as messages to the handler, which closes the progress dialog and
 * shows a warning. The offline path rewrites "user.p" with connect, registered and auto set to
 * FALSE, then opens the main screen as well.
 */
package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrarel.cloudlistpro.Login;
import com.belrarel.cloudlistpro.MainListActivity;
import com.belrarel.cloudlistpro.R;
import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Welcome extends Activity {
	private static String TAG = "ReturningLogin";

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static int REG_ACTIVITY = 0;
	private static int MAIN_ACTIVITY = 1;

	/**
	 * Values of Message.what that newLogin sends to the handler.
	 */
	private static final int MESSAGE_LOGIN_FAIL = 0;
	private static final int MESSAGE_CONNECTION_FAIL = 1;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int WARNING_WRONG_USER_PASS = 0;
	private static final int WARNING_NOT_REGISTERING = 1;
	private static final int WARNING_NO_CONNECTION = 2;

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "SERVICE CONNECTED");
			// Views are built only here, so no button exists until the binder is set, and every
			// click handler can use mConnectionBinder.
			mConnectionBinder = (ListConnectionService.ConnectionBinder) service;
			setupViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent svc = new Intent(this, ListConnectionService.class);
		bindService(svc, conn, BIND_AUTO_CREATE);

		// The launching intent must carry an extras bundle; a missing "is_reminder" key reads as
		// false.
		mIsReminder = getIntent().getExtras().getBoolean("is_reminder");
	}

	private void setupViews() {
		// The two layouts differ in offline handling: the reminder screen goes offline at once,
		// while the welcome screen asks for confirmation first.
		if (mIsReminder) {
			setContentView(R.layout.reminder);

			// Creating an account
			mNewUser = (ImageButton) findViewById(R.id.confirm_BTN);
			mNewUser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Welcome.this.launchNewUser();
				}
			});

			// Returning user
			mLogin = (ImageButton) findViewById(R.id.new_login_BTN);
			mLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startNewLoginThread();
				}

			});

			// Offline
			mOffline = (ImageButton) findViewById(R.id.offline_BTN);
			mOffline.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					cancel();
				}
			});
		}
		else {
			setContentView(R.layout.welcome);

			// Returning user
			mLogin = (ImageButton) findViewById(R.id.login_BTN);
			mLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startNewLoginThread();
				}
			});

			// Creating an account
			mNewUser = (ImageButton) findViewById(R.id.new_user_BTN);
			mNewUser.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Welcome.this.launchNewUser();
				}
			});

			// Canceling registration
			mOffline = (ImageButton) findViewById(R.id.offline_BTN);
			mOffline.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The confirmation dialog's OK button is what calls cancel() on this screen.
					showDialog(WARNING_NOT_REGISTERING);
				}
			});
		}
	}

	private ListConnectionService.ConnectionBinder mConnectionBinder;

	private ImageButton mNewUser;
	private ImageButton mLogin;
	private ImageButton mOffline;

	private ProgressDialog mBusy;

	private boolean mIsReminder;

	private void launchNewUser() {
		Intent i = new Intent(this, RegisterUser.class);
		startActivityForResult(i, REG_ACTIVITY);
	}

	private void launchMain() {
		// mBusy is still null when the offline path is taken before any login attempt.
		if (mBusy != null) {
			mBusy.dismiss();
		}

		Intent i = new Intent(this, MainListActivity.class);
		// Login.login is set to true by newLogin and is false only if no login has been tried.
		i.putExtra(Login.KEY_NEWLOGIN, Login.login);
		// Started for result so that onActivityResult finishes this screen when the main activity
		// returns.
		startActivityForResult(i, MAIN_ACTIVITY);
	}

	private void startNewLoginThread() {
		// The progress dialog is indeterminate and can't be cancelled; only launchMain or the
		// handler dismisses it.
		mBusy = ProgressDialog.show(Welcome.this, "Please wait",
				"Logging in", true, false);

		// The credential check goes through the service binder, so it runs off the UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				newLogin();
			}
		});
		thread.start();
	}

	private String mUID;

	private void newLogin() {
		Log.d(TAG, "Logging in user for the first time");
		Login.login = true;

		EditText userText = (EditText) findViewById(R.id.user);
		EditText passText = (EditText) findViewById(R.id.pass);
		CheckBox rememberBox = (CheckBox) findViewById(R.id.remember);
		// Only the user name is trimmed, so spaces typed in the password are kept and encoded.
		String user = userText.getText().toString().trim();
		String pass = passText.getText().toString();
		boolean remember = rememberBox.isChecked();

		Encoder encoder = new Encoder();
		String hashedUser = encoder.encode(user);
		String hashedPass = encoder.encode(pass);

		FileOutputStream outfile = null;
		Properties pList;

		try {
			// The reply picks the branch: an empty string means a connection failure, the quoted
			// message means wrong credentials, and any other text is kept as the user id.
			mUID = mConnectionBinder.checkCredentials(hashedUser, hashedPass);

			if (!mUID.equals("")) {
				if (mUID.equals("\"Incorrect password or username.\"")) {
					handler.sendMessage(Message.obtain(handler, MESSAGE_LOGIN_FAIL));
				} else {
					Log.d(TAG, "Credentials OK!");

					pList = new Properties();
					// MODE_PRIVATE replaces any earlier user.p wholesale, so only the keys put
					// below remain.
					outfile = openFileOutput("user.p", MODE_PRIVATE);

					// The root group is read from the binder only after the credentials have been
					// accepted.
					pList.put("rootGroup", mConnectionBinder.getRootGroup());

					// The plain user name is stored next to both encoded values, and "auto"
					// follows the remember checkbox.
					pList.put("user", user);
					pList.put("hash_user", hashedUser);
					pList.put("pass", hashedPass);
					pList.put("auto", (remember ? "TRUE" : "FALSE"));
					pList.put("sync", "TRUE");
					pList.put("uid", mUID);
					pList.put("registered", "TRUE");
					pList.put("notify", "TRUE");
					pList.put("connect", "TRUE");
					pList.put("box_textcolor", "WHITE");
					pList.put("list_rowsize", "LARGE");
					pList.store(outfile, "User info");

					outfile.close();

					launchMain();
				}
			} else {
				handler.sendMessage(Message.obtain(handler, MESSAGE_CONNECTION_FAIL));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, MESSAGE_CONNECTION_FAIL));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, MESSAGE_CONNECTION_FAIL));
		} finally {
			try {
				// The stream is closed here again if an exception skipped the close above.
				if (outfile != null) outfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disables connecting and resets user.p to the offline flags, keeping only new_install. A
	 * first run has no user.p yet: the offline flags are written all the same.
	 */
	private void cancel() {
		mConnectionBinder.setAllowConnect(false);

		Properties pList = new Properties();
		FileInputStream infile = null;
		FileOutputStream outfile = null;
		try {
			try {
				// A missing file is ignored and leaves pList empty, so no new_install value is
				// carried over.
				infile = openFileInput("user.p");
				pList.load(infile);
				infile.close();
			} catch (FileNotFoundException e) {
			}

			// Keep only the new_install marker from the old settings
			String version = pList.getProperty("new_install");

			Properties settings = new Properties();

			if (version != null)
				settings.put("new_install", version);

			settings.put("registered", "FALSE");
			settings.put("connect", "FALSE");
			settings.put("auto", "FALSE");

			outfile = openFileOutput("user.p", MODE_PRIVATE);

			settings.store(outfile, "User settings");
			outfile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (infile != null) infile.close();
				if (outfile != null) outfile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The main screen opens even if writing failed, since the exceptions above are only
		// printed.
		launchMain();
	}

	/**
	 * The handler is created while the activity is built on the main thread, so handleMessage runs
	 * there and can show dialogs for the worker thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mBusy != null) {
				mBusy.dismiss();
			}

			switch (msg.what) {
			case MESSAGE_LOGIN_FAIL:
				// If the login was unsuccessful
				Log.e(TAG, "Incorrect user/pass");
				showDialog(WARNING_WRONG_USER_PASS);
				break;
			case MESSAGE_CONNECTION_FAIL:
				// Error connecting to the server
				Log.e(TAG, "Connection fail");
				showDialog(WARNING_NO_CONNECTION);
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps each dialog after its first creation, so this runs once per id and later
		// showDialog calls reuse the same dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;

		switch (id) {
		case WARNING_WRONG_USER_PASS:
			builder.setMessage("Wrong username / password").setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case WARNING_NOT_REGISTERING:
			// This is the only cancelable dialog: Back closes it without going offline.
			builder.setMessage(
					"Are you sure you don't want to register? You will "
							+ "not be able to share lists or backup to our "
							+ "server! Some features will not be usable like "
							+ "Groups and Friends.\n\nDue to the nature of Android "
							+ "updates, some updates may delete the database. The only "
							+ "way to make sure your lists are saved is to make an account.")
					.setCancelable(true)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Welcome.this.cancel();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			alert = builder.create();
			break;
		case WARNING_NO_CONNECTION:
			builder.setMessage("Could not log in, please check your connection")
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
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
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// If this is from the main activity then get out of here
		// If this is from registration
		// 		If this is successful registration exit
		//		If this is failed registration do nothing

		if (requestCode == MAIN_ACTIVITY)
			finish();
		else if (requestCode == REG_ACTIVITY) {
			// Any result other than RESULT_OK from registration leaves this screen open for
			// another try.
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Matches the bindService call in onCreate.
		unbindService(conn);
		super.onDestroy();
	}
}
