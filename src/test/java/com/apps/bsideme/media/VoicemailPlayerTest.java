/*
 * Drives the news feed to the first post that carries audio, opens its voice-message player, and
 * checks three things: that the play button starts a media player, that it stops the player, and
 * that a load error shows a toast. Every MediaPlayer the app creates is captured through the
 * Robolectric create listener, so players.get(0) is the first playback and players.get(1) the one
 * made by the next tap of play.
 */
package com.apps.bsideme.media;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.model.Audio;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class VoicemailPlayerTest extends BackendTestCase {

    @Test
    public void anAudioPostPlaysInTheVoiceMessagePlayer() throws Exception {
        // Filled in creation order by the listener below, which is registered before the activity
        // starts so that no player is missed.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every data source reports a 500 ms duration and a 10 ms preparation delay, so preparing
        // succeeds without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 10));
        MainActivity activity = startMainActivity().get();
        StartScreen.tap(activity.findViewById(R.id.rl_aktuelles));
        ListView feed = activity.findViewById(R.id.lv_posts);
        // The feed loads asynchronously, and waiting for at least one item keeps getItem(0) from
        // failing.
        waitFor(() -> feed.getAdapter().getCount() > 0);
        // Walks forward to the first post whose audio list is non-empty; if no post has audio, the
        // scan runs past the adapter's end and getItem fails the test.
        int position = 0;
        while (((Post) feed.getAdapter().getItem(position)).audio.isEmpty()) position++;
        Audio audio = ((Post) feed.getAdapter().getItem(position)).audio.get(0);
        assertEquals(server.rootUrl() + "files/audio/voice23.wav", audio.url);
        // Scrolls the post into view and lets layout settle, because getChildAt indexes visible
        // rows only, hence the subtraction of the first visible position.
        feed.setSelection(position);
        StartScreen.settle();
        View post = feed.getChildAt(position - feed.getFirstVisiblePosition());
        StartScreen.tap(post.findViewById(R.id.btn_play_audio));

        // The play button inside the voicemail panel, found within ll_voicemail so the feed row's
        // button with the same id is not picked.
        Button button = activity.findViewById(R.id.ll_voicemail).findViewById(R.id.btn_play_audio);
        assertEquals(activity.getString(R.string.play), button.getText().toString());
        StartScreen.tap(button);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(audio.url), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertEquals(activity.getString(R.string.stop), button.getText().toString());
        StartScreen.tap(button);
        // END is the state after a player is released, so stopping is expected to free the player
        // rather than pause it.
        assertEquals(State.END, player.getState());
        assertEquals(activity.getString(R.string.play), button.getText().toString());

        // a voice message that cannot be loaded says so
        StartScreen.tap(button);
        // The second play created players.get(1); firing its error listener with an I/O error
        // stands for a failed load, after which a toast appears and the button returns to play.
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(activity.getString(R.string.audio_loading_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.play), button.getText().toString());
    }
}
