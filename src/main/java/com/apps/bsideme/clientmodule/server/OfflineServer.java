/*
 * Fetches celebrity content, the newest post and event updates from the server in the background,
 * each through its own one-shot AsyncNoInternet task started on AsyncTask's thread pool. In every
 * method the background step puts the user's token into a map under "X-CSRF-Token", calls HTTP.GET
 * with a URL from UrlHolder and the caller's parameters, and parses the JSON reply.
 * operationCompleted then hands the parsed object to the caller's listener. Parse errors are
 * printed and swallowed, while an exception thrown by HTTP.GET itself leaves executeOperation and
 * is handled by AsyncNoInternet.
 */
package com.apps.bsideme.clientmodule.server;

import android.content.Context;
import android.os.AsyncTask;

import com.apps.bsideme.clientmodule.misc.AsyncNoInternet;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.model.CelebrityContentWithContext;
import com.apps.bsideme.clientmodule.model.EventWithContext;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.model.PostsWithContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OfflineServer {

    public static void loadListOfCelebrityContent(final Context context, final BsidemeUser user, final Map<String, Object> param,
                                                  boolean showProgress, final Server.LoadListOfCelebritiesContentCompleted listener) {

        final AsyncNoInternet<Void, CelebrityContentWithContext> async = new AsyncNoInternet<Void, CelebrityContentWithContext>(context, showProgress) {
            @Override
            protected CelebrityContentWithContext executeOperation(Void... params) throws Exception {

                // The token goes to HTTP.GET as the second argument, separate from the caller's
                // param map. A null user makes this line throw on the background thread.
                Map<String, String> urlParams = new HashMap();
                urlParams.put("X-CSRF-Token", user.token);

                CelebrityContentWithContext celebrityContentWithContext = null;
                JSONObject jsonObject = HTTP.GET(UrlHolder.getCelebritiesContentUrl(), urlParams, param);
                // Only parsing is guarded. On a parse failure the stack trace is printed and null
                // goes to the listener, so listeners must accept null.
                try {
                    celebrityContentWithContext = CelebrityContentWithContext.fromJson(jsonObject);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                return celebrityContentWithContext;
            }

            @Override
            protected void operationCompleted(CelebrityContentWithContext listOfCelebrityContentWithContext,
                                              boolean tokenTimeExpired) {
                // The tokenTimeExpired flag is not passed on, so the listener sees only the
                // result.
                listener.loadListOfCelebritiesContentCompleted(listOfCelebrityContentWithContext);
            }
        };

        // THREAD_POOL_EXECUTOR lets these loads run in parallel with other tasks instead of
        // queueing on AsyncTask's serial executor.
        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loadLastPost(final Context context, final BsidemeUser user, final Map<String, Object> param,
                                    boolean showProgress, final Server.LoadLastPostCompleted listener) {

        final AsyncNoInternet<Void, Post> async = new AsyncNoInternet<Void, Post>(context, showProgress) {
            @Override
            protected Post executeOperation(Void... params) throws Exception {

                Map<String, String> urlParams = new HashMap();
                urlParams.put("X-CSRF-Token", user.token);

                Post lastPost = null;
                JSONObject jsonObject = HTTP.GET(UrlHolder.getPostsUrl(), urlParams, param);
                // posts.get(0) takes the first post of the response as the last one. An empty list
                // throws IndexOutOfBoundsException, which is caught here, so the listener receives
                // null.
                try {
                    PostsWithContext postsWithContext = PostsWithContext.fromJson(jsonObject);
                    lastPost = postsWithContext.posts.get(0);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                return lastPost;
            }

            @Override
            protected void operationCompleted(Post lastPost,
                                              boolean tokenTimeExpired) {
                listener.loadLastPostCompleted(lastPost);

            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public static void updateEvents(final Context context, final BsidemeUser user, final Map<String, Object> params,
                                    boolean showProgress, final Server.UpdateEventsCompleted listener) {

        final AsyncNoInternet<Void, EventWithContext> async = new AsyncNoInternet<Void, EventWithContext>(context, showProgress) {
            @Override
            protected EventWithContext executeOperation(Void... param) throws Exception {

                // Starting from an empty EventWithContext means a failed parse returns this empty
                // object rather than null, unlike the two methods above.
                EventWithContext event = new EventWithContext();

                Map<String, String> urlParams = new HashMap();
                urlParams.put("X-CSRF-Token", user.token);

                JSONObject jsonObject = HTTP.GET(UrlHolder.getUpdateEventsUrl(), urlParams, params);
                try {
                    event = EventWithContext.fromJSON(jsonObject);
                } catch(Exception ex) {
                     ex.printStackTrace();
                }
                return event;
            }

            @Override
            protected void operationCompleted(EventWithContext result,
                                              boolean tokenTimeExpired) {
                listener.updateEventsCompleted(result);
            }
        };

        async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
