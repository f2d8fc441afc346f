/*
 * Makes the Caldroid calendar build each month's grid with BsidemeCaldroidGridAdapter, passing the
 * Caldroid data and extra data, and lets callers empty textColorForDateTimeMap.
 */
package com.apps.bsideme.clientmodule.calendar;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.HashMap;

public class BsidemeCaldroidFragment extends CaldroidFragment {

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new BsidemeCaldroidGridAdapter(getActivity(), month, year, (HashMap<String, Object>) getCaldroidData(), (HashMap<String, Object>) extraData);
	}

	public void clearTextColorForDateTimeMap() {
		textColorForDateTimeMap.clear();
	}
}
