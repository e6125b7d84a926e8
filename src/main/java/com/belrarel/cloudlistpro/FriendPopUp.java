/*
 * Shows a titleless popup where the user types a friend's address and returns it to the caller
 * when Add is pressed. The text goes back untrimmed as both the name and contact name extras, and
 * the three id extras are always 0.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class FriendPopUp extends Activity{
	private Button mAdd;
	
	private EditText emailInput;
	
	public static final String KEY_NAME = "name";
	public static final String KEY_CONTACT_ID = "contact_id";
	public static final String KEY_EMAIL_ID = "email_id";
	public static final String KEY_PHONE_ID = "phone_id";
	public static final String KEY_CONTACT_NAME = "contact_name";
	
	/**
	 * Leaving with Back sets no result, so the caller gets RESULT_CANCELED.
	 */
	protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which setupViews calls.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setupViews();
	}
	
    private void setupViews()
    {
    	setContentView(R.layout.friend_popup);
    	mAdd = (Button) findViewById(R.id.add_BTN);
    	emailInput = (EditText) findViewById(R.id.addFriend);
    	myClickHandler();
    }
    
    private void returnContact()
    {
	    Intent resultIntent = new Intent();
	    String inputName = emailInput.getText().toString();
	    resultIntent.putExtra(KEY_NAME, inputName);
	    // Friend, the caller shown here, reads only the name extra.
	    resultIntent.putExtra(KEY_CONTACT_ID, 0);
	    resultIntent.putExtra(KEY_EMAIL_ID, 0);
	    resultIntent.putExtra(KEY_PHONE_ID, 0);
	    resultIntent.putExtra(KEY_CONTACT_NAME, inputName);

	    setResult(RESULT_OK, resultIntent);
	    finish();
    }
    
    public void myClickHandler()
    {
    	//ADD BUTTON
    	mAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				returnContact();
			}
    	});
    }
}
