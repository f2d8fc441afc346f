/*
 * Stands in for the device media store as a ContentProvider registered under the MediaStore
 * authority. Photos and videos are kept in two static lists of real files. A uri whose path
 * contains "/video/" refers to videos, and ids are 1-based positions in the list. install() must
 * run before add(), since it empties both lists, makes the folder and registers the provider.
 * query, openFile and getType then answer from the lists.
 */
package com.apps.bsideme.interact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The device's media store: photos and videos, each a file, under content://media/external/. */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Static so that the test's calls to add() and the provider instance Robolectric creates share
     * the same lists.
     */
    private static final List<File> photos = new ArrayList<>(), videos = new ArrayList<>();
    private static File folder;

    /** Registers the store, empty, with files in a fresh folder. */
    public static void install() throws IOException {
        photos.clear();
        videos.clear();
        // Each install uses a new temporary folder, so file names from earlier tests cannot clash.
        folder = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Adds a photo or video file of that many bytes; returns its content uri. */
    public static Uri add(boolean video, String name, long bytes) throws IOException {
        File file = new File(folder, name);
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(file, "rw")) {
            // setLength sets the size and the name's bytes are written at the start. "ring.png"
            // with 2048 gives 8 name bytes followed by zeros. A name longer than the size grows
            // the file to fit.
            f.setLength(bytes);
            f.write(name.getBytes());
        }
        (video ? videos : photos).add(file);
        Uri base = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The id is the list size after adding, so the third photo is the images uri with "/3"
        // appended.
        return Uri.withAppendedPath(base, String.valueOf((video ? videos : photos).size()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File file(Uri uri) {
        List<File> files = uri.getPath().contains("/video/") ? videos : photos;
        // The last path segment must be a number from 1 to the list size; anything else throws.
        return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<File> files = uri.getPath().contains("/video/") ? videos : photos;
        // A uri ending in a number selects that single row; the base table uri lists every row.
        boolean one = uri.getLastPathSegment().matches("\\d+");
        MatrixCursor cursor = new MatrixCursor(projection);
        // Rows come out in ascending id order; selection, arguments and sort order are ignored.
        for (int id = 1; id <= files.size(); id++) {
            if (one && id != Integer.parseInt(uri.getLastPathSegment())) continue;
            Object[] row = new Object[projection.length];
            // Only the "_id" column gets the id. Any other requested column gets the file path,
            // for example {"_id", "_data"} gives {2, path of b.png}.
            for (int c = 0; c < row.length; c++) row[c] = projection[c].equals("_id") ? id : files.get(id - 1).getPath();
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opens the file read-only whatever mode is requested.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().contains("/video/") ? "video/mp4" : "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts return null and deletes and updates report zero rows, so the store changes only
        // through add().
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
