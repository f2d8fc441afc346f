package com.apps.bsideme.clientmodule.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.DeviceHelper;
import com.apps.bsideme.clientmodule.helpers.DownloadArchiveHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.helpers.TwitterHelper;
import com.apps.bsideme.clientmodule.helpers.Utils;
import com.apps.bsideme.clientmodule.misc.CommunicationConstants;
import com.apps.bsideme.clientmodule.server.Server;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import twitter4j.auth.AccessToken;

/**
 * This activity is used to log in. log in is done using one of the follow methods.
 * 	- Facebook 	- User Name\Password 	- Twitter
 * The activity displays the following button options:
 *  - Facebook and Twitter buttons.
 *  - Bsideme button.
 */
public class LoginActivity extends AccountAuthenticatorActivity {

	/**
	 *  UI elements. 
	 *  btnSingInTwitter - twitter button
	 *  btnSingInFacebook - facebook buton
	 *  btnSignInBsideme - Bsideme button
	 *  etLogin - User name input text view
	 *  etPassword - Password input text view
	 *  btnSubmitSignInBsideme - Bsideme sing in button
	 *  etEmailForgotPassword - Email input text view
	 *  tvLoginSentEmail - User name which will receive link for creating new password
	 *  tvResetInstruction - Instructions text
	 */
	private Button btnSingInTwitter, btnSingInFacebook, btnSignInBsideme;
	private EditText etLogin, etPassword;
	private Button btnSubmitSignInBsideme;
	private Button btnForgotPassword;
	private EditText etEmailForgotPassword;
	private TextView tvLoginSentEmail;
	private TextView tvResetInstruction;
	
	/**
	 *  Different layouts used in current activity.
	 *  llZeroScreen - landing page
	 *  llFirstScreen - user name and password page
	 *  llSecondScreen - email input page
	 *  llThirdScreen - confirmation page shown after a password reset request
	 */
	private LinearLayout llZeroScreen;
	private LinearLayout llFirstScreen;
	private LinearLayout llSecondScreen;
	private LinearLayout llThirdScreen;
	// True when the activity was started from the app rather than from the account manager
	private boolean loginFromApp;
	private AccountManager mAccountManager;
	private String mAuthTokenType;

	// Components for social networks log in
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback callback;
	private boolean isResumed=false;
	private boolean facebookClicked =false;

