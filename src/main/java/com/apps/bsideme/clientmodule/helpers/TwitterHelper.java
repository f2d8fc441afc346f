/*
 * Runs a two-step Twitter OAuth login through twitter4j. loginToTwitter builds a Twitter client,
 * obtains a request token with a callback URL, and opens TwitterWebviewActivity with the
 * authentication URL for a result. Both objects are kept in static fields so that checkAccessToken
 * can later read the oauth_verifier from the returned intent and exchange it, together with the
 * same request token, for an access token. The login must therefore happen earlier in the same
 * process. Failures in either step are printed and turned into false or a null token.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;

import com.apps.bsideme.clientmodule.authentication.TwitterWebviewActivity;
import com.apps.bsideme.clientmodule.misc.Async;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {
    public static Twitter twitter;
    public static RequestToken requestToken;

    /*
        Starts the Twitter OAuth flow and opens the authentication
        page in TwitterWebviewActivity.
     */
    public static void loginToTwitter(final Activity context) {
       // The Boolean result is not used: operationCompleted is empty, so the caller learns of a
       // failure only through the printed stack trace.
       new Async<Void, Boolean>(context, false) {

            @Override
            protected void operationCompleted(Boolean operationResult, boolean isConnectionAndTokenTimeExpired) {
            }

            @Override
            protected Boolean executeOperation(Void... params) throws Exception {

                try {


                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
                    {
                        StrictMode.ThreadPolicy policy = new
                                StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                    }
                    ConfigurationBuilder builder = new ConfigurationBuilder();
                    builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
                    builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
                    //Configuration
                    Configuration configuration = builder.build();

                    //Instance of factory
                    TwitterFactory factory = new TwitterFactory(configuration);
                    // Both assignments overwrite the static fields, so a second login discards the
                    // earlier request token and checkAccessToken then pairs with the newest one.
                    twitter = factory.getInstance();
                    requestToken = twitter.getOAuthRequestToken("oauth://itos.bsideme.loginactivity");
                    Intent i = new Intent(context, TwitterWebviewActivity.class);
                    // The URL is passed under the "URL" extra, and the result comes back to the
                    // calling activity's onActivityResult with request code 1001.
                    i.putExtra("URL", requestToken.getAuthenticationURL());
                    context.startActivityForResult(i, 1001);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any exception, from building the client, fetching the token or starting the
                    // activity, ends the operation with false.
                    return false;
                }
                return true;
            }
        }.execute();
    }

    /**
     * Receives the result of checkAccessToken; the token is null when the exchange failed.
     */
    public static interface TwitterAuthCallback {
        public void onAuth(AccessToken token);
    }

    public static void checkAccessToken(final Context context, final Intent intent, final TwitterAuthCallback listener) {
        new Async<Void, AccessToken>(context,true) {

            @Override
            protected void operationCompleted(AccessToken operationResult, boolean isConnectionAndTokenTimeExpired) {
                // The listener is called with whatever result arrives, so it must handle a null
                // token.
                listener.onAuth(operationResult);
            }

            @Override
            protected AccessToken executeOperation(Void... params) throws Exception {
                AccessToken accessToken;
                try {
                    // The intent must carry an oauth_verifier extra. Missing extras, or a
                    // loginToTwitter that never ran and left twitter null, throw here; the
                    // exception is caught below and the result becomes null.
                    String verifier = (String) intent.getExtras().get("oauth_verifier");

                accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    accessToken = null;
                }
                return accessToken;
            }
        }.execute();
    }
}
