/*
 * Base activity for the client module that turns screen requests into calls on Server or
 * OfflineServer and relays the results. Each request carries the user from AccountsHelper, and
 * most also carry a parameter map from RequestParametersHelper with the app id. Results either go
 * back to the caller's listener or become a toast built from a string resource looked up by name.
 * The social actions first check that the needed token is stored and make no request without it.
 * The fragment helpers all target the container found by the resource name fl_main_content and
 * push each change onto the back stack under the given tag.
 */
package com.apps.bsideme.clientmodule.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.interfaces.IBsidemeActivity;
import com.apps.bsideme.clientmodule.model.Celebrity;
import com.apps.bsideme.clientmodule.model.CommentWithContext;
import com.apps.bsideme.clientmodule.model.EventWithContext;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.model.PostsWithContext;
import com.apps.bsideme.clientmodule.server.OfflineServer;
import com.apps.bsideme.clientmodule.server.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BsidemeActivity extends FragmentActivity implements IBsidemeActivity {

    public static final String TAG_FRAGMENT_POSTS_LIST="fragment_posts_list";
    public static final String TAG_FRAGMENT_PICS="fragment_pics";
    public static final String TAG_FRAGMENT_IMAGE_PAGER="fragment_image_pager";
    public static final String TAG_FRAGMENT_VOICEMAIL="fragment_voicemail_player";
    public static final String TAG_FRAGMENT_VIDEOS="fragment_videos";
    public static final String TAG_FRAGMENT_VIDEOS_PLAY="fragment_videos_play";
    protected static final String TAG_FRAGMENT_POST="fragment_post";
    /**
     * Seven of the tags from here on, but not TIMETABLE, PARTNER, COMEDY_TOUR, SPORT or LEGAL, are
     * returned by getTags.
     */
    public static final String EVENTS_TAG = "events";
    public static final String TIMETABLE_TAG = "timetable";
    public static final String HISTORY_TAG = "history";
    public static final String CAREER_TAG = "career";
    public static final String CHARITY_TAG = "charity";
    public static final String HELP_TAG = "help";
    public static final String PRIVAT_TAG = "privat";
    public static final String ABOUT_TAG = "about";
    public static final String PARTNER_TAG = "partner";
    public static final String COMEDY_TOUR_TAG = "comedy_tour";
    public static final String SPORT_TAG = "sport";
    public static final String LEGAL_TAG = "legal";

    /**
     * Current post on full screen page
     */
    protected Post openedPost;


    /**
     * Nothing in this class assigns openedPost, so this returns null until a subclass sets the
     * protected field.
     */
    public Post getOpenedPost(){
        return openedPost;
    }

    public String getAppId() {
        // The id is looked up on each call by the resource name app_id through
        // ModuleResourceBugFix rather than a generated R constant. Every posts, comments,
        // celebrities and events request below sends the resulting string.
        return getString(ModuleResourceBugFix.getResourceId(this, "app_id", "string"));
    }


    /**
     * The wrapper forwards every result without a null check, so listener must be non-null even
     * when the load fails.
     */
    public void loadPosts(String context, String type, Server.LoadPostsCompleted listener) {
        Map<String, Object> params = RequestParametersHelper.setQueryParams(context, getAppId(), type);
        // An empty or null paging context is passed as true. A failure reaches the caller's
        // listener as null.
        Server.loadPostsWithParams(this, AccountsHelper.getUSER(this), params, TextUtils.isEmpty(context), new Server.LoadPostsCompleted() {
            @Override
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                listener.loadPostsCompleted(postsWithContext);
            }
        });
    }

    public void loadFilteredPosts(String context, String type, List<String> sources, Server.LoadPostsCompleted listener) {
        Map<String, Object> params;
        // A null sources list builds the same parameters as loadPosts. An empty, non-null list
        // still takes the filtered branch. That is what getFitler returns when a preference is
        // stored but none reads "selected".
        if(sources==null){
            params = RequestParametersHelper.setQueryParams(context, getAppId(), type);
        }else{
            params = RequestParametersHelper.setQueryParamsFilteredPosts(context, getAppId(), type, sources);
        }

        Server.loadPostsWithParams(this, AccountsHelper.getUSER(this), params, TextUtils.isEmpty(context), new Server.LoadPostsCompleted() {
            @Override
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                listener.loadPostsCompleted(postsWithContext);
            }
        });
    }

    /**
     * Unlike loadPosts, a null result is dropped here, so on failure the caller's listener is
     * never called and the caller gets no signal at all. The archived flag only shapes the query
     * parameters.
     */
    public void loadModerated(String context, String type, Boolean archived, Server.LoadPostsCompleted listener) {
        Map<String, Object> params = RequestParametersHelper.setQueryParamsModeratedStatus(context, getAppId(), type, archived);
        Server.loadModerated(this, AccountsHelper.getUSER(this), params, TextUtils.isEmpty(context), new Server.LoadPostsCompleted() {
            @Override
            public void loadPostsCompleted(PostsWithContext postsWithContext) {
                if(postsWithContext!=null){
                    listener.loadPostsCompleted(postsWithContext);
                }
            }
        });
    }

    public void loadComments(String context, String post_id, Server.LoadCommentsCompleted listener) {
        // Comments are requested with an empty type, and the post id travels as a separate
        // argument rather than inside the parameter map.
        Map<String, Object> params = RequestParametersHelper.setQueryParams(context, getAppId(), "");
        Server.loadCommentsWithParams(this, AccountsHelper.getUSER(this), params, post_id, TextUtils.isEmpty(context), new Server.LoadCommentsCompleted() {
            @Override
            public void loadCommentsCompleted(CommentWithContext commentWithContext) {
                listener.loadCommentsCompleted(commentWithContext);
            }
        });
    }


    public void actionStar(final Post post) {
        // The null listener is never reached, because actionStarWithDialog only uses its listener
        // when showDialog is true.
        actionStarWithDialog(post, false, null);
    }

    public void actionStarWithDialog(final Post post, final boolean showDialog, final Server.AddActionCompleted listener) {
        Server.actionStar(this, AccountsHelper.getUSER(this), post, new Server.AddActionCompleted() {
            @Override
            public void addActionCompleted(Boolean success) {
                String message;
                // With showDialog set, the raw result goes to the caller and no toast is shown.
                // That path needs a non-null listener.
                if (showDialog) {
                    listener.addActionCompleted(success);
                } else {
                    // success is null when the session had expired (the task renews it); that
                    // counts as not added here and in the callbacks below.
                    if (Boolean.TRUE.equals(success)) {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "star_added", "string"));
                    } else {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "star_not_added", "string"));
                    }
                    Toast.makeText(BsidemeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void actionLike(final Post post) {
        // Without a stored Facebook token, a fixed English toast is shown and no request is sent.
        if (!AccountsHelper.existFacebookToken(this)) {
            Toast.makeText(this, "You are not authorized in Facebook", Toast.LENGTH_SHORT).show();
        } else {
            // The stored Facebook token goes into the request parameters, so the server performs
            // the like with the user's own credentials.
            Map<String, Object> params = RequestParametersHelper.setQueryParamsLikeIt(AccountsHelper.getFbTokenFromPreference(this));
            Server.actionLike(this, AccountsHelper.getUSER(this), params, post, new Server.AddActionCompleted() {
                @Override
                public void addActionCompleted(Boolean success) {
                    String message;
                    if (Boolean.TRUE.equals(success)) {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "like_added", "string"));
                    } else {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "like_not_added", "string"));
                    }
                    Toast.makeText(BsidemeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void actionTweet(final Post post) {
        if (!AccountsHelper.existTwitterToken(this)) {
            // Tweeting needs both the stored Twitter token and secret, and both are read from
            // preferences into the parameters.
            Toast.makeText(this, "You are not authorized in Tweeter", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> params = RequestParametersHelper.setQueryParamsTweetIt(
                    AccountsHelper.getTwTokenFromPreference(this), AccountsHelper.getTwSecretFromPreference(this));
            Server.actionTweet(this, AccountsHelper.getUSER(this), params, post, new Server.AddActionCompleted() {
                @Override
                public void addActionCompleted(Boolean success) {
                    String message;
                    if (Boolean.TRUE.equals(success)) {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "tweet_added", "string"));
                    } else {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "tweet_not_added", "string"));
                    }
                    Toast.makeText(BsidemeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void actionShare(final Post post) {
        // Sharing follows the same token check and toast pattern as actionLike, with
        // share-specific parameters and messages.
        if (!AccountsHelper.existFacebookToken(this)) {
            Toast.makeText(this, "You are not authorized in Facebook", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> params = RequestParametersHelper.setQueryParamsShareIt(AccountsHelper.getFbTokenFromPreference(this));
            Server.actionShare(this, AccountsHelper.getUSER(this), params, post, new Server.AddActionCompleted() {
                @Override
                public void addActionCompleted(Boolean success) {
                    String message;
                    if (Boolean.TRUE.equals(success)) {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "share_added", "string"));
                    } else {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "share_not_added", "string"));
                    }
                    Toast.makeText(BsidemeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void sendComment(final Post post, String comment, Server.SendCommentCompleted listener) {
        // Only facebook and twitter sources are checked for a token. A post from any other source,
        // such as vkontakte, goes straight to the request.
        if (post.source.equals("facebook") && !AccountsHelper.existFacebookToken(this)) {
            Toast.makeText(this, "You are not authorized in Facebook", Toast.LENGTH_SHORT).show();
        } else if (post.source.equals("twitter") && !AccountsHelper.existTwitterToken(this)) {
            Toast.makeText(this, "You are not authorized in Tweeter", Toast.LENGTH_SHORT).show();
        } else {
            // All three credentials are sent whatever the post's source, so the map may hold empty
            // values for networks the user has not linked.
            Map<String, Object> params = RequestParametersHelper.setQueryParamsNewComment(comment, AccountsHelper.getFbTokenFromPreference(this),
                    AccountsHelper.getTwTokenFromPreference(this), AccountsHelper.getTwSecretFromPreference(this));
            Server.sendComment(this, AccountsHelper.getUSER(this), params, post, true, new Server.SendCommentCompleted() {
                @Override
                public void sendCommentCompleted(Boolean success) {
                    String message;
                    if (Boolean.TRUE.equals(success)) {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "comment_added", "string"));
                        // The caller's listener is called only on success. On failure the user
                        // sees only the toast, and the caller is not told.
                        listener.sendCommentCompleted(success);
                    } else {
                        message = getString(ModuleResourceBugFix.getResourceId(BsidemeActivity.this, "comment_not_added", "string"));
                    }
                    Toast.makeText(BsidemeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void loadCelebrities(Server.LoadCelebritiesListCompleted listener) {
        // With a null paging context the first-page flag is passed as the literal true. A null
        // list is dropped, and failure reaches the caller only through the separate failed
        // callback.
        Map<String, Object> queryParams = RequestParametersHelper.setQueryParams(null,getAppId(), "");
        Server.loadCelebritiesList(this, AccountsHelper.getUSER(this), queryParams, true, new Server.LoadCelebritiesListCompleted() {
            @Override
            public void loadCelebritiesListCompleted(ArrayList<Celebrity> result) {
                if(result!=null){
                    listener.loadCelebritiesListCompleted(result);
                }
            }

            @Override
            public void loadCelebritiesListFailed() {
                listener.loadCelebritiesListFailed();
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must press a button.
     * With oneChoise true only OK is shown. A null title leaves the dialog untitled, and a null
     * click listener just closes it.
     */
    public static void showDialog(final Activity activity, String title, CharSequence message, boolean oneChoise, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnClickListener onCancelClicked) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(ModuleResourceBugFix.getResourceId(activity, "ok", "string")), onOkClicked);
        if (!oneChoise) {
            builder.setNegativeButton(activity.getString(ModuleResourceBugFix.getResourceId(activity, "cancel", "string")), onCancelClicked);
        }

        builder.show();
    }

    public static List<String> getTags(){
        // A new list is built on each call, so callers may change it without affecting others.
        List<String> tags = new ArrayList<String>();
        tags.add(EVENTS_TAG);
        tags.add(PRIVAT_TAG);
        tags.add(ABOUT_TAG);
        tags.add(HISTORY_TAG);
        tags.add(CAREER_TAG);
        tags.add(CHARITY_TAG);
        tags.add(HELP_TAG);
        return tags;
    }

    /**
     * Goes through OfflineServer, not Server, and passes false. The result is forwarded even when
     * it is null, as by the posts and comments loads but not by loadModerated and loadCelebrities.
     */
    public void updateEvents(String timestamp, Integer count, String context, Server.UpdateEventsCompleted listener) {
        // Timestamp, count and paging context all go into the parameter map together with the app
        // id.
        Map<String, Object> params = RequestParametersHelper.setQueryParamsUpdateEvents(getAppId(), timestamp, count, context);
        OfflineServer.updateEvents(this, AccountsHelper.getUSER(this), params, false, new Server.UpdateEventsCompleted() {
            @Override
            public void updateEventsCompleted(EventWithContext eventWithContext) {
                listener.updateEventsCompleted(eventWithContext);
            }
        });
    }

    /**
     * Subclasses can override both tracker hooks. openUrl reports each opened link through
     * sendEventTracker before starting the browser.
     */
    public void sendScreenTracker(String screenName){
        // No-op by default
    }

    public void sendEventTracker(String category, String action){
        // No-op by default
    }

    public Typeface getTypeface() {
        // A new Typeface is created from the asset file on each call, and the asset path must
        // match the file name exactly, space included.
        return Typeface.createFromAsset(getAssets(), "fonts/DIN Condensed Bold.ttf");
    }

    public void openUrl(String url){
        // The event is reported before the intent starts, so a link is tracked even if no app
        // handles it.
        sendEventTracker("Click html element", url);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    public void addFragment(Fragment fragment, String tag){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Entries are popped synchronously until one remains before the add is recorded, so the
        // new fragment always sits at depth two. For example, a stack of 3 entries is popped twice
        // to 1, then this commit makes it 2. The transaction was begun before the pops, but its
        // operations are only recorded after them.
        while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        ft.add(ModuleResourceBugFix.getResourceId(this, "fl_main_content", "id"), fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Unlike addFragment, nothing is popped, so the fragment stacks on the current depth. Because
     * it is added rather than replaced, the views of earlier fragments stay in the container
     * beneath it.
     */
    public void addFragment2level(Fragment fragment, String tag){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(ModuleResourceBugFix.getResourceId(this, "fl_main_content", "id"), fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void removeFragment(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The removal is the asynchronous popBackStack. The transaction begun above records no
        // operations, so committing it changes nothing.
        getSupportFragmentManager().popBackStack();
        ft.commit();
    }

    protected void clearFragmentStack(){
        // Passing a null name with the inclusive flag pops every back-stack entry asynchronously,
        // leaving only fragments added without the back stack.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void replaceFragment(Fragment fragment, String tag){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace removes every fragment currently in the container. The back stack entry restores
        // them when the user presses back.
        ft.replace(ModuleResourceBugFix.getResourceId(this, "fl_main_content", "id"), fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    public void replaceFragmentAllowingStateLoss(Fragment fragment, String tag){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(ModuleResourceBugFix.getResourceId(this, "fl_main_content", "id"), fragment, tag);
        ft.addToBackStack(tag);
        // Same as replaceFragment but committed with commitAllowingStateLoss. It can run after the
        // activity state is saved, whereas plain commit throws an IllegalStateException at that
        // point.
        ft.commitAllowingStateLoss();
    }

    public Typeface getRobotoTypeFace() {
        // Like getTypeface, this loads the font from assets again on every call.
        return Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
    }

    public List<String> getFitler() {
        List<String> filteredPosts = new ArrayList<String>();
        String vk_pref = PreferenceHelper.getFromPref(this, "PREF_SELECTED_VK");
        String fb_pref = PreferenceHelper.getFromPref(this, "PREF_SELECTED_FB");
        String tw_pref = PreferenceHelper.getFromPref(this, "PREF_SELECTED_TW");


        // Sources are added in the fixed order facebook, vkontakte, twitter, each only when its
        // preference equals "selected". For example, FB "selected", VK unset and TW "none" gives
        // just facebook.
        if(fb_pref!=null && "selected".equals(fb_pref)) filteredPosts.add("facebook");
        if(vk_pref!=null && "selected".equals(vk_pref)) filteredPosts.add("vkontakte");
        if(tw_pref!=null && "selected".equals(tw_pref)) filteredPosts.add("twitter");

        // Only when none of the three preferences has ever been stored are all sources returned.
        // If any is stored but none reads "selected", the list stays empty.
        if(vk_pref==null && fb_pref==null && tw_pref==null){
            filteredPosts.add("facebook");
            filteredPosts.add("vkontakte");
            filteredPosts.add("twitter");
        }


        return filteredPosts;
    }
}
