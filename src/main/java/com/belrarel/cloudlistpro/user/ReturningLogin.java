/*
 * Runs the login screen for a user whose details are already saved in the private file "user.p".
 * It binds to ListConnectionService and builds the views only once the binder arrives, so both
 * buttons can rely on mConnectionBinder. The login button shows a progress dialog and runs login()
 * on a new thread. It checks the encoded password through the service, or against the stored
 * "pass" when the service cannot connect. On success it writes the "auto" flag and opens
 * MainListActivity; on failure it posts to the handler, which shows an error dialog. The logout
 * button asks for confirmation, then marks the file for reset and closes the screen.
 */
package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrarel.cloudlistpro.MainListActivity;
import com.belrarel.cloudlistpro.R;
import com.belrarel.cloudlistpro.comm.ListConnectionService;
import com.belrarel.cloudlistpro.comm.ListConnectionService.ConnectionBinder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ReturningLogin extends Activity
{
	private static String TAG = "ReturningLogin";
	private ImageButton mLogin;
	private ImageButton mLogout;
	private ProgressDialog mBusy;
	/**
	 * Set in onServiceConnected, which happens before setupViews creates the buttons, so login()
	 * and logout() can use it.
	 */
	private ConnectionBinder mConnectionBinder;
	private String mEmail;
	private String mUID;
	/**
	 * Handler message code; it shares the value 0 with WARNING_WRONG_USER_PASS only by
	 * coincidence, since message codes and dialog ids are separate namespaces.
	 */
	private static final int MESSAGE_LOGIN_FAIL = 0;
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int WARNING_WRONG_USER_PASS = 0;
	private static final int WARNING_CONFIRM_RESET = 1;

	private ServiceConnection conn = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "SERVICE CONNECTED");
			mConnectionBinder = (ConnectionBinder) service;
			// The layout is set here rather than in onCreate, so the screen stays blank until the
			// service is bound.
			setupViews();

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent svc = new Intent(this, ListConnectionService.class);
		// BIND_AUTO_CREATE creates the service if needed; the binding is released in onDestroy.
		bindService(svc, conn, Context.BIND_AUTO_CREATE);
	}

	private void setupViews()
	{
		Properties pList = new Properties();
		try{
			// A missing or unreadable file is only logged, which leaves pList empty and mEmail as
			// "".
			FileInputStream infile = openFileInput("user.p");
			pList.load(infile);
			infile.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// mEmail is shown in the logout confirmation dialog.
		mEmail = pList.containsKey("user") ? (String) pList.get("user") : "";
		setContentView(R.layout.login);
		
		mLogin = (ImageButton) findViewById(R.id.login_BTN);
		mLogin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startLoginThread();
			}
		});

		mLogout = (ImageButton) findViewById(R.id.logout_BTN);
		mLogout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				showDialog(WARNING_CONFIRM_RESET);
			}
		});
	}

	private void startLoginThread()
	{
		// The dialog is indeterminate and not cancelable; it is dismissed by launchMain on success
		// or by the handler on failure.
		mBusy = ProgressDialog.show(this, "Please wait", "Logging in", true, false);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs off the UI thread, so failures are reported through handler messages rather
				// than by showing dialogs directly.
				login();
			}
		});
		thread.start();
	}

	private void login()
	{
		Log.d(TAG, "Logging in user");
		EditText passText = (EditText) findViewById(R.id.pass);
		CheckBox rememberBox = (CheckBox) findViewById(R.id.remember);
		String pass = passText.getText().toString();
		boolean remember = rememberBox.isChecked();

		Encoder encoder = new Encoder();
		String hashedPass = encoder.encode(pass);
		Properties pList;
		try {
			pList = new Properties();
			FileInputStream infile = openFileInput("user.p");
			pList.load(infile);
			infile.close();
			// Stays in memory unless a success branch stores pList, so a failed login leaves the
			// file unchanged.
			pList.put("FORCE_LOGIN", "FALSE");
			
			String storedPass = pList.getProperty("pass");
			// There are three paths: the server rejects the password, the server accepts it with
			// or without a UID, or the client is offline and falls back to the stored value.
			if(mConnectionBinder.canConnect()) {

				mUID = mConnectionBinder.checkCredentials(pList.getProperty("hash_user"), hashedPass);
				// The reply is compared with a literal that includes its surrounding quote
				// characters, so only that exact reply counts as a rejection.
				if(!mUID.equals("\"Incorrect password or username.\"") )
				{
					// No UID returned: check against the stored password instead
					if(mUID.equals(""))
					{
						// With an empty UID the stored encoded password decides the result, the
						// same check as the offline path.
						if(hashedPass.equals(storedPass))
						{
							FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
							pList.put("auto", remember ? "TRUE" : "FALSE");
							pList.store(outfile,  "User settings");
							outfile.close();
							launchMain();
						} else {
							handler.sendMessage(Message.obtain(handler, MESSAGE_LOGIN_FAIL));
						}
					} else {
						FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
						// A non-empty UID means the server accepted the password, so a changed
						// password replaces the stored "pass".
						if(!hashedPass.equals(storedPass))
							pList.put("pass", hashedPass);
						pList.put("auto", remember ? "TRUE" : "FALSE");
						pList.store(outfile,  "User settings");
						outfile.close();
						launchMain();
					}
				} else {
					handler.sendMessage(Message.obtain(handler, MESSAGE_LOGIN_FAIL));
				}
			} else {
				if(hashedPass.equals(storedPass))
				{
					FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
					pList.put("auto", remember ? "TRUE" : "FALSE");
					pList.store(outfile,  "User settings");
					outfile.close();
					launchMain();
				} else {
					handler.sendMessage(Message.obtain(handler, MESSAGE_LOGIN_FAIL));
				}
			}
			

			
		} catch (FileNotFoundException e) {
			// A missing "user.p" makes login fail, because there is no stored user to check.
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, MESSAGE_LOGIN_FAIL));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, MESSAGE_LOGIN_FAIL));
		}

	}

	private void launchMain()
	{
		// mBusy can be null only if launchMain runs before any login attempt.
		if(mBusy != null) mBusy.dismiss();
		Intent i = new Intent(ReturningLogin.this, MainListActivity.class);
		// When MainListActivity returns, onActivityResult finishes this activity.
		startActivityForResult(i, 0);
	}

	private void logout()
	{
		Properties pList = new Properties();
		try{
			FileInputStream infile = openFileInput("user.p");
			pList.load(infile);
			// RESET and a uid of "0" are written back to the file, so other code reading "user.p"
			// can see the logout.
			pList.put("RESET", "TRUE");
			pList.put("uid", "0");
			FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
			pList.store(outfile, "");
			infile.close();
			outfile.close();
			// Skipped when reading or writing the file throws, but finish() below still runs.
			mConnectionBinder.setSync(false);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		finish();
	}

	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The progress dialog is dismissed for every message before it is handled.
			if(mBusy != null) mBusy.dismiss();
			switch(msg.what)
			{
				case MESSAGE_LOGIN_FAIL:
					Log.e(ReturningLogin.TAG, "Incorrect user/pass");
					showDialog(WARNING_WRONG_USER_PASS);
					break;
			}
			super.handleMessage(msg);
		}
	};

	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id)
		{
			case WARNING_WRONG_USER_PASS:
				builder.setMessage("Wrong username / password").
				setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();

					}
				});
				dialog = builder.create();
				break;
			case WARNING_CONFIRM_RESET:
				// With managed dialogs onCreateDialog runs once per id, so the email in this
				// message is the one loaded when the dialog was first shown.
				builder.setMessage("You sure you want to logout\n\"" + mEmail + "\"?")
				.setCancelable(true)
				.setNeutralButton("OK", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						logout();

					}})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}

					});
				dialog = builder.create();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result from MainListActivity, whatever its code, closes this screen.
		finish();
	}

	protected void onDestroy()
	{
		unbindService(conn);
		super.onDestroy();
	}
}
