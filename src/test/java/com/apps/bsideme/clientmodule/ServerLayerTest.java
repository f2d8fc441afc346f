/*
 * Checks the Server and HTTP calls through the same callbacks and Async tasks the screens use,
 * against the stub backend on a loopback port. Each test waits on an AtomicReference that a
 * callback fills, running the main looper so onPostExecute can deliver, then asserts on the value
 * or on the activity the failure path started.
 */
package com.apps.bsideme.clientmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.authentication.ErrorActivity;
import com.apps.bsideme.clientmodule.exception.UnhandledServerException;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.misc.Async;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.server.UrlHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The server layer as the app's screens call it, against the stand-in backend. */
public class ServerLayerTest extends BackendTestCase {

    private Activity activity;

    @Before
    public void openActivity() {
        // A bare activity is the context for every call and records activities that the error path
        // starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void logInGivesTheUserAndAWrongPasswordItsError() throws Exception {
        AtomicReference<Intent> reply = new AtomicReference<>();
        // The callback gets an Intent; the test waits until it is set.
        Server.logInBsideme(activity, "fan@example.com", "secret", "com.ITOS.bsideme", "Full access", reply::set);
        waitFor(() -> reply.get() != null);
        // The auth-token extra carries the signed-in user as JSON, which fromJson reads back.
        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(reply.get().getStringExtra(AccountManager.KEY_AUTHTOKEN)));
        assertEquals("fan", user.getName());
        assertEquals("fan@example.com", user.getMail());
        assertEquals("secret", reply.get().getStringExtra("USER_PASS"));

        reply.set(null);
        Server.logInBsideme(activity, "fan@example.com", "wrong", "com.ITOS.bsideme", "Full access", reply::set);
        // A wrong password opens ErrorActivity instead of answering, so the wait is on the started
        // activity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent error = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertFalse(error.getStringExtra("ERR_MSG").isEmpty());
        // The callback was never called for the failed sign-in.
        assertNull(reply.get());
    }

    /**
     * The account still holds the user whose session expired. Robolectric does not call the app's
     * authenticator, which signs in anew on a device: here the renewal only must not hand back the
     * expired user.
     */
    @Test
    public void anExpiredSessionIsReportedAndTheRenewalDropsItsToken() throws Exception {
        // Signs in through the stub, then makes the stub treat that session as expired.
        BsidemeUser stale = signInFan();
        server.expireSession(stale.sessId);
        AccountManager accountManager = AccountManager.get(activity);
        Account account = new Account("fan@example.com", "com.ITOS.bsideme");
        accountManager.addAccountExplicitly(account, "secret", null);
        // The account's token is the expired user's JSON, as a sign-in would have stored it.
        accountManager.setAuthToken(account, "Full access", BsidemeUser.toJson(stale).toString());
        // Registers the account type so AccountManager serves this account.
        shadowOf(accountManager).addAuthenticator("com.ITOS.bsideme");

        AtomicReference<Boolean> expired = new AtomicReference<>();
        // Progress is off, so no dialog is built; an exception still reaches
        // AsyncNoInternet.onPostExecute.
        new Async<Void, Boolean>(activity, false) {
            protected Boolean executeOperation(Void... v) throws Exception {
                Map<String, String> headers = new HashMap<String, String>();
                // The expired user's CSRF token goes with the request so the stub can refuse the
                // session.
                headers.put("X-CSRF-Token", stale.token);
                return HTTP.POST(UrlHolder.getCheckConnectionUrl(), headers, new HashMap<String, Object>()).optBoolean("success");
            }

            protected void operationCompleted(Boolean result, boolean tokenTimeExpired) {
                // True only on the expired-session path, which also starts Server.renewToken.
                expired.set(tokenTimeExpired);
            }
        }.execute();
        waitFor(() -> expired.get() != null);
        assertTrue(expired.get());

        AtomicReference<Object> renewed = new AtomicReference<>();
        // The marker "none" tells a null user apart from a callback not yet called.
        Server.renewBsidemeToken(activity, user -> renewed.set(user == null ? "none" : user.sessId));
        waitFor(() -> renewed.get() != null);
        assertEquals("none", renewed.get());
        // The renewal cleared the stale token from the account.
        assertNull(accountManager.peekAuthToken(account, "Full access"));
    }

    @Test
    public void aRefusedCallReachesOperationFailed() throws Exception {
        BsidemeUser user = signInFan();
        AtomicReference<Boolean> result = new AtomicReference<>();
        // The stub refuses this voucher, so the callback gets false rather than never firing.
        Server.activateVoucher(activity, user, RequestParametersHelper.setQueryParamsActivateVoucher("device-1"),
                false, "999", result::set);
        waitFor(() -> result.get() != null);
        assertFalse(result.get());
    }

    /** A refusal whose JSON object holds no "error" object is the server's error with its status. */
    @Test
    public void aRefusalWithoutAnErrorObjectIsAnUnhandledServerError() throws Exception {
        // A second server answers 404 with JSON that lacks an "error" object.
        String other = serve(404, "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
        try {
            HTTP.GET(other + "api/post", new HashMap<String, String>(), new HashMap<String, Object>());
            // Reached only when GET returns instead of throwing.
            fail();
        } catch (UnhandledServerException e) {
            // The exception keeps the HTTP status of the reply.
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void socialTokensSignInTheirUserOrNone() {
        AtomicReference<Object> fb = new AtomicReference<>(), tw = new AtomicReference<>();
        // Both sign-ins run at once; the wait needs both callbacks.
        Server.getTokenByFbToken(activity, "fb-token-fan", false, user -> fb.set(user == null ? "none" : user));
        Server.getTokenByTwToken(activity, "tw-token-fan", "tw-secret-fan", user -> tw.set(user == null ? "none" : user));
        waitFor(() -> fb.get() != null && tw.get() != null);
        assertEquals("fan", ((BsidemeUser) fb.get()).getName());
        assertEquals("fan", ((BsidemeUser) tw.get()).getName());
        // The Twitter path also sets a session id on the user.
        assertNotNull(((BsidemeUser) tw.get()).sessId);

        fb.set(null);
        tw.set(null);
        // Unknown tokens give a null user to each callback.
        Server.getTokenByFbToken(activity, "fb-token-unknown", false, user -> fb.set(user == null ? "none" : user));
        Server.getTokenByTwToken(activity, "tw-token-unknown", "nope", user -> tw.set(user == null ? "none" : user));
        waitFor(() -> fb.get() != null && tw.get() != null);
        assertEquals("none", fb.get());
        assertEquals("none", tw.get());
    }
}
