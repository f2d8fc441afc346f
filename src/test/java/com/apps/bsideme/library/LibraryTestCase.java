package com.apps.bsideme.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.apps.bsideme.BackendTestCase;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Signs the fan in as the sign-in does and starts the main screen as SplashActivity starts it. */
public abstract class LibraryTestCase extends BackendTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();

    protected BsidemeUser signIn() throws Exception {
        Map<String, Object> reply = server.signIn("fan@example.com", "secret");
        String json = new JSONObject(reply).toString();
        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(json));
        AccountsHelper.setUSER(user);
        HTTP.SetCorrectCookie(user);
        PreferenceHelper.saveToPref(app, "BSIDEME_TOKEN", json);
        return user;
    }

    protected MainActivity startMain() throws Exception {
        signIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(app.getString(R.string.main_activity_action)).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> true);
        return controller.get();
    }
}
