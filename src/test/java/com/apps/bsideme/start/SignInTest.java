/*
 * Checks what a new user meets on starting the app: the splash hands over to sign-in. E-mail
 * sign-in must store the account, and empty fields or a wrong password must show their messages. A
 * sign-in whose network fails must add nothing, and the forgotten-password form and registration
 * are covered too. Each test starts from launch or signInForm, moves through activities with next
 * and back, and types into fields and clicks only shown, enabled views. Results are read from the
 * account manager, preferences, toasts, dialogs and the server's records.
 */
package com.apps.bsideme.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.apps.bsideme.clientmodule.activity.SplashActivity;
import com.apps.bsideme.clientmodule.authentication.ErrorActivity;
import com.apps.bsideme.clientmodule.authentication.LoginActivity;
import com.apps.bsideme.clientmodule.authentication.RegisterUserActivity;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Map;

public class SignInTest extends StartTestCase {

    @Test
    public void newUserIsSentToSignIn() {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        assertTrue(text(R.id.tv_copyright).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(next() instanceof LoginActivity);
        assertEquals(View.VISIBLE, top().findViewById(R.id.ll_zero_screen).getVisibility());
    }

    @Test
    public void signInWithEmailAddsTheAccountAndOpensTheMainScreen() throws Exception {
        signInForm();
        type(R.id.et_email, "fan@example.com");
        type(R.id.etv_password, "secret");
        click(R.id.btn_sing_in_bside);
        // After a sign-in the login screen finishes back to the splash, which then opens the main
        // screen.
        assertTrue(back() instanceof SplashActivity);
        assertTrue(next() instanceof MainActivity);

        AccountManager accounts = AccountManager.get(top());
        // There is one account of the app's type, named by the e-mail; its Full access token is
        // the user's JSON from the server.
        Account account = accounts.getAccountsByType("com.ITOS.bsideme")[0];
        assertEquals("fan@example.com", account.name);
        String token = accounts.peekAuthToken(account, "Full access");
        assertEquals("fan@example.com", new JSONObject(token).getJSONObject("user").getString("mail"));
        // The same JSON string is kept in BSIDEME_TOKEN, and its sessid is the session the app
        // uses.
        assertEquals(token, PreferenceHelper.getFromPref(top(), "BSIDEME_TOKEN"));
        assertEquals(new JSONObject(token).getString("sessid"), AccountsHelper.getUSER(top()).sessId);
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowTheirMessages() {
        signInForm();
        // With both fields empty an ErrorActivity opens and a toast names what is missing.
        click(R.id.btn_sing_in_bside);
        assertTrue(next() instanceof ErrorActivity);
        assertEquals("Please enter your e-mail and password.", ShadowToast.getTextOfLatestToast());
        back();
        type(R.id.et_email, "fan@example.com");
        type(R.id.etv_password, "wrong");
        click(R.id.btn_sing_in_bside);
        assertTrue(next() instanceof ErrorActivity);
        assertEquals("Sorry, unrecognized username or password.", ShadowToast.getTextOfLatestToast());
        // No account is created for a refused password.
        assertTrue(back() instanceof LoginActivity);
        assertEquals(0, AccountManager.get(top()).getAccountsByType("com.ITOS.bsideme").length);

        // The forgotten-password panel also refuses an empty e-mail.
        click(R.id.btn_forgot_password);
        click(R.id.btn_send_request_forgot_password);
        assertEquals("Please enter your e-mail address", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInThatCannotReachTheServerAddsNoAccount() throws Exception {
        signInForm();
        type(R.id.et_email, "fan@example.com");
        type(R.id.etv_password, "secret");
        // The network fails: the way to the server leads to a closed port.
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at once leaves nothing
        // listening there, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The app's HTTP client is a static field, so get(null) reads it; a default proxy on its
        // parameters routes every request to the closed port.
        Field client = HTTP.class.getDeclaredField("_client");
        client.setAccessible(true);
        HttpParams params = ((DefaultHttpClient) client.get(null)).getParams();
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", closed));
        try {
            click(R.id.btn_sing_in_bside);
            // The progress dialog closes once the request has failed.
            waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            // The static client is shared by every later test, so the proxy is removed even when
            // the click or the wait throws.
            params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
        assertFalse(top().isFinishing());
        assertEquals(0, AccountManager.get(top()).getAccountsByType("com.ITOS.bsideme").length);
    }

    @Test
    public void forgotPasswordSendsTheRequestAndSaysWhereToLook() {
        signInForm();
        click(R.id.btn_forgot_password);
        type(R.id.et_email_forgot_password, "fan@example.com");
        click(R.id.btn_send_request_forgot_password);
        // Once the server answers, the third panel shows the address the reset was sent to.
        waitFor(() -> top().findViewById(R.id.ll_third_screen).isShown());
        assertEquals("fan@example.com", text(R.id.tv_login_sent_email));
        assertTrue(text(R.id.tv_reset_instruction).endsWith(" Gennady Golovkin."));
        assertEquals("fan@example.com", server.passwordResets().get(0).get("user"));
        click(R.id.btn_ok_forgot_password);
        assertTrue(top().findViewById(R.id.ll_first_screen).isShown());
    }

    @Test
    public void registrationCreatesTheUserAndReturnsToSignIn() {
        launch();
        next();
        click(R.id.btn_register);
        assertTrue(next() instanceof RegisterUserActivity);
        type(R.id.et_login_name, "newfan");
        type(R.id.et_mail, "newfan@example.com");
        type(R.id.et_firstName, "New");
        type(R.id.et_last_name, "Fan");
        click(R.id.btn_register_user);
        // ProgressDialog is itself an AlertDialog, so the wait is for the latest dialog to be
        // another kind, the result message.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your account was created. Check your e-mail for your password.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(back() instanceof LoginActivity);

        // The server keys users by e-mail; the login name is stored as name and the last name as
        // field_second_name.
        Map<String, Object> user = server.user("newfan@example.com");
        assertEquals("newfan", user.get("name"));
        assertEquals("Fan", user.get("field_second_name"));
    }
}
