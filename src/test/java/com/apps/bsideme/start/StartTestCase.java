package com.apps.bsideme.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Plays Android's part in starting the app's screens: the launcher activity, then each activity the
 * app starts, resolved through the manifest; a finished activity hands its result to the one that
 * asked for it, and the activity below comes back to the front.
 */
public abstract class StartTestCase extends BackendTestCase {

    /**
     * The deque's head is the front screen; push, peek and pop all work at the head.
     */
    private final Deque<Screen> screens = new ArrayDeque<>();

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        /**
         * Negative when the activity was started with no result expected.
         */
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    /** Starts the app from its launcher icon. */
    protected Activity launch() {
        screens.clear();
        Application app = RuntimeEnvironment.getApplication();
        // A request code of -1: nothing waits for the launcher activity's result.
        return start(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
    }

    protected Activity top() {
        // Valid only after launch; with no screens peek gives null and this throws.
        return screens.peek().controller.get();
    }

    /** Waits until the app starts an activity (the clock runs on, for delayed starts) and starts it. */
    protected Activity next() {
        final IntentForResult[] started = new IntentForResult[1];
        waitFor(() -> {
            // Each poll moves the clock 100 ms, so starts posted with a delay, as on the splash
            // screen, come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Taking the started intent consumes it, so each start is handled once.
            return (started[0] = shadowOf(top()).getNextStartedActivityForResult()) != null;
        });
        return start(started[0]);
    }

    /** Waits until the front activity finishes; its result goes back and the one below resumes. */
    protected Activity back() {
        waitFor(() -> top().isFinishing());
        Screen done = screens.pop();
        // Android's order: the finishing screen pauses, the one below gets the result, resumes,
        // and only then is the finished one stopped and destroyed.
        done.controller.pause();
        Activity below = top();
        // Only a start that asked for a result, with a code of 0 or more, gets one back.
        if (done.requestCode >= 0) {
            shadowOf(below).callOnActivityResult(done.requestCode, shadowOf(done.controller.get()).getResultCode(),
                    shadowOf(done.controller.get()).getResultIntent());
        }
        screens.peek().controller.restart().start().resume();
        done.controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return below;
    }

    private Activity start(IntentForResult started) {
        Intent intent = started.intent;
        // Implicit intents are resolved through the manifest, as Android would.
        if (intent.getComponent() == null) {
            intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
                    .getComponentInfo().getComponentName());
        }
        // Clearing the task tears down every screen before the new one starts.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen old : screens) old.controller.pause().stop().destroy();
            screens.clear();
        }
        Screen below = screens.peek();
        // The screen below pauses before the new one is created and stops only after it is set up.
        if (below != null) below.controller.pause();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Screen screen = new Screen(Robolectric.buildActivity(type, intent).setup(), started.requestCode);
        if (below != null) {
            below.controller.stop();
            // A screen that called finish() while starting the next one is destroyed and leaves
            // the stack.
            if (below.controller.get().isFinishing()) {
                below.controller.destroy();
                screens.remove(below);
            }
        }
        screens.push(screen);
        // Lets work posted during startup run before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.controller.get();
    }

    /** Clicks a view as a user can: only a shown, enabled one. */
    /** Starts the app afresh and opens the sign-in screen's e-mail form. */
    protected Activity signInForm() {
        launch();
        next();
        click(com.apps.bsideme.gennadygolovkin.R.id.btn_sign_in_bsideme);
        return top();
    }

    /** What an e-mail sign-in leaves: the app's account, the user's JSON as its token and BSIDEME_TOKEN. */
    protected static String signedInAccount(String mail, String pass) {
        String user = new JSONObject(server.signIn(mail, pass)).toString();
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(mail, "com.ITOS.bsideme");
        // The password is kept as the account's password, as an e-mail sign-in leaves it.
        AccountManager.get(app).addAccountExplicitly(account, pass, null);
        AccountManager.get(app).setAuthToken(account, "Full access", user);
        PreferenceHelper.saveToPref(app, "BSIDEME_TOKEN", user);
        return user;
    }

    protected void click(int id) {
        View view = top().findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        // Runs what the click posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }
}
