package com.apps.bsideme.clientmodule.helpers;

import android.os.Handler;
import android.os.Looper;

/**
 * One shared recording timer: the handler that ticks it and the time it started.
 */
public class TimerUtils {

    private static TimerUtils instance;

    /**
     * Bound to the main looper, so anything posted to it runs on the main thread whatever thread
     * posts it.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private long startTime;

    public static TimerUtils getInstance() {
        if (instance == null) {
            instance = new TimerUtils();
        }
        return instance;
    }

    public Handler getTimerHandler() {
        return timerHandler;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** The time since the start as minutes and seconds, such as 01:07. */
    public String getTimer() {
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        // Minutes are not folded into hours: 3725 seconds give 62:05.
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
