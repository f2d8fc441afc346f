/*
 * Exercises the HTML pages behind the start screen's buttons: archives unpacked under external
 * storage by language, tag and content id, and the fragment whose WebView loads them. Tests wait
 * until the files exist, click a button and idle the main looper so the fragment transaction runs.
 * They then read the URL the WebView last loaded. The walk helper reads the first h1 of each shown
 * file to trace the order in which back and next move through the pages.
 */
package com.apps.bsideme.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.helpers.DownloadArchiveHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Job 11: bundled and downloaded HTML pages behind the start screen's buttons. */
public class OfflineContentTest extends BackendTestCase {

    /**
     * Root folder for pages, relative to external storage; it uses the celebrity's name with a
     * space, while event archives use the id.
     */
    private static final String PAGES = "bsideme/Gennady Golovkin/";

    @Test
    public void eachHtmlButtonOpensThePagesOfItsTag() throws Exception {
        ActivityController<MainActivity> controller = OfflineApp.signInAndStartMain(server);
        MainActivity activity = controller.get();
        // Buttons and tags are paired by index; each tag is both the storage folder and the
        // fragment tag used to find the shown page.
        int[] buttons = {R.id.btn_fights_main, R.id.btn_legal, R.id.btn_help, R.id.btn_about, R.id.btn_private_main, R.id.btn_career_main};
        String[] tags = {"events", "legal", "help", "about", "privat", "career"};
        // each tag's archive downloads on its own, in no fixed order
        waitFor(() -> Arrays.stream(tags).allMatch(tag -> countPages("en", tag) > 0));
        for (int i = 0; i < buttons.length; i++) {
            // Clicking posts the fragment change, and idling the main looper runs it before the
            // URL is read.
            activity.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The URL must point into the English folder of the button's own tag, which shows each
            // button opens its own pages.
            assertTrue(tags[i] + ": " + shownUrl(activity, tags[i]), shownUrl(activity, tags[i]).contains("/" + PAGES + "en/" + tags[i] + "/"));
        }
    }

    @Test
    public void bundledPagesUnzipAndShow() throws Exception {
        // With the server's content cleared, the bundled archive is the only source of pages.
        server.contents().clear();
        MainActivity activity = OfflineApp.signInAndStartMain(server).get();
        // The bundled about page unpacks under id 0, with a nested about folder inside.
        File bundled = new File(Environment.getExternalStorageDirectory(), PAGES + "en/about/0/about/index.html");
        waitFor(bundled::exists);

        activity.findViewById(R.id.btn_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("file:///" + bundled.getPath(), shownUrl(activity, "about"));
        assertTrue(read(bundled).contains("<h1>About</h1>"));
        // With a single page the navigation bar stays hidden, unlike the three-page privat case
        // below.
        assertEquals(View.GONE, activity.findViewById(R.id.fl_navigation_private).getVisibility());
    }

    /** German pages: no bundled archive, so only the stand-in's pages are on the device. */
    @Test
    @Config(qualifiers = "de")
    public void pagesTheServerAddsChangesOrRemovesFollowOnTheNextResume() throws Exception {
        ActivityController<MainActivity> controller = OfflineApp.signInAndStartMain(server);
        waitFor(() -> page("de", "about", 3).exists() && page("de", "about", 4).exists());
        // Removing content 4 and resuming must delete its whole id folder, not only its index
        // file.
        server.removeContent(4);
        controller.pause().resume();
        waitFor(() -> !page("de", "about", 4).getParentFile().exists());

        // The server assigns the new id; weight 3 sets where the page falls in navigation order.
        int added = ((Number) server.addContent(Json.map("content_type", "about", "name", "Titles", "weight", 3,
                "body", "<h1>Titles</h1>")).get("id")).intValue();
        server.changeContent(3, Json.map("body", "<h1>About Gennady, revised</h1>"));
        controller.pause().resume();
        waitFor(() -> page("de", "about", added).exists() && read(page("de", "about", 3)).contains("revised"));

        controller.get().findViewById(R.id.btn_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Starting from the revised page 3, one click of next reaches Titles, which relies on page
        // 4 being gone.
        assertEquals(Arrays.asList("About Gennady, revised", "Titles"), walk(controller.get(), "about", R.id.btn_next, 2));
    }

    @Test
    @Config(qualifiers = "de")
    public void backAndNextWalkThePagesInWeightOrder() throws Exception {
        server.changeContent(1, Json.map("weight", 5));
        server.addContent(Json.map("content_type", "privat", "name", "Training", "weight", 3, "body", "<h1>Training</h1>"));
        MainActivity activity = OfflineApp.signInAndStartMain(server).get();
        // The two privat pages present before the test plus Training make three.
        waitFor(() -> countPages("de", "privat") == 3);

        activity.findViewById(R.id.btn_private_main).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_navigation_private).getVisibility());
        // Next wraps around: starting on Hobbies it goes to Training, then Family, then back to
        // Hobbies.
        assertEquals(Arrays.asList("Hobbies", "Training", "Family", "Hobbies"), walk(activity, "privat", R.id.btn_next, 4));
        // Back walks the same cycle in reverse, starting on Hobbies where the previous walk
        // stopped.
        assertEquals(Arrays.asList("Hobbies", "Family", "Training"), walk(activity, "privat", R.id.tv_back, 3));
    }

