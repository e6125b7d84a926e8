package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.belrarel.cloudlistpro.R;

/**
 * Shows the terms and conditions, opened from the register screen.
 */
public class Terms extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_layout);
		((WebView) findViewById(R.id.web_view)).loadData(getString(R.string.terms), "text/plain", "utf-8");
	}
}
