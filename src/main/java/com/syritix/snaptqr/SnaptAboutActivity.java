/*
 * Shows the About screen from its layout and adds the items of its menu resource to the options
 * menu.
 */
package com.syritix.snaptqr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class SnaptAboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snapt_about);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_snapt_about, menu);
		// Returning true makes the options menu display.
		return true;
	}

}
