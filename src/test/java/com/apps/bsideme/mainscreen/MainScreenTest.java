/*
 * Checks three parts of MainActivity against the server from BackendTestCase. The first part is
 * the start fragment, which shows the latest post, and the drawer rows that reopen it or open the
 * profile. The second is analytics hits, which Google Analytics writes to the log in dry-run mode
 * and hits() collects. The third is GpsTracker raising a notification near an event of today,
 * whose page opens in NotificationActivity. For the geo test, the events are synced and unpacked
 * by hand, with settle waiting until the background work has finished. moveTo then feeds GPS fixes
 * spaced in time.
 */
package com.apps.bsideme.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.celebrity.activity.NotificationActivity;
import com.apps.bsideme.celebrity.service.GpsTracker;
import com.apps.bsideme.clientmodule.activity.ProfileActivity;
import com.apps.bsideme.clientmodule.activity.SplashActivity;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.DownloadArchiveHelper;
import com.apps.bsideme.clientmodule.model.Event;
import com.apps.bsideme.clientmodule.model.EventWithContext;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.gennadygolovkin.fragment.GolovkinStartFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs 9, 10 and 13: the main screen with its drawer, analytics hits and geo notifications. */
public class MainScreenTest extends BackendTestCase {

    /**
     * The Robolectric application, used for system services, permissions and the components it
     * starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenShowsLatestPostAndDrawerOpensHomeAndProfile() throws Exception {
        MainActivity activity = startMainActivity().get();
        Fragment start = activity.getSupportFragmentManager().findFragmentByTag("start");
        assertTrue(start instanceof GolovkinStartFragment);
        View view = start.getView();
        // The post loads asynchronously, so the test polls until the text view is filled.
        waitFor(() -> text(view, R.id.tv_last_post).length() > 0);

        // Post 25 is the newest the server holds at this point; the screen shows its text wrapped
        // in double quotes.
        Map<String, Object> latest = server.post("25");
        assertEquals("\"" + latest.get("text") + "\"", text(view, R.id.tv_last_post));
        // created is in seconds since the epoch; multiplying by 1000 gives the milliseconds Date
        // expects. The expected format begins with a space.
        long created = Long.parseLong(latest.get("created").toString()) * 1000;
        assertEquals(new SimpleDateFormat(" MMMM dd, yyyy").format(new Date(created)), text(view, R.id.tv_last_post_date));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_last_post_date).getVisibility());

        // home, the news area and the six buttons with a menu position in their order, the user
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<>();
        // Each row's label is read by building its view from the adapter.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            rows.add(text(drawer.getAdapter().getView(i, null, drawer), R.id.drawer_itemName));
        }
        // The last row is the user's name, fan, and it is used below to open the profile.
        assertEquals(List.of("Home", "News", "Private", "Career", "Fights", "Photos", "Videos", "Interact", "fan"), rows);

        // a screen above the start screen; home clears it and opens a new start screen, which
        // loads the latest post again and cuts its text at 70 characters
        String longText = "Fight week: open workouts, press conference and weigh-in, all in Las Vegas.";
        // Post 26 is newer than post 25 and has an age of zero hours. Its text is longer than 70
        // characters, so the cut can be seen.
        server.addPost(Map.of("id", "26", "type", "text", "source", "bside-me", "age_h", 0, "text", longText, "picture", "post26"));
        // A bare fragment under the tag other sits above the start screen so the test can see Home
        // clear it.
        activity.addFragment(new Fragment(), "other");
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("other") != null);
        // Row 0 is Home.
        drawer.performItemClick(null, 0, 0);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("other") == null);
        Fragment reopened = activity.getSupportFragmentManager().findFragmentByTag("start");
        // Home makes a new start fragment instead of revealing the old one.
        assertNotSame(start, reopened);
        assertTrue(reopened.isVisible());
        // The text is cut to its first 70 characters and followed by three dots, inside the
        // quotes.
        waitFor(() -> text(reopened.getView(), R.id.tv_last_post).equals("\"" + longText.substring(0, 70) + "...\""));
        // Only one back-stack entry remains after Home clears the one above it.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(rows.size(), drawer.getAdapter().getCount());

        // The last row, the user, opens ProfileActivity.
        drawer.performItemClick(null, rows.size() - 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void screenAndEventHitsGoThroughTheTrackerWhenAnalyticsIsOn() throws Exception {
        // In dry-run mode Google Analytics sends nothing and logs each hit under the tag GAv4,
        // which hits() reads.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        MainActivity activity = startMainActivity().get();
        // Clearing the log drops any hits from start-up, so the counts below start from zero.
        ShadowLog.clear();

        activity.sendScreenTracker("start");
        activity.sendEventTracker("Main Screen", "Photos");
        waitFor(() -> hits().size() == 2);
        // The hit text is passed as the failure message. The screen name appears in the cd field
        // with the app's name as a prefix.
        assertTrue(hits().get(0), hits().get(0).matches(".*cd=Gennady Golovkin\\.start, .*t=screenview, tid=UA-0000000-0.*"));
        assertTrue(hits().get(1), hits().get(1).matches(".*cd=Gennady Golovkin\\.Main Screen, .*ea=Photos, .*t=event, tid=UA-0000000-0.*"));

        // Once analytics is off, neither call may produce a hit. With nothing to wait for, a fixed
        // sleep gives any background send time to show up before the count is taken.
        activity.setAnalytic(false);
        activity.sendEventTracker("Main Screen", "Videos");
        activity.sendScreenTracker("start");
        Thread.sleep(300);
        assertEquals(2, hits().size());
    }

    /** The hits Google Analytics reports in its dry run. */
    private static List<String> hits() {
        // Only log lines saying a hit would have been sent are counted; any other GAv4 message is
        // skipped.
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            if (item.msg.contains("Would have sent hit")) hits.add(item.msg);
        }
        return hits;
    }

    @Test
    public void nearEventOfTodayNotifiesOnceAndOpensItsPage() throws Exception {
        // the tracker asks for location updates when it is created, so the permission comes first
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsTracker tracker = Robolectric.setupService(GpsTracker.class);
        // Binding to GpsTracker yields the instance the test already holds, so the app and the
        // test drive one tracker.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTracker.class), tracker.onBind(null));
        MainActivity activity = startMainActivity().get();
        // Starting the main screen starts the tracker service.
        assertEquals(GpsTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the events sync's part, once the app's own requests are done: store the stand-in's
        // events, unpack their pages, refresh the tracker
        settle();
        String json;
        // Reads the server's event list directly over HTTP, with the app id and version 2 in the
        // query.
        try (InputStream in = new URL(server.baseUrl() + "event?app=gennadygolovkin&version=2").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Event> events = EventWithContext.fromJSON(new JSONObject(json)).getEvents();
        // The events are stored in the database, and then each one's first archive is fetched and
        // unpacked under its event uid.
        DbHelper.createOrUpdateOrDeleteEvents(activity, events);
        for (Event event : events) {
            DownloadArchiveHelper.getInstance().downloadAndUnpackArchive(activity, "events", event.getFilesUri().get(0),
                    activity.getAppId(), "", event.getEventUid());
        }
        // The page path is the external storage root, then bsideme, the app id, events, the event
        // uid and index.html.
        File page = new File(Environment.getExternalStorageDirectory(), "bsideme/gennadygolovkin/events/ev-almaty-today/index.html");
        // The downloads finish in the background; settle waits for them before the file is
        // checked.
        settle();
        assertTrue(page.exists());
        // Refreshes the tracker's events now that the database and the pages are in place.
        tracker.updateGeoEvents();

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        moveTo(locations, 43.30, 76.95); // about 8 km from the arena
        moveTo(locations, 49.8047, 73.1094); // at the stadium of an event in three days
        // Neither a place near but not at the arena nor an event on another day raises a
        // notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        moveTo(locations, 43.2392, 76.8900);
        // A fix at the venue of today's event raises exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Open training", shadowOf(notification).getContentText().toString());
        // dismissed, it does not come back for the same event
        notifications.cancelAll();
        moveTo(locations, 43.2390, 76.8898);
        // A second fix close to the first, after the cancel, adds nothing, so the tracker
        // remembers which event it already announced.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The notification's content PendingIntent holds the intent that opens
        // NotificationActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        NotificationActivity shown = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        WebView web = (WebView) shown.findViewById(R.id.wv_html_content);
        // The web view loads the unpacked index.html from local storage.
        assertEquals("file:///" + page.getPath(), shadowOf(web).getLastLoadedUrl());
        shown.findViewById(R.id.btn_close).performClick();
        // Close leads to SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits until no task runs and the main looper is idle, for a while. */
    private static void settle() {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor, which exposes the active
        // count and the queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A one-element array lets the lambda keep and change the counter.
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy poll resets the count, so ten idle polls in a row are needed; a single idle
            // moment between two tasks is not enough.
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 10;
        });
    }

    /** A GPS fix a few minutes after the last one: the tracker asks for one a minute at most. */
    private static void moveTo(LocationManager locations, double latitude, double longitude) {
        // Two minutes on the main looper's clock put each fix beyond the tracker's interval, so it
        // is not dropped as too soon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Both wall time and elapsed realtime are set, because a Location without them counts as
        // incomplete.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Runs the callbacks posted for this fix before the caller checks the notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
