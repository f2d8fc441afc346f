/*
 * Shows a grid of videos collected from posts that the activity loads with the type "video".
 * Opening an item hands its URL to the activity's showVideo. Three lists are kept in step: posts,
 * videos (shared with the grid adapter) and videoUrls, which lines up index for index with the
 * grid. postContext is the paging cursor. Pull-to-refresh runs updateVideos, which either prepends
 * newer posts or replaces everything, and scrolling near the end runs loadMoreVideos, which
 * appends the next page. The scroll listener is detached while a request runs, so scrolling cannot
 * start a second page load. Posts and the cursor are saved to the Bundle as JSON together with the
 * first visible position.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.adapters.GridViewVideoAdapter;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.model.PostsWithContext;
import com.apps.bsideme.clientmodule.model.Video;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private BsidemeActivity context;
    private String tag;
    private GridView gridView;
    private GridViewVideoAdapter adapter;
    /**
     * Index i matches index i of videos and grid position i, since every insertion adds to both
     * lists at the same place.
     */
    private ArrayList<String> videoUrls = new ArrayList<String>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapter holds this same list, so every change must be followed by
     * adapter.notifyDataSetChanged.
     */
    public ArrayList<Video> videos = new ArrayList<Video>();
    private AbsListView.OnScrollListener onScrollListener;
    private ArrayList<Post> posts = new ArrayList<Post>();
    private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * The cursor is sent with loadMoreVideos; an empty value turns off the scroll trigger.
     */
    private String postContext;
    private HeaderWidget headerWidget;
    private static final String savePostWithContext = "savePostWithContext";
    private static final String saveCurrentPosition = "saveCurrentPosition";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (BsidemeActivity) getActivity();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(context, "fragment_videos", "layout"), null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context, "srl_videos", "id"));
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The header is looked up by the tag given to setViewTag, so that tag has to be set before
        // the view is created. The header is inserted at index 0, above the grid.
        HeaderWidget contextHeaderView = (HeaderWidget) context.getHeaderView(getViewTag());
        if (contextHeaderView != null) { // add header
            ((LinearLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context, "ll_fragment_video", "id"))).addView(contextHeaderView, 0);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context, "srl_videos", "id"));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        gridView = (GridView) view.findViewById(ModuleResourceBugFix.getResourceId(context, "grid_view_videos", "id"));

        adapter = new GridViewVideoAdapter(context, videos);

        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(adapter);



        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startVideoPlayFragment(position);
            }
        });


        onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Starts loading when 5 or fewer items remain below the visible ones. A list of 5
                // or fewer items never triggers paging, nor does an empty context (no next page).
                if (!TextUtils.isEmpty(postContext) && (totalItemCount > 5) &&
                        (totalItemCount - firstVisibleItem - visibleItemCount <= 5)) {
                    loadMoreVideos();
                }
            }
        };
        gridView.setOnScrollListener(onScrollListener);

        return view;
    }

    private void startVideoPlayFragment(int position) {
        Bundle bundle = new Bundle();
        // position indexes videoUrls directly, which relies on it being in step with the adapter's
        // videos list.
        bundle.putString("PREF_VIDEO", videoUrls.get(position));
        context.showVideo(bundle);
    }

    public void updateVideos() {
        // Detaching the listener stops scrolling during the refresh from starting a page load; the
        // callback reattaches it on both paths.
        gridView.setOnScrollListener(null);
        context.loadPosts("", "video", new Server.LoadPostsCompleted() {
            @Override
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                if (postsWithContext != null) {
                    // For example, if the cached newest id is B and the server returns D, C, B, A,
                    // then D and C are prepended and the rest is ignored. If no id matches, the
                    // loop ends and the code falls through to a full replace.
                    if (posts.size() > 0) { // если у нас уже были загружены данные,
                        // ищем среди пришедших постов наш самый новый пост и добавляем
                        // в начало только те посты, что пришли до него.

                        ArrayList<Post> postToAdd = new ArrayList<Post>();
                        for (int i = 0; i < postsWithContext.posts.size(); i++) {
                            if (postsWithContext.posts.get(i).id.equals(posts.get(0).id)) {
                                // postContext is left unchanged on this path because the older
                                // pages already loaded are still valid.
                                posts.addAll(0, postToAdd);
                                addVideos(0, postToAdd);
                                adapter.notifyDataSetChanged();
                                Log.d("posts", "updatePosts post count = " + posts.size() + "   postContext = " + postContext);
                                mSwipeRefreshLayout.setRefreshing (false);
                                gridView.setOnScrollListener(onScrollListener);
                                return;
                            }
                            postToAdd.add(postsWithContext.posts.get(i));
                        }
                    }

                    // в любом остальном случае, в данном методе удаляем старые данные:
                    posts.clear();
                    posts.addAll(postsWithContext.posts);
                    videos.clear();
                    videoUrls.clear();
                    addVideos(postsWithContext.posts);

                    // A full replace also takes the server's cursor, so paging starts again after
                    // the new data.
                    postContext = postsWithContext.postContext;
                    Log.d("posts", "updatePosts post count = " + posts.size() + "   postContext = " + postContext);
                    adapter.notifyDataSetChanged();
                }
                // A null result keeps the old data.
                mSwipeRefreshLayout.setRefreshing(false);
                gridView.setOnScrollListener(onScrollListener);


            }
        });
    }

    private void loadMoreVideos() {
        gridView.setOnScrollListener(null);
        context.loadPosts(postContext, "video", new Server.LoadPostsCompleted() {
            @Override
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                if (postsWithContext != null)
                {
                    // New posts and their videos are appended after the existing ones, which keeps
                    // grid indices in step.
                    posts.addAll(postsWithContext.posts);
                    addVideos(postsWithContext.posts);

                    adapter.notifyDataSetChanged();

                    // An empty cursor with posts present leaves the scroll listener detached, so
                    // paging stops. postContext then holds the last post's created value.
                    if (TextUtils.isEmpty(postsWithContext.postContext) && posts.size() > 0) {
                        gridView.setOnScrollListener(null);
                        postContext = "" + posts.get(posts.size() - 1).created;
                    } else {
                        postContext = postsWithContext.postContext;
                        // When the result is null neither branch runs and the listener stays
                        // detached until updateVideos reattaches it.
                        gridView.setOnScrollListener(onScrollListener);
                    }
                }
            }
        });
    }

    /**
     * Posts without videos add nothing, and a post with several videos adds them all, in order.
     */
    private void addVideos(ArrayList<Post> postToAdd) {
        for (Post post : postToAdd) {
            if (post.videos != null)
                for (Video video : post.videos) {
                    videos.add(video);
                    videoUrls.add(video.getUri());
                }
        }
    }

    /**
     * The insert index in videos stays fixed, so each video goes in ahead of the ones already
     * inserted; only videoUrls advances the index.
     */
    private void addVideos(int positionToAdd, ArrayList<Post> postToAdd) {
        for (Post post : postToAdd) {
            if (post.videos != null)
                for (Video video : post.videos) {
                    // The insert index advances after each video, so server order is kept.
                    videos.add(positionToAdd, video);
                    videoUrls.add(positionToAdd++, video.getUri());
                }
        }
    }

    @Override
    public void onRefresh() {
        // updateVideos turns the spinner off again in its callback.
        mSwipeRefreshLayout.setRefreshing(true);
        updateVideos();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The posts and cursor are stored as one JSON string, which onRestoreInstanceState parses
        // back.
        outState.putString(savePostWithContext, PostsWithContext.toJson(new PostsWithContext(posts, postContext)).toString());
        outState.putInt(saveCurrentPosition, gridView.getFirstVisiblePosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so gridView and adapter already exist when the restore
        // notifies and scrolls.
        onRestoreInstanceState(savedInstanceState);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                // An invalid JSON string falls back to a full reload. A missing (null) string
                // would throw NullPointerException instead, which is not caught here.
                PostsWithContext postsWithContext = PostsWithContext.fromJson(new JSONObject(savedInstanceState.getString(savePostWithContext)));
                posts.addAll(postsWithContext.posts);
                addVideos(postsWithContext.posts);
                postContext = postsWithContext.postContext;
                adapter.notifyDataSetChanged();
                // The grid scrolls smoothly back to the first item that was visible when the state
                // was saved.
                gridView.smoothScrollToPosition(savedInstanceState.getInt(saveCurrentPosition));
            } catch (JSONException e) {
                e.printStackTrace();
                updateVideos();
            }
        } else
            updateVideos();
    }

    /**
     * Set this before the view is created, because onCreateView uses the tag to find the header.
     */
    public void setViewTag(String tag) {
        this.tag = tag;
    }

    public String getViewTag() {
        return this.tag;
    }
}
