/*
 * Shows the signed-in user's name, email, picture and sign-in method, and offers a logout that
 * wipes the stored account state and restarts the app. The user details come from
 * AccountsHelper.getUSER, which is called again for each field, and the sign-in method comes from
 * the PREF_AUTH_TYPE preference. Logout removes the account data, the BSIDEME_TOKEN preference and
 * the preference keyed by the pref_registration_id string, then starts the package's launch intent
 * in a new, cleared task and finishes.
 */
package com.apps.bsideme.clientmodule.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.misc.CommunicationConstants;
import com.apps.bsideme.clientmodule.widgets.ImageWidget;

public class ProfileActivity extends Activity {

	private Button btnLogout;
	private TextView tvUserName;
	private TextView tvUserEmail;
	private ImageWidget imageWidget;
	private TextView tvProfileStatus;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ModuleResourceBugFix.getResourceId(this, "activity_profile", "layout"));
		getActionBar().hide();
    	btnLogout = (Button) findViewById(ModuleResourceBugFix.getResourceId(this, "btn_log_out", "id"));
    	tvUserName = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this, "tv_celebrity_name", "id"));
    	tvUserEmail = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this, "tv_user_email", "id"));
    	imageWidget = (ImageWidget) findViewById(ModuleResourceBugFix.getResourceId(this, "iw_celebrity_icon", "id"));
    	tvProfileStatus = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this, "tv_profile_status_value", "id"));
    	// With no user, the name, email and image views keep whatever the layout gives them.
    	if(AccountsHelper.getUSER(this) != null) {
    		tvUserName.setText(AccountsHelper.getUSER(this).getName());
        	tvUserEmail.setText(AccountsHelper.getUSER(this).getMail());
        	imageWidget.loadImage(AccountsHelper.getUSER(this).getImageUri());
    	}
    	
    	String authType = PreferenceHelper.getFromPref(this, "PREF_AUTH_TYPE");
    	setLoggedInTextView(authType);
    	
    	btnLogout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearAll();
			}
		});
	}

	/**
	 * All stored account state is removed before the launch intent is started, and finish closes
	 * this screen after the restart has been requested.
	 */
	private void clearAll() {
		AccountsHelper.cleanAllAccountData(this);
		PreferenceHelper.removeFromPref(this, "BSIDEME_TOKEN");
		String PackageName = getBaseContext().getPackageName();
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(PackageName);
		// The removed key is the value of the pref_registration_id string resource, not the
		// resource's name.
		PreferenceHelper.removeFromPref(getApplicationContext(), getApplicationContext().getString(
				ModuleResourceBugFix.getResourceId(getApplicationContext(), "pref_registration_id", "string")));
		Log.d("NOTIFICATION", "Registration id pref in profile= "+getApplicationContext().getString(
				ModuleResourceBugFix.getResourceId(getApplicationContext(), "pref_registration_id", "string")));
		// Restart the app from its launcher activity in a fresh task
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ACTIVITY_CLEAR_TASK was added in API 11, so older devices get only CLEAR_TOP and
		// NEW_TASK.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(i);
		finish();
	}
	
	/**
	 * The label is the logged_in_via string followed by a provider name. A null type shows the
	 * same label as the BSIDEME and NONE values, matching goes by each enum constant's toString,
	 * and an unknown value leaves the view's text as the layout set it.
	 */
	private void setLoggedInTextView(String authType) {
    	if(authType == null) {
    		tvProfileStatus.setText(getResources().getString(ModuleResourceBugFix.getResourceId(this, "logged_in_via", "string")) + " Bside-Me");
    	} else {
    		if(CommunicationConstants.AuthType.BSIDEME.toString().equals(authType) || CommunicationConstants.AuthType.NONE.toString().equals(authType)) {
    			tvProfileStatus.setText(getResources().getString(ModuleResourceBugFix.getResourceId(this, "logged_in_via", "string")) + " Bside-Me");
    		}
    		if(CommunicationConstants.AuthType.TWITTER.toString().equals(authType)) {
    			tvProfileStatus.setText(getResources().getString(ModuleResourceBugFix.getResourceId(this, "logged_in_via", "string")) + " Twitter");
    		}
    		if(CommunicationConstants.AuthType.FACEBOOK.toString().equals(authType)) {
    			tvProfileStatus.setText(getResources().getString(ModuleResourceBugFix.getResourceId(this, "logged_in_via", "string")) + " Facebook");
    		}
    	}
    }

	
}
