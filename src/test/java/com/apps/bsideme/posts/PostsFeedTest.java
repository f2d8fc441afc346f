/*
 * Checks the posts feed as a user sees it, using the server's 25 posts and the users each test
 * edits before opening the feed. Each test opens the feed through openFeed, which waits for a
 * first page of ten. The test then drives the ListView by selection and layout, or drives the
 * fragment and the source dialog directly. It reads the adapter's items, the bound rows and the
 * requests the server recorded. Paging, pull to refresh, the source filter, a single-page feed,
 * emoticons and row reuse are covered.
 */
package com.apps.bsideme.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.apps.bsideme.clientmodule.fragments.PostsListFragment;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.stub.BackendStub.Json;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PostsFeedTest extends PostsTestCase {

    @Test
    public void feedListsPostsAndLoadsNextPageOnScroll() throws Exception {
        // Posts come newest first: position p holds id 25 - p, so row 0 is id 25.
        ListView list = openFeed();
        assertTrue(texts((View) list.getParent().getParent()).contains("News"));
        // A ListView creates its child rows only in layout, so getChildAt(0) needs this measure
        // and layout first.
        layout(list);
        assertTrue(texts(list.getChildAt(0)).contains("Sparring session done. Ready."));
        assertEquals("25", postId(list, 0));
        // Selecting the last of the ten loaded rows and laying out again reaches the list's end,
        // which loads the next page; ten more arrive, so position 10 is id 15.
        list.setSelection(9);
        layout(list);
        waitFor(() -> list.getAdapter().getCount() == 20);
        assertEquals("15", postId(list, 10));
        // At the end again, the third page holds only the last 5 posts, so the count stops at 25
        // and position 24 is id 1.
        list.setSelection(19);
        layout(list);
        waitFor(() -> list.getAdapter().getCount() == 25);
        assertEquals("1", postId(list, 24));
    }

    @Test
    public void pullToRefreshPutsNewPostsOnTopOfTheLoadedOnes() throws Exception {
        ListView list = openFeed();
        // Two pages are loaded first, so the refresh must keep them rather than replace them with
        // a fresh first page.
        list.setSelection(9);
        layout(list);
        waitFor(() -> list.getAdapter().getCount() == 20);
        server.addPost(Map.of("id", "26", "source", "twitter", "text", "Fight week!"));
        // The refresh is started by calling onRefresh on the fragment tagged recent instead of a
        // swipe; the indicator must be on at once and off when the load ends.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.srl_posts);
        ((PostsListFragment) activity.getSupportFragmentManager().findFragmentByTag("recent")).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        // 20 loaded plus 1 new gives 21: id 26 goes in front of 25, and nothing loaded is dropped
        // or repeated.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals("26", postId(list, 0));
        assertEquals("25", postId(list, 1));
        list.setSelection(0);
        layout(list);
        assertTrue(texts(list.getChildAt(0)).contains("Fight week!"));
    }

    @Test
    public void sourceDialogFiltersTheFeedAndRemembersTheChoice() throws Exception {
        openFeed();
        activity.findViewById(R.id.btn_open_select_source).performClick();
        View dialog = openedDialog();
        // Facebook is already selected when the dialog first opens.
        assertTrue(dialog.findViewById(R.id.btn_post_to_fb).isSelected());
        // Each click flips a button; the reopened dialog below shows that both clicked ones end up
        // off.
        dialog.findViewById(R.id.btn_post_to_vk).performClick();
        dialog.findViewById(R.id.btn_post_to_tw).performClick();
        dialog.findViewById(R.id.btn_select_source_ok).performClick();
        // After OK the dialog is gone and the list is looked up again, then waited on for a first
        // page of ten.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("source") == null);
        waitFor(() -> activity.findViewById(R.id.lv_posts) != null);
        ListView list = activity.findViewById(R.id.lv_posts);
        waitFor(() -> list.getAdapter().getCount() == 10);
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < 10; i++) sources.add(((Post) list.getAdapter().getItem(i)).source);
        assertEquals(Arrays.asList("facebook", "bside-me", "facebook", "bside-me", "facebook", "bside-me",
                "facebook", "bside-me", "facebook", "bside-me"), sources);
        // The server must have received both sources in one parameter, joined by a URL-encoded
        // comma; the stream runs over a copy of the recorded requests.
        assertTrue(new ArrayList<>(server.requests()).stream().anyMatch(r -> r.contains("source=bside-me%2Cfacebook")));

        activity.findViewById(R.id.btn_open_select_source).performClick();
        dialog = openedDialog();
        assertTrue(dialog.findViewById(R.id.btn_post_to_fb).isSelected());
        assertFalse(dialog.findViewById(R.id.btn_post_to_vk).isSelected());
        assertFalse(dialog.findViewById(R.id.btn_post_to_tw).isSelected());
    }

    @Test
    public void aFeedOfOnePageIsListedOnce() throws Exception {
        // Keeping ids 16 to 25 leaves exactly 10 posts, one full page.
        server.posts().removeIf(p -> Integer.parseInt((String) p.get("id")) < 16);
        ListView list = openFeed();
        list.setSelection(9);
        layout(list);
        // There is no count to wait for, so 1.5 seconds of wall time pass to let any extra load
        // land; the count must still be 10.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(10, list.getAdapter().getCount());
    }

    /** Emoticons, the last one too, become emoji; the web addresses around them stay whole. */
    @Test
    public void emoticonsBecomeEmojiAndWebAddressesStayWhole() throws Exception {
        // Post 26 is the newest, so it is row 0; the ":/" inside each address must stay, while the
        // lone ":/" and the final ";)" are replaced.
        server.addPost(Map.of("id", "26", "text", "Weigh-in :) http://ggg.example :/ https://tickets.example ;)"));
        ListView list = openFeed();
        assertTrue(texts(row(list, 0)).contains("Weigh-in \uD83D\uDE00 http://ggg.example \uD83D\uDE15 https://tickets.example \uD83D\uDE09"));
    }

    /** A row the list reuses shows its new post's author and picture, not what it showed before. */
    @Test
    public void aReusedRowShowsItsOwnPostsAvatarAndPicture() throws Exception {
        server.user("ringside").put("pictures", new ArrayList<>());
        server.addPost(Json.map("id", "26", "uid", "3", "text", "Ringside seats",
                "pictures", List.of(Json.map("id", "gone", "path", "files/uploads/0/gone.png", "width", 320L, "height", 240L))));
        ListView list = openFeed();
        // Row 1 is bound first and waited on until its avatar is a loaded image and its picture is
        // shown, so the row holds content that could leak.
        View row = row(list, 1);
        waitFor(() -> avatar(row) != null && avatar(row) != R.drawable.placeholder && image(row).getDrawable() != null);

        // Rebinding the same view to post 26 must show the placeholder avatar at once.
        list.getAdapter().getView(0, row, list);
        assertEquals(Integer.valueOf(R.drawable.placeholder), avatar(row));
        // Post 26's picture ends hidden, so the reused view cannot keep showing the earlier
        // picture.
        waitFor(() -> image(row).getVisibility() == View.GONE);

        // Binding back to position 1 must undo the GONE left by post 26 and show the picture
        // again.
        list.getAdapter().getView(1, row, list);
        waitFor(() -> image(row).getDrawable() != null);
        assertEquals(View.VISIBLE, image(row).getVisibility());
    }

    /** The resource the row's avatar shows (-1 for a loaded image), null for none. */
    private static Integer avatar(View row) {
        // Both image containers hold an inner view with the same id, so the lookup goes through
        // the avatar container first.
        Drawable shown = ((ImageView) row.findViewById(R.id.iw_post_avatar).findViewById(R.id.iv_image_icon)).getDrawable();
        return shown == null ? null : shadowOf(shown).getCreatedFromResId();
    }

    private static ImageView image(View row) {
        return row.findViewById(R.id.iw_post_image).findViewById(R.id.iv_image_icon);
    }

    private View openedDialog() {
        // The dialog fragment is added, and its view created, after the click returns, so both
        // must exist before the view is used.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("source") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("source")).getView() != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("source")).getView();
    }
}
