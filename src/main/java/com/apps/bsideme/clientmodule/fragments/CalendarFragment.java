/*
 * A screen for choosing event dates in one of two modes: individual days tapped on an embedded
 * Caldroid calendar, or a start/end range picked through date-picker dialogs. onCreateView
 * restores earlier choices from the fragment arguments, shows the panel for the active mode, hosts
 * the calendar and wires the buttons. Calendar taps toggle entries in selectedDates and repaint
 * the calendar. The range dates live in static fields so that the nested DatePickerFragment can
 * read and change them. The set-date button passes the result for the selected mode to
 * OnDoneClickListner and then navigates back.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.calendar.BsidemeCaldroidFragment;
import com.apps.bsideme.clientmodule.helpers.DatesHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.widgets.CheckBoxWidget;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarFragment extends TagFragment {
    private BsidemeActivity activity;
    private BsidemeCaldroidFragment caldroidFragment;
    private LinearLayout llCalendar, llCalendarRanged;
    private CheckBoxWidget indivudalDate, dateRange;
    private Button setDate;
    /**
     * Keys are the dates tapped on the calendar; onSelectDate always stores 1 as the value, so
     * only the presence of a key matters before the map is handed to setTextColorForDates.
     */
    private HashMap<Date, Integer> selectedDates = new HashMap<Date, Integer>();
    // Shared with DatePickerFragment, which updates them directly
    private static TextView tvStartDate, tvEndDate;
    public static final String DIALOG_FRAGMENT_TAG_START = "startDate";
    public static final String DIALOG_FRAGMENT_TAG_END = "endDate";

    /**
     * Because these are static, they outlive any one instance: a new CalendarFragment opened
     * without arguments still shows the range picked last time.
     */
    private static Date startDate, endDate;
    /**
     * Stays false when there are no arguments, so the individual-days panel is shown by default.
     */
    private boolean isDateRanged = false;
    private OnDoneClickListner onDoneClickListner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = (BsidemeActivity) getActivity();
        View rootView = inflater.inflate(ModuleResourceBugFix.getResourceId(activity, "fragment_calendar", "layout"), container, false);
        llCalendar = (LinearLayout) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_calendar", "id"));
        llCalendarRanged = (LinearLayout) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_calendar_ranged", "id"));
        indivudalDate = (CheckBoxWidget) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "cbw_individual_date", "id"));
        dateRange = (CheckBoxWidget) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "cbw_date_range", "id"));
        setDate = (Button) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_set_date", "id"));
        tvStartDate = (TextView) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_start_date", "id"));
        tvEndDate = (TextView) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_end_date", "id"));
        // When a bundle is present, missing keys yield false or null, so an earlier range in the
        // static fields is cleared and selectedDates may become null, which the check below
        // repairs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isDateRanged = bundle.getBoolean("IS_DATE_RANGED");
            selectedDates = (HashMap<Date, Integer>) bundle.getSerializable("PREF_SELECTED_DATES");
            startDate = (Date) bundle.getSerializable("PREF_START_DATE");
            endDate = (Date) bundle.getSerializable("PREF_END_DATE");
        }
        if (selectedDates == null) {
            selectedDates = new HashMap<Date, Integer>();
        }
        // configureSelectedDates must come after configureCalendarView, because it does nothing
        // while caldroidFragment is still null.
        selectScreen(isDateRanged);
        setRangedSelectedDates();
        configureCalendarView(rootView);
        configureSelectedDates();
        setDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDatesToEvents();
            }
        });
        tvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The show tag is the only thing that tells the dialog which end of the range it
                // edits; onCreateDialog reads it back with getTag.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(activity.getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_START);
            }
        });
        tvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(activity.getSupportFragmentManager(), DIALOG_FRAGMENT_TAG_END);
            }
        });
        indivudalDate.setOnClickListener(getIndividualClickListener());
        dateRange.setOnClickListener(getDateRangeClickListener());
        return rootView;
    }

    /**
     * If this is never called, pressing the set-date button delivers nothing and only navigates
     * back.
     */
    public void setOnDoneListnere(OnDoneClickListner onDoneClickListner) {
        this.onDoneClickListner = onDoneClickListner;
    }

    private void configureCalendarView(View view) {
        caldroidFragment = new BsidemeCaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, while the argument given to Caldroid is one higher; for
        // example, March gives 2 + 1 = 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);
        caldroidFragment.setArguments(args);
        caldroidFragment.setCaldroidListener(configureCaldroidListener());
        FragmentManager fragManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        // The calendar is placed into the ll_calendar container through the activity's fragment
        // manager, and commit runs later rather than at once, so the calendar view is not ready
        // when this method returns.
        transaction.replace(ModuleResourceBugFix.getResourceId(activity, "ll_calendar", "id"), caldroidFragment);
        transaction.commit();
    }

    private CaldroidListener configureCaldroidListener() {
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // A second tap on a date that is already selected removes it, so each tap flips
                // that date in or out of the selection.
                if (selectedDates.containsKey(date)) {
                    selectedDates.remove(date);
                } else {
                    selectedDates.put(date, 1);
                }
                // Repaints from the whole map after each tap, so a date that was just removed
                // loses its color.
                configureSelectedDates();
            }

            @Override
            public void onCaldroidViewCreated() {
            }

        };
        return listener;
    }

    private void configureSelectedDates() {
        if (caldroidFragment != null) {
            caldroidFragment.clearTextColorForDateTimeMap();
            caldroidFragment.setTextColorForDates(selectedDates);
            caldroidFragment.refreshView();
        }
    }

    private View.OnClickListener getIndividualClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectScreen ignores a tap on the mode that is already shown.
                selectScreen(false);
            }
        };
        return listener;
    }

    private View.OnClickListener getDateRangeClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScreen(true);
            }
        };
        return listener;
    }

    private void setDatesToEvents() {
        if (onDoneClickListner != null) {
            // The mode is read from the checkbox state, not from isDateRanged, so a mode change
            // made after opening is respected.
            if (dateRange.isSelected()) {
                // An incomplete range shows a toast and returns without leaving the screen, so the
                // user can finish it. Individual mode delivers the map even when it is empty.
                if (startDate == null || endDate == null) {
                    Toast.makeText(getActivity(), activity.getResources().getString(ModuleResourceBugFix.getResourceId(activity, "date_is_empty", "string")), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    onDoneClickListner.onDone(startDate, endDate);
                }
            } else {
                onDoneClickListner.onDone(selectedDates);
            }
        }
        // Also reached when no listener is set, so the screen closes without a result.
        activity.onBackPressed();
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * Set in onCreateDialog and read in onDateSet; any tag other than
         * DIALOG_FRAGMENT_TAG_START is treated as the end date.
         */
        String tag = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            tag = getTag();
            // The picker opens on the date already chosen for that end, or on today if none is
            // set.
            if (tag.equals(DIALOG_FRAGMENT_TAG_START) && startDate != null) {
                c.setTime(startDate);
            }
            if (tag.equals(DIALOG_FRAGMENT_TAG_END) && endDate != null) {
                c.setTime(endDate);
            }
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH and DatePickerDialog both count months from zero, so the value is
            // passed through unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            // Only the year, month and day are replaced, so the stored Date keeps the time of day
            // at which it was picked.
            c.set(year, month, day);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
            String formattedDate = sdf.format(c.getTime());
            if (DIALOG_FRAGMENT_TAG_START.equals(tag)) {
                // If validation fails, neither the label nor the static date changes, and the
                // earlier value stays in place.
                if (!DatesHelper.validateStartEndDates(c.getTime(), endDate)){
                    Toast.makeText(getActivity(), getActivity().getResources()
                            .getString(ModuleResourceBugFix
                                    .getResourceId(getActivity(),
                                            "start_date_before_end", "string")), Toast.LENGTH_LONG).show();
                } else {
                    // Writes to the static view, that is, to the label created by the most recent
                    // onCreateView.
                    tvStartDate.setText(formattedDate);
                    startDate = c.getTime();
                }
            }
            else {
                if (!DatesHelper.validateStartEndDates(startDate, c.getTime())){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(ModuleResourceBugFix.getResourceId(getActivity(), "end_date_after_start", "string")), Toast.LENGTH_LONG).show();
                } else {
                    tvEndDate.setText(formattedDate);
                    endDate = c.getTime();
                }
            }
        }
    }

    /**
     * Shows each stored range date formatted as "dd MMMM yyyy", or a prompt string when that date
     * is not set.
     */
    private void setRangedSelectedDates() {
        if (startDate != null) {
            tvStartDate.setText(DatesHelper.getFormattedDate(startDate, "dd MMMM yyyy"));
        } else {
            tvStartDate.setText(activity.getResources().getString(ModuleResourceBugFix.getResourceId(getActivity(), "choose_start_date", "string")));
        }
        if (endDate != null){
            tvEndDate.setText(DatesHelper.getFormattedDate(endDate, "dd MMMM yyyy"));
        } else {
            tvEndDate.setText(activity.getResources().getString(ModuleResourceBugFix.getResourceId(getActivity(), "choose_end_date", "string")));
        }
    }

    private void selectScreen(boolean isDateRange) {
        if (isDateRange) {
            // The guard makes a repeated call for the current mode do nothing; otherwise it swaps
            // the selected checkbox and shows the matching panel.
            if (!dateRange.isSelected()) {
                dateRange.setSelected(true);
                indivudalDate.setSelected(false);
                llCalendar.setVisibility(View.GONE);
                llCalendarRanged.setVisibility(View.VISIBLE);
            }
        } else {
            if (!indivudalDate.isSelected()) {
                indivudalDate.setSelected(true);
                dateRange.setSelected(false);
                llCalendar.setVisibility(View.VISIBLE);
                llCalendarRanged.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One callback per mode; a done press calls at most one of them, and none when the range is
     * incomplete.
     */
    public interface OnDoneClickListner {
        public void onDone(HashMap<Date, Integer> selectedDates);

        public void onDone(Date startDate, Date endDate);
    }

}
