package com.apps.bsideme.posts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Signs in as the stand-in's fan, opens the main screen as SplashActivity does, and reads what lists show. */
abstract class PostsTestCase extends BackendTestCase {

    /**
     * Set by openFeed; null until then.
     */
    protected MainActivity activity;

    /** The start screen, then the feed from its news area, once the first page is in. */
    protected ListView openFeed() throws Exception {
        activity = startMainActivity().get();
        // The news area on the start screen opens the feed.
        activity.findViewById(R.id.rl_aktuelles).performClick();
        waitFor(() -> activity.findViewById(R.id.lv_posts) != null);
        ListView feed = activity.findViewById(R.id.lv_posts);
        // The first page holds ten posts; tests count from there.
        waitFor(() -> feed.getAdapter().getCount() == 10);
        return feed;
    }

    /** Lays out a list at phone size so it makes its rows and reports scrolling. */
    static void layout(View view) {
        // A list that has never been measured and laid out has no child rows, and no scrolling is
        // reported; 480 by 800 is exact.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The text of every TextView under the view, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** The row the list's adapter makes for the position, bound to its item. */
    static View row(ListView list, int position) {
        // Passing no view to reuse makes the adapter build a fresh row, detached from the list.
        return list.getAdapter().getView(position, null, list);
    }

    static String postId(ListView list, int position) {
        return ((Post) list.getAdapter().getItem(position)).id;
    }

    /** A finger tap: down and up on the view, as the user touches it. */
    static void tap(View view) {
        touch(view, 1, 1);
        waitFor(() -> true);
    }
}
