/*
 * Records a voice message from the microphone into one fixed file on external storage, plays it
 * back and uploads it to the server. One button toggles between start and stop, and its drawn
 * background is the only record of which state it is in. Stopping opens a dialog whose items
 * listen, send or cancel; listening swaps in a one-item dialog that stops playback, and the end of
 * playback brings the first dialog back. A timer runnable from the TimerUtils singleton is posted
 * when recording or listening starts and removed when either ends, and it reports through
 * updateTimer. Each recorder or player is released before a new one is made, the recorder on pause
 * as well, and both on destroy.
 */
package com.apps.bsideme.celebrity.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.Observer;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.helpers.Timer;
import com.apps.bsideme.clientmodule.helpers.TimerUtils;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements Observer so the Timer made in onCreateView can push its text into timerTextView.
 */
public class AskFragment extends TagFragment implements Observer {

	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	/**
	 * Path of the single recording file, set in onCreateView and shared by the recorder, the
	 * player and the upload, so each new recording overwrites the last one.
	 */
	private String fileName;
	TextView timerTextView;
	Button btnStartRecord;
	private AlertDialog alertDialog;
	private String tag;
	private Bundle outState;
	private View currentView;
	/**
	 * Items of the dialog shown after a recording stops, read from the ask_items array; its
	 * listener treats index 0 as listen, 1 as send and 2 as cancel.
	 */
	private String[] option;
	private CelebrityActivity activity;
	long startTime = 0;
	private TextView tvGeraldHeader;
	private ArrayAdapter<String> onRecordEndAdapter;
	/**
	 * Sent in place of the device MAC address when the Wi-Fi connection info reports none, so both
	 * the hash and the query still get a value.
	 */
	public final static String DEFAULT_MAC_ADDRESS = "08:00:27:F2:6A:AF";

	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (CelebrityActivity) getActivity();

		// The instance is kept across configuration changes, so the recorder and player survive a
		// rotation; onCreateView builds the views and dialog again on the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = (CelebrityActivity) getActivity();
		Timer timer = new Timer();
		timer.setObserver(this);
		View view = inflater.inflate(
				ModuleResourceBugFix.getResourceId(activity, "fragment_ask", "layout"), container, false);
		// TOP HEADER
		HeaderWidget contextHeaderView = (HeaderWidget) activity
				.getHeaderView(getViewTag());
		if (contextHeaderView != null) {
			LinearLayout rootLayout = (LinearLayout) view
					.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_fragment_ask", "id"));
			rootLayout.addView(contextHeaderView, 0);
		}

		// Every recording goes to the same path in the external storage root, so only the latest
		// one exists.
		fileName = Environment.getExternalStorageDirectory() + "/record.m4a";
		timerTextView = (TextView) view
				.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_timer", "id"));
		btnStartRecord = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_record", "id"));

		option = getResources().getStringArray(ModuleResourceBugFix.getResourceId(activity, "ask_items", "array"));

		// The record dialog is built here but is shown only after a recording is stopped.
		alertDialog = createOnRecordDialog(true, option);

		// Must run after btnStartRecord is found above, since it sets that button's look and click
		// handler.
		createTimer();

