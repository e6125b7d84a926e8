/*
 * Shows a titleless popup with a text field and a confirm button. Confirming returns the trimmed
 * text under the "COMMENT" extra with RESULT_OK and closes the activity.
 */
package com.belrarel.cloudlistpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

public class CommentsPopUp extends Activity{
	private EditText mNewCommentText;
	
	private ImageButton confirmButton = null;
	
	protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before any content view is set, and setupViews
        // sets the content view after this call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setupViews();
	}
	
    private void setupViews()
    {
    	setContentView(R.layout.comments_pop_up);
    	mNewCommentText = (EditText) findViewById(R.id.comment_text);
    	confirmButton = (ImageButton) findViewById(R.id.confirm_BTN);
    	
    	confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				CommentsPopUp.this.setResult(RESULT_OK);
				
	    	    Intent resultIntent = new Intent();
	    	    resultIntent.putExtra("COMMENT", mNewCommentText.getText().toString().trim());

	    	    setResult(RESULT_OK, resultIntent);
	    	    finish();
			}
    	});
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
