/*
 * Shows the release notes layout without a title bar; a confirm button finishes the activity, and
 * one text view lets its links be followed.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 
 * The ReleaseNotes module shows information about the current release
 * 
 */
public class ReleaseNotes extends Activity {
	private Button mOk;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content is set, and setupViews sets the content view only
        // after this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
        setupViews();
    }
    
    private void setupViews() {
    	this.setContentView(R.layout.release_notes);
    	
    	mOk = (Button)findViewById(R.id.confirm_BTN);
    	
    	mOk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				finish();
			}
		});
    	
    	TextView link = (TextView)findViewById(R.id.update_210_text);
    	
    	// LinkMovementMethod makes the links inside this text view respond to taps.
    	link.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
