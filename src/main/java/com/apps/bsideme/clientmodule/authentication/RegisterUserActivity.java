/*
 * Runs a sign-up screen that reads login, email, first and last name, sends them with the device
 * language through Server.createUser, and reports the outcome in a dialog. The activity is its own
 * TextWatcher on the login and email fields, so every edit to either one re-evaluates whether the
 * submit button is enabled. The layout and each view are looked up by resource name and type
 * through ModuleResourceBugFix, so these names must match the module's resources.
 */
package com.apps.bsideme.clientmodule.authentication;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.DeviceHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.helpers.Utils;
import com.apps.bsideme.clientmodule.server.Server;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

public class RegisterUserActivity extends Activity implements TextWatcher {

	private EditText etEmailAddress;
	private EditText etFirstName;
	private EditText etLastName;
	private Button btnSubmit;
	private Button btnCancel;
	private EditText etLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ModuleResourceBugFix.getResourceId(this, "activity_register_user", "layout"));
		etLogin = (EditText) findViewById(ModuleResourceBugFix.getResourceId(this, "et_login_name", "id"));
		etEmailAddress = (EditText) findViewById(ModuleResourceBugFix.getResourceId(this, "et_mail", "id"));
		etFirstName = (EditText) findViewById(ModuleResourceBugFix.getResourceId(this, "et_firstName", "id"));
		etLastName = (EditText) findViewById(ModuleResourceBugFix.getResourceId(this, "et_last_name", "id"));
		btnSubmit = (Button) findViewById(ModuleResourceBugFix.getResourceId(this, "btn_register_user", "id"));
		btnCancel = (Button) findViewById(ModuleResourceBugFix.getResourceId(this, "btn_cancel_register", "id"));
		// Only login and email get the watcher, so editing first or last name never changes the
		// submit button's state.
		etLogin.addTextChangedListener(this);
		etEmailAddress.addTextChangedListener(this);

		TextView tvCopyRight = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this, "tv_copyright", "id"));
		if (tvCopyRight != null) {
			String currentYear = Calendar.getInstance().get(Calendar.YEAR) + "";
			Utils.getInstance().replaceString(tvCopyRight, "%year%", currentYear);
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel takes the same path as the back key and leaves the screen without sending
				// anything.
				onBackPressed();
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Field texts are read at click time, so the request always carries what is on
				// screen when submit is pressed.
				String login = etLogin.getText().toString();
				String email = etEmailAddress.getText().toString();
				String firstName = etFirstName.getText().toString();
				String lastName = etLastName.getText().toString();

				// The language is the default locale's lowercase code, for example "en" for an
				// English locale.
				Map<String, Object> params = RequestParametersHelper.setQueryParamsCreateUser(login, email, firstName,
						lastName, Locale.getDefault().getLanguage());
				// The result arrives later through the callback as a success flag.
				Server.createUser(RegisterUserActivity.this, params, true, new Server.CreateUserCompleted() {
					@Override
					public void createUserCompleted(Boolean success) {
						if (success) {
							DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Acknowledging the success dialog closes the registration
									// screen.
									RegisterUserActivity.this.onBackPressed();
								}
							};
							// In both branches the keyboard is hidden before the dialog is shown.
							DeviceHelper.closeKeyboard(RegisterUserActivity.this);
							BsidemeActivity.showDialog(
									RegisterUserActivity.this,
									getResources().getString(
											ModuleResourceBugFix.getResourceId(RegisterUserActivity.this,
													"new_user_registered", "string")),
									getResources().getString(
											ModuleResourceBugFix.getResourceId(RegisterUserActivity.this,
													"user_registration_succeed", "string")), true, onClickListener, null);
						} else {
							// On failure the dialog has no second text and no click listener, so
							// the screen stays open with the entered values for another try.
							DeviceHelper.closeKeyboard(RegisterUserActivity.this);
							BsidemeActivity.showDialog(
									RegisterUserActivity.this,
									getResources().getString(
											ModuleResourceBugFix.getResourceId(RegisterUserActivity.this,
													"failed_to_register_user", "string")), null, true, null, null);
						}
					}
				});
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
		// empty body
	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count) {
		// empty body
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The Editable argument is ignored and both fields are rechecked, because one watcher
		// serves both; for example, login "a" with an empty email disables submit.
		if (validateEmpty(etLogin.getText().toString()) || validateEmpty(etEmailAddress.getText().toString())) {
			btnSubmit.setEnabled(false);
		} else {
			btnSubmit.setEnabled(true);
		}
	}

	/**
	 * check the editText is empty or not
	 * 
	 * @param text
	 *            the text from editText
	 * @return true if the text is null or empty
	 */
	public static boolean validateEmpty(String text) {
		// TextUtils.isEmpty is true for null or zero length, so a text of only spaces counts as
		// filled.
		if (TextUtils.isEmpty(text)) {
			return true;
		} else {
			return false;
		}
	}
}
