/*
 * Checks starting the app for a user with a stored sign-in. A valid session goes straight to the
 * main screen. When the server has expired the session, an e-mail user goes back to sign-in, while
 * Twitter and Facebook users get a new session. The profile screen opened from the drawer, its
 * picture or placeholder, and log out are covered too. Each test sets up the stored state and the
 * server before launch, then follows the started activities with launch, next and back.
 */
package com.apps.bsideme.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.apps.bsideme.clientmodule.activity.ProfileActivity;
import com.apps.bsideme.clientmodule.activity.SplashActivity;
import com.apps.bsideme.clientmodule.authentication.LoginActivity;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import com.facebook.AccessToken;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class ReturningUserTest extends StartTestCase {

    @Test
    public void returningUserGoesStraightToTheMainScreen() throws Exception {
        // The returned string is the user's JSON, the same one stored as the account token and in
        // BSIDEME_TOKEN.
        String user = signedInAccount("fan@example.com", "secret");
        launch();
        assertTrue(next() instanceof MainActivity);
        // The app checks the stored session with the server at start; since the session is valid,
        // the same sessid stays in use.
        assertTrue(server.requests().contains("POST /api/system/check_connect?version=2"));
        assertEquals(new JSONObject(user).getString("sessid"), AccountsHelper.getUSER(top()).sessId);
    }

    @Test
    public void expiredAccountSessionThatCannotBeRenewedGoesToSignInAgain() throws Exception {
        String user = signedInAccount("fan@example.com", "secret");
        // The server now refuses this session, and for an e-mail user the app falls back to the
        // sign-in screen.
        server.expireSession(new JSONObject(user).getString("sessid"));
        launch();
        assertTrue(next() instanceof LoginActivity);
        click(R.id.btn_sign_in_bsideme);
        type(R.id.et_email, "fan@example.com");
        type(R.id.etv_password, "secret");
        click(R.id.btn_sing_in_bside);
        // The sign-in screen finishes back to the splash, which opens the main screen with a new
        // live session.
        assertTrue(back() instanceof SplashActivity);
        assertTrue(next() instanceof MainActivity);
        String renewed = AccountsHelper.getUSER(top()).sessId;
        assertFalse(server.sessions().get(renewed).expired);
    }

    @Test
    public void expiredSessionOfATwitterUserIsRenewed() throws Exception {
        // Twitter credentials are stored as a Twitter sign-in keeps them.
        PreferenceHelper.saveToPref(RuntimeEnvironment.getApplication(), "PREF_TWITTER_TOKEN", "tw-token-fan");
        PreferenceHelper.saveToPref(RuntimeEnvironment.getApplication(), "PREF_TWITTER_TOKEN_SECRET", "tw-secret-fan");
        launchRenewsExpiredSession("TWITTER");
    }

    @Test
    public void expiredSessionOfAFacebookUserIsRenewed() throws Exception {
        // The user signed in with Facebook before; the Facebook SDK keeps its token.
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken("fb-token-fan", null, null, null, Arrays.asList("email")), null);
        // The active session is cleared, so the launch does not find one already open.
        Session.setActiveSession(null);
        launchRenewsExpiredSession("FACEBOOK");
    }

    /** A user signed in through a social network, whose stored session has expired, starts the app. */
    private void launchRenewsExpiredSession(String authType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike signedInAccount, this adds no AccountManager account: only the auth type and
        // BSIDEME_TOKEN preferences hold the sign-in.
        JSONObject user = new JSONObject(server.signIn("fan@example.com", "secret"));
        String old = user.getString("sessid");
        server.expireSession(old);
        PreferenceHelper.saveToPref(app, "PREF_AUTH_TYPE", authType);
        PreferenceHelper.saveToPref(app, "BSIDEME_TOKEN", user.toString());
        launch();
        assertTrue(next() instanceof MainActivity);

        // Renewal must give a different, live session and write it back into BSIDEME_TOKEN.
        String renewed = AccountsHelper.getUSER(app).sessId;
        assertFalse(renewed.equals(old));
        assertFalse(server.sessions().get(renewed).expired);
        assertEquals(renewed, new JSONObject(PreferenceHelper.getFromPref(app, "BSIDEME_TOKEN")).getString("sessid"));
    }

    @Test
    public void profileShowsTheUserAndLogOutReturnsToSignIn() {
        openProfile("fan@example.com", "secret");
        assertEquals("fan", text(R.id.tv_celebrity_name));
        assertEquals("fan@example.com", text(R.id.tv_user_email));
        assertEquals("Logged in via Bside-Me", text(R.id.tv_profile_status_value));
        // The picture loads asynchronously; a non-null resource other than the placeholder means a
        // loaded image has arrived.
        waitFor(() -> pictureResource() != null && pictureResource() != R.drawable.placeholder);

        // Log out passes through the splash back to sign-in, and it must remove the account, the
        // stored token and the cached user.
        click(R.id.btn_log_out);
        assertTrue(next() instanceof SplashActivity);
        assertTrue(next() instanceof LoginActivity);
        assertEquals(0, AccountManager.get(top()).getAccountsByType("com.ITOS.bsideme").length);
        assertNull(PreferenceHelper.getFromPref(top(), "BSIDEME_TOKEN"));
        assertNull(AccountsHelper.getUSER(top()));
    }

    @Test
    public void profileOfAUserWithoutAPictureShowsThePlaceholder() {
        server.user("ringside").put("pictures", new ArrayList<>());
        openProfile("ringside@example.com", "ringside1");
        assertEquals("ringside", text(R.id.tv_celebrity_name));
        assertEquals(Integer.valueOf(R.drawable.placeholder), pictureResource());
    }

    /** A signed-in user starts the app and opens the drawer's last row. */
    private void openProfile(String mail, String pass) {
        signedInAccount(mail, pass);
        launch();
        next();
        ListView drawer = (ListView) top().findViewById(R.id.drawer_list);
        // The profile is the drawer's last row; performItemClick takes the row view, its position
        // and an id, here both the same index.
        int last = drawer.getAdapter().getCount() - 1;
        drawer.performItemClick(drawer.getAdapter().getView(last, null, drawer), last, last);
        assertTrue(next() instanceof ProfileActivity);
    }

    /** The resource id of the drawable the profile picture shows (-1 for a loaded image), null for none. */
    private Integer pictureResource() {
        Drawable shown = ((ImageView) top().findViewById(R.id.iv_image_icon)).getDrawable();
        return shown == null ? null : shadowOf(shown).getCreatedFromResId();
    }
}
