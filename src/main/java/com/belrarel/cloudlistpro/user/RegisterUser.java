/*
 * Registers a new account. The confirm button requires the terms checkbox, then shows a progress
 * dialog and runs saveNewUser on a new thread. That method validates the form, hashes the email
 * and password with Encoder, posts the account as JSON to
 * ListConnectionService.REQUEST_REGISTER_USER and, on success, writes the user's settings to the
 * private file user.p. Outcomes reach the main thread as Handler messages whose codes double as
 * dialog ids for showDialog, and success opens MainListActivity. When that activity returns, this
 * one finishes with RESULT_OK.
 */
package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrarel.cloudlistpro.MainListActivity;
import com.belrarel.cloudlistpro.R;
import com.belrarel.cloudlistpro.comm.ListConnectionService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser extends Activity {
    private static final String TAG = "Register New User";
    /**
     * Each code serves both as a Handler message what-value and as the id passed to showDialog and
     * handled in onCreateDialog, so the two switches must stay in step.
     */
    private static final int MESSAGE_REGISTRATION_OK = 0;
    private static final int MESSAGE_REGISTRATION_FAIL = 1;
    private static final int MESSAGE_PASSWORDS_DONT_MATCH = 2;
    private static final int MESSAGE_COULD_NOT_SAVE_USER = 3;
    private static final int MESSAGE_NO_PHONE = 4;
    private static final int MESSAGE_DISCLAIMER = 5;
    private static final int MESSAGE_TERMS_NOT_CHECKED = 6;
    private static final int MESSAGE_PASSWORD_TOO_SHORT = 7;
    private static final int MESSAGE_USERNAME_EMPTY = 8;
    private static final int MESSAGE_INVALID_EMAIL = 9;
    private static final int MESSAGE_EMAILS_DONT_MATCH = 10;
    private static final int MESSAGE_NAME_EMPTY = 11;

    /**
     * Shown by startSaveThread and dismissed by the handler on whichever message comes back.
     */
    private ProgressDialog mBusy;
    private CheckBox agreeCheck;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.new_user);
        this.agreeCheck=(CheckBox)this.findViewById(R.id.agreeCheck);

        ImageButton confirm = (ImageButton)findViewById(R.id.confirm_BTN);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
               // The terms check happens here on the UI thread; all other validation is done later
               // on the worker thread.
               if(!agreeCheck.isChecked()){
                	showDialog(MESSAGE_TERMS_NOT_CHECKED);
                } else { 
                   startSaveThread();
                }
            }
        });

        Button terms = (Button)this.findViewById(R.id.terms);
        terms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTerms();
			}
        	
        });

    }

    private void startSaveThread() {
        // The dialog is indeterminate and not cancelable, so the user cannot interact until the
        // handler dismisses it.
        mBusy = ProgressDialog.show(RegisterUser.this, "Please wait", "Registering new user.", true, false);
        // Network and file work run off the UI thread, and results come back only through handler.
        Thread thread = new Thread(
                new Runnable() {
                    public void run() {
                        saveNewUser();

                    }
                }
        );
        thread.start();
    }

    /**
     * This is created in a field initializer while the activity is constructed on the main thread,
     * so it binds to the main looper and handleMessage runs there even though the worker thread
     * sends the messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed before the switch because each message ends one
            // save attempt.
            mBusy.dismiss();
            switch (msg.what) {
                case MESSAGE_REGISTRATION_OK: {
                    launchMain();
                    break;
                }

                case MESSAGE_REGISTRATION_FAIL: {
                    showDialog(MESSAGE_REGISTRATION_FAIL);
                    break;
                }

                case MESSAGE_PASSWORDS_DONT_MATCH: {
                    showDialog(MESSAGE_PASSWORDS_DONT_MATCH);
                    break;
                }

                case MESSAGE_COULD_NOT_SAVE_USER: {
                    showDialog(MESSAGE_COULD_NOT_SAVE_USER);
                    break;
                }
                
                case MESSAGE_PASSWORD_TOO_SHORT: {
                    showDialog(MESSAGE_PASSWORD_TOO_SHORT);
                    break;
                }
                 
                case MESSAGE_USERNAME_EMPTY: {
                	showDialog(MESSAGE_USERNAME_EMPTY);
                	break;
                }
                
                case MESSAGE_NAME_EMPTY: {
                	showDialog(MESSAGE_NAME_EMPTY);
                	break;
                }
                
                case MESSAGE_INVALID_EMAIL: {
                	showDialog(MESSAGE_INVALID_EMAIL);
                	break;
                }
                
                case MESSAGE_EMAILS_DONT_MATCH: {
                	showDialog(MESSAGE_EMAILS_DONT_MATCH);
                	break;
                }
                
            }
            super.handleMessage(msg);
        }
    };

    private void saveNewUser() {
        EditText nameText = (EditText)findViewById(R.id.name);
        EditText emailText = (EditText)findViewById(R.id.email);
        EditText email2Text = (EditText)findViewById(R.id.email2);
        EditText passText = (EditText)findViewById(R.id.pass);
        EditText pass2Text = (EditText)findViewById(R.id.pass2);
        // remember only sets the auto flag saved in user.p; it is not part of the request.
        CheckBox remember = (CheckBox)findViewById(R.id.remember);

        String name = nameText.getText().toString();
        // Emails are trimmed before comparing, so surrounding spaces do not cause a mismatch; the
        // name and passwords are taken as typed.
        String email = emailText.getText().toString().trim();
        String email2 = email2Text.getText().toString().trim(); 
        String pass = passText.getText().toString();
        String pass2 = pass2Text.getText().toString();
   
        // Checks run in this order and stop at the first failure. With both email fields blank
        // they match, so the empty-email message is reported. With passwords "abc" and "abcd", the
        // mismatch is reported before the length check.
        if(name.length() == 0) {
        	handler.sendMessage(Message.obtain(handler, MESSAGE_NAME_EMPTY));
        } else if(!email.equals(email2)) {
        	handler.sendMessage(Message.obtain(handler, MESSAGE_EMAILS_DONT_MATCH));
        } else if(email.length() == 0) {
        	handler.sendMessage(Message.obtain(handler, MESSAGE_USERNAME_EMPTY));
        } else if(!pass.equals(pass2)) {
            handler.sendMessage(Message.obtain(handler, MESSAGE_PASSWORDS_DONT_MATCH));
        } else if(pass.length() < 6) {
        	handler.sendMessage(Message.obtain(handler, MESSAGE_PASSWORD_TOO_SHORT));
        } else {
        	// Both hashes go only into the properties that are saved locally on success.
        	Encoder encoder = new Encoder();
        	String hashedUser = encoder.encode(email);
        	String hashedPass = encoder.encode(pass);
        	
            Properties pList = new Properties();
            pList.put("name", name);
            pList.put("user", email);
            pList.put("hash_user", hashedUser);
            pList.put("pass", hashedPass);
            // auto records the remember checkbox as the string TRUE or FALSE, since Properties
            // values are stored as text.
            pList.put("auto", (remember.isChecked() ? "TRUE" : "FALSE"));
            pList.put("sync", "TRUE");
            
            JSONObject user = new JSONObject();
            try {
				user.put("name", name);
				// phone is always sent as an empty string.
				user.put("phone", "");
				user.put("username", email);
				user.put("pass", pass);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            // The user object is wrapped in a one-element array and sent as the single URL-encoded
            // form field data[Mobile][user].
            JSONArray jArray = new JSONArray();
            jArray.put(user);
            
        	DefaultHttpClient httpClient = new DefaultHttpClient();
            
    		// Uses HTTP/1.1 with UTF-8 content, no Expect: 100-continue handshake, and 10-second
    		// connect and read timeouts. A timeout surfaces as an IOException and ends in the
    		// registration-failed dialog.
    		HttpParams httpParameters = new BasicHttpParams();
    		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
    		HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
    		HttpProtocolParams.setUseExpectContinue(httpParameters, false);
    		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    		HttpConnectionParams.setSoTimeout(httpParameters, 10000);

    		httpClient.setParams(httpParameters);

    		HttpPost httpPost = new HttpPost(ListConnectionService.REQUEST_REGISTER_USER);

    		List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("data[Mobile][user]", jArray.toString()));
    		
    		try {
    			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		
    		// BasicResponseHandler returns the body as a string and throws HttpResponseException,
    		// a ClientProtocolException, for status codes of 300 and above, which also leads to
    		// the failed dialog.
    		ResponseHandler<String> responseHandler = new BasicResponseHandler();
    		
    		try {
    			String response = httpClient.execute(httpPost, responseHandler);
    			// These errors come back as JSON string literals, so the comparison includes the
    			// surrounding double quotes; any other body is parsed as an object.
    			if(response.equals("\"User could not be saved.\"")) {
    				Log.e(TAG, "User could not be saved");
    				handler.sendMessage(Message.obtain(handler, MESSAGE_COULD_NOT_SAVE_USER));
    				return;
    			} else if(response.equals("\"Invalid email\"")){
    				Log.e(TAG, "Invalid email");
    				handler.sendMessage(Message.obtain(handler, MESSAGE_INVALID_EMAIL));
    				return;
    			} else {
    				// A body without id or rootGroup throws JSONException and falls through to the
    				// generic failure message.
    				JSONObject json = new JSONObject(response);
    				String uid = json.getString("id");
    				String root = json.getString("rootGroup");
    				// uid and rootGroup from the reply, plus the registered and connect flags, are
    				// added only here, alongside the values set before the request.
    				pList.put("uid", uid);
    				pList.put("rootGroup", root);
    				pList.put("registered", "TRUE");
    				pList.put("connect", "TRUE");
    				// MODE_PRIVATE replaces any existing user.p. A write failure is an IOException
    				// and is reported as a failed registration.
    				FileOutputStream outfile = openFileOutput("user.p", MODE_PRIVATE);
        			pList.store(outfile, "User settings");
        			outfile.close();

        			// The return skips the failure message below, so this path sends exactly one
        			// message.
        			handler.sendMessage(Message.obtain(handler, MESSAGE_REGISTRATION_OK));
        			return;
    			}
    		} catch (ClientProtocolException e) {
    			e.printStackTrace();

    		} catch (IOException e) {
    			e.printStackTrace();
    			
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    		    		
            // Reached only when one of the three caught exceptions occurred.
            Log.e(TAG, "Registration failed");
            handler.sendMessage(Message.obtain(handler, MESSAGE_REGISTRATION_FAIL));
        }
    }


    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Opens the terms screen without requesting a result; the agree checkbox is not changed by it.
     */
    private void showTerms() {
    	Intent i = new Intent(this, Terms.class);
    	
        startActivity(i);
    }
    private void launchMain() {
        Intent i = new Intent(this, MainListActivity.class);
        // Started for a result so that onActivityResult fires when the main list closes.
        startActivityForResult(i, 0);
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from MainListActivity, whatever its result code, closes this screen with
        // RESULT_OK, so the registration form is not shown again.
        setResult(RESULT_OK);
        finish();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity calls this once per id and reuses the dialog on later showDialog calls; unknown
        // ids return null.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert;

        switch(id) {
            case MESSAGE_REGISTRATION_FAIL:
                builder.setMessage("Could not register your new account. Please check your connection.")
                        .setCancelable(true)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling only closes the dialog, so the form keeps its
                                // contents and the user can correct it and resubmit.
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
                
            case MESSAGE_PASSWORDS_DONT_MATCH:
                builder.setMessage("Passwords don't match. Please re-enter.")
                        .setCancelable(true)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;
                
            case MESSAGE_COULD_NOT_SAVE_USER:
                builder.setMessage("Could not register your new account. Please try a different email address.")
                        .setCancelable(true)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;

            case MESSAGE_NO_PHONE:
                // This dialog uses a positive button instead of a neutral one, but it only closes
                // the dialog like the others.
                builder.setMessage("We ask for your phone number so those who have you in their address books can easily find you and share lists.\n\nOther users will not be able to see your contact information and cloudList will never share or sell your contact info to third parties.")
                        .setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;

            case MESSAGE_DISCLAIMER:
                builder.setMessage("Policies and Disclaimer: \n\nWe won't share your personal information with third parties. \n\nWe are not responsible any actions you take based on use of cloudList services or information. ")
                        .setCancelable(true)
                        .setPositiveButton("I Agree!", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Agreeing starts the same background save as the confirm button.
                                startSaveThread();
                            }
                        })
                        .setNeutralButton("I Don't Agree!", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert = builder.create();
                break;

            case MESSAGE_TERMS_NOT_CHECKED: 
            	builder.setMessage("Please agree to the Terms and Conditions before registering.") 
            	.setCancelable(true)
            	.setNeutralButton("OK", new DialogInterface.OnClickListener(){
            		
            		public void onClick(DialogInterface dialog, int id) {
            			dialog.cancel();
            		}
            	});
            	alert = builder.create();
            	break;

            case MESSAGE_PASSWORD_TOO_SHORT:
            	builder.setMessage("Password must be at least 6 characters")
            		.setCancelable(true)
            		.setNeutralButton("OK", new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface dialog, int id){
            				dialog.cancel();
            			}
            		});
            	alert = builder.create();
            	break;
            	
            case MESSAGE_USERNAME_EMPTY: 
            	builder.setMessage("You must enter an email address")
            		.setCancelable(true)
            		.setNeutralButton("OK", new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface dialog, int id){
            				dialog.cancel();
            			}
            		});
            	alert = builder.create();
            	break;
            
            case MESSAGE_EMAILS_DONT_MATCH:
            	builder.setMessage("Emails don't match. Please re-enter.")
            		.setCancelable(true)
            		.setNeutralButton("OK", new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface dialog, int id){
            				dialog.cancel();
            			}
            		});
            	alert = builder.create();
            	break;
            	
            case MESSAGE_NAME_EMPTY:
            	builder.setMessage("You must enter an nickname")
            		.setCancelable(true)
            		.setNeutralButton("OK", new DialogInterface.OnClickListener(){
            			public void onClick(DialogInterface dialog, int id){
            				dialog.cancel();
            			}
            		});
            	alert = builder.create();
            	break;
            
            case MESSAGE_INVALID_EMAIL: 
            	builder.setMessage("The email you entered was invalid. Please try another email address.")
        		.setCancelable(true)
        		.setNeutralButton("OK", new DialogInterface.OnClickListener(){
        			public void onClick(DialogInterface dialog, int id){
        				dialog.cancel();
        			}
        		});
        	alert = builder.create();
        	break;
            
            default:
                alert = null;
                break;
        }
        return alert;
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