    /** Two pages without a weight of their own and one with weight 1: all three are reached. */
    @Test
    @Config(qualifiers = "de")
    public void pagesThatShareAWeightAreAllShown() throws Exception {
        // Both pages share weight 0, and their order among themselves is not fixed, which is why
        // the first two titles are compared as a set.
        server.addContent(Json.map("content_type", "legal", "name", "Privacy", "weight", 0, "body", "<h1>Privacy</h1>"));
        server.addContent(Json.map("content_type", "legal", "name", "Terms", "weight", 0, "body", "<h1>Terms</h1>"));
        MainActivity activity = OfflineApp.signInAndStartMain(server).get();
        waitFor(() -> countPages("de", "legal") == 3);

        activity.findViewById(R.id.btn_legal).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> walked = walk(activity, "legal", R.id.btn_next, 3);
        assertEquals(new HashSet<>(Arrays.asList("Privacy", "Terms")), new HashSet<>(walked.subList(0, 2)));
        // The weight-1 page comes after both weight-0 pages.
        assertEquals("Legal notice", walked.get(2));
    }

    /** An item the server lists without an archive leaves the other pages to sync as before. */
    @Test
    @Config(qualifiers = "de")
    public void anItemWithoutAnArchiveLeavesTheOthers() throws Exception {
        // An empty offline list gives this item nothing to download.
        server.addContent(Json.map("content_type", "about", "name", "Online only", "weight", 3, "offline", new ArrayList<>()));
        OfflineApp.signInAndStartMain(server);
        // Downloads for contents 3 and 4 still complete, showing that the archive-less item did
        // not stop the sync.
        waitFor(() -> page("de", "about", 3).exists() && page("de", "about", 4).exists());
    }

    /** A changed page whose archive arrives broken stays as it was, and the next sync asks for it again. */
    @Test
    @Config(qualifiers = "de")
    public void aBrokenArchiveKeepsThePage() throws Exception {
        OfflineApp.signInAndStartMain(server);
        waitFor(() -> page("de", "about", 3).exists());
        String before = read(page("de", "about", 3));
        byte[] zip = OfflineApp.zip("index.html", "<h1>About Gennady, revised</h1>\n<p>Born in Karaganda in 1982, he won the amateur world title in 2003.</p>");
        // Half of the zip is served, so unpacking fails.
        String uri = serve(200, Arrays.copyOf(zip, zip.length / 2)) + "content-3.zip";
        // A minimal item: id 3 and one offline entry whose uri points at the truncated archive.
        CelebrityContent item = CelebrityContent.fromJson(new JSONObject().put("id", 3)
                .put("offline", new JSONArray().put(new JSONObject().put("id", "3").put("uri", uri))));
        android.app.Application app = RuntimeEnvironment.getApplication();
        DownloadArchiveHelper.getInstance().downloadAndUnpackArchive(app, "about", item, "Gennady Golovkin", "de");
        // The per-item timestamp key joins tag, id and language; the failure is expected to reset
        // it to 0 so the next sync asks for the page again.
        waitFor(() -> PreferenceHelper.getFromPrefLong(app, "PREF_TIME_about3de", -1L) == 0 || !read(page("de", "about", 3)).equals(before));
        assertEquals(before, read(page("de", "about", 3)));
        assertEquals(0, PreferenceHelper.getFromPrefLong(app, "PREF_TIME_about3de", -1L));
    }

    /**
     * Path of one page's index.html: pages root, language, tag and content id.
     */
    private static File page(String lang, String tag, int id) {
        return new File(Environment.getExternalStorageDirectory(), PAGES + lang + "/" + tag + "/" + id + "/index.html");
    }

    private static int countPages(String lang, String tag) {
        // listFiles returns null while the folder does not exist yet, which counts as zero pages.
        File[] ids = new File(Environment.getExternalStorageDirectory(), PAGES + lang + "/" + tag).listFiles();
        int count = 0;
        for (File id : ids == null ? new File[0] : ids) {
            if (new File(id, "index.html").exists()) count++;
        }
        return count;
    }

    /**
     * If the tag's fragment is not attached, findFragmentByTag returns null and getView throws, so
     * callers idle the looper first.
     */
    private static String shownUrl(MainActivity activity, String tag) {
        View view = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        return shadowOf((WebView) view.findViewById(R.id.wv_html_content)).getLastLoadedUrl();
    }

    /** The titles of the shown page and of the pages that {@code times} clicks on a navigation view show. */
    private static List<String> walk(MainActivity activity, String tag, int navigation, int times) {
        List<String> titles = new ArrayList<>();
        View view = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        // Each pass records the current title before clicking, so times titles take times minus
        // one clicks; for example, times 3 reads three pages with two clicks.
        for (int i = 0; ; i++) {
            String html = read(new File(shownUrl(activity, tag).substring("file:///".length())));
            // The title is the text of the first h1 element; a page without one makes substring
            // throw.
            titles.add(html.substring(html.indexOf("<h1>") + 4, html.indexOf("</h1>")));
            if (i == times - 1) return titles;
            view.findViewById(navigation).performClick();
        }
    }

    /**
     * Returns an empty string for a missing file, so wait conditions can poll before the page
     * exists.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
