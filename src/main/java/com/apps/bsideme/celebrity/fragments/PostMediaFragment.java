/*
 * Lets the user attach one photo or video with a short description and upload it. Tapping the
 * preview opens a chooser that offers a gallery picker plus one entry per camera app, and each
 * camera entry writes to a freshly made output URI. onActivityResult turns the result into the
 * single attachment held in item, shows a preview and enables sending; videos must pass duration
 * and size checks first. Send builds request parameters from the app id, the trimmed description
 * and the attachment, if any, and calls Server.uploadCostume. choosePhotoOrVideo and
 * onActivityResult share item, fileUri and the two output URIs.
 */
package com.apps.bsideme.celebrity.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.activity.GalleryActivity;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.DeviceHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.helpers.VideoHelper;
import com.apps.bsideme.clientmodule.model.AttachedFile;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PostMediaFragment extends TagFragment{

	private CelebrityActivity activity;
	/**
	 * Passed to startActivityFromFragment and compared in onActivityResult, where it must be
	 * qualified because a parameter of the same name shadows it.
	 */
	public static int requestCode = 56799;

	private ImageView photo;
	private Button send;
	private EditText etDescription;
	
	/**
	 * URI of the current attachment, set by setIntent or by the camera-file branches, and cleared
	 * in onDestroy.
	 */
	private Uri fileUri = null;
	/**
	 * Holds at most one attachment; null means nothing is attached, so whether send is enabled
	 * then depends only on the description text.
	 */
	private AttachedFile item = null;
	/**
	 * Both output URIs are replaced on every chooser launch and are only checked when the returned
	 * result carries no usable path.
	 */
	private Uri outputImageFileUri;
	private Uri outputVideoFileUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		activity = (CelebrityActivity) getActivity();

		View rootView = inflater.inflate(R.layout.fragment_upload_media, container, false);

		// Put in at index 0 so the shared header sits above the rest of the layout.
		HeaderWidget contextHeaderView = (HeaderWidget) activity.getHeaderView(getViewTag());

		if (contextHeaderView != null) {
			LinearLayout rootLayout = (LinearLayout) rootView.findViewById(ModuleResourceBugFix
					.getResourceId(activity, "ll_post_media", "id"));
			rootLayout.addView(contextHeaderView, 0);
		}

		photo = (ImageView) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "iv_photo", "id"));
		if (photo != null) {
			// Sets up ImageLoader before any picked image preview is shown with displayImage.
			ImageLoader.init(activity, null);
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					choosePhotoOrVideo();
				}
			});
		}

		etDescription = (EditText) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity,"et_message", "id"));
		if(etDescription != null){
			etDescription.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					// The check uses the untrimmed text. Clearing the text disables send only when
					// no file is attached, so an attachment alone keeps it enabled.
					if(!TextUtils.isEmpty(etDescription.getText().toString())){
						send.setEnabled(true);
					} else if (item == null){
						send.setEnabled(false);
					}
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});
		}

		send = (Button) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity, "bt_send", "id"));
		if(send != null) {
			send.setTypeface(activity.getTypeface());
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Holds zero or one file, so a text-only post sends an empty list.
					ArrayList<AttachedFile> list = new ArrayList<>();
					if(item != null){
						list.add(item);
					}
					Map<String, Object> map = RequestParametersHelper.setQueryParamsUploadCostume(activity
							.getAppId(), getStringFromEditText(), list);

					Server.uploadCostume(activity, AccountsHelper.getUSER(activity), map, true, new Server.CostumeUploaded() {
						@Override
						public void costumeUploaded(Boolean accept) {
							DeviceHelper.closeKeyboard(activity);
							// Only an explicit TRUE counts as success; both null and false show
							// the failure toast.
							if(accept != null && accept){
								CelebrityActivity.showDialog(activity, activity.getString(R.string.app_name), activity
										.getString(R.string.post_successful_dialog_text), true,
										PostMediaFragment.this.successPostListener(), null);
							} else {
								Toast.makeText(activity, activity.getString(R.string.post_failed), Toast.LENGTH_SHORT
								).show();
							}

						}
					});
				}
			});
		}

		return rootView;
	}

	/**
	 * Replaces the attachment with a new AttachedFile that has no filePath; the caller sets that.
	 * The type is 1 when the MIME type or the URI text contains "image", otherwise 2. For example,
	 * a URI ending in images/media/42 with no type gives 1, while type video/mp4 on a non-image
	 * URI gives 2.
	 */
	public void setIntent(Intent data) {
		this.item = new AttachedFile();
		fileUri = data.getData();
		String type = data.getType();
		if((type != null && type.toLowerCase().contains("image")) || fileUri.toString().toLowerCase().contains("image")) {
			item.mediaType = 1;
		} else {
			item.mediaType = 2;
		}
	}


	/**
	 * Returns "" when the view or its text is missing, and otherwise the trimmed text.
	 */
	private String getStringFromEditText(){
		String str = "";
		if(etDescription != null && etDescription.getText() != null){
			str = etDescription.getText().toString().trim();
		}
		return str;
	}

	private Bitmap getVideoThumbnailFromFilePath(String filePath) {
		// ThumbnailUtils returns null when no frame can be extracted, so the preview may then be
		// cleared.
		Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
		return bmThumbnail;
	}

	/**
	 * After the success dialog is acknowledged, the fragment is left through the activity's back
	 * handling.
	 */
	private DialogInterface.OnClickListener successPostListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				activity.onBackPressed();
			}};
	}
	/**
	 * Only the preview view and fileUri are cleared; item and the output URIs stay set.
	 */
	public void onDestroy() {
		super.onDestroy();
		photo = null;
		fileUri = null;
	}

	/**
	 * Output URIs are requested with 1 for the image capture target and 2 for the video capture
	 * target.
	 */
	private void choosePhotoOrVideo() {

		outputImageFileUri = GalleryActivity.getOutputMediaFileUri(1);
		outputVideoFileUri = GalleryActivity.getOutputMediaFileUri(2);

		final PackageManager packageManager = activity.getPackageManager();
		List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listImageCam = packageManager.queryIntentActivities(captureImageIntent, 0);

		// One explicit intent per resolved camera activity, so each camera app appears as its own
		// chooser entry and knows where to write its file.
		for (ResolveInfo res : listImageCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureImageIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputImageFileUri);
			cameraIntents.add(intent);
		}

		final Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		List<ResolveInfo> listVideoCam = packageManager.queryIntentActivities(captureVideoIntent, 0);
		for (ResolveInfo res : listVideoCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureVideoIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputVideoFileUri);
			cameraIntents.add(intent);
		}

		// The action is switched to GET_CONTENT after construction. The wildcard type together
		// with EXTRA_MIME_TYPES limits the picker to images and videos.
		final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		galleryIntent.setType("*/*");
		galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// The gallery intent is the chooser's main target, and the camera intents are added as
		// extra initial entries.
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

		// Started through the fragment so the result comes back to this fragment's
		// onActivityResult with the same request code.
		activity.startActivityFromFragment(this, chooserIntent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIn) {
		super.onActivityResult(requestCode, resultCode, dataIn);
		MimeTypeMap mime = MimeTypeMap.getSingleton();

		// Other request codes and non-OK results, such as a cancelled chooser, leave the current
		// attachment untouched.
		if (requestCode == PostMediaFragment.requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// path is "" for null data and can be null from extractPath; isEmpty treats both
				// as no path.
				String path = dataIn == null ? "" : extractPath(dataIn.getData());
				if(!TextUtils.isEmpty(path)) {
					// A picked or returned URI with a file path wins; the saved camera files are
					// checked only when the result has none.
					AttachedFile previous = item;
					setIntent(dataIn);
					// Every other case, including a null photo view, takes the video path.
					if (photo != null && fileUri != null && item.mediaType == 1) {
						// For images, the preview loads from the URI, while filePath takes the
						// resolved file path used for upload.
						ImageLoader.displayImage(fileUri.toString(), photo, null);
						item.filePath = path;
						send.setEnabled(true);
					} else {
						// Duration is checked first, then size; if either fails, the video is not
						// attached, the earlier attachment stays and the preview and send state are
						// not updated.
						if(!VideoHelper.checkAllowedVideoDuration(activity, dataIn.getData())){
							item = previous;
							CelebrityActivity.showDialog(activity, getString(R.string.video_too_long_header),
									getString(R.string.video_too_long_body), true, null, null);
						} else if (!VideoHelper.checkAllowedVideoSize(path)){
							item = previous;
							CelebrityActivity.showDialog(activity, getString(R.string.video_too_big_header),
									getString(R.string.video_too_big_body), true, null, null);
						} else {
							photo.setImageBitmap(getVideoThumbnailFromFilePath(path));
							item.filePath = path;
							send.setEnabled(true);
						}
					}
				} else if(outputImageFileUri != null && outputImageFileUri.toString() != null &&
						new File(outputImageFileUri.getPath()).exists()){
					item = new AttachedFile();
					fileUri = outputImageFileUri;
					item.filePath = outputImageFileUri.getPath();
					item.mediaType = 1;
					ImageLoader.displayImage(outputImageFileUri.toString(), photo, null);
					send.setEnabled(true);
				} else if(outputVideoFileUri != null && outputVideoFileUri.toString() != null &&
						new File(outputVideoFileUri.getPath()).exists()){
					item = new AttachedFile();
					fileUri = outputVideoFileUri;
					item.filePath = outputVideoFileUri.getPath();
					item.mediaType = 2;
					photo.setImageBitmap(getVideoThumbnailFromFilePath(outputVideoFileUri.getPath()));
					send.setEnabled(true);
				}else {
					// Reached when the result has no path and neither capture file exists on disk.
					CelebrityActivity.showDialog(activity, "Adding failed", "Failed to add picture", true, null, null);
				}
			}
		}
	}

	/**
	 * Reads the file path from the MediaStore DATA column of the first row; null when the query
	 * gives no row or no such column. The cursor is closed even when reading throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			// A null cursor yields -1, so the following test returns null before moveToFirst is
			// called on it.
			int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index < 0 || !cursor.moveToFirst()) {
				return null;
			}
			return  cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Content URIs are resolved through MediaStore (null when it has no path), any other URI uses
	 * its path part; a null URI gives an empty string.
	 */
	private String extractPath(Uri uri){
		String path = "";
				if(uri != null) {
					if (uri.toString().contains("content://")) {
						path = getRealPathFromURI(activity, uri);
					} else {
						path = uri.getPath();
					}
				}
		return path;
	}
}
