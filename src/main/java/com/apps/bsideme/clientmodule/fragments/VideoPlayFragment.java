/*
 * Plays one video whose URL arrives in the fragment arguments under "PREF_VIDEO", adding an
 * encrypted session value as a "data" query parameter and sending the account cookies as request
 * headers. onCreateView calls instantiateVideoView, which builds a MediaPlayer, registers the
 * fragment as the surface callback, shows a loading dialog and sets the data source in
 * prepareVideo. surfaceCreated then attaches the display and starts asynchronous preparation, and
 * onPrepared sizes the VideoView, seeks to the kept position, optionally starts playback and shows
 * the MediaController. The fragment is also the controller's MediaPlayerControl, so controller
 * actions go through start, pause and seekTo. The playback position and playing flag are saved to
 * the Bundle and to preferences, stopVideo releases the player, and onResume rebuilds it when none
 * exists.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.app.ProgressDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.MCrypt;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.misc.Alerts;

import java.io.IOException;
import java.util.Map;

public class VideoPlayFragment extends Fragment implements
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl {

    /**
     * These keys name the same values in both the saved Bundle and the preferences.
     */
    public static final String IS_PLAYING = "isPlaying";
    public static final String CURRENT_POSITION = "currentPosition";
    private static final String TAG = "video";
    /**
     * Converted to pixels in onPrepared and used as the upper bound on the displayed video height.
     */
    private static final int MAX_VIDEO_HEIGHT_DP = 350;
    private Uri videoUri;
    private BsidemeActivity context;
    private LayoutInflater inflater;
    private ViewGroup container;
    private View view;
    private VideoView videoView;
    private SurfaceHolder holder;
    /**
     * Null means no player: stopVideo releases and nulls it, and the MediaPlayerControl getters
     * fall back to kept values in that case.
     */
    private MediaPlayer mMediaPlayer;
    private MediaController mController = null;
    private Handler handler;
    private Map<String, String> mHeaders;
    /**
     * When true, onPrepared starts playback once and resets it to false.
     */
    private boolean mStartWhenPrepared;
    private boolean videoStopped = true;
    private String videoUrl;
    private ProgressDialog progressDialog;
    /**
     * This variable holds position for seek event after is resumed.
     */
    private int currentSeekPosition = 0;
    private boolean isPlaying = true;

    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, and onPrepared
     * posts the controller display through it.
     */
    public VideoPlayFragment() {
        // Empty constructor required for fragment subclasses
        handler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BsidemeActivity, or this cast throws ClassCastException.
        context = (BsidemeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        view = inflater.inflate
                (ModuleResourceBugFix.getResourceId(context, "fragment_video_play", "layout"), null);

        // The arguments must be present; a null bundle throws NullPointerException on the next
        // line but two.
        Bundle bundle = getArguments();
        // container becomes the controller's anchor, and inflater is reused in onResume to rebuild
        // the view.
        this.container = container;
        this.inflater = inflater;
        videoUrl = bundle.getString("PREF_VIDEO");

        instantiateVideoView();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so this restore happens after prepareVideo
        // has already cleared mStartWhenPrepared.
        onRestoreInstanceState(savedInstanceState);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentSeekPosition = savedInstanceState.getInt(CURRENT_POSITION);
            isPlaying = savedInstanceState.getBoolean(IS_PLAYING);
        } else {
            // With no saved state the fragment is new, so setting the flag after prepareVideo lets
            // the first onPrepared start playback automatically.
            mStartWhenPrepared = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The state is written before stopVideo releases the player, while the player can still
        // report its position and playing state.
        super.onSaveInstanceState(outState);
        try {
            // getCurrentPosition and isPlaying fall back to the kept position and false when
            // there is no player.
            outState.putInt(CURRENT_POSITION, this.getCurrentPosition());

            outState.putBoolean(IS_PLAYING, isPlaying());

        } catch (Exception e) {
            // Only the position is written here; a missing IS_PLAYING key reads back as false from
            // Bundle.getBoolean.
            outState.putInt(CURRENT_POSITION, 0);
        }

        // Saving state ends playback, so onResume later finds no player and builds a new one.
        stopVideo();
    }

    /**
     * Safe to call more than once: the null check skips a player that is already released. The
     * player's position is kept, and its loading dialog closed.
     */
    private void stopVideo() {
        videoStopped = true;
        if (progressDialog != null) progressDialog.dismiss();
        if (mMediaPlayer != null) {
            // The position is read before release so that getCurrentPosition and the next
            // onPrepared seek can resume at it.
            currentSeekPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void prepareVideo() {
        try
        {
            // encryptUrl returns the hex form of the MCrypt output, or null if encryption throws.
            String sessIdEncrypted = encryptUrl(AccountsHelper.getUSER(context).sessId);

            // videoUrl is a field and prepareVideo can run again from onResume, so this check
            // keeps the parameter from being appended twice.
            if (!videoUrl.contains("?data=")) {
                videoUrl += "?data=" + sessIdEncrypted;
            }

            videoUri = Uri.parse(videoUrl);
            mStartWhenPrepared = false;

            // The cookies travel as HTTP headers with the video request through the three-argument
            // setDataSource.
            mHeaders = AccountsHelper.getCookiesMap(context);

            mMediaPlayer.setDataSource(context, videoUri, mHeaders);

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Preparation itself starts in surfaceCreated, after the display is attached.
            mMediaPlayer.setOnPreparedListener(this);
        }
        // A source that cannot be set releases the player, so surfaceCreated closes the screen.
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            stopVideo();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            stopVideo();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            stopVideo();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            stopVideo();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressDialog.hide();

        // For example, 1280x720 on a 1080 px wide screen gives a coefficient of 0.84375 and
        // 1080x607, which stays as it is under a 700 px limit.
        int width = mMediaPlayer.getVideoWidth();
        int height = mMediaPlayer.getVideoHeight();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)videoView.getLayoutParams();

        // first we check, if video is horizontal (an unknown 0x0 size keeps the layout's size):
        if (width >= height && height > 0) {
            // we reduce video to the device width:
            int deviceWidth = CommonHelper.getWidthPixels(context);
            float coeficient = (float) deviceWidth / width;
            params.width = (int) (width * coeficient);
            params.height = (int) (height * coeficient);
        }

        // if video is vertical, or the horizontally scaled video is still too high,
        // we scale it down to the max video height:
        int maxVideoHeightPx = CommonHelper.dpToPx(context, MAX_VIDEO_HEIGHT_DP);
        // Portrait video, or landscape still taller than 350 dp in pixels, is scaled by height.
        // For example, 720x1280 with a 700 px limit becomes 393x700.
        if (width < height || params.height > maxVideoHeightPx) {
            float coeficient = (float) maxVideoHeightPx / height;
            params.width = (int)(width * coeficient);
            params.height = (int)(height * coeficient);
        }


        videoView.setLayoutParams(params);
        // seekTo also stores the position in currentSeekPosition.
        seekTo(currentSeekPosition);

        if (mStartWhenPrepared) {
            mMediaPlayer.start();
            mStartWhenPrepared = false;
        }


        // The controller is shown from a Runnable posted to the handler's queue rather than inline
        // in this callback.
        handler.post(new Runnable() {
            public void run() {
                if (mController != null) {
                    mController.setEnabled(true);
                    mController.show();
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A null player here means stopVideo already released it, for example after a failed data
        // source, so the fragment leaves through the activity's back handling.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepareAsync();
        } else {
            stopVideo();
            context.onBackPressed();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing on surface loss leaves mMediaPlayer null, which makes onResume rebuild the
        // player.
        stopVideo();
    }

    @Override
    public void start() {
        // With no player yet, the request is remembered and carried out by onPrepared.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mStartWhenPrepared = false;
        } else {
            mStartWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
        mStartWhenPrepared = false;
    }

    @Override
    public int getBufferPercentage() {
        // The controller is always told that 0 percent is buffered.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return (mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : currentSeekPosition);
    }

    @Override
    public int getDuration() {
        // -1 reports an unknown duration to the controller when no player exists.
        return (mMediaPlayer == null) ? -1 : mMediaPlayer.getDuration();
    }


    @Override
    public void seekTo(int position) {
        currentSeekPosition = position;
        // The position is stored first, so it is kept for getCurrentPosition even after the player
        // is later released.
        mMediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer == null ? false : mMediaPlayer.isPlaying());
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // 0 is returned when no player exists.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    /**
     * Returns the hex string of the MCrypt encryption of value, or null when encryption throws.
     */
    private String encryptUrl(String value) {
        MCrypt mcrypt = new MCrypt();
        String mEncrypted = null;
        /* Encrypt */
        try {
            mEncrypted = MCrypt.bytesToHex(mcrypt.encrypt(value));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mEncrypted;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Preferences written in onPause take priority over the saved Bundle here, because
        // onResume runs after onActivityCreated; without them (onDestroy cleared them) the
        // restored position stays.
        currentSeekPosition = PreferenceHelper.getFromPrefInt(context, CURRENT_POSITION, currentSeekPosition);
        isPlaying = PreferenceHelper.getFromPrefBool(context, IS_PLAYING);

        // No player means stopVideo ran, so the layout is inflated again and a new player is
        // built. This path leaves mStartWhenPrepared false, because prepareVideo clears it, so the
        // new player does not start by itself once prepared.
        if (mMediaPlayer == null) {
            view = inflater.inflate
                    (ModuleResourceBugFix.getResourceId(context, "fragment_video_play", "layout"), null);
            instantiateVideoView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // getCurrentPosition falls back to currentSeekPosition when there is no player, so a
            // released player still saves its last position.
            PreferenceHelper.saveToPref(context, CURRENT_POSITION, getCurrentPosition());

            if (mMediaPlayer != null) {
                PreferenceHelper.saveToPref(context, IS_PLAYING, mMediaPlayer.isPlaying());
            } else {
                PreferenceHelper.saveToPref(context, IS_PLAYING, false);
            }
        } catch (Exception e) {
            PreferenceHelper.saveToPref(context, CURRENT_POSITION, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The preferences are cleared so that a later instance starts from its Bundle or from
        // zero, not from this one's last position.
        clearPreferences();
    }

    private void clearPreferences() {
        PreferenceHelper.removeFromPref(context, CURRENT_POSITION);
        PreferenceHelper.removeFromPref(context, IS_PLAYING);
    }

    private void instantiateVideoView() {
    /* Finds Surface View and gets it's holder */
        videoView = (VideoView) view.findViewById
                (ModuleResourceBugFix.getResourceId(context, "vv_video", "id"));
        holder = videoView.getHolder();

        holder.addCallback(this);

        // A new player is built on each call; onResume calls this only after the previous player
        // has been released.
        mMediaPlayer = new MediaPlayer();

        /*
             * Setup our controller
             */
        if (mController == null) {
            mController = new MediaController(context);
        }

        mController.setMediaPlayer(this);
        mController.setAnchorView(container);

        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning false leaves info events unhandled.
                return false;
            }
        });

		/* little error handler */
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.hide();
                // The preferences are cleared so that reopening the video does not resume at the
                // position that failed.
                clearPreferences();
                context.onBackPressed();
                Toast.makeText(context, context.getString
                        (ModuleResourceBugFix.getResourceId(context, "video_loading_failed", "string")),
                        Toast.LENGTH_SHORT).show();
                return true; // True if the method handled the error, false if it didn't. Returning false, or not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
            }
        });

		/* handle the touch events */

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // show the controller when the view is touched
                if (mController != null) {
                    mController.show();
                }
                // Returning false lets the touch event continue to other handlers after the
                // controller is shown.
                return false;
            }
        });

        // Hidden in onPrepared or onError, and dismissed in stopVideo.
        progressDialog = Alerts.loadingDialog(context);
        progressDialog.show();

        // prepareVideo runs last, after the listeners and dialog exist, because onPrepared and
        // onError use them.
        prepareVideo();
    }


}
