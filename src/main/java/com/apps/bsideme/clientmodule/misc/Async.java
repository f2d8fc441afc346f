package com.apps.bsideme.clientmodule.misc;

import android.content.Context;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.Utils;

/**
 * The task of every server call: as AsyncNoInternet, but it checks the connection first and says
 * so when there is none.
 */
public abstract class Async<P, R> extends AsyncNoInternet<P, R> {

	public Async(Context context, boolean showProgress) {
		super(context, showProgress);
	}

	@Override
	protected boolean canRun() {
		// Offline it shows the toast and returns false, so the task fails without running
		// executeOperation.
		if (Utils.isNetworkConnected(getContext())) return true;
		Toast.makeText(getContext(), ModuleResourceBugFix.getResourceId(getContext(), "error_no_internet", "string"),
				Toast.LENGTH_LONG).show();
		return false;
	}
}
