/*
 * Checks the event sync that runs when MainActivity starts or resumes: events from the test server
 * land in the events table, and each event's zipped page unpacks to external storage under its
 * uid. The tests poll with waitFor because downloads and unpacking finish asynchronously. The
 * private helpers count rows by event_uid and locate each event's index.html, and these serve as
 * the completion conditions for the waits.
 */
package com.apps.bsideme.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.DownloadArchiveHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub.Json;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 12: MainActivity.updateEvents stores the stand-in's events and unpacks their archives. */
public class EventsSyncTest extends BackendTestCase {

    @Test
    public void eventsArriveInTheDatabaseAndTheirArchivesInTheirFolders() throws Exception {
        OfflineApp.signInAndStartMain(server);
        // Rows and archives arrive independently and in no fixed order, so all six conditions are
        // polled together.
        waitFor(() -> count("ev-almaty-today") + count("ev-karaganda") + count("ev-las-vegas") == 3 && archive("ev-las-vegas").exists()
                && archive("ev-almaty-today").exists() && archive("ev-karaganda").exists());

        // Reads back one row to check the fields column by column; latitude is compared with a
        // 1e-6 tolerance because it is read as a double.
        try (Cursor c = DbHelper.getByParameter(RuntimeEnvironment.getApplication(), "events", "event_uid", "ev-karaganda")) {
            assertTrue(c.moveToFirst());
            assertEquals("Autograph session", c.getString(c.getColumnIndexOrThrow("occasion")));
            assertEquals(server.event("ev-karaganda").get("date"), c.getString(c.getColumnIndexOrThrow("date")));
            assertEquals(49.8047, c.getDouble(c.getColumnIndexOrThrow("latitude")), 1e-6);
        }
        // The unpacked page contains the event's heading, showing that the archive was written as
        // well as the row.
        assertTrue(new String(Files.readAllBytes(archive("ev-karaganda").toPath()), "UTF-8").contains("<h1>Autograph session</h1>"));
        // The sync timestamp key is the preference name joined with the celebrity id, and its
        // presence shows that a sync time was recorded.
        assertNotNull(PreferenceHelper.getFromPref(RuntimeEnvironment.getApplication(), "PREF_UPDATE_EVENTS_TIMESTAMP" + "gennadygolovkin"));
    }

    /** The second sync asks for changes since the first; its first page is full, so a second page follows. */
    @Test
    public void aDeletedEventGoesAndPagingGoesOnAfterAFullPage() throws Exception {
        ActivityController<MainActivity> controller = OfflineApp.signInAndStartMain(server);
        waitFor(() -> count("ev-karaganda") == 1 && count("ev-las-vegas") == 1);
        // One live event is removed, then 1000 events arrive marked deleted, and finally one live
        // event is added after them.
        server.deleteEvent("ev-karaganda");
        for (int i = 0; i < 1000; i++) {
            server.addEvent(Json.map("event_uid", "ev-gone-" + i, "deleted", true));
        }
        server.addEvent(Json.map("event_uid", "ev-almaty-rematch", "occasion", "Rematch", "day_offset", 30));

        // Pausing and resuming is what starts the next sync here, without recreating the activity.
        controller.pause().resume();
        waitFor(() -> count("ev-almaty-rematch") == 1 && archive("ev-almaty-rematch").exists());

        // The deleted event's row is gone while the untouched one stays.
        assertEquals(0, count("ev-karaganda"));
        assertEquals(1, count("ev-las-vegas"));
        // The request log is copied before streaming, then searched for an event request whose
        // query carries context=1000.
        assertTrue(new ArrayList<>(server.requests()).stream().anyMatch(r -> r.startsWith("GET /api/event?") && r.contains("context=1000")));
    }

    /** An event's archive that lists no folders unzips whole; a broken one keeps the event's page as it was. */
    @Test
    public void archivesWithoutFolderEntriesUnzipAndABrokenOneKeepsThePage() throws Exception {
        OfflineApp.signInAndStartMain(server);
        waitFor(() -> archive("ev-karaganda").exists());
        String page = read(archive("ev-karaganda"));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The archive has no directory entries, so the img folder for img/ring.txt has to be
        // created while unpacking.
        byte[] plain = OfflineApp.zip("index.html", "<h1>Sparring</h1>", "img/ring.txt", "ring");
        // The downloader is called directly; the URL is the served prefix plus a file name.
        DownloadArchiveHelper.getInstance().downloadAndUnpackArchive(app, "events", serve(200, plain) + "event-plain.zip", "gennadygolovkin", "", "ev-plain");
        waitFor(() -> new File(archive("ev-plain").getParentFile(), "img/ring.txt").exists());

        byte[] revised = OfflineApp.zip("index.html", "<h1>Autograph session, moved</h1>\n<p>The session moves to the stadium's east stand at six.</p>");
        // Only the first half of a valid zip is served, so unpacking fails partway.
        DownloadArchiveHelper.getInstance().downloadAndUnpackArchive(app, "events", serve(200, Arrays.copyOf(revised, revised.length / 2))
                + "event-broken.zip", "gennadygolovkin", "", "ev-karaganda");
        // Ends when the failure sets the events timestamp to 0 or when the page changes; the
        // assertion below then requires the old page to be intact.
        waitFor(() -> PreferenceHelper.getFromPrefLong(app, "PREF_TIME_events", -1L) == 0 || !read(archive("ev-karaganda")).equals(page));
        assertEquals(page, read(archive("ev-karaganda")));
    }

    /**
     * Returns an empty string when the file is missing or unreadable, so wait conditions can call
     * it before the file exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Row count for one uid; try-with-resources closes each cursor, so repeated polling leaves
     * none open.
     */
    private static int count(String eventUid) {
        try (Cursor c = DbHelper.getByParameter(RuntimeEnvironment.getApplication(), "events", "event_uid", eventUid)) {
            return c.getCount();
        }
    }

    /**
     * Where an event's archive unpacks: external storage, then the app folder, celebrity id,
     * events and the uid.
     */
    private static File archive(String eventUid) {
        return new File(Environment.getExternalStorageDirectory(), "bsideme/gennadygolovkin/events/" + eventUid + "/index.html");
    }
}
