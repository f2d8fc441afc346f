/*
 * Checks sign-in through Twitter and Facebook, from the sign-in screen to the main screen. The
 * Twitter test follows the app's web view to the sign-in page and hands that page's redirect to
 * the web view's client. The Facebook test opens an SDK session, then answers the SDK's permission
 * request with a built result. Both end by checking the stored auth type, the social token and the
 * app's user.
 */
package com.apps.bsideme.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.apps.bsideme.clientmodule.activity.SplashActivity;
import com.apps.bsideme.clientmodule.authentication.TwitterWebviewActivity;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.facebook.AccessToken;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class SocialSignInTest extends StartTestCase {

    @Test
    public void twitterSignInThroughItsPageOpensTheMainScreen() throws Exception {
        launch();
        next();
        click(R.id.btn_sign_in_twitter);
        Activity page = next();
        assertTrue(page instanceof TwitterWebviewActivity);
        // The user signs in on Twitter's page, which sends the web view on to the app's callback.
        WebView webView = (WebView) page.findViewById(R.id.wv_twitter_login);
        // Loading the page the web view was last sent to, without following redirects, gives the
        // callback address in the Location header.
        HttpURLConnection twitter = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        twitter.setInstanceFollowRedirects(false);
        // The web view's client handles the callback address as if the web view were about to load
        // it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, twitter.getHeaderField("Location"));
        // Two screens finish in turn, the Twitter page and then the screen below it, and the
        // splash comes back to open the main screen.
        back();
        assertTrue(back() instanceof SplashActivity);
        assertTrue(next() instanceof MainActivity);

        assertEquals("TWITTER", PreferenceHelper.getFromPref(top(), "PREF_AUTH_TYPE"));
        assertTrue(AccountsHelper.existTwitterToken(top()));
        assertEquals("fan", AccountsHelper.getUSER(top()).getName());
        assertTrue(PreferenceHelper.getFromPref(top(), "BSIDEME_TOKEN").contains(AccountsHelper.getUSER(top()).sessId));
    }

    @Test
    public void facebookSignInWithAKnownTokenOpensTheMainScreen() throws Exception {
        launch();
        Activity login = next();
        // The user's Facebook login.
        AccessToken token = AccessToken.createFromExistingAccessToken("fb-token-fan", null, null, null, Arrays.asList("email"));
        // The session holds only the email permission, so the app must ask for more.
        Session.openActiveSessionWithAccessToken(login, token, null);
        click(R.id.btn_sign_in_facebook);
        // The app asks Facebook for more permissions, and the user grants them there.
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.LoginActivity", asked.intent.getComponent().getClassName());
        // The request code of the started activity ties this answer to the SDK's pending request.
        shadowOf(login).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, facebookGrants(asked.intent,
                AccessToken.createFromExistingAccessToken("fb-token-fan", null, null, null,
                        Arrays.asList("email", "manage_pages", "publish_actions"))));
        assertTrue(back() instanceof SplashActivity);
        assertTrue(next() instanceof MainActivity);

        assertEquals("FACEBOOK", PreferenceHelper.getFromPref(top(), "PREF_AUTH_TYPE"));
        assertEquals("fb-token-fan", AccountsHelper.getFbTokenFromPreference(top()));
        assertEquals("fan@example.com", AccountsHelper.getUSER(top()).getMail());
    }

    /** What Facebook's screen hands back to the SDK when the user grants the asked permissions. */
    private static Intent facebookGrants(Intent asked, AccessToken token) throws Exception {
        // The SDK builds its result from the request it sent, so that request is read back from
        // the intent.
        Serializable request = asked.getSerializableExtra("request");
        // createTokenResult is not public, so it is looked up and called by reflection.
        Method result = Class.forName("com.facebook.AuthorizationClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        // The result goes under the extra key the SDK reads as com.facebook.LoginActivity's
        // answer.
        return new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result.invoke(null, request, token));
    }
}
