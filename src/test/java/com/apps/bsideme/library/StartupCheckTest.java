/*
 * Exercises the start-up and sign-in path of a fan against the server from LibraryTestCase:
 * CheckConnect renewing or giving up an expired session, ErrorActivity showing a message, and
 * BsidemeAuthenticator answering token and add-account requests. Each test first builds server
 * state (a signed-in fan, expired sessions, an account) and saved preferences, then runs the code
 * under test. Where that code works asynchronously, as CheckConnect does after execute, the test
 * polls with waitFor until the effect shows, either as a stored token or as a started activity.
 * Assertions check both the client's stored token JSON and the server's session table.
 */
package com.apps.bsideme.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.apps.bsideme.clientmodule.authentication.AccountGeneral;
import com.apps.bsideme.clientmodule.authentication.BsidemeAuthenticator;
import com.apps.bsideme.clientmodule.authentication.CheckConnect;
import com.apps.bsideme.clientmodule.authentication.ErrorActivity;
import com.apps.bsideme.clientmodule.authentication.LoginActivity;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.gennadygolovkin.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartupCheckTest extends LibraryTestCase {

    @Test
    public void checkConnectRenewsAStaleTwitterSession() throws Exception {
        // The first session id is kept so the wait below can tell when the stored token has been
        // replaced: the saved JSON stops containing it only once a new session is written.
        String stale = signInFan().sessId;
        server.expireAllSessions();
        // The TWITTER auth type plus a saved token and secret let CheckConnect sign in again by
        // itself; the next test shows that the BSIDEME type with a stale session goes to
        // LoginActivity instead.
        PreferenceHelper.saveToPref(app, "PREF_AUTH_TYPE", "TWITTER");
        PreferenceHelper.saveToPref(app, "PREF_TWITTER_TOKEN", "tw-token-fan");
        PreferenceHelper.saveToPref(app, "PREF_TWITTER_TOKEN_SECRET", "tw-secret-fan");
        // A plain Activity acts as the launcher so that shadowOf can report which activity
        // CheckConnect starts from it.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();

        new CheckConnect(launcher).execute();
        waitFor(() -> !PreferenceHelper.getFromPref(app, "BSIDEME_TOKEN").contains(stale));
        BsidemeUser renewed = BsidemeUser.fromJson(new JSONObject(PreferenceHelper.getFromPref(app, "BSIDEME_TOKEN")));
        // The renewed token must refer to a live server session, not merely differ from the old
        // one.
        assertFalse(server.sessions().get(renewed.sessId).expired);
        assertEquals("fan", renewed.getName());
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // Renewal ends by starting the main screen through its action string, not through a
        // component name.
        assertEquals(app.getString(R.string.main_activity_action), shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void checkConnectSendsAnAccountWithAStaleSessionToSignIn() throws Exception {
        signInFan();
        server.expireAllSessions();
        PreferenceHelper.saveToPref(app, "PREF_AUTH_TYPE", "BSIDEME");
        // With the BSIDEME auth type, this account in AccountManager is the only source of
        // credentials, and its session has just been expired.
        AccountManager.get(app).addAccountExplicitly(new Account("fan@example.com", AccountGeneral.ACCOUNT_TYPE), "secret", null);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();

        new CheckConnect(launcher).execute();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorActivityShowsTheMessageAndCloses() {
        Intent intent = new Intent(app, ErrorActivity.class).putExtra("ERR_MSG", "This voucher has already been used.");
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        // setup() runs the activity through onCreate and resume, and both the toast and finish
        // happen in that pass, so no waiting is needed.
        assertEquals("This voucher has already been used.", ShadowToast.getTextOfLatestToast());
        assertTrue(error.isFinishing());
    }

    @Test
    public void authenticatorGivesTheTokenOrSignsInAgainOrAsksForSignIn() throws Exception {
        AccountManager am = AccountManager.get(app);
        Account account = new Account("fan@example.com", AccountGeneral.ACCOUNT_TYPE);
        am.addAccountExplicitly(account, "secret", null);
        BsidemeAuthenticator authenticator = new BsidemeAuthenticator(app);

        // No stored token: a new sign-in with the stored password.
        Bundle fresh = authenticator.getAuthToken(null, account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null);
        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(fresh.getString(AccountManager.KEY_AUTHTOKEN)));
        // The returned token is BsidemeUser JSON whose session is live on the server.
        assertFalse(server.sessions().get(user.sessId).expired);
        assertEquals("fan@example.com", fresh.getString(AccountManager.KEY_ACCOUNT_NAME));

        // Once a token is cached for the full-access type, getAuthToken hands it back exactly as
        // stored, even though it is not user JSON.
        am.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "{\"stored\":1}");
        assertEquals("{\"stored\":1}", authenticator.getAuthToken(null, account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null)
                .getString(AccountManager.KEY_AUTHTOKEN));
        // An unknown token type yields an error message in the bundle rather than a token or an
        // intent.
        assertNotNull(authenticator.getAuthToken(null, account, "other", null).getString(AccountManager.KEY_ERROR_MESSAGE));

        // A wrong password, and a new account, lead to the sign-in screen.
        Account other = new Account("ringside@example.com", AccountGeneral.ACCOUNT_TYPE);
        // The password wrong makes sign-in fail, so getAuthToken returns an intent for
        // LoginActivity instead of a token.
        am.addAccountExplicitly(other, "wrong", null);
        Intent login = authenticator.getAuthToken(null, other, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default of true makes this check fail if the extra is missing; a re-sign-in is
        // marked as not adding an account, unlike addAccount below.
        assertFalse(login.getBooleanExtra("IS_ADDING_ACCOUNT", true));
        Intent add = authenticator.addAccount(null, AccountGeneral.ACCOUNT_TYPE, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        // The default of false makes the check fail when the extra is absent.
        assertTrue(add.getBooleanExtra("IS_ADDING_ACCOUNT", false));
        assertEquals(AccountGeneral.ACCOUNT_TYPE, add.getStringExtra("ACCOUNT_TYPE"));
    }
}
