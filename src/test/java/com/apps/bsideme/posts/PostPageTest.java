/*
 * Opens a post's page through the comment button on its feed row and checks the page's comment
 * list. It covers showing existing comments, sending a new one, the send button disabled for empty
 * text, paging on scroll, and refreshing without a network. Each test reaches the page through
 * openPost, then calls PostFragment.onRefresh directly and waits on adapter counts, because
 * loading is asynchronous.
 */
package com.apps.bsideme.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.apps.bsideme.clientmodule.fragments.PostFragment;
import com.apps.bsideme.clientmodule.model.Comment;
import com.apps.bsideme.gennadygolovkin.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostPageTest extends PostsTestCase {

    /** Opens the feed and the page of the post in the given row through its comment button. */
    private void openPost(int row) throws Exception {
        ListView feed = openFeed();
        // Laying out the list gives it child views, so getChildAt(row) returns that row.
        layout(feed);
        feed.getChildAt(row).findViewById(R.id.sw_add_comment).performClick();
        // The comment list appears only once the post's fragment is attached.
        waitFor(() -> activity.findViewById(R.id.lv_comments) != null);
    }

    /**
     * Reads by adapter position, so it works whether or not that row is laid out.
     */
    private static String comment(ListView list, int position) {
        return ((Comment) list.getAdapter().getItem(position)).text;
    }

    @Test
    public void postPageShowsThePostWithItsCommentsAndASentComment() throws Exception {
        openPost(1);
        ListView list = activity.findViewById(R.id.lv_comments);
        // Position 0 shows the post itself and position 1 its one comment, so a count of 2 means
        // the existing comment has loaded.
        waitFor(() -> list.getAdapter().getCount() == 2);
        layout(list);
        assertTrue(texts(list.getChildAt(0)).contains("Behind the scenes: weigh-in."));
        assertTrue(texts(list.getChildAt(1)).contains("Great photo."));
        assertTrue(texts(list.getChildAt(1)).contains("ringside"));

        EditText field = activity.findViewById(R.id.et_comment_content);
        field.setText("What a fight!");
        tap(activity.findViewById(R.id.btn_post_comment_content));
        waitFor(() -> "Comment added".equals(ShadowToast.getTextOfLatestToast()));
        // A successful send empties the field.
        assertEquals("", field.getText().toString());
        // The server's latest comment holds the sent text and the id of the post in row 1.
        assertEquals("What a fight!", server.comments().get(server.comments().size() - 1).get("text"));
        assertEquals("24", server.comments().get(server.comments().size() - 1).get("pid"));

        ((PostFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_post")).onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // After the refresh the new comment sits at position 1, ahead of the older one.
        assertEquals("What a fight!", comment(list, 1));
        assertEquals("Great photo.", comment(list, 2));
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        openPost(1);
        View send = activity.findViewById(R.id.btn_post_comment_content);
        EditText field = activity.findViewById(R.id.et_comment_content);
        int before = server.requests().size();
        // Send starts disabled and follows the field's text, so these taps on a disabled button
        // must not reach the server.
        assertFalse(send.isEnabled());
        tap(send);
        field.setText("x");
        assertTrue(send.isEnabled());
        field.setText("");
        assertFalse(send.isEnabled());
        tap(send);
        waitFor(() -> true);
        // The log is copied before slicing, and only requests after the earlier snapshot are
        // checked for POST.
        List<String> requests = new ArrayList<>(server.requests());
        for (String request : requests.subList(before, requests.size()))
            assertFalse(request, request.startsWith("POST"));
        // Five comments, the count before any tap, confirm that nothing was added.
        assertEquals(5, server.comments().size());
    }

    @Test
    public void commentsLoadTheNextPageOnScrollAndAOnePageThreadOnce() throws Exception {
        // Five older comments for post 24 with ages from 4.9 to 4.5 hours; with the post and its
        // one comment they make 7 rows, and scrolling to the end must not load more.
        for (int i = 1; i <= 5; i++) server.addComment(Map.of("pid", "24", "uid", "3", "age_h", 5 - i * 0.1, "text", "Early " + i));
        openPost(1);
        ListView list = activity.findViewById(R.id.lv_comments);
        waitFor(() -> list.getAdapter().getCount() == 7);
        scrollToEnd(list);
        assertEquals(7, list.getAdapter().getCount());

        // Ten newer comments follow: the refresh shows 11 rows, scrolling to the end brings the
        // rest for 17 in all, and the oldest, Great photo, comes last at 16.
        for (int i = 1; i <= 10; i++) server.addComment(Map.of("pid", "24", "uid", "2", "text", "Late " + i));
        list.setSelection(0);
        layout(list);
        ((PostFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_post")).onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 11);
        scrollToEnd(list);
        waitFor(() -> list.getAdapter().getCount() == 17);
        assertEquals("Great photo.", comment(list, 16));
    }

    @Test
    public void aRefreshWithoutANetworkSaysSoAndStops() throws Exception {
        openPost(1);
        ListView list = activity.findViewById(R.id.lv_comments);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // A null active network makes the device look offline to the app.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((PostFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_post")).onRefresh();
        waitFor(() -> true);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // The refresh spinner has stopped and the two loaded rows remain.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.srl_comments)).isRefreshing());
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Selects the last row so the list sees a scroll to its end, then waits 1.5 s so that any page
     * load it triggers has time to reach the adapter count.
     */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        layout(list);
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
