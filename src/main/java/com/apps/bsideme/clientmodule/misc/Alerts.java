/*
 * Builds the indeterminate loading dialog that AsyncNoInternet shows while a task runs.
 */
package com.apps.bsideme.clientmodule.misc;

import android.app.ProgressDialog;
import android.content.Context;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class Alerts {

	/** A spinner dialog that says the content is loading. */
	public static ProgressDialog loadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		// The text is found by the name "loading" in the app's package; getString throws when that
		// id is 0.
		dialog.setMessage(context.getString(ModuleResourceBugFix.getResourceId(context, "loading", "string")));
		dialog.setIndeterminate(true);
		// Back cannot close it; AsyncNoInternet dismisses it in onPostExecute.
		dialog.setCancelable(false);
		return dialog;
	}
}
