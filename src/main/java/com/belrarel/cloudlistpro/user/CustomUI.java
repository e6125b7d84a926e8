/*
 * Shows a settings screen with two spinners filled from the color and size_change array resources,
 * each preselected at the int position passed in the launching intent. Tapping confirm reads back
 * both selected positions, returns them with RESULT_OK under the same two keys, and closes the
 * screen, so the caller can pass the previous result straight back in next time.
 */
package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.belrarel.cloudlistpro.R;

public class CustomUI extends Activity {

	private static final String TAG = "Custom UI";
	
	/**
	 * These are spinner positions, not values. When the intent carries no extras both stay 0, so
	 * the first entry of each array is shown.
	 */
	private int mColor, mSize;
		
	private Spinner mColorChange, mSizeChange;
	private ImageButton mConfirm;
	
	public static final String KEY_COLORCHANGE = "color";
	public static final String KEY_SIZECHANGE = "size_change";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Creating custom UI settings");
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mColor = extras.getInt(KEY_COLORCHANGE);
			mSize = extras.getInt(KEY_SIZECHANGE);
		}
		// setupViews must run first, because it assigns mConfirm, which myClickHandler
		// dereferences.
		setupViews();
		myClickHandler();
	}
	private void myClickHandler() {
		mConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveSettings();
				finish();
				
			}});
	}
	private void setupViews() {
		setContentView(R.layout.custom_ui);

		mConfirm = (ImageButton)findViewById(R.id.confirm_BTN);

		mColorChange = (Spinner)findViewById(R.id.color_change);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.color,  R.layout.custom_spinner_item_style);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mColorChange.setAdapter(adapter);
		mColorChange.setSelection(mColor);

		mSizeChange = (Spinner)findViewById(R.id.change_mainlist_size);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
				this, R.array.size_change, R.layout.custom_spinner_item_style);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSizeChange.setAdapter(adapter2);
		mSizeChange.setSelection(mSize);
		
	}

	public void saveSettings() {
		mColor = mColorChange.getSelectedItemPosition();
		mSize = mSizeChange.getSelectedItemPosition();
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra(KEY_COLORCHANGE, mColor);
		resultIntent.putExtra(KEY_SIZECHANGE, mSize);
		// Leaving with the back button skips this, so the caller gets the default cancelled result
		// with no data.
		setResult(RESULT_OK, resultIntent);
	}
	
}
