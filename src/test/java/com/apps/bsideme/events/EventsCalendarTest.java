/*
 * Robolectric tests for the events list and its calendar, shown over a MainActivity that an
 * offline app starts after signing in against the shared backend stub. Setup puts five untyped
 * events into the stub, waits until the app's sync has stored all of them in the local database,
 * and only then adds an EventsFragment. Each test acts through clicks or calls on the fragment. It
 * calls settle() after each action to run queued main-looper work, then reads the screen back
 * through header() and rows(). Expected dates are computed from today with date(), so the tests
 * pass on any day.
 */
package com.apps.bsideme.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.fragments.EventsFragment;
import com.apps.bsideme.clientmodule.helpers.DatesHelper;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.offline.OfflineApp;
import com.apps.bsideme.stub.BackendStub.Json;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import hirondelle.date4j.DateTime;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/** Job 22: EventsFragment and CalendarFragment opened by a caller over a running MainActivity. */
public class EventsCalendarTest extends BackendTestCase {

    /**
     * Set in setup and read by every helper, so the helpers always see the activity of the current
     * test.
     */
    private MainActivity activity;

    /** Events without a type (the list's default filter), stored by the app's own sync. */
    @Before
    public void syncEventsAndOpenTheList() throws Exception {
        // Offsets are days from today: -2, 0, 0, 1 and 5. The two events on day 0 share one date
        // header, and no event falls on day -1, which the arrow test relies on.
        addEvent("ev-run", -2, "08:00", "Charity run");
        addEvent("ev-sparring", 0, "10:00", "Open sparring");
        addEvent("ev-press", 0, "15:00", "Press day");
        addEvent("ev-weigh-in", 1, "12:00", "Weigh-in");
        addEvent("ev-fans", 5, "18:00", "Fan meeting");
        activity = OfflineApp.signInAndStartMain(server).get();
        // Polls the local database until all five events with an empty type are stored. Adding the
        // fragment before that would list only part of them.
        waitFor(() -> {
            // The cursor is closed on every poll, including polls that return false.
            try (Cursor c = DbHelper.getByParameter(RuntimeEnvironment.getApplication(), "events", "type", "")) {
                return c.getCount() == 5;
            }
        });
        // The view tag and the fragment tag are both "events";
        // aCallerThatPicksNoDateGetsAllDatesBack finds the fragment by this tag.
        EventsFragment events = new EventsFragment();
        events.setViewTag("events");
        activity.addFragment(events, "events");
        settle();
    }

    /** A screen tall enough for three rows: from today's, or from the top if the list has not scrolled to today. */
    @Test
    @Config(qualifiers = "h800dp")
    public void theListShowsTheEventsUnderTheirDatesAndTodaysHeader() {
        assertEquals("Today", header());
        List<String> rows = rows();
        // Index of today's first row, which carries the date header. Press day shares that date,
        // so it follows as a bare occasion.
        int today = rows.indexOf(date(0) + " | Open sparring");
        assertEquals("Press day", rows.get(today + 1));
        // The list either starts at today (today == 0), where the third row is tomorrow's Weigh-in
        // with its own header, or at the top, where row 0 is Charity run two days ago. The h800dp
        // qualifier leaves room for three rows in both cases.
        assertEquals(today == 0 ? date(1) + " | Weigh-in" : date(-2) + " | Charity run", rows.get(today == 0 ? 2 : 0));

        list().getListChildAt(today).findViewById(R.id.tv_map).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://maps.example/ev-sparring", browser.getDataString());
    }

    @Test
    public void theArrowsStepBetweenTheEventDates() {
        // The arrows move to the next or previous date that has events. From today, left skips day
        // -1, which has no events, and lands on day -2. Today and tomorrow are shown by name;
        // other dates are shown formatted.
        click(R.id.btn_calendar_right);
        assertEquals("Tomorrow", header());
        assertEquals(date(1) + " | Weigh-in", rows().get(0));
        click(R.id.btn_calendar_left);
        assertEquals("Today", header());
        assertEquals(date(0) + " | Open sparring", rows().get(0));
        click(R.id.btn_calendar_left);
        assertEquals(date(-2), header());
        assertEquals(date(-2) + " | Charity run", rows().get(0));
    }

