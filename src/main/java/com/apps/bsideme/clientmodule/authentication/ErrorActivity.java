/*
 * Shows the ERR_MSG extra of its starting intent as a short toast, then finishes at once, so its
 * layout is only briefly visible.
 */
package com.apps.bsideme.clientmodule.authentication;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ModuleResourceBugFix.getResourceId(this,"activity_error", "layout"));
		Toast.makeText(getBaseContext(), getIntent().getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
		finish();
	}

}
