/*
 * Shows the pictures of "photo" posts as a grid with pull-to-refresh, endless paging and a
 * tap-through to a photo viewer. Loaded posts are kept in posts, and their pictures are flattened
 * in the same order into pictures, which backs the grid adapter. updateImages fetches the first
 * page and puts only newer posts at the top. loadMoreImages appends the page named by postContext.
 * While either request is in flight, the scroll listener is detached so that scrolling cannot
 * start a second request. The posts and cursor are saved to the Bundle as JSON and restored in
 * onActivityCreated, which runs after the views exist.
 */
package com.apps.bsideme.clientmodule.fragments;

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
import com.apps.bsideme.clientmodule.adapters.GridViewImageAdapter;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Picture;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.model.PostsWithContext;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PicsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private BsidemeActivity context;
    private SwipeRefreshLayout mSwipeRefreshLayout;
	private GridView gridView;
    private String tag;
    private GridViewImageAdapter adapter;
    /**
     * Bundle keys for the saved grid position and for the JSON of posts plus cursor.
     */
    private static final String saveCurrentPosition = "saveCurrentPosition";
    private static final String savePostWithContext = "savePostWithContext";
    /**
     * Holds the pictures of every post in posts, in post order, and is the list handed to the
     * adapter, so each change here is followed by notifyDataSetChanged.
     */
    public ArrayList<Picture> pictures = new ArrayList<Picture>();
    private ArrayList<Post> posts = new ArrayList<Post>();
    /**
     * Server paging cursor; it is null until the first page arrives, and the scroll check treats
     * null or empty as "no next page".
     */
    private String postContext;
    /**
     * Kept in a field so the loaders can detach it during a request and attach the same instance
     * again afterwards.
     */
    private AbsListView.OnScrollListener onScrollListener;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BsidemeActivity, or this cast throws.
        context = (BsidemeActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(context, "fragment_pics", "layout"), null);
        // Insert the header view at the top of the fragment
        HeaderWidget contextHeaderView = (HeaderWidget) context.getHeaderView(getViewTag());
        if( contextHeaderView != null ) {
            LinearLayout linearLayoutParent = (LinearLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context,"ll_fragment_pics","id"));
            // Index 0 places the header above the other children of the layout.
            linearLayoutParent.addView( contextHeaderView, 0 );
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context, "srl_posts", "id"));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        gridView = (GridView) view.findViewById(ModuleResourceBugFix.getResourceId(context, "grid_view", "id"));
        gridView.setStretchMode(GridView.STRETCH_SPACING);
        adapter = new GridViewImageAdapter(context, this.pictures);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                startImagePagerFragment(position);
            }
        });
        onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when close to the end of the grid; an empty context means the
                // first page was already the last one.
                if (!TextUtils.isEmpty(postContext) && totalItemCount>5 && totalItemCount-firstVisibleItem-visibleItemCount<=5 && isVisible()) {
                    // For example, 30 items with the first visible at 20 and 6 visible leaves
                    // 30-20-6=4, which is at most 5, so the next page loads; isVisible() stops a
                    // hidden fragment from paging.
                    loadMoreImages();
                }
            }
        };
        gridView.setOnScrollListener(onScrollListener);
        return view;
    }

    private void startImagePagerFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("PREF_IMAGE_POSITION", position);
        // The viewer gets the whole picture list as JSON plus the tapped index, so the position
        // must index pictures, not posts.
        bundle.putString("PREF_IMAGES", Picture.toJson(pictures).toString());
        context.showPhoto(bundle);
    }

    /**
     * Fetches the first page with an empty cursor and merges it into what is already loaded.
     */
    public void updateImages() {
        // Detached until the callback runs, so scrolling near the end cannot fire loadMoreImages
        // alongside this request.
        gridView.setOnScrollListener(null);
        context.loadPosts("", "photo", new Server.LoadPostsCompleted() {
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                if (postsWithContext != null) {
                    if (posts.size()>0) {
                        ArrayList<Post> postToAdd = new ArrayList<Post>();
                        for (int i=0;i<postsWithContext.posts.size();i++) {
                            // Walks the fresh page until it reaches the current top post by id.
                            // Every post before that match is new; for example, a page [C, B, A]
                            // with A on top gives postToAdd [C, B]. In that case postContext is
                            // left as it was.
                            if (postsWithContext.posts.get(i).id.equals(posts.get(0).id)) {
                                // Inserting at 0 keeps the page order, so C and B end up above A.
                                posts.addAll(0, postToAdd);
                                addPictures(0, postToAdd);
                                adapter.notifyDataSetChanged();
                                Log.d("posts", "updateImages post count = " + posts.size() + "   postContext = " + postContext);
                                mSwipeRefreshLayout.setRefreshing(false);
                                gridView.setOnScrollListener(onScrollListener);
                                return;
                            }
                            postToAdd.add(postsWithContext.posts.get(i));
                        }
                    }
                    // No match, or nothing loaded yet, so the list is replaced completely and the
                    // cursor is reset to the page's cursor.
                    posts.clear();
                    posts.addAll(postsWithContext.posts);
                    pictures.clear();
                    addPictures(postsWithContext.posts);
                    postContext = postsWithContext.postContext;
                    Log.d("posts", "updatePosts post count = " + posts.size() + "   postContext = " + postContext);
                    adapter.notifyDataSetChanged();
                }
                // Runs for every result, including null, so the spinner always stops and paging is
                // re-enabled.
                mSwipeRefreshLayout.setRefreshing(false);
                gridView.setOnScrollListener(onScrollListener);
            }
        });
    }

    private void loadMoreImages() {
        gridView.setOnScrollListener(null);
        // Requests the page after postContext and appends it below the current items.
        context.loadPosts(postContext, "photo", new Server.LoadPostsCompleted() {
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                if (postsWithContext != null) {
                    posts.addAll(postsWithContext.posts);
                    addPictures(postsWithContext.posts);
                    adapter.notifyDataSetChanged();
                    // An empty cursor marks the last page. The listener is left detached so no
                    // further paging fires, and the cursor falls back to the last post's created
                    // value, converted to a string.
                    if (TextUtils.isEmpty(postsWithContext.postContext) && posts.size()>0) {
                        gridView.setOnScrollListener(null);
                        postContext = posts.get(posts.size()-1).created+"";
                    }else {
                        postContext = postsWithContext.postContext;
                        gridView.setOnScrollListener(onScrollListener);
                    }
                    Log.d("posts", "loadMoreImages post count = " + posts.size() + "   postContext = " + postContext);
                }
            }
        });
    }

    /**
     * Appends the pictures of each post in order and skips posts whose pictures field is null.
     */
    private void addPictures(ArrayList<Post> postToAdd) {
        for (Post post:postToAdd) {
            if (post.pictures != null) {
                for (Picture picture:post.pictures) {
                    pictures.add(picture);
                }
            }
        }
    }

    private void addPictures(int positionToAdd, ArrayList<Post> postToAdd) {
        for (Post post:postToAdd) {
            if (post.pictures != null) {
                for (Picture picture:post.pictures) {
                    // The index advances after each insert, so order is kept; for example, posts
                    // A(a1,a2) and B(b1) inserted at 0 give a1, a2, b1, followed by the old
                    // pictures.
                    pictures.add(positionToAdd++, picture);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Shows the spinner explicitly so it also appears when this is called other than by a
        // swipe.
        mSwipeRefreshLayout.setRefreshing(true);
        updateImages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The posts and the cursor are stored together as one JSON string, which
        // onRestoreInstanceState parses.
        outState.putString(savePostWithContext,PostsWithContext.toJson(new PostsWithContext(posts,postContext)).toString());
        try {
            // If reading the position throws, for example because the grid was never created, 0 is
            // saved instead.
            outState.putInt(saveCurrentPosition,gridView.getFirstVisiblePosition());
        }catch (Exception e){
            outState.putInt(saveCurrentPosition,0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so gridView and adapter already exist when the saved state
        // is applied.
        onRestoreInstanceState(savedInstanceState);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState){
        if (savedInstanceState!=null){
            try {
                PostsWithContext postsWithContext = PostsWithContext.fromJson(new JSONObject(savedInstanceState.getString(savePostWithContext)));
                posts.addAll(postsWithContext.posts);
                addPictures(postsWithContext.posts);
                postContext = postsWithContext.postContext;
                adapter.notifyDataSetChanged();
                // Scrolls back to the first item that was visible when the state was saved.
                gridView.smoothScrollToPosition(savedInstanceState.getInt(saveCurrentPosition));
            }catch (JSONException e){
                e.printStackTrace();
                // Unreadable saved JSON falls back to a server load, but only if nothing is held
                // yet.
                if (posts.size()<1){
                    updateImages();
                }
            }
        }else {
            // On a fresh start the first page is fetched only when no posts are held yet.
            if (posts.size()<1){
                updateImages();
            }
        }
    }

    /**
     * Must be called before onCreateView, which uses the tag to pick the header view.
     */
    public void setViewTag(String tag) {
        this.tag = tag;
    }

    public String getViewTag() {
        return this.tag;
    }
}