    @Test
    public void aDateChosenInTheCalendarFiltersTheListToIt() {
        click(R.id.btn_open_calendar);
        // The month calendar is the CaldroidFragment placed in the ll_calendar container.
        CaldroidFragment caldroid = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ll_calendar);
        for (DateGridFragment page : caldroid.getFragments()) {
            List<DateTime> days = page.getGridAdapter().getDatetimeList();
            // Each page is a month grid that also shows days from the neighbouring months. Cell 15
            // lies well inside the page's own month, so its month picks the page for the current
            // month.
            if (days.get(15).getMonth() == LocalDate.now().getMonthValue()) {
                int chosen = 0;
                while (!days.get(chosen).format("YYYY-MM-DD").equals(LocalDate.now().plusDays(5).toString())) chosen++;
                page.getGridView().performItemClick(null, chosen, 0);
                settle();
                View cell = page.getGridView().getChildAt(chosen);
                // The tapped cell is painted with R.color.red as a plain ColorDrawable.
                assertEquals(activity.getResources().getColor(R.color.red), ((ColorDrawable) cell.getBackground()).getColor());
            }
        }
        // Applying the choice removes the calendar fragment and filters the list to the chosen day
        // alone.
        click(R.id.btn_set_date);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EventsFragment.CALENDAR_FRAGMENT_TAG));
        assertEquals(date(5), header());
        assertEquals(Arrays.asList(date(5) + " | Fan meeting"), rows());
    }

    @Test
    public void aCallerThatPicksNoDateGetsAllDatesBack() {
        EventsFragment events = (EventsFragment) activity.getSupportFragmentManager().findFragmentByTag("events");
        HashMap<Date, Integer> picked = new HashMap<>();
        // The map goes from each picked date to an int. The assertion that follows expects the
        // list filtered to date(5).
        picked.put(DatesHelper.getDateWithIncrement(null, 5), 1);
        events.onDone(picked);
        settle();
        assertEquals(Arrays.asList(date(5) + " | Fan meeting"), rows());
        // An empty map means no date was picked, so the list goes back to every date and starts at
        // the earliest one, day -2.
        events.onDone(new HashMap<Date, Integer>());
        settle();
        assertEquals(date(-2), header());
        assertEquals(date(-2) + " | Charity run", rows().get(0));
    }

    @Test
    public void aRangeWhoseEndIsBeforeItsStartIsRefusedWithItsMessage() {
        click(R.id.btn_open_calendar);
        // Ticking the date-range box shows the ranged panel with separate start and end labels.
        activity.findViewById(R.id.cbw_date_range).findViewById(R.id.ll_wid_checkbox).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_calendar_ranged).getVisibility());

        pickDate(R.id.tv_start_date, 5);
        // An end of day +1 after a start of day +5 is refused. The start keeps its date and the
        // end label keeps its prompt.
        pickDate(R.id.tv_end_date, 1);

        assertEquals("The end date must not be before the start date", ShadowToast.getTextOfLatestToast());
        assertEquals(date(5), text(R.id.tv_start_date));
        assertEquals("Choose an end date", text(R.id.tv_end_date));
        // With no end date, applying the range shows a second toast and leaves the calendar
        // fragment in place.
        click(R.id.btn_set_date);
        assertEquals("Please choose a start date and an end date", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EventsFragment.CALENDAR_FRAGMENT_TAG));
    }

    private void pickDate(int label, int dayOffset) {
        // Tapping a date label opens a DatePickerDialog.
        click(label);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().plusDays(dayOffset);
        // DatePicker months run from 0, hence the -1: March, which is 3 in LocalDate, is passed as
        // 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The positive button delivers the chosen date to the dialog's listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void addEvent(String uid, int dayOffset, String time, String occasion) {
        server.addEvent(Json.map("event_uid", uid, "day_offset", dayOffset, "time", time, "occasion", occasion,
                "location", "Almaty", "link", "maps.example/" + uid));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Runs the filter threads' results and lays the screen out. */
    private static void settle() {
        // Five steps of 100 ms advance the main looper by 500 ms of fake time in total, so posted
        // and delayed work runs before the test reads the screen.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private String header() {
        return text(R.id.tv_calendar_header);
    }

    private StickyListHeadersListView list() {
        return (StickyListHeadersListView) activity.findViewById(R.id.lv_events);
    }

    /** The visible rows from the top: "date header | occasion" where a row starts a date, else the occasion. */
    private List<String> rows() {
        StickyListHeadersListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListChildCount(); i++) {
            WrapperView row = (WrapperView) list.getListChildAt(i);
            // When the first visible row has no header of its own, its date header is taken from
            // the list's child at index 1.
            View header = row.getHeader() == null && i == 0 ? list.getChildAt(1) : row.getHeader();
            String occasion = ((TextView) row.getItem().findViewById(R.id.tv_occasion)).getText().toString();
            // A row that continues a date, for example "Press day", is listed as its occasion
            // alone.
            rows.add(header == null ? occasion : ((TextView) header).getText() + " | " + occasion);
        }
        return rows;
    }

    private static String date(int dayOffset) {
        // Formats the date with a two-digit day, the full month name and a four-digit year in the
        // default locale, the form the header and row headers are compared against.
        return LocalDate.now().plusDays(dayOffset).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.getDefault()));
    }
}
