/*
 * Taps the star, like, share and tweet buttons on feed rows and checks both the toast the app
 * shows and the action records the test server receives. The act helper resets toasts before each
 * tap and waits for a new one, so each call returns only the message caused by its own tap. Each
 * test sets feed from openFeed before calling act.
 */
package com.apps.bsideme.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.gennadygolovkin.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class PostActionsTest extends PostsTestCase {

    /**
     * Set by each test before act is called, and act reads its rows from it.
     */
    private ListView feed;

    /** Taps the action on the post in the row and waits for the message it gives. */
    private String act(int row, int action) {
        // Clearing earlier toasts makes the wait below end only on the message from this tap.
        ShadowToast.reset();
        View button = row(feed, row).findViewById(action);
        // performClick works even on hidden views, so visibility is asserted to match what a user
        // could actually tap.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void starAddsAStarAtTheServerAndSaysSo() throws Exception {
        feed = openFeed();
        // Star count before the tap; it must grow by exactly one.
        long stars = (Long) server.post("24").get("number_of_stars");
        assertEquals("Star added", act(1, R.id.sw_star_it));
        Map<String, Object> sent = server.actions().get(0);
        assertEquals("stars", sent.get("action"));
        assertEquals("24", sent.get("post"));
        assertEquals(stars + 1, server.post("24").get("number_of_stars"));
    }

    @Test
    public void likeTweetAndShareNeedTheSocialTokenAndAreSentWithIt() throws Exception {
        feed = openFeed();
        assertEquals("You are not authorized in Facebook", act(0, R.id.sw_like_it));
        assertEquals("You are not authorized in Facebook", act(0, R.id.sw_share));
        assertEquals("You are not authorized in Tweeter", act(3, R.id.sw_tweet_it));
        // Gives pending work one more pass before the server's action log is checked to be empty.
        waitFor(() -> true);
        assertTrue(server.actions().isEmpty());

        // With the tokens saved, the same three taps succeed and send the tokens along.
        PreferenceHelper.saveToPref(activity, "PREF_FACEBOOK_TOKEN", "fb-token-fan");
        PreferenceHelper.saveToPref(activity, "PREF_TWITTER_TOKEN", "tw-token-fan");
        PreferenceHelper.saveToPref(activity, "PREF_TWITTER_TOKEN_SECRET", "tw-secret-fan");
        assertEquals("Like added", act(0, R.id.sw_like_it));
        assertEquals("Shared", act(0, R.id.sw_share));
        assertEquals("Retweeted", act(3, R.id.sw_tweet_it));
        assertEquals(3, server.actions().size());
        // Actions are recorded in tap order: like, share, retweet.
        assertEquals("likes", server.actions().get(0).get("action"));
        assertEquals("fb-token-fan", server.actions().get(0).get("fb_oauth_token"));
        assertEquals("share", server.actions().get(1).get("action"));
        assertEquals("25", server.actions().get(1).get("post"));
        assertEquals("retweet", server.actions().get(2).get("action"));
        assertEquals("22", server.actions().get(2).get("post"));
        assertEquals("tw-token-fan", server.actions().get(2).get("tw_oauth_token"));
    }

    @Test
    public void anActionAfterTheSessionExpiredSaysItWasNotAdded() throws Exception {
        feed = openFeed();
        // With every session expired the action fails, so the toast reports it was not added and
        // no action is stored.
        server.expireAllSessions();
        assertEquals("Star not added", act(1, R.id.sw_star_it));
        assertTrue(server.actions().isEmpty());
    }
}
