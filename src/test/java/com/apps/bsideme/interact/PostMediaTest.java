/*
 * Tests the post screen of MainActivity: attaching a photo or video through the chooser, sending
 * text, and what the backend stub records. Setup installs the fake media store, starts the
 * activity and opens interact, then upload. pick() answers the chooser as if the user chose a uri.
 * send() types the message and taps send. waitForDialog() polls for the success or failure dialog.
 * Video limits come from durations set through ShadowMediaPlayer and from file sizes.
 */
package com.apps.bsideme.interact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.media.StartScreen;
import com.apps.bsideme.stub.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.io.IOException;
import java.util.Map;

public class PostMediaTest extends BackendTestCase {

    private MainActivity activity;

    @Before
    public void openUpload() throws Exception {
        // The store is installed before the activity starts, so uris added later by the tests
        // resolve through it.
        MediaStoreProvider.install();
        activity = startMainActivity().get();
        StartScreen.tap(activity.findViewById(R.id.btn_interact_main));
        StartScreen.tap(activity.findViewById(R.id.btn_upload));
    }

    /** Taps the picture area and picks that media item in the chooser. */
    private void pick(Uri media, String type) {
        StartScreen.tap(activity.findViewById(R.id.iv_photo));
        // Tapping the picture area starts a chooser for a result. The test replies with the picked
        // uri and type as that result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setDataAndType(media, type));
        StartScreen.settle();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.et_message)).setText(text);
        assertTrue(activity.findViewById(R.id.bt_send).isEnabled());
        StartScreen.tap(activity.findViewById(R.id.bt_send));
    }

    private void waitForDialog(int message) {
        // Polls until the latest dialog exists, is showing, and has the expected message; the null
        // check covers the time before any dialog has appeared.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void aPickedPhotoWithATextReachesTheServer() throws Exception {
        int before = server.moderated().size();
        pick(MediaStoreProvider.add(false, "ring.png", 2048), "image/png");
        send("Me in the GGG shirt");
        waitForDialog(R.string.post_successful_dialog_text);
        // The stub's list grew by one, so the new post sits at the old size.
        Map<String, Object> post = server.moderated().get(before);
        assertEquals("Me in the GGG shirt", post.get("text"));
        assertEquals("gennadygolovkin", post.get("celebrity_id"));
        BackendStub.Upload upload = server.uploads().get(0);
        // The photo goes up as the field "pictures[0]" with all 2048 bytes.
        assertEquals("pictures[0]", upload.field);
        assertEquals(2048, upload.bytes.length);

        // Confirming the dialog leaves the form: the send button is gone and the upload button is
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartScreen.settle();
        assertNull(activity.findViewById(R.id.bt_send));
        assertNotNull(activity.findViewById(R.id.btn_upload));
    }

    /** A video the player cannot open has no length to refuse, so it is attached. */
    @Test
    public void aVideoThePlayerCannotOpenIsAttached() throws Exception {
        Uri unreadable = MediaStoreProvider.add(true, "unreadable.mp4", 1024);
        // The player throws IOException for this source, so the video's length cannot be read.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, unreadable), new IOException("unreadable"));
        pick(unreadable, "video/mp4");
        assertTrue(activity.findViewById(R.id.bt_send).isEnabled());
    }

    @Test
    public void aVideoOverTheLimitsIsRefused() throws Exception {
        Uri tooLong = MediaStoreProvider.add(true, "long.mp4", 1024);
        // 50001 × 1024 = 51,201,024 bytes. With a duration of 60000 ms this video is refused only
        // for size, while the 1024-byte long.mp4 is refused for its 60001 ms.
        Uri tooBig = MediaStoreProvider.add(true, "big.mp4", 50001L * 1024);
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new MediaInfo(source.equals(DataSource.toDataSource(activity, tooLong)) ? 60001 : 60000, 0));
        pick(tooLong, "video/mp4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.video_too_long_header), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pick(tooBig, "video/mp4");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.video_too_big_header), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With both videos refused and no text yet, send stays disabled.
        assertFalse(activity.findViewById(R.id.bt_send).isEnabled());

        // the text still goes out, without the refused video
        send("Sorry, the video was too long");
        waitForDialog(R.string.post_successful_dialog_text);
        // The text is posted but no file is uploaded.
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void aRefusedVideoKeepsThePhotoPickedBefore() throws Exception {
        Uri tooLong = MediaStoreProvider.add(true, "long.mp4", 1024);
        // Every video reports 60001 ms, so any video picked is refused for length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60001, 0));
        pick(MediaStoreProvider.add(false, "ring.png", 2048), "image/png");
        pick(tooLong, "video/mp4");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        send("The photo, not the video");
        waitForDialog(R.string.post_successful_dialog_text);
        // The only upload is the earlier photo's 2048 bytes.
        assertEquals(2048, server.uploads().get(0).bytes.length);
    }

    @Test
    public void anExpiredSessionSaysThePostFailed() throws Exception {
        // With every session expired, a text-only post shows the post_failed toast and the form
        // stays on screen.
        server.expireAllSessions();
        send("Me in the GGG shirt");
        waitFor(() -> activity.getString(R.string.post_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(activity.findViewById(R.id.bt_send));
    }

    @Test
    public void aPhotoPickedAsAFileIsSent() throws Exception {
        File file = new File(activity.getFilesDir(), "shirt.png");
        Files.write(file.toPath(), new byte[512]);
        pick(Uri.fromFile(file), "image/png");
        send("The shirt");
        waitForDialog(R.string.post_successful_dialog_text);
        assertEquals(512, server.uploads().get(0).bytes.length);
    }

    /** A video library that picks videos, and a camera. */
    private void installApps() throws Exception {
        ComponentName gallery = new ComponentName("com.example.videos", "com.example.videos.Pick");
        IntentFilter picks = new IntentFilter();
        picks.addAction(Intent.ACTION_PICK);
        picks.addAction(Intent.ACTION_GET_CONTENT);
        picks.addCategory(Intent.CATEGORY_DEFAULT);
        picks.addDataType("video/*");
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, picks);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, captures);
    }

    @Test
    public void theVideoLibraryIsOfferedAndACameraPhotoWithoutDataIsSent() throws Exception {
        installApps();
        // Calls the gallery option's click handler directly with item 0. The intent it starts
        // targets the images content uri and must resolve to an installed activity.
        activity.openGallery().onClick(null, 0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertFalse(activity.getPackageManager().queryIntentActivities(pick, 0).isEmpty());

        StartScreen.tap(activity.findViewById(R.id.iv_photo));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser's main intent is the content request. Its first initial intent is the camera
        // capture, which carries an output uri.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(activity.getPackageManager().queryIntentActivities(content, 0).isEmpty());
        // the camera writes the photo to the file it was given and returns no uri
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes 1024 bytes to the output file, as a camera would, then returns an empty result
        // intent.
        Files.write(new File(output.getPath()).toPath(), new byte[1024]);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        StartScreen.settle();
        send("From the camera");
        waitForDialog(R.string.post_successful_dialog_text);
        // The upload is the 1024 bytes written to the camera's output file.
        assertEquals(1024, server.uploads().get(0).bytes.length);
    }
}
