/*
 * Draws each Caldroid calendar cell: the day number, darker text for days outside the shown month,
 * and a background that marks today. Dates that have any entry in the "_textColorForDateTimeMap"
 * map from the Caldroid data are painted red with white text. Selected dates skip the background
 * reset, so they keep whatever background the cell already had.
 */
package com.apps.bsideme.clientmodule.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public class BsidemeCaldroidGridAdapter extends CaldroidGridAdapter {

	public BsidemeCaldroidGridAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData,
			HashMap<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cellView = convertView;

		// For reuse
		if (convertView == null) {
			// A layout is inflated only when no recycled view is given; a recycled cell keeps its
			// earlier colours, so each branch below sets them again.
			cellView = inflater.inflate(
					ModuleResourceBugFix.getResourceId(context, "ci_calendar", "layout"), null);
		}

		// The padding is captured before any background is set so it can be put back afterwards.
		int topPadding = cellView.getPaddingTop();
		int leftPadding = cellView.getPaddingLeft();
		int bottomPadding = cellView.getPaddingBottom();
		int rightPadding = cellView.getPaddingRight();

		TextView tvDate = (TextView) cellView.findViewById(ModuleResourceBugFix.getResourceId(context, "tv_date", "id"));

		// The list holds every grid position, including trailing days of the previous month and
		// leading days of the next.
		DateTime dateTime = this.datetimeList.get(position);

		Resources resources = context.getResources();

		// Set color of the dates in previous / next month
		if (dateTime.getMonth() != month) {
			tvDate.setTextColor(resources.getColor(ModuleResourceBugFix.getResourceId(context, "caldroid_darker_gray",
					"color")));
		} else {
			tvDate.setTextColor(resources.getColor(ModuleResourceBugFix.getResourceId(context, "black", "color")));
		}

		boolean shouldResetSelectedView = false;

		// Customize for selected dates
		if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
			shouldResetSelectedView = false;
		} else {
			shouldResetSelectedView = true;
		}

		if (shouldResetSelectedView) {
			DateTime today = this.getToday();

			// Today gets a flat grey colour and other unselected dates the regular cell drawable.
			if (dateTime.equals(today)) {
				cellView.setBackgroundColor(resources.getColor(ModuleResourceBugFix.getResourceId(context, "grey",
						"color")));

			} else {
				cellView.setBackgroundDrawable(resources.getDrawable(ModuleResourceBugFix.getResourceId(context,
						"bgr_calendar_cell", "drawable")));
			}
		}

		tvDate.setText(dateTime.getDay().toString());

		// Restore the padding, which changing the background can reset
		cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
		// This runs last, so the red highlight overrides both the today or default background and
		// the month text colour.
		setDateWithEvents(dateTime, cellView, tvDate);

		return cellView;
	}

	private void setDateWithEvents(DateTime dateTime, View cellView, TextView date) {
		try {
			// The map is read from the Caldroid data for each cell, so changes appear on the next
			// redraw.
			HashMap<DateTime, Integer> textColorForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData
					.get("_textColorForDateTimeMap");

			if (textColorForDateTimeMap == null) {
				return;
			}

			// Only the presence of a value matters: a date mapped to any colour gets the same red
			// background and white text.
			Integer customColor = textColorForDateTimeMap.get(dateTime);

			if (customColor != null) {
				cellView.setBackgroundColor(resources.getColor(ModuleResourceBugFix.getResourceId(context, "red",
						"color")));
				date.setTextColor(resources.getColor(ModuleResourceBugFix.getResourceId(context, "white", "color")));
			}

		} catch (Exception e) {
			// Any failure, such as a map of another type under this key, is printed and the cell
			// stays as already drawn.
			e.printStackTrace();
		}
	}
}
