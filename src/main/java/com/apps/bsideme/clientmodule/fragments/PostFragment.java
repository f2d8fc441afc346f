/*
 * Shows one post as a list header above its comments, with pull-to-refresh, endless paging of
 * comments and a field for posting a new comment. The post comes from the activity on a fresh
 * start, or from saved JSON after recreation. Its id keys every comment request. updateComments
 * reloads the first page and puts only newer comments at the top. loadMoreComments appends the
 * page named by commentContext, with the scroll listener detached while each request runs.
 * onActivityCreated builds the header and adapter once the views exist, and onSaveInstanceState
 * writes the comments, cursor, post and list position back as JSON.
 */
package com.apps.bsideme.clientmodule.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.adapters.CommentsAdapter;
import com.apps.bsideme.clientmodule.helpers.DeviceHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Comment;
import com.apps.bsideme.clientmodule.model.CommentWithContext;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.PostWidget;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing a single post with its comments and a field to add a comment.
 */
public class PostFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private BsidemeActivity context;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView lvComments;
    private CommentsAdapter adapter;
    /**
     * The comment list handed to CommentsAdapter; each change is followed by notifyDataSetChanged.
     */
    private ArrayList<Comment> comments = new ArrayList<Comment>();
    /**
     * Paging cursor for comments; null or empty means no next page, so the scroll check does not
     * load.
     */
    private String commentContext;

    /**
     * The shown post; its id is sent with every comment request, so it must be set before
     * updateComments or loadMoreComments runs.
     */
    private Post post;
    private Button btnPostComment;
    private EditText etCommentContent;
    private AbsListView.OnScrollListener onScrollListener;
    /**
     * Bundle keys for the list position, the post JSON and the comments-plus-cursor JSON.
     */
    private static final String saveCurrentPosition = "saveCurrentPosition";
    private static final String savePost = "savePost";
    private static final String saveCommentWithContext = "saveCommentWithContext";


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (BsidemeActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(context, "fragment_post", "layout"), container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(ModuleResourceBugFix.getResourceId(context, "srl_comments", "id"));
        mSwipeRefreshLayout.setOnRefreshListener(this);
        lvComments = (ListView) view.findViewById(ModuleResourceBugFix.getResourceId(context, "lv_comments", "id"));
        etCommentContent = (EditText) view.findViewById(ModuleResourceBugFix.getResourceId(context, "et_comment_content", "id"));
        btnPostComment = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(context, "btn_post_comment_content", "id"));
        onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when close to the end of the list, while there is one
                if (totalItemCount>5 && totalItemCount-firstVisibleItem-visibleItemCount<=5 && !TextUtils.isEmpty(commentContext)){
                    loadMoreComments();
                }
            }
        };
        etCommentContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled only while the field holds text, so clearing the
                // field after a send disables it again.
                if (TextUtils.isEmpty(etCommentContent.getText().toString())){
                    btnPostComment.setEnabled(false);
                }else{
                    btnPostComment.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnPostComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before sending, and the text is read inside sendComment.
                DeviceHelper.closeKeyboard(context);
                sendComment();
            }
        });
        lvComments.setOnScrollListener(onScrollListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so lvComments exists when the header and adapter are
        // attached.
        onRestoreInstanceState(savedInstanceState);
    }

    private void onRestoreInstanceState(Bundle savedInstanceState){
        if (savedInstanceState!=null){
            try {
                CommentWithContext commentWithContext = CommentWithContext.fromJson(new JSONObject(savedInstanceState.getString(saveCommentWithContext)));
                comments.addAll(commentWithContext.comments);
                commentContext = commentWithContext.commentContext;

                // The post is rebuilt from its saved JSON, so recreation does not need the
                // activity's opened post.
                post = Post.fromJson(new JSONObject(savedInstanceState.getString(savePost)));
                PostWidget postWidget = new PostWidget(context, null);
                postWidget.SetContent(post, false);
                // The header is added before setAdapter, and false makes the post row not
                // selectable.
                lvComments.addHeaderView(postWidget, null, false);
                adapter = new CommentsAdapter(context,comments);
                lvComments.setAdapter(adapter);

                // Scrolls back to the first row that was visible when the state was saved.
                lvComments.smoothScrollToPosition(savedInstanceState.getInt(saveCurrentPosition));
            }catch (JSONException e){
                e.printStackTrace();
                // Unreadable saved JSON falls back to a server load, but only if no comments are
                // held yet.
                if (comments.size()<1) {
                    updateComments();
                }
            }
        }else {
            // On a fresh start the post to show is taken from the activity.
            post = context.getOpenedPost();
            PostWidget postWidget = new PostWidget(context, null);
            postWidget.SetContent(post, false);
            lvComments.addHeaderView(postWidget, null, false);
            adapter = new CommentsAdapter(context, comments);
            lvComments.setAdapter(adapter);
            if (comments.size()<1) {
                updateComments();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the comments and cursor as one JSON string under a single key.
        outState.putString(saveCommentWithContext,CommentWithContext.toJson(new CommentWithContext(comments,commentContext)).toString());
        outState.putString(saveCommentWithContext,CommentWithContext.toJson(new CommentWithContext(comments,commentContext)).toString());
        outState.putString(savePost,Post.toJson(post).toString());
        try {
            // If reading the position throws, for example because the list was never created, 0 is
            // saved instead.
            outState.putInt(saveCurrentPosition, lvComments.getFirstVisiblePosition());
        }catch (Exception e){
            outState.putInt(saveCurrentPosition, 0);
        }
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        updateComments();
    }

    /**
     * Fetches the first page of comments for post.id with an empty cursor and merges it into what
     * is already loaded.
     */
    public void updateComments() {
        // Detached until the callback runs, so scrolling cannot start loadMoreComments at the same
        // time.
        lvComments.setOnScrollListener(null);
        context.loadComments("", post.id, new Server.LoadCommentsCompleted() {
            public void loadCommentsCompleted(CommentWithContext commentWithContext) {
                if (commentWithContext != null) {
                    if (comments.size()>0) {
                        ArrayList<Comment> commentToAdd = new ArrayList<Comment>();
                        for (int i=0;i<commentWithContext.comments.size();i++) {
                            // Comments are matched by cid against the current top comment to find
                            // where already-loaded content begins.
                            if (commentWithContext.comments.get(i).cid.equals(comments.get(0).cid)) {
                                // Comments that come before the matched cid are new and are
                                // inserted at the top in page order; for example, a page [c3, c2,
                                // c1] with c1 on top adds c3 and c2. In that case commentContext
                                // is left unchanged.
                                comments.addAll(0,commentToAdd);

                                adapter.notifyDataSetChanged();
                                Log.d("comments", "updateComments comments count = " + comments.size());
                                mSwipeRefreshLayout.setRefreshing(false);
                                lvComments.setOnScrollListener(onScrollListener);
                                return;
                            }
                            commentToAdd.add(commentWithContext.comments.get(i));
                        }
                    }
                    // No match, or nothing loaded yet, so the list is replaced completely and the
                    // cursor is reset.
                    comments.clear();
                    comments.addAll(commentWithContext.comments);
                    commentContext = commentWithContext.commentContext;
                    Log.d("posts", "updatePosts post count = " + comments.size() + "   postContext = " + commentContext);
                    adapter.notifyDataSetChanged();
                }
                // Runs for every result, including null, so the spinner always stops and paging is
                // re-enabled.
                mSwipeRefreshLayout.setRefreshing(false);
                lvComments.setOnScrollListener(onScrollListener);
            }
        });
    }

    public void loadMoreComments() {
        lvComments.setOnScrollListener(null);
        // Requests the page after commentContext and appends it below the current comments.
        context.loadComments(commentContext, post.id, new Server.LoadCommentsCompleted() {
            public void loadCommentsCompleted(CommentWithContext commentWithContext) {
                if (commentWithContext != null) {
                    comments.addAll(commentWithContext.comments);
                    adapter.notifyDataSetChanged();
                    // An empty cursor marks the last page. The listener stays detached so paging
                    // stops, and the cursor becomes the last comment's created value, converted to
                    // a string.
                    if (TextUtils.isEmpty(commentWithContext.commentContext) && comments.size()>0) {
                        lvComments.setOnScrollListener(null);
                        commentContext = comments.get(comments.size()-1).created+"";
                    } else {
                        commentContext = commentWithContext.commentContext;
                        lvComments.setOnScrollListener(onScrollListener);
                    }
                    Log.d("comments", "loadMoreComments comments count = " + comments.size() + "   commentContext = " + commentContext);
                }
            }
        });
    }

    private void sendComment() {
        // Sends the field's text for this post; on success only the field is cleared, and the
        // comment list is not reloaded here.
        context.sendComment(post, etCommentContent.getText().toString(), new Server.SendCommentCompleted() {
            @Override
            public void sendCommentCompleted(Boolean success) {
                if (success) {
                    etCommentContent.setText("");
                }
            }
        });
    }
}
