/*
 * Shows a swipe-to-refresh feed of posts for the sources chosen in preferences. It fills one
 * shared posts list that the adapter renders. Every load goes through the hosting activity's
 * loadFilteredPosts with the filter list: an empty cursor fetches the newest page, and the stored
 * postContext fetches the next one. While a request runs, the scroll listener is detached so
 * paging cannot fire twice; the callbacks reattach it, except when a page comes back without a
 * further cursor. The loaded posts, cursor and first visible position are saved to the state
 * bundle as JSON and read back once the activity exists.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.adapters.PostsAdapter;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.model.PostsWithContext;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private ImageButton btnSelectSource;
	private ListView lvPosts;
	/**
	 * Source names sent with every load request ("facebook", "vkontakte", "twitter"), built by
	 * restoreFitler or taken from the saved state, and handed to the activity when the source
	 * button is pressed.
	 */
	List<String> filteredPosts;

	private PostsAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is changed in place and followed by
	 * notifyDataSetChanged, so replacing it with a new list would leave the adapter showing the
	 * old one.
	 */
	private ArrayList<Post> posts = new ArrayList<Post>();

	/**
	 * Paging cursor from the last response; onScroll loads more only while it is non-empty.
	 */
	private String postContext;

	private BsidemeActivity context;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private String tag;

	/**
	 * Bundle keys for the posts-with-cursor JSON and the first visible list position.
	 */
	private static final String savePostWithContext = "savePostWithContext";
	private static final String saveCurrentPosition = "saveCurrentPosition";

	private AbsListView.OnScrollListener onScrollListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cast requires the host to be a BsidemeActivity; every load, header and resource lookup
		// here goes through it.
		context = (BsidemeActivity) getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ModuleResourceBugFix.getResourceId(context, "fragment_recent", "layout"), container, false);

		// The activity supplies a header for this fragment's tag, so setViewTag must be called
		// before the view is created; the header is inserted above everything else at index 0.
		final HeaderWidget contextHeaderView = (HeaderWidget) context.getHeaderView(getViewTag());

		if (contextHeaderView != null) {
			LinearLayout rootLayout = (LinearLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context,
					"ll_fragment_post_list", "id"));
			if (rootLayout != null) {
				rootLayout.addView(contextHeaderView, 0);
			}
		}

		btnSelectSource = (ImageButton) view.findViewById(ModuleResourceBugFix.getResourceId(context,
				"btn_open_select_source", "id"));
		if (btnSelectSource != null) {

			// Rebuilds the filter from preferences; if any source is marked selected it also
			// empties savedInstanceState, so onRestoreInstanceState then finds no saved posts and
			// reloads from the server.
			restoreFitler(savedInstanceState);

			btnSelectSource.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					context.onSelectPostsSource(filteredPosts);
				}
			});
		}

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context,
				"srl_posts", "id"));
		mSwipeRefreshLayout.setOnRefreshListener(this);

		lvPosts = (ListView) view.findViewById(ModuleResourceBugFix.getResourceId(context, "lv_posts", "id"));

		//Set adapter
		adapter = new PostsAdapter(context, posts);
		lvPosts.setAdapter(adapter);

		onScrollListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page when close to the end of the list; an empty cursor means the
				// feed has no more pages
				if (totalItemCount > 5 && !TextUtils.isEmpty(postContext))
					if ((totalItemCount - firstVisibleItem - visibleItemCount) <= 5) {
						// With 20 items, the first visible at 12 and 4 visible, 20 - 12 - 4 = 4
						// items remain below, which is within 5, so the next page is requested.
						loadMorePosts();
					}
			}
		};
		lvPosts.setOnScrollListener(onScrollListener);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreate because it needs lvPosts and adapter, which exist only
		// after onCreateView.
		onRestoreInstanceState(savedInstanceState);
	}

	private void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			try {
				List<String> selected = savedInstanceState.getStringArrayList("PREF_SELECTED_POST_SOURCE");

				if (selected != null) {
					filteredPosts = new ArrayList<String>();
					filteredPosts.addAll(selected);
					// Clearing the bundle after copying the filter also drops the saved posts and
					// position, so the check below then finds nothing and calls updatePosts.
					savedInstanceState.clear();
				}

				String savedPosts = savedInstanceState.getString(savePostWithContext);
				if (savedPosts == null || savedPosts.isEmpty()) {
					updatePosts();

				} else {
					PostsWithContext postsWithContext = PostsWithContext.fromJson(new JSONObject(savedPosts));
					posts.addAll(postsWithContext.posts);
					this.postContext = postsWithContext.postContext;
					adapter.notifyDataSetChanged();
					// Uses the position written by onSaveInstanceState; getInt yields 0 when the
					// key is absent.
					lvPosts.smoothScrollToPosition(savedInstanceState.getInt(saveCurrentPosition));
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed saved JSON falls back to a fresh load only when nothing is shown yet.
				if (posts.size() < 1) {
					updatePosts();
				}
			}
		} else {
			if (posts.size() < 1) {
				updatePosts();
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (filteredPosts != null){
			// The cast holds because filteredPosts is only ever assigned an ArrayList in this
			// class.
			outState.putStringArrayList("PREF_SELECTED_POST_SOURCE", (ArrayList<String>) filteredPosts);
		}
		outState.putString(savePostWithContext, PostsWithContext.toJson(new PostsWithContext(posts, postContext)).toString());
		try {
			// Falls back to position 0 if reading the list throws, for instance when lvPosts is
			// still null.
			outState.putInt(saveCurrentPosition, lvPosts.getFirstVisiblePosition());
		} catch (Exception e) {
			outState.putInt(saveCurrentPosition, 0);
		}

	}

	@Override
	public void onRefresh() {
		mSwipeRefreshLayout.setRefreshing(true);
		updatePosts();
	}

	public void updatePosts() {
		// Detached so onScroll cannot start loadMorePosts while this request is running.
		lvPosts.setOnScrollListener(null);
		context.loadFilteredPosts("", "", filteredPosts, new Server.LoadPostsCompleted() {

			@Override
			public void loadPostsCompleted(PostsWithContext postsWithContext) {
				if (postsWithContext != null) {
					// When posts are already shown, new items are collected until the current
					// first post's id appears, and only those are prepended; the cursor is left as
					// it was. For an old list [C, D] and a response [A, B, C], A and B are
					// prepended, giving [A, B, C, D]. If the old first post is not in the
					// response, the loop ends without returning and the list is replaced below.
					if (posts.size() > 0) {
						// track down our first element in posts list
						ArrayList<Post> postToAdd = new ArrayList<>();
						for (int i = 0; i < postsWithContext.posts.size(); i++) {
							if (postsWithContext.posts.get(i).id.equals(posts.get(0).id)) {
								posts.addAll(0, postToAdd);
								
								adapter.notifyDataSetChanged();
								
								Log.d("posts", "updatePosts post count = " + posts.size() + "   postContext = " + postContext);
								
								mSwipeRefreshLayout.setRefreshing(false);

								lvPosts.setOnScrollListener(onScrollListener);
								return;
							}
							postToAdd.add(postsWithContext.posts
									.get(i));

						}

					}

					// Reached on the first load or when no overlap was found; the whole list and
					// the cursor are replaced by the response.
					posts.clear();

					posts.addAll(postsWithContext.posts);
					postContext = postsWithContext.postContext;

					Log.d("posts", "updatePosts post count = " + posts.size() + "   postContext = " + postContext);
					adapter.notifyDataSetChanged();
				}
				mSwipeRefreshLayout.setRefreshing(false);
				// Reattached even when the result is null so paging can resume.
				lvPosts.setOnScrollListener(onScrollListener);
			}
		});
	}

	private void loadMorePosts() {
		lvPosts.setOnScrollListener(null);
		context.loadFilteredPosts(postContext, "", filteredPosts, new Server.LoadPostsCompleted() {

			@Override
			public void loadPostsCompleted(PostsWithContext postsWithContext) {
				if (postsWithContext != null) {
					// Appends the next page after the posts already shown.
					posts.addAll(postsWithContext.posts);

					adapter.notifyDataSetChanged();

					// An empty next cursor ends paging: the listener stays detached so onScroll
					// stops firing, and postContext is set to the last post's created value.
					if (TextUtils.isEmpty(postsWithContext.postContext) && posts.size() > 0) {
						lvPosts.setOnScrollListener(null);
						postContext = "" + posts.get(posts.size() - 1).created;
					} else {
						postContext = postsWithContext.postContext;
						lvPosts.setOnScrollListener(onScrollListener);
					}

					Log.d("posts", "loadMorePosts post count = " + posts.size() + "   postContext = " + postContext);
				}

			}
		});
	}

	/**
	 * Must be set before onCreateView, which uses it to fetch this fragment's header from the
	 * activity.
	 */
	public void setViewTag(String tag) {
		this.tag = tag;
	}

	public String getViewTag() {
		return tag;
	}

	private void restoreFitler(Bundle savedInstance) {
		// Starts empty on each call; a source is added only when its preference equals "selected",
		// in the order facebook, vkontakte, twitter.
		filteredPosts = new ArrayList<String>();
		filteredPosts.clear();
		String selectedVk = PreferenceHelper.getFromPref(context, "PREF_SELECTED_VK");
		String selectedFb = PreferenceHelper.getFromPref(context, "PREF_SELECTED_FB");
		String selectedTw = PreferenceHelper.getFromPref(context, "PREF_SELECTED_TW");

		if (selectedFb != null && "selected".equals(selectedFb)) {
			filteredPosts.add("facebook");
			if (savedInstance != null) savedInstance.clear();
		}
		if (selectedVk != null && "selected".equals(selectedVk)) {
			filteredPosts.add("vkontakte");
			if (savedInstance != null) savedInstance.clear();
		}
		if (selectedTw != null && "selected".equals(selectedTw)) {
			filteredPosts.add("twitter");
			if (savedInstance != null) savedInstance.clear();
		}

		// All sources are used only when none of the three preferences has been stored; if all are
		// stored as "unselected", the filter stays empty.
		if (selectedVk == null && selectedFb == null && selectedTw == null) {
			filteredPosts.add("facebook");
			filteredPosts.add("vkontakte");
			filteredPosts.add("twitter");
		}
	}
    /**
     * Empties the shared list without notifying the adapter, so the list view shows the change
     * only on the next notifyDataSetChanged.
     */
    public void clearPosts(){
        posts.clear();
    }
}
