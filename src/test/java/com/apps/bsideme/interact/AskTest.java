/*
 * Tests for recording a voice question in MainActivity and handling the dialog shown when
 * recording stops. Setup grants RECORD_AUDIO, opens the interact and voice screens, taps record,
 * writes the recording file itself, lets the timer tick, and taps again to stop. Tests pick "Send"
 * or "Cancel" from the ask_items dialog and check what the backend stub received. The Microphone
 * shadow can make the recorder's start fail on demand. Tests also cover pause and resume, and a
 * recreated activity.
 */
package com.apps.bsideme.interact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.helpers.CommonHelper;
import com.apps.bsideme.clientmodule.helpers.Timer;
import com.apps.bsideme.clientmodule.helpers.TimerUtils;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.media.StartScreen;
import com.apps.bsideme.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AskTest extends BackendTestCase {

    /**
     * Written as the recording. The send test compares these bytes with the upload and uses their
     * length in the hash.
     */
    private final byte[] voice = "the fan's question, as the microphone recorded it".getBytes();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextView timer;
    /**
     * Count taken before the test runs, so the cancel test can show no new question arrived.
     */
    private int questionsBefore;

    @Before
    public void recordAQuestion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        questionsBefore = server.audioQuestions().size();
        controller = startMainActivity();
        activity = controller.get();
        StartScreen.tap(activity.findViewById(R.id.btn_interact_main));
        StartScreen.tap(activity.findViewById(R.id.btn_voice));
        timer = activity.findViewById(R.id.tv_timer);
        View record = activity.findViewById(R.id.btn_record);
        StartScreen.tap(record);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // the recorder writes the file; Robolectric's recorder writes nothing
        File file = new File(Environment.getExternalStorageDirectory(), "record.m4a");
        // Creates the storage folder first; Files.write fails when the parent folder is missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), voice);
        // 1.1 s of fake time lets the timer tick past one second, so it shows text in the form
        // mm:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(timer.getText().toString().matches("\\d\\d:\\d\\d"));
        // The second tap stops recording, which brings up the Send/Cancel dialog.
        StartScreen.tap(record);
    }

    private void choose(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        // Also checks the items appear in ask_items order, so that indexOf maps each label to the
        // position clicked.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.ask_items)), items);
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        StartScreen.settle();
    }

    @Test
    public void sendPostsTheRecordingWithTheAppIdAndHash() {
        choose("Send");
        waitFor(() -> activity.getString(R.string.successfully_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        // The newest question in the stub is the one this test sent.
        Map<String, Object> question = server.audioQuestions().get(server.audioQuestions().size() - 1);
        assertEquals("gennadygolovkin", question.get("field_application_id"));
        String mac = (String) question.get("field_mac_address");
        AttachedFile file = new AttachedFile();
        file.filePath = "record.m4a";
        // Recomputes the hash from the same inputs: app id, the mac address the app sent, the byte
        // count, one attached file named record.m4a, and "Sample Celebrity".
        assertEquals(CommonHelper.createHashString("gennadygolovkin", mac, voice.length, List.of(file), "Sample Celebrity"),
                question.get("hash"));
        BackendStub.Upload upload = server.uploads().get(0);
        assertEquals("audio_question/create", upload.endpoint);
        assertArrayEquals(voice, upload.bytes);
    }

    @Test
    public void cancelHidesTheTimerAndSendsNothing() {
        choose("Cancel");
        assertEquals(View.INVISIBLE, timer.getVisibility());
        // Cancelling also removes the timer's runnable from its handler, so the timer stops
        // ticking.
        assertFalse(TimerUtils.getInstance().getTimerHandler().hasCallbacks(Timer.getTimerRunnable()));
        // A further second of fake time passes, and still no question or upload reaches the stub.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(questionsBefore, server.audioQuestions().size());
        assertTrue(server.uploads().isEmpty());
    }

    /** The device's microphone, which another app may hold: then a recording fails to start. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static because Robolectric creates the shadow instances. busy is set by the test around
         * a single tap; last keeps the shadow whose start was called most recently, including a
         * start that failed.
         */
        static boolean busy;
        static Microphone last;

        @Implementation
        @Override
        protected void start() {
            last = this;
            // Throws before super.start(), so a failed start never puts the shadow in the
            // recording state.
            if (busy) throw new IllegalStateException("start failed");
            super.start();
        }
    }

    private boolean showsStart(View record) {
        // Tells which background the button shows by comparing drawable constant states; the start
        // drawable means the app is not recording.
        return record.getBackground().getConstantState()
                == activity.getResources().getDrawable(R.drawable.record_start_button).getConstantState();
    }

    @Test
    @Config(shadows = Microphone.class)
    public void theRecorderRunsOnlyWhileTheButtonShowsStop() {
        choose("Cancel");
        View record = activity.findViewById(R.id.btn_record);
        Microphone.busy = true;
        // The failed start leaves the button showing start and the timer hidden, as if the tap had
        // not happened.
        StartScreen.tap(record);
        Microphone.busy = false;
        assertTrue(showsStart(record));
        assertEquals(View.INVISIBLE, timer.getVisibility());

        StartScreen.tap(record);
        assertFalse(showsStart(record));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());
        // leaving the app ends the recording; back in it, a tap records anew
        controller.pause();
        // Pausing the activity releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
        controller.resume();
        // After resume the button shows start again, and the next tap starts a new recording.
        assertTrue(showsStart(record));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        StartScreen.tap(record);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Microphone.last.getState());
    }

    private static Context screenOf(Context context) {
        while (!(context instanceof MainActivity)) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    @Test
    public void afterARotationTheScreenIsBuiltOnTheNewActivity() throws Exception {
        choose("Cancel");
        // Recreation stands for a rotation. The field is reassigned, so choose() and the view
        // lookups work on the new instance.
        controller.recreate();
        activity = controller.get();
        View record = activity.findViewById(R.id.btn_record);
        StartScreen.tap(record);
        Files.write(new File(Environment.getExternalStorageDirectory(), "record.m4a").toPath(), voice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        StartScreen.tap(record);
        // The stop dialog must be built on the new activity, not on the destroyed one.
        assertSame(activity, screenOf(ShadowAlertDialog.getLatestAlertDialog().getContext()));
        choose("Send");
        waitFor(() -> activity.getString(R.string.successfully_uploaded).equals(ShadowToast.getTextOfLatestToast()));
    }
}
