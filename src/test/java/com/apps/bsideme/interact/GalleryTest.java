/*
 * Tests GalleryActivity over the fake media store. open() builds the screen for an action with
 * media type 1 and waits until the grid shows more than its first cell. Position 0 is the camera
 * cell, and the stored photos follow it newest first. With ACTION_MULTIPLE_PICK, taps toggle a
 * selection and the OK button returns it. With ACTION_PICK, one tap returns that photo. The result
 * carries the paths under "all_path". Other tests check that no gallery thread outlives the
 * screen, and that a camera photo survives the screen being rebuilt from saved state.
 */
package com.apps.bsideme.interact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.activity.GalleryActivity;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.media.StartScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GalleryTest extends BackendTestCase {

    private ActivityController<GalleryActivity> controller;

    private GalleryActivity open(String action) {
        Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("INTENT_MEDIA_TYPE", 1);
        controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
        GalleryActivity gallery = controller.get();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        // More than one item is needed, because item 0 is always the camera cell.
        waitFor(() -> grid.getAdapter().getCount() > 1 && grid.getChildCount() > 1);
        StartScreen.settle();
        return gallery;
    }

    private static void tapCell(GridView grid, int position) {
        // Clicks the cell's child view, passing the position as both the position and the id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void theGalleryListsThePhotosAndReturnsTheChosenPaths() throws Exception {
        MediaStoreProvider.install();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) MediaStoreProvider.add(false, name, 100);

        GalleryActivity gallery = open("ACTION_MULTIPLE_PICK");
        assertEquals("Photos", ((TextView) gallery.findViewById(R.id.tv_gallery_title)).getText().toString());
        GridView grid = gallery.findViewById(R.id.gridGallery);
        List<String> listed = new ArrayList<>();
        // Starts at 1 to skip the camera cell.
        for (int i = 1; i < grid.getAdapter().getCount(); i++) listed.add(((AttachedFile) grid.getAdapter().getItem(i)).filePath);
        // newest first, after the camera cell
        assertEquals(3, listed.size());
        assertTrue(listed.get(0).endsWith("c.png") && listed.get(2).endsWith("a.png"));
        // Selects c.png (1) and a.png (3), then taps b.png (2) twice, which selects and then
        // deselects it. The result should hold only a and c.
        tapCell(grid, 1);
        tapCell(grid, 3);
        tapCell(grid, 2);
        tapCell(grid, 2);
        assertTrue(grid.getChildAt(3).findViewById(R.id.imgQueueMultiSelected).isSelected());
        StartScreen.tap(gallery.findViewById(R.id.btn_photos_ok));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        Intent result = shadowOf(gallery).getResultIntent();
        // Both sides are sorted, so the check does not depend on the order the screen returns. "a"
        // sorts before "c", giving listed(2) then listed(0).
        assertArrayEquals(new String[] {listed.get(2), listed.get(0)}, sorted(result.getStringArrayExtra("all_path")));
        assertEquals(1, result.getIntExtra("INTENT_MEDIA_TYPE", 0));

        gallery = open("ACTION_PICK");
        // With ACTION_PICK one tap finishes the screen; position 2 is b.png, which is listed(1).
        tapCell(gallery.findViewById(R.id.gridGallery), 2);
        assertTrue(gallery.isFinishing());
        assertArrayEquals(new String[] {listed.get(1)}, shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path"));
    }

    @Test
    public void openingTheGalleryLeavesNoThreadRunning() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.add(false, "a.png", 100);
        open("ACTION_PICK");
        open("ACTION_PICK");
        // Opens the screen twice, then waits until no thread whose class is nested in
        // GalleryActivity is still alive.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == GalleryActivity.class));
    }

    @Test
    public void theCameraCellWantsAFolderAndItsPhotoOutlivesTheScreen() throws Exception {
        MediaStoreProvider.install();
        MediaStoreProvider.add(false, "a.png", 100);
        GalleryActivity gallery = open("ACTION_PICK");
        // The app's pictures folder cannot be made: its name is taken by a link to nowhere.
        Path folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Bsideme").toPath();
        // A symbolic link into /dev/null cannot be a folder, so creating the pictures folder fails
        // and the camera is not started.
        Files.createSymbolicLink(folder, Paths.get("/dev/null/Bsideme"));
        tapCell(gallery.findViewById(R.id.gridGallery), 0);
        assertNull(shadowOf(gallery).getNextStartedActivity());
        // Removing the link lets the second tap create the folder and start the camera.
        Files.delete(folder);

        tapCell(gallery.findViewById(R.id.gridGallery), 0);
        IntentForResult camera = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The process is killed while the camera app is in front; the screen comes back from its saved state.
        Bundle saved = new Bundle();
        // Pause, stop and save as when the process is killed. The new screen is built from the
        // saved bundle and receives the camera result, so the output path must survive in the
        // saved state.
        controller.pause().stop().saveInstanceState(saved);
        GalleryActivity again = Robolectric.buildActivity(GalleryActivity.class, gallery.getIntent()).setup(saved).get();
        shadowOf(again).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        assertTrue(again.isFinishing());
        assertArrayEquals(new String[] {target.getPath()}, shadowOf(again).getResultIntent().getStringArrayExtra("all_path"));
    }

    private static String[] sorted(String[] paths) {
        // Sorts in place and returns the same array.
        java.util.Arrays.sort(paths);
        return paths;
    }
}