		return view;
	}

	/**
	 * Any earlier recorder is released first; the old file is deleted before the new recorder
	 * opens it. A failure is printed and the recorder released, so the button stays at start.
	 */
	public void recordStart(View v) {
		try {
			releaseRecorder();
			File outFile = new File(fileName);

			if (outFile.exists()) {
				outFile.delete();
			}
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(fileName);

			mediaRecorder.prepare();
			mediaRecorder.start();

		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
		}
	}

	/**
	 * Only stops, never releases; the recorder is released on the next recordStart, in onPause or
	 * in onDestroy.
	 */
	public void recordStop(View v) {
		if (mediaRecorder != null) {
			mediaRecorder.stop();
		}
	}

	public void playStart(View v) {
		try {
			releasePlayer();

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fileName);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The completion listener stops the timer and reopens the record dialog, so after
			// playback ends the user can listen again, send or cancel.
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							TimerUtils
									.getInstance()
									.getTimerHandler()
									.removeCallbacks(
											Timer.getTimerRunnable());
							alertDialog.cancel();
							alertDialog = createOnRecordDialog(true,
									option);
							alertDialog.show();
						}
					});
			// While playing, the dialog holds a single cancel item wired to the listen listener,
			// which stops playback.
			alertDialog.cancel();
			alertDialog = createOnRecordDialog(false, getResources()
					.getString(ModuleResourceBugFix.getResourceId(activity, "cancel", "string")));
			alertDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playStop(View v) {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	/**
	 * Nulling the field after release lets the click handler read a null recorder as the sign that
	 * recordStart failed.
	 */
	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releasePlayer();
		releaseRecorder();
	}

	/**
	 * Puts the button in its start look and installs the toggle handler that starts or stops a
	 * recording.
	 */
	private void createTimer() {
		btnStartRecord.setBackgroundDrawable(activity.getResources().getDrawable(
				ModuleResourceBugFix.getResourceId(activity, "record_start_button", "drawable")));
		btnStartRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button b = (Button) v;
				// Matching constant states means the button currently shows the stop drawable, so
				// a recording is in progress and this tap stops it.
				if (b.getBackground().getConstantState() == getResources().getDrawable(
								ModuleResourceBugFix.getResourceId(activity, "record_stop_button", "drawable"))
								.getConstantState()) {

					TimerUtils.getInstance().getTimerHandler()
							.removeCallbacks(Timer.getTimerRunnable());

					recordStop(v);
					b.setBackgroundDrawable(getResources().getDrawable(
							ModuleResourceBugFix.getResourceId(activity, "record_start_button", "drawable")));
					// Kept for the dialog listeners, which pass it on to playStart and playStop.
					currentView = v;
					// The record dialog built earlier now offers listen, send or cancel for the
					// new file.
					alertDialog.show();
				} else {
					// Disable start button for a second.
					btnStartRecord.setEnabled(false);
					timerTextView.setVisibility(View.VISIBLE);
					// The start time is set before the runnable is posted with no delay, so the
					// first tick counts from this moment.
					TimerUtils.getInstance().setStartTime(
							System.currentTimeMillis());
					TimerUtils.getInstance().getTimerHandler()
							.postDelayed(Timer.getTimerRunnable(), 0);

					// recording start
					Handler handler = new Handler();
					// The button comes back after 1000 ms, so a second tap cannot stop a recorder
					// within its first second.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							btnStartRecord.setEnabled(true);
						}
					}, 1000);
					recordStart(v);

					// recordStart nulls the recorder on any failure, so null here means nothing is
					// recording: the button keeps its start look and the timer is stopped and
					// hidden.
					if (mediaRecorder != null) {
						b.setBackgroundDrawable(getResources().getDrawable(
								ModuleResourceBugFix.getResourceId(activity, "record_stop_button", "drawable")));
					} else {
						TimerUtils.getInstance().getTimerHandler()
								.removeCallbacks(Timer.getTimerRunnable());
						timerTextView.setVisibility(View.INVISIBLE);
					}
				}
			}

		});

	}

	/**
	 * Stops the timer, ends a recording and resets the button look; the next tap on start makes a
	 * new recorder.
	 */
	@Override
	public void onPause() {
		super.onPause();
		releaseRecorder();
		TimerUtils.getInstance().getTimerHandler()
				.removeCallbacks(Timer.getTimerRunnable());
		timerTextView.setVisibility(View.INVISIBLE);

		btnStartRecord.setBackgroundDrawable(getResources().getDrawable(
				ModuleResourceBugFix.getResourceId(activity, "record_start_button", "drawable")));
	}

	/**
	 * onRecord picks the listener: true gives the listen, send or cancel handler, and false gives
	 * the handler that stops playback. Each call builds a new adapter and dialog, so callers
	 * replace alertDialog rather than reuse the old one.
	 */
	private AlertDialog createOnRecordDialog(boolean onRecord, String... items) {
		onRecordEndAdapter = new ArrayAdapter<String>(
				activity,
				android.R.layout.select_dialog_item,
				items);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if (onRecord) {
			builder.setAdapter(onRecordEndAdapter,
					getOnRecordInterfaceListener());
		} else {
			builder.setAdapter(onRecordEndAdapter,
					getOnListenInterfaceListener());
		}
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Builds a voicemail request for the recorded file and posts it. The hash combines the app id,
	 * the MAC address, the file's length in bytes at the moment send is chosen, the attachment
	 * list and a fixed label.
	 */
	private void onSendClick() {
		Map<String, Object> query = new HashMap<String, Object>();

		WifiManager wifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		wInfo.getMacAddress();

		String appId = activity.getAppId();
		String macAddress = wInfo.getMacAddress();
		if (macAddress == null) {
			macAddress = DEFAULT_MAC_ADDRESS;
		}
		File f = new File(fileName);
		long fileSize = f.length();

		List<AttachedFile> listAttachedFile = new ArrayList<AttachedFile>();

		AttachedFile attachedFile = new AttachedFile();
		attachedFile.filePath = fileName;

		listAttachedFile.add(attachedFile);

		String hash = CommonHelper.createHashString(appId, macAddress, fileSize,
				listAttachedFile, "Sample Celebrity");

		query = RequestParametersHelper.setQueryParamsNewVoiceMail(appId,
				macAddress, hash, listAttachedFile);

		// The callback treats a non-null command as success and a null one as a failed upload,
		// showing the matching toast either way.
		Server.sendVoicemail(activity, AccountsHelper.getUSER(activity),
				query, new Server.VoicemailSent() {

					@Override
					public void sendVoicemailCompleted(String command) {
						if (command != null) {
							Toast.makeText(
									activity,
									getResources()
											.getString(ModuleResourceBugFix.getResourceId(activity, "successfully_uploaded", "string")),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(activity,
									getResources()
											.getString(ModuleResourceBugFix.getResourceId(activity, "failed_to_upload", "string")),
									Toast.LENGTH_LONG).show();
						}
					}
				});

	}

	private DialogInterface.OnClickListener getOnListenInterfaceListener() {

		// Any item of the playing dialog, whatever its index, closes it, stops playback and
		// returns to the record dialog.
		DialogInterface.OnClickListener chooseAdapter = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
				playStop(currentView);
				alertDialog = createOnRecordDialog(true, option);
				alertDialog.show();
			}
		};

		return chooseAdapter;
	}

	private DialogInterface.OnClickListener getOnRecordInterfaceListener() {

		DialogInterface.OnClickListener chooseAdapter = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0: // listen

					dialog.cancel();
					// Listening restarts the timer from the current time before playback begins,
					// and playStart then swaps in the playing dialog.
					TimerUtils.getInstance().setStartTime(
							System.currentTimeMillis());
					TimerUtils.getInstance().getTimerHandler()
							.postDelayed(Timer.getTimerRunnable(), 0);
					playStart(currentView);
					break;
				case 1: // send
					onSendClick();
					break;
				case 2: // cancel
					// The cancel item stops the timer and hides its text.
					TimerUtils.getInstance().getTimerHandler()
							.removeCallbacks(Timer.getTimerRunnable());
					timerTextView.setVisibility(View.INVISIBLE);
					break;
				}
			}
		};
		return chooseAdapter;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		outState = savedInstanceState;
	}

	@Override
	public void updateTimer(String value) {
		// Called through the Observer interface with the text the timer wants shown.
		timerTextView.setText(value);
	}
}
