/*
 * Shows events in a list with sticky headers and lets the user narrow it by event type, by a set
 * of picked days or by a date range chosen in a CalendarFragment. Every change goes through the
 * adapter's filter, whose query provider calls updateFilter, so the shown cursor follows
 * isDateRanged, selectedDates and eventTypes as they stand when the filter runs. A header label
 * and two arrow buttons walk a sorted list of event days, datesList, by the index current. The
 * arrows, the sticky-header listener and getNextDate all read and write that index.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.adapters.EventsAdapter;
import com.apps.bsideme.clientmodule.helpers.DatesHelper;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Event;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class EventsFragment extends TagFragment implements
		CalendarFragment.OnDoneClickListner {
	public static final String CALENDAR_FRAGMENT_TAG = "calendar";
	protected View view;
	protected BsidemeActivity activity;
	private TextView tvCalendarHeader;
	private Button btnCalendarLeft, btnCalendarRight, btnCalendar;
	protected StickyListHeadersListView lvEvents;
	private Boolean editable = false;
	protected EventsAdapter adapter;
	/**
	 * Days picked in the calendar. Only the keys are read, so the map works as a set, and empty
	 * means no day is picked.
	 */
	private HashMap<Date, Integer> selectedDates = new HashMap<Date, Integer>();
	/**
	 * Each day that has an event of the chosen types, built by setDatesToMap. The arrows walk
	 * these days when no day is picked.
	 */
	private HashMap<Date, Integer> allDates = new HashMap<Date, Integer>();
	/**
	 * Sorted days the arrows step through. Each setArrowsClickListner call replaces it, so it
	 * holds the list passed last.
	 */
	private ArrayList<Date> datesList = new ArrayList<Date>();
	/**
	 * When true, updateFilter uses startDate and endDate and ignores selectedDates.
	 */
	private boolean isDateRanged = false;
	private boolean isDateSelected = false;
	private Date startDate, endDate;
	/**
	 * Index into datesList of the day in the header. It is -1 after a failed lookup, and the right
	 * arrow then moves it to 0.
	 */
	private int current = 0;
	private List<String> filterKeys = new ArrayList<String>();
	private List<String> filterTitles = new ArrayList<String>();
	private List<String> filterColors = new ArrayList<String>();
	/**
	 * Event types the list is limited to. setCheckboxSelected empties it on each onCreateView.
	 */
	protected List<String> eventTypes = new ArrayList<String>();

	public Boolean getEditable() {
		return editable;
	}

	public void setEditable(Boolean editable) {
		this.editable = editable;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The calendar widgets must be looked up before the setup calls below, because those
		// calls write to them.
		super.onCreateView(inflater, container, savedInstanceState);
		activity = (BsidemeActivity) getActivity();
		view = inflater.inflate(
				ModuleResourceBugFix.getResourceId(activity, "fragment_events",
						"layout"), container, false);
		HeaderWidget contextHeaderView = (HeaderWidget) activity
				.getHeaderView(getViewTag());
		if (contextHeaderView != null) {
			LinearLayout rootLayout = (LinearLayout) view
					.findViewById(ModuleResourceBugFix.getResourceId(activity,
							"ll_events", "id"));
			// Index 0 puts the context header above the list.
			rootLayout.addView(contextHeaderView, 0);
		}
		lvEvents = (StickyListHeadersListView) view
				.findViewById(ModuleResourceBugFix.getResourceId(activity,
						"lv_events", "id"));
		tvCalendarHeader = (TextView) view
				.findViewById(ModuleResourceBugFix.getResourceId(activity,
						"tv_calendar_header", "id"));
		btnCalendarLeft = (Button) view
				.findViewById(ModuleResourceBugFix.getResourceId(activity,
						"btn_calendar_left", "id"));
		btnCalendarRight = (Button) view
				.findViewById(ModuleResourceBugFix.getResourceId(activity,
						"btn_calendar_right", "id"));
		tvCalendarHeader.setTypeface(activity.getTypeface());
		btnCalendar = (Button) view
				.findViewById(ModuleResourceBugFix.getResourceId(activity,
						"btn_open_calendar", "id"));
		// Clears eventTypes and range mode, so a new view starts with no type chosen and no range.
		setCheckboxSelected();
		btnCalendar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openCalendar();
			}
		});

		initializeFilters();
		initializeAdapter();
		setStartDates();
		return view;
	}

	public void initializeFilters() {
		String[] filters = getResources().getStringArray(
				ModuleResourceBugFix.getResourceId(activity,
						"calendar_filter", "array"));
		// Arrays.asList gives a fixed-size list backed by the array, so filterKeys cannot grow or
		// shrink later.
		filterKeys = Arrays.asList(filters);
	}

	private void initializeAdapter() {
		// The first cursor uses the current eventTypes. The filter(null) call below then replaces
		// it with the result of updateFilter, which the filter runs on its worker thread.
		adapter = new EventsAdapter(activity, getAllEvents(activity,
				eventTypes), 0);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence charSequence) {
				return updateFilter();
			}
		});
		adapter.getFilter().filter(null);
		lvEvents.setAdapter(adapter);
		lvEvents.setOnStickyHeaderChangedListener(getStickyHeaderChangedListner());
	}

	protected View.OnClickListener getClickListener(final String eventType) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The selected state of the view is the only record of whether eventType is in
				// eventTypes. A second click removes it again. The change goes to a new list, as a
				// filter still running on its worker thread reads the old one.
				eventTypes = new ArrayList<String>(eventTypes);
				if (view.isSelected()) {
					view.setSelected(false);
					eventTypes.remove(eventType);
					adapter.getFilter().filter(null);
				} else {
					view.setSelected(true);
					eventTypes.add(eventType);
					adapter.getFilter().filter(null);
				}
			}
		};
	}

	private Cursor updateFilter() {
		// A range wins over picked days, and with neither, all events of the chosen types are
		// returned. For example, isDateRanged false and two picked days give events on those two
		// days only.
		return (isDateRanged) ? getEventsBetweenDatesWithTypes(activity,
				startDate, endDate, eventTypes)
				: (selectedDates.isEmpty()) ? getAllEvents(activity, eventTypes)
						: getEventsInDatesWithParams(activity,
								getDatesFromMap(selectedDates), eventTypes);
	}

	/**
	 * An empty map means "no date picked". The list and the arrows then go back to all event
	 * dates.
	 */
	public void setSelectedDates(HashMap<Date, Integer> selectedDates) {
		isDateRanged = false;
		isDateSelected = true;
		// current is reset before setArrowsClickListner runs, so the header shows the earliest day
		// of the new list.
		current = 0;
		this.selectedDates = selectedDates;
		if (selectedDates.isEmpty()) {
			isDateSelected = false;
			allDates = setDatesToMap(Event.getList(getAllEvents(activity,
					eventTypes)));
			// Each setArrowsClickListner call sorts a fresh list and stores it in datesList.
			// onArrowClick reads that field, not the list its listener was built with.
			btnCalendarRight
					.setOnClickListener(setArrowsClickListner(getDatesFromMap(allDates)));
			btnCalendarLeft
					.setOnClickListener(setArrowsClickListner(getDatesFromMap(allDates)));
		} else {
			btnCalendarRight
					.setOnClickListener(setArrowsClickListner(getDatesFromMap(selectedDates)));
			btnCalendarLeft
					.setOnClickListener(setArrowsClickListner(getDatesFromMap(selectedDates)));
		}
		btnCalendarRight.setVisibility(View.VISIBLE);
		btnCalendarLeft.setVisibility(View.VISIBLE);
		adapter.getFilter().filter(null);
		lvEvents.setOnStickyHeaderChangedListener(getStickyHeaderChangedListner());
		if (lvEvents.getCount() != 0) {
			lvEvents.setSelection(0);
		}
	}

	public Cursor getAllEvents(Context context, List<String> params) {
		return DbHelper.getAllEvents(context, params);
	}

	public Cursor getEventsBetweenDatesWithTypes(Context context,
			Date startDate, Date endDate, List<String> types) {
		return DbHelper.getEventsBetweenDatesWithTypes(context, startDate,
				endDate, types);
	}

	public Cursor getEventsInDatesWithParams(Context context,
			ArrayList<Date> dates, List<String> params) {
		return DbHelper.getEventsInDatesWithParams(context, dates, params);
	}

	public void setRangeDates(Date startDate, Date endDate) {
		isDateRanged = true;
		this.startDate = startDate;
		this.endDate = endDate;
		// The arrows are hidden and detached, as a range has no single day to step through.
		btnCalendarRight.setVisibility(View.GONE);
		btnCalendarLeft.setVisibility(View.GONE);
		btnCalendarRight.setOnClickListener(null);
		btnCalendarLeft.setOnClickListener(null);
		tvCalendarHeader
				.setText(DatesHelper
						.getFormattedDate(startDate, "dd MMMM yyyy")
						+ "\n - "
						+ DatesHelper.getFormattedDate(endDate,
								"dd MMMM yyyy"));
		adapter.getFilter().filter(null);
		// Without the sticky-header listener, scrolling cannot replace the two-date range text
		// with a single day.
		lvEvents.setOnStickyHeaderChangedListener(null);// disabling sticky
														// header
		lvEvents.setSelection(0);
	}

	/**
	 * Keys come out in HashMap order, which is unspecified, so callers sort the result before
	 * stepping through it.
	 */
	private ArrayList<Date> getDatesFromMap(HashMap<Date, Integer> map) {
		ArrayList<Date> datesList = new ArrayList<Date>();
		for (Map.Entry<Date, Integer> entry : map.entrySet()) {
			datesList.add(entry.getKey());
		}
		return datesList;
	}

	private HashMap<Date, Integer> setDatesToMap(ArrayList<Event> eventList) {
		HashMap<Date, Integer> map = new HashMap<Date, Integer>();
		for (Event event : eventList) {
			// Events on the same day give the same key, so the map holds each day once.
			map.put(DatesHelper.getFormattedDate(event.getDate(),
					"yyyy-MM-dd"), 1);
		}
		return map;
	}

	private void setStartDates() {
		// Only with no picked days and no range does the view jump to the next event day.
		// Otherwise the existing choice is kept.
		if (!isDateSelected && !isDateRanged) {
			selectedDates.clear();
			startDate = null;
			endDate = null;
			allDates = setDatesToMap(Event.getList(getAllEvents(activity,
					eventTypes)));
			adapter.getFilter().filter(null);
			datesList = getDatesFromMap(allDates);
			Collections.sort(datesList);
			// Searches from today onward. For example, with sorted days 3, 5 and 9 and today being
			// day 4, it returns day 5 and sets current to 1.
			Date nextDate = getNextDate(DatesHelper.getTodayDate());
			if (nextDate != null) {
				setDateToCalendarHeader(nextDate);
				int positionToScroll = adapter.getPositionByDate(DatesHelper
						.getFormattedDate(nextDate, "yyyy-MM-dd"));
				// getPositionByDate gives a negative value when the day is not in the adapter, and
				// then the list does not scroll.
				if (positionToScroll >= 0) {
					lvEvents.setSelection(positionToScroll);
				}
			}
		}
		if (!isDateRanged) {
			// setArrowsClickListner also shows datesList at current in the header, and current was
			// just set by getNextDate. When nothing matched, current is -1 and the header is left
			// alone.
			btnCalendarRight
					.setOnClickListener(setArrowsClickListner(getDatesFromMap(allDates)));
			btnCalendarLeft
					.setOnClickListener(setArrowsClickListner(getDatesFromMap(allDates)));
			lvEvents.setOnStickyHeaderChangedListener(getStickyHeaderChangedListner());
		}
	}

	/**
	 * Steps forward one day at a time until a listed date matches. It returns null if none is
	 * found up to the last listed date. On a hit it also sets current.
	 */
	private Date getNextDate(Date tomorrow) {
		if (!datesList.isEmpty()) {
			// indexOf matches with Date.equals, so a listed day is found only if it equals the
			// stepped date exactly. Each miss sets current to -1.
			while (!tomorrow.after(datesList.get(datesList.size() - 1))) {
				current = datesList.indexOf(tomorrow);
				if (current != -1) {
					return datesList.get(current);
				}
				tomorrow = DatesHelper.getDateWithIncrement(tomorrow, 1);
			}
		}
		return null;
	}

	private View.OnClickListener setArrowsClickListner(final ArrayList<Date> dates) {
		// This sorts the given list in place, makes it datesList and shows the entry at current in
		// the header. current must point into the list or be -1.
		Collections.sort(dates);
		datesList = dates;
		if (!dates.isEmpty() && current != -1) {
			setDateToCalendarHeader(dates.get(current));
		}
		return new View.OnClickListener() {
			// onArrowClick gets 0 on every click, so a left click at index 0 scrolls to position
			// 0.
			int positionToScroll = 0;

			@Override
			public void onClick(View view) {
				onArrowClick(view, positionToScroll);
			}
		};
	}

	private void setDateToCalendarHeader(Date valueToSet) {
		// A label is shown only when valueToSet equals the helper's date exactly. Any other value
		// is printed as dd MMMM yyyy.
		if (valueToSet.equals(DatesHelper.getTodayDate())) {
			tvCalendarHeader.setText(activity.getResources().getString(
					ModuleResourceBugFix.getResourceId(activity, "today",
							"string")));
		} else if (valueToSet.equals(DatesHelper.getDateWithIncrement(null, 1))) {
			tvCalendarHeader.setText(activity.getResources().getString(
					ModuleResourceBugFix.getResourceId(activity, "tomorrow",
							"string")));
		} else if (valueToSet
				.equals(DatesHelper.getDateWithIncrement(null, -1))) {
			tvCalendarHeader.setText(activity.getResources().getString(
					ModuleResourceBugFix.getResourceId(activity, "yesterday",
							"string")));
		} else {
			tvCalendarHeader.setText(DatesHelper.getFormattedDate(valueToSet,
					"dd MMMM yyyy"));
		}
	}

	private void setCheckboxSelected() {
		// Event selection
		eventTypes.clear();
		isDateRanged = false;
	}

	private void onArrowClick(View view, int positionToScroll) {
		// Both arrows share this method and are told apart by resource id.
		if (view.getId() == ModuleResourceBugFix.getResourceId(activity,
				"btn_calendar_left", "id")) {
			// At index 0 the left arrow does not move.
			if (current > 0) {
				--current;
				setDateToCalendarHeader(datesList.get(current));
				positionToScroll = adapter.getPositionByDate(DatesHelper
						.getFormattedDate(datesList.get(current),
								"yyyy-MM-dd"));
			}
			if (positionToScroll >= 0) {
				lvEvents.setSelection(positionToScroll);
			}
		} else if (view.getId() == ModuleResourceBugFix.getResourceId(
				activity, "btn_calendar_right", "id")) {
			// The right arrow stops at the last index. From -1 it moves to 0, so after a failed
			// lookup it shows the first day.
			if (current != datesList.size() - 1) {
				++current;
			}
			// The bounds check keeps an empty list or an out-of-range current from being read. The
			// list then scrolls to position 0.
			if (current > -1 && current < datesList.size()) {
				setDateToCalendarHeader(datesList.get(current));
				positionToScroll = adapter.getPositionByDate(DatesHelper
						.getFormattedDate(datesList.get(current),
								"yyyy-MM-dd"));
			}
			if (positionToScroll >= 0) {
				lvEvents.setSelection(positionToScroll);
			}
		}
	}

	protected StickyListHeadersListView.OnStickyHeaderChangedListener getStickyHeaderChangedListner() {
		StickyListHeadersListView.OnStickyHeaderChangedListener stickyHeaderChanged = new StickyListHeadersListView.OnStickyHeaderChangedListener() {

			@Override
			public void onStickyHeaderChanged(
					StickyListHeadersListView stickyListHeadersListView,
					View view, int position, long id) {

				// Keeps current in step with the day at the top of the list, so the arrows
				// continue from where the user scrolled. A day not in datesList sets current to -1
				// and leaves the header text as it was.
				current = datesList
						.indexOf(DatesHelper.getFormattedDate(adapter
								.getDateFromPosition(position),
								"yyyy-MM-dd"));
				if (current >= 0)
					setDateToCalendarHeader(datesList.get(current));

			}
		};

		return stickyHeaderChanged;
	}

	private void openCalendar() {
		Bundle bundle = new Bundle();
		// The mode and any earlier choice go to CalendarFragment so it can open with them. It
		// reports back through one of the two onDone overloads.
		bundle.putBoolean("IS_DATE_RANGED", isDateRanged);
		CalendarFragment calendarFragment = new CalendarFragment();
		calendarFragment.setOnDoneListnere(this);
		if (!selectedDates.isEmpty())
			bundle.putSerializable("PREF_SELECTED_DATES",
					selectedDates);
		// Both dates are sent even if only one of them is set.
		if (startDate != null || endDate != null) {
			bundle.putSerializable("PREF_START_DATE", startDate);
			bundle.putSerializable("PREF_END_DATE", endDate);
		}
		calendarFragment.setArguments(bundle);
		activity.addFragment2level(calendarFragment, CALENDAR_FRAGMENT_TAG);
	}

	@Override
	public void onDone(HashMap<Date, Integer> selectedDates) {
		setSelectedDates(selectedDates);
	}

	@Override
	public void onDone(Date startDate, Date endDate) {
		setRangeDates(startDate, endDate);
	}

}
