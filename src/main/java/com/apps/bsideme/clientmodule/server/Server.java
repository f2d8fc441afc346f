/*
 * Wraps each call the client makes to its backend as a static method that takes a Context, the
 * caller's inputs and a listener, starts an anonymous Async task and reports back through one of
 * the small callback interfaces declared beside it. Inside each task, executeOperation puts the
 * signed-in user's token in an X-CSRF-Token header, calls HTTP with a URL from UrlHolder, and
 * turns the JSON reply into a model object or a success flag, catching parse errors so that the
 * listener receives null or false instead. operationCompleted then forwards that value. Sign-in
 * goes through Android's AccountManager or a login POST, and a renewed user is saved to
 * preferences and handed to HTTP.SetCorrectCookie. A second group handles files: setDirectories
 * fills the static cache directories that FindFile, the image download and the constructor's cache
 * wipe all read.
 */
package com.apps.bsideme.clientmodule.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.apps.bsideme.clientmodule.authentication.AccountGeneral;
import com.apps.bsideme.clientmodule.exception.ServerLoginException;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.JsonUtil;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.misc.Async;
import com.apps.bsideme.clientmodule.misc.AsyncNoInternet;
import com.apps.bsideme.clientmodule.model.AudioQuestionsWithContext;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.model.Celebrity;
import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.clientmodule.model.CelebrityContentWithContext;
import com.apps.bsideme.clientmodule.model.CommentWithContext;
import com.apps.bsideme.clientmodule.model.Event;
import com.apps.bsideme.clientmodule.model.EventWithContext;
import com.apps.bsideme.clientmodule.model.InteractWithContext;
import com.apps.bsideme.clientmodule.model.Post;
import com.apps.bsideme.clientmodule.model.PostsWithContext;
import com.apps.bsideme.clientmodule.model.ResultVote;
import com.apps.bsideme.clientmodule.model.ResultVouchers;
import com.apps.bsideme.clientmodule.model.VoteCostumeWithContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class Server {

	/**
	 * Posts an empty body to the connection-check URL and reports the reply's success flag. The
	 * header line is inside the try too, so a null user, a failed request or a reply without a
	 * boolean success all end as false rather than as an exception.
	 */
	public static void checkConnection(final Context context, boolean showProgress, final BsidemeUser user,
			final CheckConnection listener) {
		new Async<Void, Boolean>(context, showProgress) {
			protected Boolean executeOperation(Void... params) throws Exception {
				Boolean success = false;
				try {

					Map<String, String> headers = new HashMap<String, String>();
					headers.put("X-CSRF-Token", user.token);

					JSONObject responseJson = HTTP.POST(UrlHolder.getCheckConnectionUrl(), headers, new HashMap<String, Object>());

					success = responseJson.optBoolean("success");

				} catch (Exception ignored) {
				}
				return success;
			}

			protected void operationCompleted(Boolean result, boolean tokenTimeExpired) {
				listener.checkConnectionCompleted(result);
			}

		}.execute();
	}

	public interface CheckConnection {
		void checkConnectionCompleted(Boolean success);
	}

	/**
	 * Asks the server to start a password reset for the given mail, with no token header since
	 * nobody is signed in. The body is a JSONObject with a single user field, sent through the
	 * HTTP.POST overload that takes JSON instead of headers and a map.
	 */
	public static void forgotPasswordRequest(Context context, final String mail, final ForgotPasswordCompleted listener) {
		new Async<Void, Boolean>(context, true) {
			protected Boolean executeOperation(Void... params) throws Exception {

				JSONObject data = new JSONObject();

				data.put("user", mail);

				JSONObject json = HTTP.POST(UrlHolder.getForgotPasswordUrl(), data);

				// Left null, not false, when the reply has no readable boolean success. The
				// listener can therefore tell an unreadable reply (null) from a refusal (false).
				// HTTP.POST sits outside the try, so its exceptions are left to Async.
				Boolean success = null;

				try {

					success = json.getBoolean("success");

				} catch (Exception ignore) {
				}

				return success;

			}

			protected void operationCompleted(Boolean result, boolean tokenTimeExpired) {
				listener.forgotPasswordCompleted(result);
			}

		}.execute();
	}

	public interface ForgotPasswordCompleted {
		void forgotPasswordCompleted(Boolean success);
	}

	/**
	 * Renews only when the device holds an account of the app's type. Otherwise it returns at once
	 * and the listener is never called, so callers must not wait on a callback in that case.
	 */
	public static void renewToken(final Context context, final RenewTokenCompleted listener) {
		Boolean isAccountBsidemeExists = AccountsHelper.AccountIsExist(context, "com.ITOS.bsideme");
		if (isAccountBsidemeExists)
			renewBsidemeToken(context, listener);
	}

	/**
	 * Gets a fresh token from AccountManager for the first account of the app's type and decodes
	 * it into a BsidemeUser. The context is cast to Activity for getAuthToken, so it must be one
	 * or the cast throws. At least one account must exist, or indexing the empty array throws.
	 */
	public static void renewBsidemeToken(final Context context, final RenewTokenCompleted listener) {

		new Async<Void, BsidemeUser>(context, true) {

			protected BsidemeUser executeOperation(Void... params) throws Exception {

				AccountManager accountManager = AccountManager.get(context);

				Account authAccount = accountManager.getAccountsByType("com.ITOS.bsideme")[0];
				// Invalidating first makes getAuthToken sign in again instead of handing back the
				// cached token whose session just expired.
				accountManager.invalidateAuthToken("com.ITOS.bsideme", accountManager.peekAuthToken(authAccount, "Full access"));

				// getResult blocks until the authenticator answers. The token string it yields is
				// itself the JSON of the user, which is why it is parsed below.
				AccountManagerFuture<Bundle> result = accountManager.getAuthToken(authAccount, "Full access",
						null, (Activity) context, null, null);
				String authToken = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);

				BsidemeUser user = null;

				// A token that is not valid JSON, or JSON that BsidemeUser cannot read, leaves
				// user null. The listener then gets null and nothing is stored.
				try {
					user = BsidemeUser.fromJson(new JSONObject(authToken));
				} catch (Exception ignore) {
				}

				return user;
			}

			// Only a non-null user is stored as JSON in preferences under BSIDEME_TOKEN and given
			// to HTTP.SetCorrectCookie. The listener is called in every case, after the storing,
			// with the user or null.
			protected void operationCompleted(BsidemeUser result, boolean tokenTimeExpired) {
				if (result != null) {
					String userJson = BsidemeUser.toJson(result).toString();
					PreferenceHelper.saveToPref(context, "BSIDEME_TOKEN", userJson);
					HTTP.SetCorrectCookie(result);
				}
				listener.renewTokenCompleted(result);
			}

		}.execute();
	}

	/**
	 * Shared by renewBsidemeToken and both social sign-ins. Null means no user was obtained.
	 */
	public interface RenewTokenCompleted {
		void renewTokenCompleted(BsidemeUser user);
	}

	public interface LoadPostsCompleted {
		void loadPostsCompleted(PostsWithContext postsWithContext);
	}

	public interface LoadCommentsCompleted {
		void loadCommentsCompleted(CommentWithContext commentWithContext);
	}

	public interface LoadAudioQuestionsCompleted {
		void loadAudioQuestionsCompleted(AudioQuestionsWithContext audioQuestionsWithContext);
	}

	public interface LoadInteractListCompleted {
		void loadInteractListCompleted(InteractWithContext interactWithContext);
	}

	/**
	 * Unlike most listeners here, this one has a separate failure callback. operationFailed in
	 * loadCelebritiesList calls loadCelebritiesListFailed, while a reply that cannot be parsed
	 * still arrives through loadCelebritiesListCompleted as null.
	 */
	public interface LoadCelebritiesListCompleted {
		void loadCelebritiesListCompleted(ArrayList<Celebrity> celebrities);

		void loadCelebritiesListFailed();
	}

	public interface LoadListOfCelebritiesContentCompleted {
		void loadListOfCelebritiesContentCompleted(
				CelebrityContentWithContext celebrityHtmlWithContext);
	}

	public interface LoadCelebrityHtmlCompleted {
		void loadCelebrityHtmlCompleted(CelebrityContent result);
	}

	/**
	 * imageDownloaded gets the requested URL together with the local file, whether found in a
	 * cache or freshly saved. imageCancelled gets only the URL, when no cache location could be
	 * written.
	 */
	public interface ImageDownloaded {
		void imageDownloaded(final String imageUrl, final File file);
		void imageCancelled(final String imageUrl);
	}

	/**
	 * archiveDownloaded receives the saved file on external storage. archiveCancelled is used when
	 * downloadArchiveToExternal returned null.
	 */
	public interface ArchiveDownloaded {
		void archiveDownloaded(final String archiveUri, final File file);
		void archiveCancelled(final String archiveUri);
	}

	/**
	 * Turns a sort value and an optional topic into query params and delegates to
	 * loadPostsWithParams. For example, sort "new" with topic "" sends only app=new, because
	 * TextUtils.isEmpty treats null and the empty string alike. Topic "music" adds context=music.
	 */
	public static void loadPosts(final Context context, final BsidemeUser user, final String sort, final String topic,
								 final boolean showProgress, final LoadPostsCompleted listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("app", sort);
		if (!TextUtils.isEmpty(topic)) params.put("context", topic);

		loadPostsWithParams(context, user, params, showProgress, listener);
	}
	
	/**
	 * Loads moderated posts. loadModeratedCostumes and loadModeratedVoteResults call the same
	 * moderated URL and differ only in the parser, so the caller's params must ask for a reply in
	 * the shape that parser reads. A reply it cannot read reaches the listener as null.
	 */
	public static void loadModerated(final Context context, final BsidemeUser user, final Map<String, Object> params,
			final boolean showProgress, final LoadPostsCompleted listener) {
		
		new Async<Void, PostsWithContext>(context, showProgress) {
			protected PostsWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				PostsWithContext postsWithContext = null;
				JSONObject response = HTTP.GET(UrlHolder.getModeratedUrl(), headers, params);
				try {
					postsWithContext = PostsWithContext.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return postsWithContext;
			}
			protected void operationCompleted(PostsWithContext postsWithContext, boolean tokenTimeExpired) {
				listener.loadPostsCompleted(postsWithContext);
			}
		}.execute();
	}
	
	public interface LoadModeratedVoteResults {
		void loadModeratedVoteResultsCompleted(ResultVote resultVote);
	}
	
	public interface LoadVoteCostumesCompleted {
		void loadVoteCostumesCompleted(VoteCostumeWithContext voteCostumeWithContext);
	}
	
	public interface LoadVouchersCompleted {
		void loadVouchersCompleted(ResultVouchers result);
	}
	
	/**
	 * Same moderated request as loadModerated, but the reply is read as costumes to vote on. A
	 * parse failure gives null.
	 */
	public static void loadModeratedCostumes(final Context context, final BsidemeUser user, final Map<String, Object> params,
			final boolean showProgress, final LoadVoteCostumesCompleted listener) {
		
		new Async<Void, VoteCostumeWithContext>(context, showProgress) {
			protected VoteCostumeWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				VoteCostumeWithContext voteCostumeWithContext = null;
				JSONObject response = HTTP.GET(UrlHolder.getModeratedUrl(), headers, params);
				try {
					voteCostumeWithContext = VoteCostumeWithContext.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return voteCostumeWithContext;
			}
			protected void operationCompleted(VoteCostumeWithContext voteCostumeWithContext, boolean tokenTimeExpired) {
				listener.loadVoteCostumesCompleted(voteCostumeWithContext);
			}
		}.execute();
	}
	
	/**
	 * Same moderated request again, read as vote results. A parse failure gives null.
	 */
	public static void loadModeratedVoteResults(final Context context, final BsidemeUser user, final Map<String, Object> params,
			final boolean showProgress, final LoadModeratedVoteResults listener) {
		
		new Async<Void, ResultVote>(context, showProgress) {
			protected ResultVote executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				ResultVote resultVote = null;
				JSONObject response = HTTP.GET(UrlHolder.getModeratedUrl(), headers, params);
				try {
					resultVote = ResultVote.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return resultVote;
			}
			protected void operationCompleted(ResultVote resultVote, boolean tokenTimeExpired) {
				listener.loadModeratedVoteResultsCompleted(resultVote);
			}
		}.execute();
	}

	/**
	 * Reads vouchers from the voucher URL with the caller's params. A parse failure reaches the
	 * listener as null.
	 */
	public static void loadVouchers(final Context context, final BsidemeUser user, final Map<String, Object> params,
									final boolean showProgress, final LoadVouchersCompleted listener) {

		new Async<Void, ResultVouchers>(context, showProgress) {
			protected ResultVouchers executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				ResultVouchers result = null;
				JSONObject response = HTTP.GET(UrlHolder.getVoucherUrl(), headers, params);
				try {
					result = ResultVouchers.fromJson(response);
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
				return result;
			}
			protected void operationCompleted(ResultVouchers result, boolean tokenTimeExpired) {
				listener.loadVouchersCompleted(result);
			}
		}.execute();
	}

	/**
	 * Core post loader, also used by loadPosts. It starts through executeOnExecutor on AsyncTask's
	 * shared thread pool rather than execute() like the other requests here. Several post loads
	 * can therefore run at once instead of queuing one after another. A parse failure and
	 * operationFailed both give the listener null, so null just means no posts were obtained.
	 */
	public static void loadPostsWithParams(final Context context, final BsidemeUser user, final Map<String, Object> params,
			final boolean showProgress, final LoadPostsCompleted listener) {
		new Async<Void, PostsWithContext>(context, showProgress) {
			protected PostsWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				PostsWithContext postsWithContext = null;
				// Only parsing is inside the try. An error from the request itself is left to
				// Async, which here ends in operationFailed's null.
				JSONObject response = HTTP.GET(UrlHolder.getPostsUrl(), headers, params);
				try {
					postsWithContext = PostsWithContext.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return postsWithContext;
			}
			protected void operationCompleted(PostsWithContext postsWithContext, boolean tokenTimeExpired) {
				listener.loadPostsCompleted(postsWithContext);
			}

			protected void operationFailed() {
				listener.loadPostsCompleted(null);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the comments of one post, whose id is placed in the URL while params go in the query.
	 * Both a parse failure and operationFailed give the listener null.
	 */
	public static void loadCommentsWithParams(final Context context, final BsidemeUser user, final Map<String, Object> params,
			final String postId, final boolean showProgress, final LoadCommentsCompleted listener) {
		new Async<Void, CommentWithContext>(context, showProgress) {
			protected CommentWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				CommentWithContext commentWithContext = null;
				JSONObject response = HTTP.GET(UrlHolder.getCommentsUrl(postId), headers, params);
				try {
					commentWithContext = CommentWithContext.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return commentWithContext;
			}
			protected void operationCompleted(CommentWithContext commentWithContext, boolean tokenTimeExpired) {
				listener.loadCommentsCompleted(commentWithContext);
			}

			protected void operationFailed() {
				listener.loadCommentsCompleted(null);
			}
		}.execute();
	}

	/**
	 * Loads audio questions with the caller's params. A parse failure gives null.
	 */
	public static void loadAudioQuestions(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final LoadAudioQuestionsCompleted listener) {

		new Async<Void, AudioQuestionsWithContext>(context, showProgress) {
			protected AudioQuestionsWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				AudioQuestionsWithContext audioQuestionsWithContext = null;
				JSONObject response = HTTP.GET(UrlHolder.getAudioQuestionsUrl(), headers, params);
				try {
					audioQuestionsWithContext = AudioQuestionsWithContext.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return audioQuestionsWithContext;
			}
			protected void operationCompleted(AudioQuestionsWithContext audioQuestionsWithContext, boolean tokenTimeExpired) {
				listener.loadAudioQuestionsCompleted(audioQuestionsWithContext);
			}
		}.execute();
	}

	/**
	 * Parsed through the JsonUtil singleton rather than a static fromJson on the model, as the
	 * other loaders do. A parse failure still gives null.
	 */
	public static void loadInteractList(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final LoadInteractListCompleted listener) {
		new Async<Void, InteractWithContext>(context, showProgress) {
			protected InteractWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				InteractWithContext interactWithContext = null;
				JSONObject response = HTTP.GET(UrlHolder.getInteractUrl(), headers, params);
				try {
					interactWithContext = JsonUtil.getInstance().interactWithContextFromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return interactWithContext;
			}
			protected void operationCompleted(InteractWithContext interactWithContext, boolean tokenTimeExpired) {
				listener.loadInteractListCompleted(interactWithContext);
			}
		}.execute();
	}

	/**
	 * Only the array under the reply's data key is parsed. A missing key makes optJSONArray return
	 * null, which is then passed to Celebrity.fromJson. Any exception from that ends in the catch,
	 * and the listener is told completed with null.
	 */
	public static void loadCelebritiesList(final Context context, final BsidemeUser user,
			final Map<String, Object> params, boolean showProgress,
			final LoadCelebritiesListCompleted listener) {

		new Async<Void, ArrayList<Celebrity>>(context, showProgress) {
			@Override
			protected ArrayList<Celebrity> executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
				ArrayList<Celebrity> celebrities = null;
				JSONObject response = HTTP.GET(UrlHolder.getCelebritiesUrl(), headers, params);
				try {
					celebrities = Celebrity.fromJson(response.optJSONArray("data"));
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return celebrities;
			}

			@Override
			protected void operationCompleted(ArrayList<Celebrity> celebrities, boolean tokenTimeExpired) {
				listener.loadCelebritiesListCompleted(celebrities);
			}

			@Override
			protected void operationFailed() {
				listener.loadCelebritiesListFailed();
			}
		}.execute();
	}

	/**
	 * Loads a list of celebrity content with the caller's params. A parse failure gives null.
	 */
	public static void loadListOfCelebrityContent(final Context context, final BsidemeUser user,
			final Map<String, Object> params, boolean showProgress,
			final LoadListOfCelebritiesContentCompleted listener) {

		new Async<Void, CelebrityContentWithContext>(context, showProgress) {
			@Override
			protected CelebrityContentWithContext executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				CelebrityContentWithContext celebrityContentWithContext = null;
				JSONObject response = HTTP.GET(UrlHolder.getCelebritiesContentUrl(), headers, params);

				try {
                    celebrityContentWithContext = CelebrityContentWithContext.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return celebrityContentWithContext;
			}

			@Override
			protected void operationCompleted(CelebrityContentWithContext celebrityHtmlWithContext,
					boolean tokenTimeExpired) {
				listener.loadListOfCelebritiesContentCompleted(celebrityHtmlWithContext);
			}

		}.execute();
	}

	/**
	 * Fetches one content item by id in the URL. It sends no query params, passing null to
	 * HTTP.GET.
	 */
	public static void loadCelebrityHtml(final Context context, final BsidemeUser user,
			final int contentId, boolean showProgress,
			final LoadCelebrityHtmlCompleted listener) {

		new Async<Void, CelebrityContent>(context, showProgress) {
			@Override
			protected CelebrityContent executeOperation(Void... params) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				CelebrityContent celebrityContent = null;
				JSONObject response = HTTP.GET(UrlHolder.getCelebrityContent(contentId), headers,
						null);

				try {
                    celebrityContent = CelebrityContent.fromJson(response);
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return celebrityContent;
			}

			@Override
			protected void operationCompleted(CelebrityContent celebrityHtml,
					boolean tokenTimeExpired) {
				listener.loadCelebrityHtmlCompleted(celebrityHtml);
			}

		}.execute();
	}

	/**
	 * Posts a new post built from params and reports the success flag. optBoolean gives false when
	 * success is absent, and a null reply throws inside the try. So once the request has returned,
	 * the listener gets true or false, never null.
	 */
	public static void uploadNewPost(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final NewPostUploaded listener) {
		new Async<Void, Boolean>(context, showProgress) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getNewPostUrl(), headers, params);
				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}
				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.newPostUploaded(success);
			}

		}.execute();
	}

	public interface NewPostUploaded {
		void newPostUploaded(Boolean success);
	}

	/**
	 * Same success-flag pattern as uploadNewPost, sent to the costume upload URL.
	 */
	public static void uploadCostume(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final CostumeUploaded listener) {
		new Async<Void, Boolean>(context, showProgress) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getUploadCostumeUrl(), headers,
						params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.costumeUploaded(success);
			}

		}.execute();
	}

	public interface CostumeUploaded {
		void costumeUploaded(Boolean success);
	}

	/**
	 * POSTs params to the winners URL and reports only the success flag. No other part of the
	 * reply reaches the listener.
	 */
	public static void getWinners(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final WinnersCompleted listener) {
		new Async<Void, Boolean>(context, showProgress) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getWinnersUrl(), headers, params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.winnersCompleted(success);
			}

		}.execute();
	}

	public interface WinnersCompleted {
		void winnersCompleted(Boolean success);
	}

	/**
	 * Starring needs no params, so an empty map is sent. The progress indicator is off for this
	 * and the other post actions. post.id is read before the try, so a null post throws out of
	 * executeOperation.
	 */
	public static void actionStar(final Context context, final BsidemeUser user, final Post post,
			final AddActionCompleted listener) {
		new Async<Void, Boolean>(context, false) {
			protected Boolean executeOperation(Void... params) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getActionStarUrl(post.id), headers,
						new HashMap<String, Object>());

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.addActionCompleted(success);
			}

		}.execute();
	}

	/**
	 * Shared by all four post actions. The flag alone does not say which action answered, only the
	 * call the listener was given to does.
	 */
	public interface AddActionCompleted {
		void addActionCompleted(Boolean success);
	}

	/**
	 * Like actionStar, but with caller params and the like URL for the post's id.
	 */
	public static void actionLike(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final Post post, final AddActionCompleted listener) {
		new Async<Void, Boolean>(context, false) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getActionLikeUrl(post.id), headers,
						params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.addActionCompleted(success);
			}

		}.execute();
	}

	/**
	 * Like actionLike, against the tweet URL for the post's id.
	 */
	public static void actionTweet(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final Post post, final AddActionCompleted listener) {
		new Async<Void, Boolean>(context, false) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getActionTweetUrl(post.id), headers,
						params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.addActionCompleted(success);
			}

		}.execute();
	}

	/**
	 * Like actionLike, against the share URL for the post's id.
	 */
	public static void actionShare(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final Post post, final AddActionCompleted listener) {
		new Async<Void, Boolean>(context, false) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getActionShareUrl(post.id), headers,
						params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.addActionCompleted(success);
			}

		}.execute();
	}

	/**
	 * Posts a comment for the post's id with the given params. It reports the success flag, false
	 * when absent or unreadable.
	 */
	public static void sendComment(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final Post post, final boolean showProgress,
			final SendCommentCompleted listener) {
		new Async<Void, Boolean>(context, showProgress) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getSendCommentUrl(post.id), headers,
						params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
				    ignored.printStackTrace();
				}

				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.sendCommentCompleted(success);
			}

		}.execute();
	}

	public interface SendCommentCompleted {
		void sendCommentCompleted(Boolean success);
	}

	/**
	 * Returns the full reply as a string only when its status field is "0". Any other status, a
	 * missing status (optString gives "") or a null reply yields null. The raw JSON is logged
	 * before the check.
	 */
	public static void sendVoicemail(Context context, final BsidemeUser user,
			final Map<String, Object> params, final VoicemailSent listener) {
		new Async<Void, String>(context, true) {
			protected String executeOperation(Void... v) throws Exception {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				JSONObject response = HTTP.POST(UrlHolder.getCreateAudioQuestionUrl(), headers,
						params);
				if (response != null) {
					Log.d("Voicemail response", response.toString());
					if (response.optString("status").equals("0"))
						return response.toString();
				}

				return null;
			}

			protected void operationCompleted(String result, boolean tokenTimeExpired) {
				listener.sendVoicemailCompleted(result);
			}

		}.execute();
	}

	public interface VoicemailSent {
		void sendVoicemailCompleted(String result);
	}

	/**
	 * Uses the posts endpoint and keeps only the first post, so whatever the params make the
	 * server list first is what the listener receives. An empty list throws inside the try and the
	 * listener gets null.
	 */
	public static void loadLastPost(Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final LoadLastPostCompleted listener) {
		new Async<Void, Post>(context, showProgress) {
			protected Post executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);
                Post post = null;
				JSONObject response = HTTP.GET(UrlHolder.getPostsUrl(), headers, params);
				try {
                    PostsWithContext postsWithContext = PostsWithContext.fromJson(response);
					post = postsWithContext.posts.get(0);
				} catch (Exception ignored) {
                    ignored.printStackTrace();
				}
				return post;
			}

			protected void operationCompleted(Post post, boolean tokenTimeExpired) {
				listener.loadLastPostCompleted(post);
			}

		}.execute();
	}

	public interface LoadLastPostCompleted {
		void loadLastPostCompleted(Post post);
	}

	/**
	 * Registers a user with an empty header map, since no token exists yet. Success means a
	 * positive uid in the reply, and optInt returns 0 for a missing or non-numeric uid. For
	 * example, uid 42 gives true, while a missing uid gives false.
	 */
	public static void createUser(final Context context, final Map<String, Object> params,
			final boolean showProgress, final CreateUserCompleted listener) {
		new Async<Void, Boolean>(context, showProgress) {
			protected Boolean executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getCreateUserUrl(), headers, params);
				try {
					int uid = responseJson.optInt("uid");
					if (uid > 0) {
						success = true;
					}
				} catch (Exception ignored) {
                    ignored.printStackTrace();
				}
				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.createUserCompleted(success);
			}

		}.execute();
	}

	public interface CreateUserCompleted {
		void createUserCompleted(Boolean success);
	}

	/**
	 * Signs in through AccountGeneral.sServerAuthenticate. It packs the account name, type and
	 * token under the AccountManager keys, plus the password under USER_PASS, into the extras of a
	 * new Intent for the listener.
	 */
	public static void logInBsideme(final Context context, final String userName, final String userPass, final String accountType, final String authTokenType, final LogInBsidemeCompleted listener) {
		new Async<Void, Intent>(context, true) {
			protected Intent executeOperation(Void... v) throws Exception {
				final Bundle data = new Bundle();
                try {
                    String authToken = AccountGeneral.sServerAuthenticate.userSignIn(userName, userPass, authTokenType);
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    data.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    data.putString("USER_PASS", userPass);
                } catch (ServerLoginException e){
                    // status 3001: remember which user failed to sign in
                    if (3001 == e.getStatusCode()){
                        e.setUserName(userName);
                    }
                    // The exception is rethrown after any tagging, so no Intent is built on this
                    // path and handling is left to Async.
                    throw e;
                }

				final Intent res = new Intent();
				res.putExtras(data);

				return res;
			}

			protected void operationCompleted(Intent intent, boolean tokenTimeExpired) {
				listener.logInBsidemeCompleted(intent);
			}

		}.execute();
	}

	public interface LogInBsidemeCompleted {
		void logInBsidemeCompleted(Intent intent);
	}

	/** Signs in with a Facebook token; the listener gets the user, or null when it is refused. */
	public static void getTokenByFbToken(final Context context, final String fbToken, boolean showProgress,
			final RenewTokenCompleted listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(UrlHolder.PARAM_FB_TOKEN, fbToken);
		logInWithParams(context, params, showProgress, listener);
	}

	/** Signs in with a Twitter token pair; the listener gets the user, or null when it is refused. */
	public static void getTokenByTwToken(final Context context, final String token, final String secret,
			final RenewTokenCompleted listener) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(UrlHolder.PARAM_TW_TOKEN, token);
		params.put(UrlHolder.PARAM_TW_SECRET, secret);
		logInWithParams(context, params, true, listener);
	}

	/**
	 * Shared by the Facebook and Twitter sign-ins. It POSTs the token params with no headers to
	 * the login URL and parses the reply straight into a BsidemeUser. Parsing is not wrapped in a
	 * try here, so a bad reply raises out of executeOperation. operationFailed then hands the
	 * listener null.
	 */
	private static void logInWithParams(final Context context, final Map<String, Object> params, boolean showProgress,
			final RenewTokenCompleted listener) {
		new Async<Void, BsidemeUser>(context, showProgress) {
			protected BsidemeUser executeOperation(Void... v) throws Exception {
				return BsidemeUser.fromJson(HTTP.POST(UrlHolder.getLoginUrl(), new HashMap<String, String>(), params));
			}

			protected void operationCompleted(BsidemeUser user, boolean tokenTimeExpired) {
				listener.renewTokenCompleted(user);
			}

			protected void operationFailed() {
				listener.renewTokenCompleted(null);
			}
		}.execute();
	}

	/**
	 * Posts params to the notify URL with the user's token and reports the success flag, false
	 * when absent or unreadable.
	 */
	public static void notifyServer(final Context context, final BsidemeUser user, final Map<String, Object> params, final boolean showProgress, final NotifyServerCompleted listener){
		new Async<Void, Boolean>(context, showProgress){
			protected Boolean executeOperation(Void... v) throws Exception {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getNotifyServerUrl(), headers, params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.notifyServerCompleted(success);
			}
		}.execute();
	}

	public interface NotifyServerCompleted{
		void notifyServerCompleted(Boolean success);
	}

	/**
	 * Activates the voucher whose id goes into the URL. operationFailed logs and reports false,
	 * and a missing success or unreadable reply also gives false. So here every failure that
	 * reaches the listener is false.
	 */
	public static void activateVoucher(final Context context, final BsidemeUser user, final Map<String, Object> params, final boolean showProgress, final String voucherId, final ActivateVoucherCompleted listener){
		new Async<Void, Boolean>(context, showProgress){
			protected Boolean executeOperation(Void... v) throws Exception {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getActivateVoucherUrl(voucherId), headers, params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.activateVoucherCompleted(success);
			}

			protected void operationFailed() {
				Log.d("FAILED", "Operation failed in Server");
				listener.activateVoucherCompleted(false);
			}
		}.execute();
	}

	public interface ActivateVoucherCompleted{
		void activateVoucherCompleted(Boolean success);
	}

	/**
	 * Unlike the rest, it runs synchronously on the calling thread and blocks for the whole
	 * request. It returns the raw HttpResponse from HTTP.GET_raw for any URL, with the user's
	 * token header. Any exception is printed and yields null, so callers must check for null.
	 */
	public static HttpResponse load_file(final Context context, final BsidemeUser user, final String url, final Map<String, Object> params){
        HttpResponse response = null;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-CSRF-Token", user.token);
        try {
            response = HTTP.GET_raw(url, headers, params);
        } catch (Exception e){
            e.printStackTrace();
        }
        return response;

    }

	/**
	 * Looks for a cached copy first with FindFile. When one is found, the listener is called right
	 * away on the caller's thread, before this method returns. Otherwise an Async task downloads
	 * the image and calls back later, so callers must cope with both timings.
	 */
	public static void downloadImage(final Context context, final String imageUrl,
			final ImageDownloaded listener) {

		File image = FindFile(imageUrl);

		if (image != null)
			listener.imageDownloaded(imageUrl, image);
		else
			new Async<Void, File>(context, false) {

				@Override
				protected File executeOperation(Void... params) throws Exception {
					File downloadedImage = null;

					try {
					// The URL serves both as the source and as the key for the cache name, so the
					// saved file is named after its last path segment.
					downloadedImage = downloadImage(imageUrl, imageUrl);
					} catch (Exception e){
						e.printStackTrace();
					}

					return downloadedImage;
				}

				@Override
				protected void operationCompleted(File image, boolean tokenTimeExpired) {
					// A null file means both cache locations failed, which is reported as
					// imageCancelled.
					if (image == null) listener.imageCancelled(imageUrl);
					else listener.imageDownloaded(imageUrl, image);
				}

			}.execute();
	}

	/**
	 * Downloads an archive to external storage under archivePath and archiveName, through
	 * AsyncNoInternet rather than Async. It reports archiveCancelled when
	 * downloadArchiveToExternal returns null.
	 */
	public static void downloadArchive(final Context context, final String archiveUri, final String archivePath, final String archiveName,
									   final ArchiveDownloaded listener) {

		FindFile(archiveUri);

			new AsyncNoInternet<Void, File>(context, false) {

				@Override
				protected File executeOperation(Void... params) throws Exception {
					File downloadedArchive = null;

					try {
						downloadedArchive = downloadArchiveToExternal(archiveUri, archivePath, archiveName);
					} catch (Exception e){
						e.printStackTrace();
					}

					return downloadedArchive;
				}

				@Override
				protected void operationCompleted(File archive, boolean tokenTimeExpired) {
					if (archive == null) listener.archiveCancelled(archiveUri);
					else listener.archiveDownloaded(archiveUri, archive);
				}

			}.execute();
	}

	/**
	 * Saves first into the internal cache directory and falls back to the external cache only when
	 * that download throws. Files are named by the URL's last segment; for example, a URL ending
	 * in /photos/cat.jpg is saved as cat.jpg. Returns null when both attempts throw.
	 */
	public static File downloadImage(final String from, final String imageUrl) {
		File downloadedImage = null;

		downloadedImage = internalPath(imageUrl);

		if (downloadedImage != null)
			try {
				HTTP.DOWNLOAD(from, downloadedImage);
				return downloadedImage;
			} catch (Exception ignored) {
			}

		downloadedImage = externalPath(imageUrl);

		if (downloadedImage != null)
			try {
				HTTP.DOWNLOAD(from, downloadedImage);
				return downloadedImage;
			} catch (Exception ignored) {
			}

		return null;
	}

	/**
	 * Saves into a folder under the external storage root. For example, archivePath "app/zips" and
	 * archiveName "a.zip" give <external storage>/app/zips/a.zip. A download exception is printed
	 * and logged and yields null.
	 */
	public static File downloadArchiveToExternal(final String urlFrom, final String archivePath, String archiveName) {
		Log.d("ARCHIVE", "TRY TO DOWNLOAD ARCHIVE");
		final File downloadedArchive;

		downloadedArchive = new File(Environment.getExternalStorageDirectory() + "/" + archivePath, archiveName);

		if (downloadedArchive != null){
			try {
				HTTP.DOWNLOAD(urlFrom, downloadedArchive);
				Log.d("ARCHIVE", "ARCHIVE DOWNLOADED");
				return downloadedArchive;
			} catch (Exception ignored) {
				ignored.printStackTrace();
				Log.d("ARCHIVE", "FAILED TO DOWNLOAD ARCHIVE");
			}}

		return null;
	}

	/**
	 * Fills the static directory fields from the application. Until it runs, both cache fields are
	 * null and FindFile skips both caches. getExternalCacheDir may itself return null when
	 * external storage is unavailable, which FindFile also tolerates.
	 */
	public static void setDirectories(final Application application) {
		EXTERNAL_DIR = application.getExternalCacheDir();
		INTERNAL_DIR = application.getCacheDir();
		EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory();
	}

	/**
	 * Every other member is static, so this constructor runs only when a subclass or package code
	 * creates an instance, and doing so empties both cache directories. Only direct entries are
	 * deleted; the loop does not recurse, and File.delete leaves a directory that still has
	 * content.
	 */
	protected Server() {
		if (INTERNAL_DIR != null) {
			String[] internalCache = INTERNAL_DIR.list();
			for (String file : internalCache)
				new File(INTERNAL_DIR, file).delete();
		}
		if (EXTERNAL_DIR != null) {
			String[] externalCache = EXTERNAL_DIR.list();
			for (String file : externalCache)
				new File(EXTERNAL_DIR, file).delete();
		}
	}

	/**
	 * Tries fileUrl as a local path first, so callers may pass either a file path or a URL.
	 * Otherwise it looks up the last segment in the internal cache, then the external one, and
	 * returns the first existing file or null. For example, an existing "/sdcard/a.png" is
	 * returned as is, while a URL ending in a.png is found as a.png in a cache.
	 */
	public static File FindFile(final String fileUrl) {

		File file = null;

		file = new File(fileUrl);
		if (!file.exists()){
			file = INTERNAL_DIR == null ? null : internalPath(fileUrl);
			if (file != null && file.exists())
				return file;
			else {
				file = EXTERNAL_DIR == null ? null : externalPath(fileUrl);
				if (file != null && file.exists())
					return file;
				else
					return null;
			}
		} else return file;
	}

	/**
	 * Returns everything after the last slash. With no slash, lastIndexOf gives -1, so +1 makes it
	 * 0 and the whole string is kept. Different URLs with the same last segment share one cache
	 * file, and a URL ending in a slash gives an empty name.
	 */
	private static String fileName(final String url) {
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * If INTERNAL_DIR is still null, the File constructor treats the name as a path relative to
	 * the working directory.
	 */
	private static File internalPath(String url) {
		return new File(INTERNAL_DIR, fileName(url));
	}

	private static File externalPath(String url) {
		return new File(EXTERNAL_DIR, fileName(url));
	}

	/**
	 * Static and set only by setDirectories, so every caller shares the same directories.
	 * EXTERNAL_DIR and INTERNAL_DIR are read by the file helpers and the constructor.
	 */
	private static File EXTERNAL_DIR, INTERNAL_DIR, EXTERNAL_STORAGE_DIR;

	/**
	 * Sends a DELETE with params to the URL for the given status id and reports the success flag,
	 * false when absent or unreadable.
	 */
	public static void deleteStatus(final Context context, final BsidemeUser user, final String statusId, final Map<String, Object> params, final boolean showProgress, final DeletingStatusCompleted listener){
		new Async<Void, Boolean>(context, showProgress){
			protected Boolean executeOperation(Void... v) throws Exception {

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.DELETE(UrlHolder.getDeleteStatusUrl(statusId), headers, params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.deletingStatusCompleted(success);
			}
		}.execute();
	}

	public interface DeletingStatusCompleted {
		void deletingStatusCompleted(final Boolean success);
	}

	/**
	 * POSTs params to the update URL for postId and reports the success flag, false when absent or
	 * unreadable.
	 */
	public static void updatePost(final Context context, final BsidemeUser user, final String postId, final Map<String, Object> params, final boolean showProgress, final PostUpdated listener){
		new Async<Void, Boolean>(context, showProgress){
			protected Boolean executeOperation(Void... v) throws Exception {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				JSONObject responseJson = HTTP.POST(UrlHolder.getUpdatePostUrl(postId), headers, params);

				try {
					success = responseJson.optBoolean("success");
				} catch (Exception ignored) {
                    ignored.printStackTrace();
				}
				return success;
			}

			protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
				listener.postUpdated(success);
			}
		}.execute();
	}

	public interface PostUpdated {
		void postUpdated(final Boolean success);
	}

	/**
	 * Returns the created Event from data.event only when success is true. A missing data object
	 * throws inside the try, so the listener gets null for a refusal and for an unreadable reply
	 * alike.
	 */
	public static void uploadNewEvent(final Context context, final BsidemeUser user,
			final Map<String, Object> params, final boolean showProgress,
			final NewEventUploaded listener) {

		new Async<Void, Event>(context, showProgress) {
			protected Event executeOperation(Void... v) throws Exception {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				Event newEvent = null;

				JSONObject responseJson = HTTP.POST(UrlHolder.getNewEventUrl(), headers, params);

				try {
					success = responseJson.optBoolean("success");

					if (success){
						JSONObject data = responseJson.optJSONObject("data");
						JSONObject eventJson = data.optJSONObject("event");
						newEvent = Event.fromJSON(eventJson);
					}

				} catch (Exception ignored) {
                    ignored.printStackTrace();
				}
				return newEvent;
			}

			protected void operationCompleted(Event newEvent, boolean tokenTimeExpired) {
				listener.newEventUploaded(newEvent);
			}

		}.execute();
	}

	public interface NewEventUploaded {
		void newEventUploaded(Event newEvent);
	}

	/**
	 * Same pattern as uploadNewEvent against the update URL for eventId. The listener receives the
	 * server's copy of the event, or null on refusal or an unreadable reply.
	 */
	public static void updateEvent(final Context context, final BsidemeUser user, final String eventId, final Map<String, Object> params, final boolean showProgress, final EventUpdated listener){
		new Async<Void, Event>(context, showProgress){
			@Override
			protected Event executeOperation(Void... v) throws Exception {

				Map<String, String> headers = new HashMap<String, String>();
				headers.put("X-CSRF-Token", user.token);

				Boolean success = false;
				Event newEvent = null;

				JSONObject responseJson = HTTP.POST(UrlHolder.getUpdateEventUrl(eventId), headers, params);

				try {
					success = responseJson.optBoolean("success");

					if (success){
						JSONObject data = responseJson.optJSONObject("data");
						JSONObject eventJson = data.optJSONObject("event");
						newEvent = Event.fromJSON(eventJson);
					}

				} catch (Exception ignored) {
                    ignored.printStackTrace();
				}

				return newEvent;
			}

			@Override
			protected void operationCompleted(Event newEvent, boolean tokenTimeExpired) {
				listener.eventUpdated(newEvent);
			}

		}.execute();
	}

	public interface EventUpdated {
		void eventUpdated(Event updatedEvent);
	}

	/**
	 * Sends a DELETE for eventId with params and reports the success flag, false when absent or
	 * unreadable.
	 */
	public static void deleteEvent(final Context context, final BsidemeUser user, final String eventId, final Map<String, Object> params, final boolean showProgress, final DeletingEventCompleted listener){
			new Async<Void, Boolean>(context, showProgress){
				@Override
				protected Boolean executeOperation(Void... v) throws Exception {

					Map<String, String> headers = new HashMap<String, String>();
					headers.put("X-CSRF-Token", user.token);

					Boolean success = false;
					JSONObject responseJson = HTTP.DELETE(UrlHolder.getDeleteEventUrl(eventId), headers, params);

					try {
						success = responseJson.optBoolean("success");
					} catch (Exception e) {
						e.printStackTrace();
					}
					return success;
				}

				@Override
				protected void operationCompleted(Boolean success, boolean tokenTimeExpired) {
					listener.deletingEventCompleted(success);
				}

			}.execute();
	}

	public interface DeletingEventCompleted {
		void deletingEventCompleted(final Boolean success);
	}

	public interface UpdateEventsCompleted{
		void updateEventsCompleted(EventWithContext events);
	}

}