	/** 
	 * Set layout and check if activity was open from app or from Account Manager
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Facebook helper is created here with callback still null; the click handler later
		// assigns a new callback and passes it to Session.openActiveSession, so state changes
		// reach onSessionStateChange only through that call.
		super.onCreate(savedInstanceState);

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		setContentView(ModuleResourceBugFix.getResourceId(this,"activity_login","layout"));
		final TextView tvCopyRight = (TextView)findViewById(ModuleResourceBugFix.getResourceId(this,"tv_copyright","id"));
		if(tvCopyRight != null){
			String currentYear = Calendar.getInstance().get(Calendar.YEAR) +"";
			Utils.getInstance().replaceString(tvCopyRight,"%year%", currentYear);
		}
		btnSingInTwitter=(Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_sign_in_twitter","id"));
		btnSingInFacebook=(Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_sign_in_facebook","id"));
		btnSignInBsideme=(Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_sign_in_bsideme","id"));

		etLogin=(EditText)findViewById(ModuleResourceBugFix.getResourceId(this,"et_email","id"));
		etPassword=(EditText)findViewById(ModuleResourceBugFix.getResourceId(this,"etv_password","id"));

		TextWatcher listener = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				//checking to see if both the text fields have some value and if so, enable the button..

				if(!RegisterUserActivity.validateEmpty((etLogin.getText().toString()))
						&& !RegisterUserActivity.validateEmpty(etPassword.getText().toString()))
				{btnSubmitSignInBsideme.setEnabled(true);}
				else {btnSubmitSignInBsideme.setEnabled(false);}
			}
		};
		etLogin.addTextChangedListener(listener);
		etPassword.addTextChangedListener(listener);

		mAccountManager = AccountManager.get(getBaseContext());
		// The submit button is looked up after the text watcher is attached; the watcher only runs
		// on later edits, so the field is set by the time it fires.
		btnSubmitSignInBsideme=(Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_sing_in_bside","id"));

		/**
		 * Bsideme sing in button
		 * Checking Network connectivity, close keyboard, send login request to server
		 */
		btnSubmitSignInBsideme.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isNetworkConnected()){
					submitBsideme();
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "internet_connection_error", "string")), Toast.LENGTH_LONG).show();
				}
			}
		});

		/**
		 * Twitter sing in button
		 * Checking Network connectivity, start twitter login
		 */
		btnSingInTwitter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if(isNetworkConnected()){
					TwitterHelper.loginToTwitter(LoginActivity.this);
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "internet_connection_error", "string")), Toast.LENGTH_LONG).show();
				}
			}
		});

		/**
		 * Facebook sing in button
		 * Checking Network connectivity and open facebook session
		 */
		btnSingInFacebook.setOnClickListener(new OnClickListener() {
			private Session openingSession;

			@Override
			public void onClick(View v) {
				if(isNetworkConnected()){
					// This flag lets saveFacebookCredentials request publish permissions only once
					// per button press; it is reset after the request.
					facebookClicked=true;
					callback = new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							onSessionStateChange(session, state, exception);	
						}

					};
					// An already open session skips the login dialog and goes straight to the
					// permission request; the perm_denied flag is cleared first so a fresh click
					// may ask for the permissions again.
					openingSession = Session.getActiveSession();
					if (openingSession != null && Session.getActiveSession().isOpened()) {
						PreferenceHelper.removeFromPref(LoginActivity.this,"perm_denied");
						saveFacebookCredentials(Session.getActiveSession());
					} else {
						Session.openActiveSession(LoginActivity.this, true, callback);
					}

				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "internet_connection_error", "string")), Toast.LENGTH_LONG).show();
				}	
			}
		});

		/**
		 *  open layout which will provide option to sing in with user name and password
		 */
		btnSignInBsideme.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				openFirstScreen();
			}
		});

		// check if start activity with intent parameter
		loginFromApp = getIntent().getBooleanExtra("LOG_IN_FROM_APP", false);
		mAuthTokenType = getIntent().getStringExtra("AUTH_TYPE");
		if(mAuthTokenType == null){
			// "Full access" is the token type used when the caller names none; it is passed to the
			// server login and used as the key for the stored auth token.
			mAuthTokenType = "Full access";
		}
		
		llZeroScreen = (LinearLayout)findViewById(ModuleResourceBugFix.getResourceId(this,"ll_zero_screen","id"));
		llFirstScreen = (LinearLayout)findViewById(ModuleResourceBugFix.getResourceId(this,"ll_first_screen","id"));
		llSecondScreen = (LinearLayout)findViewById(ModuleResourceBugFix.getResourceId(this,"ll_second_screen","id"));
		llThirdScreen = (LinearLayout)findViewById(ModuleResourceBugFix.getResourceId(this,"ll_third_screen","id"));

		btnForgotPassword = (Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_forgot_password","id"));
		tvLoginSentEmail = (TextView)findViewById(ModuleResourceBugFix.getResourceId(this,"tv_login_sent_email","id"));
		tvResetInstruction = (TextView)findViewById(ModuleResourceBugFix.getResourceId(this,"tv_reset_instruction","id"));
		etEmailForgotPassword = (EditText)findViewById(ModuleResourceBugFix.getResourceId(this,"et_email_forgot_password","id"));

		// open forgot password layout
		btnForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceHelper.closeKeyboard(LoginActivity.this);
				openSecondScreen();
			}
		});

		Button btnCancelForgotPassword = (Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_cancel_forgot_password","id"));
		btnCancelForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// open zero layout
		Button btnCansel = (Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_cancel_bsideme_sign_in","id"));
		btnCansel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// submit forgot password
		Button btnBSidemeForgotPasswordRequestSubmit = (Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_send_request_forgot_password","id"));
		btnBSidemeForgotPasswordRequestSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(etEmailForgotPassword.getText().toString().isEmpty()){
					Toast.makeText(getApplicationContext(), getResources().getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "enter_email_adress", "string")), Toast.LENGTH_LONG).show();	
				}else{
					DeviceHelper.closeKeyboard(LoginActivity.this);
					if(isNetworkConnected()){
						Server.forgotPasswordRequest(LoginActivity.this, etEmailForgotPassword.getText().toString(), new Server.ForgotPasswordCompleted() {

							@Override
							public void forgotPasswordCompleted(Boolean success) {
								// The confirmation screen is shown whatever the value of success,
								// and the email field is cleared after its text has been copied to
								// the confirmation label.
								tvLoginSentEmail.setText(etEmailForgotPassword.getText().toString());
								tvResetInstruction.setText(String.format("%s %s.", getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "check_email", "string")),
										getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "app_name", "string"))));
								etEmailForgotPassword.setText("");
								openThirdScreen();
							}
						});
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(ModuleResourceBugFix.getResourceId(LoginActivity.this, "internet_connection_error", "string")), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		Button btnOKForgotPassword = (Button)findViewById(ModuleResourceBugFix.getResourceId(this,"btn_ok_forgot_password","id"));
		btnOKForgotPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openFirstScreen();
			}
		});
	}

	/**
	 * Callback function for Facebook authentication
	 * @param session
	 * @param state
	 * @param exception
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// State changes that arrive while the activity is paused are ignored, and so are those
		// that arrive when Facebook is already the saved auth type, so credentials are not saved
		// twice.
		if (isResumed) {
			if(!CommunicationConstants.AuthType.FACEBOOK.toString().equals(PreferenceHelper.getFromPref(this,"PREF_AUTH_TYPE"))){

				if (state.isOpened()) {
					saveFacebookCredentials(session);
				} else if (state.isClosed()) {
				}
			}
		}
	}
	
	/**
	 * On activity resume unpack archives and resume the Facebook lifecycle helper
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Archives are unpacked on every resume, not once, so this runs again each time the
		// activity returns to the foreground.
		DownloadArchiveHelper.getInstance().unpackArchives(LoginActivity.this, BsidemeActivity.getTags());	
		uiHelper.onResume();
		isResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		isResumed = false;
	}

	
	/**
	 * Get results from social networks
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logic for twitter
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				saveTwitterCredentials(data);
			}
		}
		// Every result is forwarded to the Facebook helper, because its login flow also returns
		// through onActivityResult.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Check and save twitter access token to preferences
	 * 
	 * @param data
	 *            - Intent
	 */
	private void saveTwitterCredentials(Intent data) {
		TwitterHelper.checkAccessToken(this, data, new TwitterHelper.TwitterAuthCallback() {
			@Override
			public void onAuth(AccessToken accesToken) {
				if(accesToken!=null){
					PreferenceHelper.saveToPref(LoginActivity.this, "PREF_TWITTER_TOKEN", accesToken.getToken());
					PreferenceHelper.saveToPref(LoginActivity.this, "PREF_TWITTER_TOKEN_SECRET", accesToken.getTokenSecret());
					PreferenceHelper.saveToPref(LoginActivity.this, "PREF_AUTH_TYPE", CommunicationConstants.AuthType.TWITTER.toString());
					finish();
				}
			}
		});
	}

	/**
	 * check and save facebook session to preference
	 * @param newSession
	 */
	private void saveFacebookCredentials(Session newSession) {
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
				this, Arrays.asList("manage_pages", "email", "publish_actions"));
		newPermissionsRequest.setCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// A closed session here means the permission request did not complete, and the
				// activity is finished without saving a token.
				if (session.getState().equals(SessionState.CLOSED)) {
					finish();
				} else {
					List<String> allowedPermissions = session.getPermissions();
					for (String perms : allowedPermissions) {
						Log.d("PERMISSION", "ACCEPTED PERMISSION: " + perms);
					}
					// The login counts only if email was not declined; other declined permissions
					// are logged but still let the token be saved.
					boolean emailDeclained = false;
					List<String> deniedPermissions = session.getDeclinedPermissions();
					for (String perms : deniedPermissions) {
						Log.d("PERMISSION", "DECLINED PERMISSION: " + perms);
						if(perms.equals("email")){
							emailDeclained = true;
						}
					}
					if(!emailDeclained){
						PreferenceHelper.saveToPref(LoginActivity.this,"PREF_FACEBOOK_TOKEN", session.getAccessToken());
						PreferenceHelper.saveToPref(LoginActivity.this, "PREF_AUTH_TYPE", CommunicationConstants.AuthType.FACEBOOK.toString());
						finish();
					}else{
						// Storing "true" blocks further permission requests, because the check
						// below asks again only when this preference is null or empty.
						PreferenceHelper.saveToPref(LoginActivity.this,"perm_denied","true");
						Toast.makeText(LoginActivity.this, getApplicationContext().getString(ModuleResourceBugFix.getResourceId(getApplicationContext(), "permission_denied", "string")), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		String permissionDenied = PreferenceHelper.getFromPref(LoginActivity.this,"perm_denied");

		// The request is sent only after a user click, so session callbacks that reach this method
		// on their own do not ask for permissions again.
		if((permissionDenied == null || permissionDenied.isEmpty() )&& facebookClicked){
			newSession.requestNewPublishPermissions(newPermissionsRequest);
			facebookClicked=false;
		}		
	}

	@Override
	public void onBackPressed() {
		DeviceHelper.closeKeyboard(this);
		// step back through the layouts; on the landing page leave the activity
		if(llFirstScreen.getVisibility() == View.VISIBLE){
			openZeroScreen();
		}else if(llSecondScreen.getVisibility() == View.VISIBLE || llThirdScreen.getVisibility() == View.VISIBLE)
			openFirstScreen();
		else if (loginFromApp) {
			// Moving the task back instead of finishing keeps the app from returning to a screen
			// that needs a logged-in user.
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Bsideme login submit 
	 */
	public void submitBsideme() {
		DeviceHelper.closeKeyboard(this);
		final String userName = etLogin.getText().toString();
		final String userPass = etPassword.getText().toString();
		// The account type comes from the starting intent and is null when the caller did not
		// supply it.
		final String accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
		Server.logInBsideme(this, userName, userPass, accountType, mAuthTokenType, new Server.LogInBsidemeCompleted() {

			
			@Override
			public void logInBsidemeCompleted(Intent intent) {

				finishBsidemeLogin(intent);
			}
		});
	}

	/**
	 * Save Bsideme account
	 * @param intent - log in response
	 */
	private void finishBsidemeLogin(Intent intent) {
		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountPassword = intent.getStringExtra("USER_PASS");
		final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		// A new account is created only when the caller asked to add one; otherwise only the
		// stored password of the existing account is updated, and no auth token is set or saved.
		if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
			String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			String authtokenType = mAuthTokenType;  

			// Creating the account on the device and setting the auth token we got
			// (Not setting the auth token will cause another call to the server to authenticate the user)
			mAccountManager.addAccountExplicitly(account, accountPassword, null);
			// Setting the token along with the new account avoids another server call to
			// authenticate when the token is first requested.
			mAccountManager.setAuthToken(account, authtokenType, authtoken);
			PreferenceHelper.saveToPref(this, "BSIDEME_TOKEN", authtoken);
		} else {
			mAccountManager.setPassword(account, accountPassword);
		}
		// The result goes both to the account authenticator and to a caller of
		// startActivityForResult before the activity finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Visible\invisible twitter and facebook buttons
	 * @param isVisible
	 */
	private void setFbTwButtonsVisibility(boolean isVisible){
		if(isVisible){
			btnSingInTwitter.setVisibility(View.VISIBLE);
			btnSingInFacebook.setVisibility(View.VISIBLE);
		}else{
			btnSingInTwitter.setVisibility(View.GONE);
			btnSingInFacebook.setVisibility(View.GONE);
		}		
	}

	/**
	 * Display zero layout
	 */
	private void openZeroScreen(){
		llZeroScreen.setVisibility(View.VISIBLE);
		llFirstScreen.setVisibility(View.GONE);
		llSecondScreen.setVisibility(View.GONE);
		llThirdScreen.setVisibility(View.GONE);
	}
	
	/**
	 * Display first layout
	 */
	private void openFirstScreen(){
		llZeroScreen.setVisibility(View.GONE);
		llFirstScreen.setVisibility(View.VISIBLE);
		llSecondScreen.setVisibility(View.GONE);
		llThirdScreen.setVisibility(View.GONE);
	}
	
	/**
	 * Display second layout
	 */
	private void openSecondScreen(){
		llZeroScreen.setVisibility(View.GONE);
		llFirstScreen.setVisibility(View.GONE);
		llSecondScreen.setVisibility(View.VISIBLE);
		llThirdScreen.setVisibility(View.GONE);
	}
	
	/**
	 * Display third layout
	 */
	private void openThirdScreen(){
		llZeroScreen.setVisibility(View.GONE);
		llFirstScreen.setVisibility(View.GONE);
		llSecondScreen.setVisibility(View.GONE);
		llThirdScreen.setVisibility(View.VISIBLE);
	}
	
	/**
	 * check network connectivity
	 * @return - true if network is available
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network counts as connected; this does not check that the network can
		// actually reach the server.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}
	public void testOnClick(View v){
		Intent intent=new Intent(this, RegisterUserActivity.class);
		this.startActivity(intent);
	}
}
