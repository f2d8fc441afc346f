/*
 * Static helpers for screen sizes, dp conversion, time stamps, video thumbnails and the MD5 hash
 * that goes with an upload.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.apps.bsideme.clientmodule.model.AttachedFile;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommonHelper {

    public static int getWidthPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in pixels of the display as its metrics report it now, which changes with
        // orientation.
        return metrics.widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds, so 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** A time stamp in seconds as a date and time, such as 05.03.2015 14:20. */
    public static String getDateAndTimeFromTimeStamp(long seconds) {
        // Seconds are turned into milliseconds for Date, and the text uses the device's default
        // locale and time zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }

    public static long getTimestampSeconds() {
        // Whole seconds; integer division drops the fraction.
        return System.currentTimeMillis() / 1000;
    }

    public static Bitmap getVideoThumbnailFromFilePath(String filePath) {
        return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * The MD5 hex of the app id, the device address, the upload's size, the names of its files and
     * the secret, which the server checks against what it receives.
     */
    public static String createHashString(String appId, String macAddress, long fileSize,
                                          List<AttachedFile> files, String secret) {
        // For app id "a", address "m", size 10, files x/1.jpg and y/2.mp4 and secret "s", the
        // hashed text is "am101.jpg2.mp4s". Only the file names count, in list order.
        StringBuilder text = new StringBuilder().append(appId).append(macAddress).append(fileSize);
        for (AttachedFile file : files) {
            text.append(new File(file.filePath).getName());
        }
        text.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
            return MCrypt.bytesToHex(digest);
        } catch (Exception e) {
            // Returns null when hashing fails, so callers get no hash rather than an exception.
            return null;
        }
    }
}
