/*
 * Checks the photo grid and the full-screen pager of MainActivity against the server from
 * BackendTestCase. The first test works out the expected picture order from the server's posts and
 * compares it with the grid. It then taps a cell at its centre and follows the pager to the
 * full-size request. The second test turns the network off and calls the fragment's onRefresh.
 * StartScreen's tap, settle and fragment helpers drive the main looper and find the fragment.
 */
package com.apps.bsideme.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.fragments.PicsFragment;
import com.apps.bsideme.clientmodule.misc.HackyViewPager;
import com.apps.bsideme.clientmodule.model.Picture;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub.Json;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PhotosTest extends BackendTestCase {

    @Test
    public void gridShowsThePicturesAndATapOpensThePagerAtThatPicture() throws Exception {
        List<String> expected = new ArrayList<>();
        // The posts are copied so that filtering and sorting leave the server's own list
        // unchanged.
        List<Map<String, Object>> photoPosts = new ArrayList<>(server.posts());
        photoPosts.removeIf(p -> !"photo".equals(p.get("type")));
        // Newest first by created; the cast assumes created is stored as a Long.
        photoPosts.sort(Comparator.comparingLong((Map<String, Object> p) -> (Long) p.get("created")).reversed());
        // Each photo post contributes only the id of its first picture.
        for (Map<String, Object> p : photoPosts) expected.add((String) Json.asMap(Json.asList(p.get("pictures")).get(0)).get("id"));

        MainActivity activity = startMainActivity().get();
        StartScreen.tap(activity.findViewById(R.id.btn_pics_main));
        GridView grid = activity.findViewById(R.id.grid_view);
        // Waits for both the data and laid-out children, because the tap below needs a child
        // view's bounds.
        waitFor(() -> grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0);
        StartScreen.settle();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) shown.add(((Picture) grid.getAdapter().getItem(i)).id);
        // the first page is the last one: scrolling does not fetch it a second time
        assertEquals(expected, shown);

        // With at least three cells per row, item 4 is not the first cell, so a tap mapped to the
        // wrong item would show in the pager position.
        int position = 4;
        Picture tapped = (Picture) grid.getAdapter().getItem(position);
        // a user's tap at the middle of the cell
        View cell = grid.getChildAt(position);
        // The cell has a width, and at least three such cells fit across the grid.
        assertTrue(cell.getWidth() > 0 && cell.getWidth() * 3 <= grid.getWidth());
        // Touches the centre of the cell in the grid's coordinates.
        touch(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        // One second on the looper lets the click run and the pager open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        HackyViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(expected.size(), pager.getAdapter().getCount());
        assertEquals(position, pager.getCurrentItem());
        // Cutting the root URL minus its last character keeps the leading slash. For a root ending
        // in a slash and a uri of root plus files/a.jpg, this gives /files/a.jpg, the path the
        // server logs.
        String full = tapped.uri.substring(server.rootUrl().length() - 1);
        waitFor(() -> server.requests().contains("GET " + full));

        StartScreen.tap(activity.findViewById(R.id.btn_image_pager_done));
        // Done removes the pager view altogether and shows the grid again.
        assertNull(activity.findViewById(R.id.pager));
        assertTrue(grid.isShown());
    }

    @Test
    public void aPullToRefreshWithoutANetworkSaysSoAndStops() throws Exception {
        MainActivity activity = startMainActivity().get();
        StartScreen.tap(activity.findViewById(R.id.btn_pics_main));
        GridView grid = activity.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        int count = grid.getAdapter().getCount();
        // With no active network, the refresh fails before it sends any request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.srl_posts);
        // onRefresh is called directly, as the swipe gesture would call it.
        StartScreen.fragment(activity, PicsFragment.class).onRefresh();
        waitFor(() -> true);
        assertEquals(activity.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        // The grid keeps the items it already had.
        assertEquals(count, grid.getAdapter().getCount());
    }
}
