/*
 * Drives the library's HTML screens inside a running main activity under Robolectric: server-fed
 * pages with back and next controls, asset pages, a page read from a local file, the main-screen
 * button row and two list screens. Each test sets main from startMain, opens a fragment through an
 * activity method or a button click, then polls with waitFor until the view exists and the
 * WebView's shadow records the expected data or URL. The helpers open, data, res and url all read
 * main or the inherited app. Page content comes from the inherited server object, which a test can
 * change before a screen reloads to check how the screen reacts.
 */
package com.apps.bsideme.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.fragments.CareerFragment;
import com.apps.bsideme.celebrity.fragments.HtmlFragment;
import com.apps.bsideme.celebrity.fragments.HtmlListFragment;
import com.apps.bsideme.celebrity.fragments.HtmlListOfflineFragment;
import com.apps.bsideme.celebrity.fragments.PrivateFragment;
import com.apps.bsideme.celebrity.fragments.SimpleHtmlFragment;
import com.apps.bsideme.celebrity.fragments.StartFragment;
import com.apps.bsideme.celebrity.widgets.CustomSquareButton;
import com.apps.bsideme.celebrity.widgets.CustomFontTextView;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HtmlScreensTest extends LibraryTestCase {

    /**
     * Set at the start of each test, and must be set before open is called, because open adds
     * fragments through it.
     */
    private MainActivity main;

    /**
     * Adds the fragment under the tag and blocks until its view exists, so the caller can look up
     * child views on getView() right away; returns the same fragment so the call can be chained.
     */
    private <T extends Fragment> T open(T fragment, String tag) {
        main.addFragment(fragment, tag);
        waitFor(() -> fragment.getView() != null);
        return fragment;
    }

    /**
     * Reads the data of the last loadData call that the shadow recorded, or "" before any load, so
     * waitFor conditions can call contains on it without a null check.
     */
    private static String data(WebView web) {
        return shadowOf(web).getLastLoadData() == null ? "" : shadowOf(web).getLastLoadData().data;
    }

    /** Resources a caller adds and no hand-kept R holds. */
    private int res(String name, String type) {
        // Returns 0 when no resource of that name and type exists, so a wrong name surfaces later
        // as a failed view lookup or inflate.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /**
     * Casts the view with the given id to WebView and returns the URL of its last loadUrl call, as
     * the shadow records it.
     */
    private static String url(View root, int id) {
        return shadowOf((WebView) root.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void startScreenOpensTheTagsServerPagesWithBackAndNext() throws Exception {
        main = startMain();
        // As the start screen: the stack's bottom entry, as the drawer's home opens it.
        main.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        StartFragment start = new StartFragment();
        main.replaceFragment(start, CelebrityActivity.TAG_FRAGMENT_START);
        waitFor(() -> start.getView() != null);
        // The click only queues a fragment transaction, so the next wait checks both the
        // fragment's type and that its view exists before any lookup.
        start.getView().findViewById(R.id.btn_private_main).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("privat") instanceof HtmlFragment
                && main.getSupportFragmentManager().findFragmentByTag("privat").getView() != null);
        View root = main.getSupportFragmentManager().findFragmentByTag("privat").getView();
        WebView web = root.findViewById(R.id.wv_html_content);
        waitFor(() -> data(web).contains("<h1>Family</h1>"));
        // Navigation shows here because the server holds more than one private page; with one page
        // it stays hidden, as the next test checks.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fl_navigation_private).getVisibility());
        root.findViewById(R.id.tv_next).performClick();
        assertTrue(data(web).contains("<h1>Hobbies</h1>"));
        // Both tv_next and btn_next move forward, and from the second page forward wraps to the
        // first: Family, Hobbies, Family, then back wraps to Hobbies, so two pages loop both ways.
        root.findViewById(R.id.btn_next).performClick();
        assertTrue(data(web).contains("<h1>Family</h1>"));
        root.findViewById(R.id.btn_back).performClick();
        assertTrue(data(web).contains("<h1>Hobbies</h1>"));

        // The page's client fetches the backend's resources with the signed-in session.
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, server.baseUrl() + "user_content");
        assertEquals("application/json", r.getMimeType());
        assertEquals("utf-8", r.getEncoding());
        assertTrue(IOUtils.toString(r.getData(), StandardCharsets.UTF_8).contains("My GGG costume"));
        // A page that starts before the last one finished takes over its progress overlay.
        ViewGroup frame = (ViewGroup) web.getParent();
        int children = frame.getChildCount();
        shadowOf(web).getWebViewClient().onPageStarted(web, server.baseUrl() + "one", null);
        shadowOf(web).getWebViewClient().onPageStarted(web, server.baseUrl() + "two", null);
        assertEquals(children + 1, frame.getChildCount());
        shadowOf(web).getWebViewClient().onPageFinished(web, server.baseUrl() + "two");
        assertEquals(children, frame.getChildCount());

        // Back pops the private page; the wait makes sure the tag is gone before the start
        // screen's career button is clicked.
        main.onBackPressed();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("privat") == null);
        start.getView().findViewById(R.id.btn_career_main).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("career") != null
                && main.getSupportFragmentManager().findFragmentByTag("career").getView() != null);
        View career = main.getSupportFragmentManager().findFragmentByTag("career").getView();
        waitFor(() -> data(career.findViewById(R.id.wv_html_content)).contains("<h1>Career</h1>"));
        // The career content is a single page, so the navigation frame stays hidden.
        assertEquals(View.GONE, career.findViewById(R.id.fl_navigation_private).getVisibility());
    }

    @Test
    public void serverPagesReloadedWithFewerItemsStartAtTheFirst() throws Exception {
        main = startMain();
        HtmlFragment html = new HtmlFragment();
        Bundle args = new Bundle();
        // This key chooses which server content type the page loads; the view tag matches the tag
        // the fragment is added under.
        args.putString("PREF_HTML_CONTENT_TYPE", "privat");
        html.setArguments(args);
        html.setViewTag("privat");
        WebView web = open(html, "privat").getView().findViewById(R.id.wv_html_content);
        waitFor(() -> data(web).contains("<h1>Family</h1>"));
        html.getView().findViewById(R.id.tv_next).performClick();
        assertTrue(data(web).contains("<h1>Hobbies</h1>"));

        // the page's view is made again, and the server now has one page
        server.removeContent(1);
        FragmentManager fm = main.getSupportFragmentManager();
        // Detach then attach, each followed by executePendingTransactions, destroys and recreates
        // the view at once while keeping the same fragment object, so any state the fragment holds
        // survives but the WebView is new and must be looked up again.
        fm.beginTransaction().detach(html).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(html).commit();
        fm.executePendingTransactions();
        WebView again = html.getView().findViewById(R.id.wv_html_content);
        waitFor(() -> data(again).contains("<h1>Hobbies</h1>"));
        assertEquals(View.GONE, html.getView().findViewById(R.id.fl_navigation_private).getVisibility());
    }

    @Test
    public void callersOpenPrivateCareerAndSimplePagesAndMainScreenButtons() throws Exception {
        main = startMain();
        PrivateFragment privateFragment = new PrivateFragment();
        privateFragment.setViewTag("privat");
        View priv = open(privateFragment, "privat").getView();
        assertEquals("file:///android_asset/html/private1.html", url(priv, R.id.wv_private));
        priv.findViewById(R.id.tv_next).performClick();
        assertEquals("file:///android_asset/html/private2.html", url(priv, R.id.wv_private));
        priv.findViewById(R.id.btn_next).performClick();
        assertEquals("file:///android_asset/html/private1.html", url(priv, R.id.wv_private));
        priv.findViewById(R.id.btn_back).performClick();
        assertEquals("file:///android_asset/html/private2.html", url(priv, R.id.wv_private));

        CareerFragment career = new CareerFragment();
        career.setViewTag("career");
        assertEquals("file:///android_asset/html/career.html", url(open(career, "career").getView(), R.id.careerWebView));
        main.openAboutHtmlFragment("file:///android_asset/html/private2.html", "about");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("about") != null
                && main.getSupportFragmentManager().findFragmentByTag("about").getView() != null);
        assertEquals("file:///android_asset/html/private2.html",
                url(main.getSupportFragmentManager().findFragmentByTag("about").getView(), R.id.careerWebView));

        // The file is written before the fragment opens because the fragment loads it from the
        // PREF_HTML_FILE argument path.
        File page = new File(app.getFilesDir(), "page.html");
        try (FileWriter w = new FileWriter(page)) {
            w.write("<h1>Local</h1>");
        }
        SimpleHtmlFragment simple = new SimpleHtmlFragment();
        Bundle args = new Bundle();
        args.putString("PREF_HTML_FILE", page.getAbsolutePath());
        simple.setArguments(args);
        main.addFragment2level(simple, "simple");
        waitFor(() -> simple.getView() != null);
        assertEquals("file:///" + page.getAbsolutePath(), url(simple.getView(), R.id.wv_html_content));
        // Closing removes only this second-level fragment; the activity itself must keep running.
        simple.getView().findViewById(R.id.btn_close).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("simple") == null);
        assertFalse(main.isFinishing());

        // A caller's layout of MainScreenButtons: each button takes id, tag, menu and label from its attributes.
        ViewGroup row = (ViewGroup) LayoutInflater.from(main).inflate(res("main_screen_buttons", "layout"), null);
        CustomSquareButton privat = row.findViewById(R.id.btn_private_main);
        assertEquals("privat", privat.getTag());
        // The tag "privat" and menu value 2 come from the layout's attributes; the first child is
        // labelled Career and the second Private.
        assertEquals(Integer.valueOf(2), privat.getMenu());
        assertEquals("Career", ((TextView) row.getChildAt(0).findViewById(R.id.btn_text)).getText().toString());
        assertEquals("Private", ((TextView) row.getChildAt(1).findViewById(R.id.btn_text)).getText().toString());
        // After this call the button opens the same server-fed HtmlFragment as the start screen's
        // private button.
        main.setPrivateClickListener(privat);
        privat.performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("privat") instanceof HtmlFragment
                && main.getSupportFragmentManager().findFragmentByTag("privat").getView() != null);
        WebView web = main.getSupportFragmentManager().findFragmentByTag("privat").getView().findViewById(R.id.wv_html_content);
        waitFor(() -> data(web).contains("<h1>Family</h1>"));
    }

    /** A caller's list of server content. */
    public static class TipsFragment extends HtmlListFragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return onCreateFragmentView(inflater, container, state);
        }
        @Override public String getContentType() { return "privat"; }
        @Override public String getLanguage() { return "en"; }
        @Override public void addHeaderView(View view, LayoutInflater inflater) { }
        @Override public void setHeaderWidget(View view) { }
    }

    /** A caller's timetable of content it already holds. */
    public static class TimetableFragment extends HtmlListOfflineFragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return onCreateFragmentView(inflater, container, state);
        }
        @Override public void addHeaderView(View view, LayoutInflater inflater) { }
        @Override public void setHeaderWidget(View view) { }
    }

    /**
     * Builds a fresh row view at the position with no view to reuse, then reads the text of the
     * child with the given id.
     */
    private String row(ListView lv, int position, int id) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void callersHtmlListsShowTheContentItems() throws Exception {
        main = startMain();
        // Adds ten more server items of the same content type, named Tip 0 to Tip 9 with weights
        // 10 to 19, on top of what the server already holds.
        for (int i = 0; i < 10; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put("content_type", "privat");
            item.put("name", "Tip " + i);
            item.put("text", "More");
            item.put("weight", 10 + i);
            server.addContent(item);
        }
        ListView lv = open(new TipsFragment(), "tips").getView().findViewById(R.id.lv_fitness_tips);
        waitFor(() -> lv.getCount() == 10);
        // The first row is the server's existing Family item; a row's text is the name and the
        // text joined by a blank line.
        assertEquals("Family\n\nGennady at home", row(lv, 0, res("tv_html_text", "id")));
        // Scrolling to the end loads the next page.
        lv.setSelection(9);
        // Selecting the last row asks for the next page, which adds two rows here, and the last of
        // those is Tip 9.
        waitFor(() -> lv.getCount() == 12);
        assertEquals("Tip 9\n\nMore", row(lv, 11, res("tv_html_text", "id")));

        TimetableFragment timetable = new TimetableFragment();
        Bundle args = new Bundle();
        // Two entries, each with id, name, text and HTML body; the list shows one row per entry,
        // with the name as header and the body's text in the row.
        args.putString("LIST_LOCAL_HTML", "[{\"id\":7,\"name\":\"Fights\",\"text\":\"Record: \",\"body\":\"<p>Undefeated</p>\"},"
                + "{\"id\":8,\"name\":\"Next fight\",\"text\":\"Soon: \",\"body\":\"<p>Tickets</p>\"}]");
        timetable.setArguments(args);
        timetable.setViewTag("timetable");
        ListView tl = open(timetable, "timetable").getView().findViewById(R.id.lv_fitness_tips);
        assertEquals(2, tl.getCount());
        View first = tl.getAdapter().getView(0, null, tl);
        assertEquals("Fights", ((CustomFontTextView) first.findViewById(res("tv_header_timetable", "id"))).getText().toString());
        assertTrue(((TextView) first.findViewById(res("tv_html_text", "id"))).getText().toString().contains("Undefeated"));
    }
}
