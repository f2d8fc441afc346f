package com.apps.bsideme.media;

import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.widget.Button;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.model.Audio;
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
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 10));
        MainActivity activity = StartScreen.open(server);
        List<Audio> audio = new ArrayList<>();
        activity.loadPosts("", "audio", result -> audio.add(result.posts.get(0).audio.get(0)));
        waitFor(() -> !audio.isEmpty());
        assertEquals(server.rootUrl() + "files/audio/voice23.wav", audio.get(0).url);

        activity.openVoicemailPlayerFragment(audio.get(0));
        StartScreen.settle();
        Button button = activity.findViewById(R.id.btn_play_audio);
        assertEquals(activity.getString(R.string.play), button.getText().toString());
        StartScreen.tap(button);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(audio.get(0).url), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertEquals(activity.getString(R.string.stop), button.getText().toString());
        StartScreen.tap(button);
        assertEquals(State.END, player.getState());
        assertEquals(activity.getString(R.string.play), button.getText().toString());

        // a voice message that cannot be loaded says so
        StartScreen.tap(button);
        players.get(1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(activity.getString(R.string.audio_loading_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.play), button.getText().toString());
    }
}
