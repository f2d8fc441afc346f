/*
 * Checks the video grid and VideoPlayFragment of MainActivity against the server from
 * BackendTestCase, with Robolectric's ShadowMediaPlayer in place of the platform player.
 * openVideos runs before each test: it records each new player, gives every source the same media
 * info, adds a sixth video and opens the grid. play clicks a cell and calls surface, which hands
 * the fragment a surface as the window would. turn recreates the activity and gives it a new
 * surface. The tests cover the stream URL with its session key, paging, pull-to-refresh, resuming
 * after recreation and both kinds of playback failure.
 */
package com.apps.bsideme.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.GridView;
import android.widget.VideoView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.fragments.VideoPlayFragment;
import com.apps.bsideme.clientmodule.fragments.VideosFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.model.Video;
import com.apps.bsideme.clientmodule.widgets.ThumbnailWidget;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideosTest extends BackendTestCase {

    /**
     * Every player shadow made during the test, in creation order; surface returns the last one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept so that turn and the recreate test can rebuild the activity as a device turn does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GridView grid;

    @Before
    public void openVideos() throws Exception {
        // Registered before the screen starts, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each source reports a 5000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 10));
        // a sixth video: more than the five the grid keeps loaded before it pages
        server.addPost(Map.of("type", "video", "text", "Sixth video", "video", "clip99", "picture", "post99"));
        // The video is added before the activity starts, so the first page already includes it.
        controller = startMainActivity();
        activity = controller.get();
        StartScreen.tap(activity.findViewById(R.id.btn_videos_main));
        grid = activity.findViewById(R.id.grid_view_videos);
        waitFor(() -> grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0);
        StartScreen.settle();
    }

    /** Taps the grid cell and hands the player its surface, as the window does. */
    private ShadowMediaPlayer play(int position) {
        // The child view, position and id are passed as a real click on that cell would pass them.
        grid.performItemClick(grid.getChildAt(position), position, position);
        StartScreen.settle();
        return surface(true);
    }

    /** The window makes (or takes away) the player's surface. */
    private ShadowMediaPlayer surface(boolean created) {
        VideoView videoView = activity.findViewById(R.id.vv_video);
        // Only callbacks that are a VideoPlayFragment get the event; any other callback on the
        // holder is skipped.
        for (SurfaceHolder.Callback c : shadowOf(videoView).getFakeSurfaceHolder().getCallbacks()) {
            if (!(c instanceof VideoPlayFragment)) continue;
            if (created) c.surfaceCreated(videoView.getHolder());
            else c.surfaceDestroyed(videoView.getHolder());
        }
        // Returns the player shadow created most recently.
        return players.get(players.size() - 1);
    }

    /** Turns the device: the screen is made again from its saved state and gets a new surface. */
    private ShadowMediaPlayer turn() {
        // recreate saves state, destroys the activity and builds a new one, so the field must be
        // read again.
        controller.recreate();
        activity = controller.get();
        StartScreen.settle();
        // The rebuilt fragment needs a new surface before it can play.
        ShadowMediaPlayer player = surface(true);
        StartScreen.settle();
        return player;
    }

    private List<String> shownIds() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) shown.add(((Video) grid.getAdapter().getItem(i)).id);
        return shown;
    }

    private void refresh() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.srl_videos);
        StartScreen.fragment(activity, VideosFragment.class).onRefresh();
        // The spinner stopping marks the end of a refresh, whether it loaded or failed.
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void gridShowsTheVideosAndATapPlaysTheStreamWithTheSessionKey() {
        // clip99, the video added in openVideos, comes first as the newest, followed by the
        // server's five videos.
        assertEquals(List.of("clip99", "clip21", "clip16", "clip11", "clip6", "clip1"), shownIds());

        ShadowMediaPlayer player = play(1);
        // The stream URL carries, in its data parameter, a media key derived from the session id.
        String expected = server.rootUrl() + "files/video/clip21.mp4?data="
                + BackendStub.mediaKey(AccountsHelper.getUSER(activity).sessId);
        assertEquals(DataSource.toDataSource(activity, Uri.parse(expected), null), player.getDataSource());
        StartScreen.settle();
        // Once settle has passed the 10 ms preparation delay, the player is in the started state.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /** The grid a turned screen brings back keeps each video's pictures. */
    @Test
    public void aRecreatedGridKeepsTheVideosPictures() {
        activity = controller.recreate().get();
        GridView restored = activity.findViewById(R.id.grid_view_videos);
        waitFor(() -> restored.getAdapter().getCount() == 6);
        // Each restored video still has its pictures after the state round trip.
        for (int i = 0; i < 6; i++) assertFalse(((Video) restored.getAdapter().getItem(i)).pictures.isEmpty());
    }

    /** A thumbnail that a layout gives a background inflates. */
    @Test
    public void aThumbnailWithABackgroundInflates() {
        // The background attribute names a drawable resource.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "@drawable/placeholder").build();
        assertNotNull(new ThumbnailWidget(activity, attrs).getBackground());
    }

    @Test
    public void aFailingVideoSaysSoAndGoesBack() {
        ShadowMediaPlayer player = play(0);
        // An I/O error from the player shows a toast and removes the video view.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        StartScreen.settle();
        assertEquals(activity.getString(R.string.video_loading_failed), ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.vv_video));
        assertTrue(grid.isShown());
    }

    @Test
    public void pullToRefreshPutsNewVideosOnTopOfTheLoadedPagesInServerOrder() {
        // Twenty new videos, clip101 to clip120, all newer than the six already shown.
        for (int i = 1; i <= 20; i++) server.addPost(Map.of("type", "video", "video", "clip" + (100 + i), "picture", "post99"));
        refresh();
        // the twenty new ones replace the grid, and its end brings the six older ones back
        waitFor(() -> grid.getAdapter().getCount() == 20);
        // Selecting the last row loads the next page, which brings back the six older videos: 20 +
        // 6 = 26.
        grid.setSelection(19);
        StartScreen.settle();
        waitFor(() -> grid.getAdapter().getCount() == 26);
        grid.setSelection(0);
        StartScreen.settle();
        // Two newer videos are added while 26 are loaded; the refresh must put them on top, giving
        // 28 with clip202 first.
        server.addPost(Map.of("type", "video", "video", "clip201", "picture", "post99"));
        server.addPost(Map.of("type", "video", "video", "clip202", "picture", "post99"));
        refresh();
        assertEquals(28, grid.getAdapter().getCount());
        assertEquals(List.of("clip202", "clip201", "clip120"), shownIds().subList(0, 3));
        // The oldest video, clip1, stays last at index 27.
        assertEquals("clip1", shownIds().get(27));

        // without a network the refresh says so and its spinner stops
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh();
        assertEquals(activity.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(28, grid.getAdapter().getCount());
    }

    @Test
    public void aTurnOfTheDeviceGoesOnFromWhereTheVideoWas() {
        ShadowMediaPlayer player = play(0);
        // Two seconds on the looper's clock advance playback past 1000 ms.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int at = player.getCurrentPositionRaw();
        assertTrue(at > 1000);
        player = turn();
        // After recreation the new player resumes at the saved position.
        assertEquals(at, player.getCurrentPositionRaw());

        // Android 9 and later take the surface away before the state is saved
        StartScreen.fragment(activity, VideoPlayFragment.class).start();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        surface(false);
        player = turn();
        assertEquals(at + 1000, player.getCurrentPositionRaw());
    }

    @Test
    public void aVideoWhoseSourceCannotBeSetClosesTheScreen() throws Exception {
        String url = server.rootUrl() + "files/video/clip99.mp4?data=" + BackendStub.mediaKey(AccountsHelper.getUSER(activity).sessId);
        // Setting exactly this source throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse(url), null), new IOException("no such file"));
        // a player without a source refuses to prepare, as Android's does
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        play(0);
        StartScreen.settle();
        // The video view is gone and the grid shows again.
        assertNull(activity.findViewById(R.id.vv_video));
        assertTrue(grid.isShown());
        // The latest dialog is not left on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
