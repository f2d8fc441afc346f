/*
 * Lets the user pick photos or videos from the device's media storage, or record a new one with
 * the camera, and returns the chosen file paths to the caller. The intent action chooses single or
 * multiple pick, and the INTENT_MEDIA_TYPE extra (1 for photos, any other value for videos)
 * chooses the MediaStore table that fills the grid and the kind of capture. Grid position 0 is
 * handled as a camera cell: it starts a capture into a timestamped file whose Uri is kept in
 * newFileUri and saved with the instance state until the result comes back. Each confirmed pick or
 * finished capture returns an "all_path" string array and the media type with RESULT_OK, then
 * finishes.
 */
package com.apps.bsideme.clientmodule.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.adapters.NewFilesAdapter;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class GalleryActivity extends Activity {

    private NewFilesAdapter adapter;
    private GridView gridGallery;
    private Handler handler;
    private Button btnOk;
    private Button btnCancel;
    private String action;
    private TextView tvGalleryTitle;
    /**
     * 1 selects photos and any other value selects videos; it defaults to 1 when the launching
     * intent has no INTENT_MEDIA_TYPE extra.
     */
    private int mediaType;
    /**
     * Target of the capture in progress, set just before the camera is started and read back in
     * onActivityResult.
     */
    private Uri newFileUri;

    /**
     * Request codes let onActivityResult tell a photo capture from a video capture.
     */
    private int IMAGE_CAPTURE_REQUEST_CODE = 998;
    private int VIDEO_CAPTURE_REQUEST_CODE = 997;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ModuleResourceBugFix.getResourceId(this, "activity_gallery", "layout"));
        action = getIntent().getAction();
        // init compares the action with equalsIgnoreCase, so a missing action ends the activity
        // here, before init runs and with no result set.
        if (action == null) {
            finish();
            return;
        }
        mediaType = getIntent().getIntExtra("INTENT_MEDIA_TYPE", 1);
        // Restores the capture target after the activity is recreated, so a camera result that
        // arrives in the new instance can still be turned into a path.
        if (savedInstanceState != null) {
            newFileUri = savedInstanceState.getParcelable("newFileUri");
        }
        tvGalleryTitle = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this, "tv_gallery_title", "id"));
        if (mediaType == 1) {
            tvGalleryTitle.setText(getString(ModuleResourceBugFix.getResourceId(this, "photos", "string")));
        } else {
            tvGalleryTitle.setText(getString(ModuleResourceBugFix.getResourceId(this, "videos", "string")));
        }
        init();
    }

    private void init() {
        handler = new Handler();
        gridGallery = (GridView) findViewById(ModuleResourceBugFix.getResourceId(this, "gridGallery", "id"));
        gridGallery.setFastScrollEnabled(true);
        adapter = new NewFilesAdapter(getApplicationContext());

        // The two true flags pause ImageLoader.imageLoader while the grid is scrolled and while it
        // is flung, and loading resumes when scrolling stops.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.imageLoader, true, true);
        gridGallery.setOnScrollListener(listener);

        // An action other than these two leaves the grid with no item click listener and the
        // adapter in its default pick mode.
        if (action.equalsIgnoreCase("ACTION_MULTIPLE_PICK")) {
            gridGallery.setOnItemClickListener(mItemMulClickListener);
            adapter.setMultiplePick(true);
        } else if (action.equalsIgnoreCase("ACTION_PICK")) {
            gridGallery.setOnItemClickListener(mItemSingleClickListener);
            adapter.setMultiplePick(false);
        }
        gridGallery.setAdapter(adapter);

        btnOk = (Button) findViewById(ModuleResourceBugFix.getResourceId(this, "btn_photos_ok", "id"));
        btnCancel = (Button) findViewById(ModuleResourceBugFix.getResourceId(this, "btn_photos_cancel", "id"));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnOk.setOnClickListener(mOkClickListener);
        // The background thread only prepares a looper and posts to the handler made on the main
        // thread, so both queries and adapter.addAll still run on the UI thread; the extra
        // thread's loop is quit before it starts, so the thread ends.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mediaType == 1) {
                            adapter.addAll(getGalleryPhotos());
                        } else {
                            adapter.addAll(getGalleryVideos());
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            };
        }.start();
    }

    /**
     * Collects filePath from each item in the order adapter.getSelected returns them; with nothing
     * selected, an empty array is still returned with RESULT_OK.
     */
    View.OnClickListener mOkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ArrayList<AttachedFile> selected = adapter.getSelected();
            String[] allPath = new String[selected.size()];
            for (int i = 0; i < allPath.length; i++) {
                allPath[i] = selected.get(i).filePath;
            }
            Intent data = new Intent().putExtra("all_path", allPath).putExtra(
                    "INTENT_MEDIA_TYPE", mediaType);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            // The first cell opens the camera
            if (position == 0) {
                // The camera cell records a photo or a video as in single pick. The target Uri is
                // kept in a field because the camera result intent is not read; onActivityResult
                // rebuilds the returned path from this field.
                mItemSingleClickListener.onItemClick(l, v, position, id);
            } else {
                adapter.changeSelection(v, position);
            }
        }
    };

    AdapterView.OnItemClickListener mItemSingleClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id) {
            if (position == 0) {
                if (mediaType == 1) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    newFileUri = getOutputMediaFileUri(1);
                    // getOutputMediaFileUri gives null when the storage folder cannot be created;
                    // the click then does nothing and the camera is not opened.
                    if (newFileUri == null) return;
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, newFileUri);
                    startActivityForResult(intent, IMAGE_CAPTURE_REQUEST_CODE);

                } else {    
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    newFileUri = getOutputMediaFileUri(2);
                    if (newFileUri == null) return;
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, newFileUri);
                    startActivityForResult(intent, VIDEO_CAPTURE_REQUEST_CODE);
                }
            } else {
                // Any other position finishes at once with a one-element path array, so single
                // pick never shows a selection state.
                AttachedFile item = adapter.getItem(position);
                String[] allPath = { item.filePath };
                Intent data = new Intent().putExtra("all_path", allPath).putExtra(
                        "INTENT_MEDIA_TYPE", mediaType);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };
    
    /**
     * The camera's returned intent is not read; the path comes from newFileUri, and the file is
     * also passed to galleryAddFile. A cancelled or failed capture leaves the activity open on the
     * grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            String[] allPath = { newFileUri.getPath() };
            Intent intent = new Intent().putExtra("all_path", allPath).putExtra(
                    "INTENT_MEDIA_TYPE", mediaType);
            setResult(RESULT_OK, intent);
            galleryAddFile(newFileUri.getPath());
            finish();
        }
        if (requestCode == VIDEO_CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            String[] allPath = { newFileUri.getPath() };
            Intent intent = new Intent().putExtra("all_path", allPath).putExtra(
                    "INTENT_MEDIA_TYPE", mediaType);
            setResult(RESULT_OK, intent);
            galleryAddFile(newFileUri.getPath());
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera's target survives the process being killed while the camera app is in front.
        outState.putParcelable("newFileUri", newFileUri);
    }
 
    /**
     * Queries the DATA and _ID columns sorted by ascending _ID, then reverses the list so the
     * highest _ID comes first; for example, rows with ids 3, 7 and 9 end up as 9, 7, 3. If an
     * exception is thrown, the items read so far are still reversed and returned.
     */
    private ArrayList<AttachedFile> getGalleryPhotos() {    
        ArrayList<AttachedFile> galleryList = new ArrayList<AttachedFile>();
        try {
            final String[] columns = { MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID };
            final String orderBy = MediaStore.Images.Media._ID;
            Cursor imagecursor = managedQuery(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
                    null, orderBy);
            // A null or empty cursor yields an empty list.
            if (imagecursor != null && imagecursor.getCount() > 0) {
                while (imagecursor.moveToNext()) {
                    AttachedFile item = new AttachedFile();
                    int dataColumnIndex = imagecursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    item.filePath = imagecursor.getString(dataColumnIndex);
                    galleryList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.reverse(galleryList);
        return galleryList;
    }

    /**
     * Builds the list the same way as getGalleryPhotos, but also decodes a micro thumbnail for
     * every row as it goes and marks each item with mediaType 2.
     */
    private ArrayList<AttachedFile> getGalleryVideos() {    
        // Decoding options used for every thumbnail: 32-bit ARGB_8888 pixels with dithering turned
        // off.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ArrayList<AttachedFile> galleryList = new ArrayList<AttachedFile>();
        try {
            final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
            final String orderBy = MediaStore.Video.Media._ID;
            Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    AttachedFile item = new AttachedFile();
                    // The row's _ID is the key getThumbnail needs to find that video's thumbnail.
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                    // The kind constant is taken from Images.Thumbnails and passed to the video
                    // thumbnail lookup together with the options above.
                    Bitmap bitmapThumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
                    
                    int dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    item.filePath = cursor.getString(dataColumnIndex);
                    item.videoThumbnail = bitmapThumb;
                    item.mediaType = 2;
                    
                    galleryList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.reverse(galleryList);
        return galleryList;

    }

    /**
     * Returns a path only; no file is created here. Type 1 uses a fixed subfolder of the public
     * Pictures directory and any other type uses one in Movies. The name is IMG_ or VID_ plus the
     * local time in yyyyMMdd_HHmmss form, so two captures in the same second get the same name.
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = null;
        if (type == 1) {
            mediaStorageDir = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Bsideme");
        } else {
            mediaStorageDir = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    "Bsideme");
        }
 
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A failed mkdirs returns null, and getOutputMediaFileUri passes that on as a null
            // Uri.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Bsideme", "failed to create directory");
                return null;
            }
        }
 
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;

        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                    + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
                    + timeStamp + ".mp4");
        } else {
            // A type other than 1 or 2 gets no file, although the Movies folder may already have
            // been created above.
            return null;
        }

        return mediaFile;
    }

	/** Create a file Uri for saving an image or video; null if getOutputMediaFile gives no file */
	public static Uri getOutputMediaFileUri(int type) {
	    File file = getOutputMediaFile(type);
	    return file == null ? null : Uri.fromFile(file);
	}

    /**
     * Sends the MEDIA_SCANNER_SCAN_FILE broadcast with a file Uri so that the media scanner
     * indexes the new capture.
     */
    private void galleryAddFile(String path) {
        Intent mediaScanIntent = new Intent(
                "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

}
