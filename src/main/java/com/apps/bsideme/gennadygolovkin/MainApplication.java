/*
 * Keeps a static handle to the running Application, set in onCreate and cleared in onTerminate,
 * and passes it to Server at startup so other code can reach a Context.
 */
package com.apps.bsideme.gennadygolovkin;

import android.app.Application;
import android.content.Context;

import com.apps.bsideme.clientmodule.server.Server;

public class MainApplication extends Application {

    private static MainApplication _instance;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        Server.setDirectories(_instance);
    }

    @Override
    public void onTerminate() {
        _instance = null;
        super.onTerminate();
    }

    public static MainApplication instance() {
        return _instance;
    }

    public static Context context() {
        // Throws NullPointerException if called before onCreate has run or after onTerminate has
        // cleared the instance.
        return _instance.getApplicationContext();
    }
}
