/*
 * Plays the audio url passed in the PREF_AUDIO argument, with one button that toggles. With no
 * MediaPlayer, a tap creates one, prepares it asynchronously and starts playback once prepared.
 * With a player present, a tap releases it. stop resets the button label, and it also runs on
 * completion, on error and when the fragment pauses, so no player outlives the visible screen.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

/**
 * Plays the voice message whose url it is given as PREF_AUDIO, with one play and stop button.
 */
public class VoicemailPlayerFragment extends TagFragment {

    private MediaPlayer mediaPlayer;
    private Button btnPlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(getActivity(), "fragment_voicemail_player", "layout"), container, false);
        btnPlay = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(getActivity(), "btn_play_audio", "id"));
        btnPlay.setText(ModuleResourceBugFix.getResourceId(getActivity(), "play", "string"));
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null player means preparing or playing, so a tap at that point stops it.
                if (mediaPlayer == null) play();
                else stop();
            }
        });
        return view;
    }

    private void play() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failed();
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });
        try {
            // A missing argument or an unusable url lands in the catch below and shows the failure
            // toast.
            mediaPlayer.setDataSource(getArguments().getString("PREF_AUDIO"));
            mediaPlayer.prepareAsync();
            // The label changes to stop as soon as preparing starts, before any sound plays.
            btnPlay.setText(ModuleResourceBugFix.getResourceId(getActivity(), "stop", "string"));
        } catch (Exception e) {
            failed();
        }
    }

    private void failed() {
        stop();
        Toast.makeText(getActivity(), ModuleResourceBugFix.getResourceId(getActivity(), "audio_loading_failed", "string"),
                Toast.LENGTH_LONG).show();
    }

    private void stop() {
        // Does nothing to the player when none exists, so stop may run more than once, as when
        // failed is followed by onPause.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // btnPlay is null until onCreateView has run.
        if (btnPlay != null) {
            btnPlay.setText(ModuleResourceBugFix.getResourceId(getActivity(), "play", "string"));
        }
    }

    @Override
    public void onPause() {
        stop();
        super.onPause();
    }
}
