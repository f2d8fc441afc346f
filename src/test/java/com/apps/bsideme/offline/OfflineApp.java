package com.apps.bsideme.offline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/** Signs the fan in as LoginActivity does and starts MainActivity with the intent SplashActivity sends. */
public final class OfflineApp {

    private OfflineApp() {
    }

    public static ActivityController<MainActivity> signInAndStartMain(BackendStub server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        resetDatabase();
        Map<String, Object> reply = server.signIn("fan@example.com", "secret");
        String json = BackendStub.Json.write(reply);
        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(json));
        AccountsHelper.setUSER(user);
        HTTP.SetCorrectCookie(user);
        PreferenceHelper.saveToPref(app, "BSIDEME_TOKEN", json);
        Intent intent = new Intent(app.getString(R.string.main_activity_action)).setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** DbHelper keeps one instance per JVM; each test gets the database of its own sandbox. */
    static void resetDatabase() throws Exception {
        Field instance = DbHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
