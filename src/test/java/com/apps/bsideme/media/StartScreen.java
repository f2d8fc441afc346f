package com.apps.bsideme.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.time.Duration;

/** The start screen of a signed-in fan, opened as SplashActivity opens it. */
public final class StartScreen {

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private StartScreen() {
    }

    /** Taps a view and lets the screen settle for a moment. */
    public static void tap(View view) {
        view.performClick();
        settle();
    }

    /** Runs the main looper a little past now, as frames and short delays pass. */
    public static void settle() {
        // 100 ms is enough for queued posts and short delays, but not for longer timed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The screen's fragment of that type, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first match in the fragment manager's order.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }
}
