package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class VideoHelper {

    //50 MB in kilobytes
    private static final int VIDEO_SIZE_KB = 50000;
    private static final int VIDEO_DURATION_MILLI = 60000;


    public static boolean checkAllowedVideoDuration(Context context, Uri uri) {
        boolean isAllowedDuration = true;
        String intentData = uri.toString().toLowerCase();
        // Only URIs whose string contains "video" or ".mp4" are probed. Every other URI counts as
        // allowed.
        if (intentData.contains("video") || intentData.contains(".mp4")) {
            MediaPlayer mp = MediaPlayer.create(context, uri);
            // MediaPlayer.create returns null when the URI cannot be opened; its duration is
            // unknown, so it counts as allowed like any URI that is not probed.
            if (mp == null) {
                return isAllowedDuration;
            }
            int duration = mp.getDuration();
            mp.release();
            // duration in milliseconds
            if (duration > VIDEO_DURATION_MILLI) {
                isAllowedDuration = false;
            }
        }
        return isAllowedDuration;
    }

    public static boolean checkAllowedVideoSize(String filePath) {
        boolean isAllowed = true;
        File file = new File(filePath);
        // Integer division rounds down. A file of 50000 KB plus 1023 bytes still passes.
        long lengthInKb = file.length() / 1024;
        if (lengthInKb > VIDEO_SIZE_KB) {
            isAllowed = false;
        }

        return isAllowed;
    }


}
