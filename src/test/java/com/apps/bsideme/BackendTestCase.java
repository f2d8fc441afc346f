package com.apps.bsideme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.apps.bsideme.celebrity.service.GpsTracker;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.apps.bsideme.clientmodule.server.HTTP;
import com.apps.bsideme.gennadygolovkin.R;
import com.apps.bsideme.gennadygolovkin.activity.MainActivity;
import com.apps.bsideme.stub.BackendStub;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the backend stand-in on a loopback port. The stand-in
 * starts before any app class reads the server's address, and each test begins with its seed data
 * and no signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected static final BackendStub server;
    private final List<HttpServer> others = new ArrayList<>();

    static {
        try {
            // Port 0 lets the system pick a free port; a static block cannot throw a checked
            // exception, so a failure becomes an initializer error.
            server = BackendStub.start(0);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("bsideme.server", server.baseUrl());
        System.setProperty("twitter4j.oauth.requestTokenURL", server.twitterRequestTokenUrl());
        System.setProperty("twitter4j.oauth.authenticationURL", server.twitterAuthenticateUrl());
        System.setProperty("twitter4j.oauth.accessTokenURL", server.twitterAccessTokenUrl());
    }

    @Before
    public void resetState() throws Exception {
        // Each test starts from the seed data, with no user, cookie or Facebook session left from
        // the test before.
        server.reset();
        AccountsHelper.setUSER(null);
        HTTP.ClearCookie();
        Session.setActiveSession(null);
        // DbHelper keeps its helper in a static that outlives each test's app and database file.
        Field instance = DbHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        DbHelper last = (DbHelper) instance.get(null);
        // The old helper is closed before the static is cleared, so its database is not left open.
        if (last != null) last.close();
        instance.set(null, null);
        // Robolectric hands bindService a null binder unless it is told the service's binder.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpsTracker.class),
                Robolectric.setupService(GpsTracker.class).onBind(null));
    }

    /** Another server on a loopback port that answers every request with the status and body; its URL ends in "/". */
    protected String serve(int status, byte[] body) throws IOException {
        // Port 0 again; stopOtherServers stops it after the test.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", ex -> {
            // A zero-length body makes HttpServer send a chunked response rather than one with no
            // body.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        others.add(other);
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/";
    }

    @After
    public void stopOtherServers() {
        for (HttpServer other : others) other.stop(0);
    }

    /** Signs the stand-in's fan in as the sign-in does: the user, its session cookie and BSIDEME_TOKEN. */
    public static BsidemeUser signInFan() throws Exception {
        // The reply goes to text and back, so the stored token is the same JSON the user was built
        // from.
        String json = new JSONObject(server.signIn("fan@example.com", "secret")).toString();
        BsidemeUser user = BsidemeUser.fromJson(new JSONObject(json));
        AccountsHelper.setUSER(user);
        HTTP.SetCorrectCookie(user);
        PreferenceHelper.saveToPref(RuntimeEnvironment.getApplication(), "BSIDEME_TOKEN", json);
        return user;
    }

    /** Signs the fan in and starts MainActivity with the intent SplashActivity sends. */
    public static ActivityController<MainActivity> startMainActivity() throws Exception {
        signInFan();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app.getString(R.string.main_activity_action)).setClass(app, MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A finger tap at (x, y) in the view: down and up, as the user touches it. */
    protected static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up at the same point 50 ms later, so the view sees a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    protected static void waitFor(BooleanSupplier condition) {
        // 15 seconds of wall time; idle runs what is posted to the main thread, such as
        // onPostExecute, and the sleep lets background threads go on.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition already true returns after one pass.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
