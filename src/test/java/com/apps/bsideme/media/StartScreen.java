package com.apps.bsideme.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** The start screen of a signed-in fan, opened as SplashActivity opens it. */
public final class StartScreen {

    private StartScreen() {
    }

    /** Signs the fan in as the sign-in does and starts MainActivity with the splash's intent. */
    public static MainActivity open(BackendStub server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String json = new JSONObject((Map<?, ?>) server.signIn("fan@example.com", "secret")).toString();
        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(json));
        AccountsHelper.setUSER(user);
        HTTP.SetCorrectCookie(user);
        PreferenceHelper.saveToPref(app, "BSIDEME_TOKEN", json);
        Intent intent = new Intent(app.getString(R.string.main_activity_action)).setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Taps a view and lets the screen settle for a moment. */
    public static void tap(View view) {
        view.performClick();
        settle();
    }

    /** Runs the main looper a little past now, as frames and short delays pass. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
