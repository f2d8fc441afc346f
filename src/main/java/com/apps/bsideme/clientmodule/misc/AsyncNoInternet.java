package com.apps.bsideme.clientmodule.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.apps.bsideme.clientmodule.authentication.ErrorActivity;
import com.apps.bsideme.clientmodule.exception.ServerLoginException;
import com.apps.bsideme.clientmodule.exception.ServerUserException;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.Server;

/**
 * A task that runs one operation in the background and reports it on the main thread:
 * operationCompleted on success, operationFailed instead on failure. A server error is shown to
 * the user, and an expired session is renewed and reported as tokenTimeExpired. It runs whether
 * or not there is a connection (archives, unzipping, offline loads); Async checks it first.
 */
public abstract class AsyncNoInternet<P, R> extends AsyncTask<P, Void, R> {

	private final Context context;
	private final boolean showProgress;
	private ProgressDialog progressDialog;
	private Exception exception;

	public AsyncNoInternet(Context context, boolean showProgress) {
		this.context = context;
		this.showProgress = showProgress;
	}

	protected abstract R executeOperation(P... params) throws Exception;

	protected abstract void operationCompleted(R result, boolean tokenTimeExpired);

	protected void operationFailed() {
	}

	protected Context getContext() {
		return context;
	}

	/** Whether the operation may run; false makes the task fail without running it. */
	protected boolean canRun() {
		return true;
	}

	@Override
	protected void onPreExecute() {
		if (!canRun()) {
			// A task cancelled here never runs doInBackground or onPostExecute, so operationFailed
			// below is its only report.
			cancel(false);
			operationFailed();
			return;
		}
		// A dialog needs a live activity window, so it is shown only for an activity that is not
		// finishing.
		if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
			progressDialog = Alerts.loadingDialog(context);
			progressDialog.show();
		}
	}

	@Override
	protected R doInBackground(P... params) {
		try {
			return executeOperation(params);
		} catch (Exception e) {
			Log.e("Async", "Operation failed", e);
			// Read in onPostExecute on the main thread; AsyncTask makes this background write
			// visible there.
			exception = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(R result) {
		// The dialog goes first, so it is gone before the callbacks open other screens.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (exception == null) {
			operationCompleted(result, false);
		} else if (exception instanceof ServerLoginException) {
			// The renewal runs on its own and is not awaited: operationCompleted gets a null
			// result at once, and the user is replaced only when the renewal returns one.
			Server.renewToken(context, new Server.RenewTokenCompleted() {
				@Override
				public void renewTokenCompleted(BsidemeUser user) {
					if (user != null) AccountsHelper.setUSER(user);
				}
			});
			operationCompleted(null, true);
		} else {
			// Only user errors open ErrorActivity; any other exception fails quietly after being
			// logged.
			if (exception instanceof ServerUserException) {
				showError((ServerUserException) exception);
			}
			operationFailed();
		}
	}

	/** The server's message for the user, else the app's text for the error code. */
	private void showError(ServerUserException e) {
		String message = e.getUserMessage();
		if (TextUtils.isEmpty(message)) {
			// With no message, status 404 looks up error_404; a missing string gives id 0, which
			// falls back to default_error_value.
			int id = ModuleResourceBugFix.getResourceId(context, "error_" + e.getStatusCode(), "string");
			if (id == 0) id = ModuleResourceBugFix.getResourceId(context, "default_error_value", "string");
			message = context.getString(id);
		}
		Intent intent = new Intent(context, ErrorActivity.class);
		intent.putExtra("ERR_MSG", message);
		// Starting an activity from a context that is not an activity needs a new task.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
