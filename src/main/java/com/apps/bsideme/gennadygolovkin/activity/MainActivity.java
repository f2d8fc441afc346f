/*
 * Runs the app's main screen on top of a shared celebrity activity. Each resume unpacks and
 * downloads content archives for a fixed tag list, binds and starts the GPS tracker service, and
 * then pulls events from the server page by page. For each page, the attached archives are fetched
 * and the events are written to the database. A full page triggers another request, and every
 * other outcome asks the bound tracker, if connected, to refresh its geo events. The binding made
 * in onResume is released in onStop.
 */
package com.apps.bsideme.gennadygolovkin.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.apps.bsideme.celebrity.activity.CelebrityOnlineActivity;
import com.apps.bsideme.celebrity.service.GpsTracker;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.DownloadArchiveHelper;
import com.apps.bsideme.clientmodule.helpers.PreferenceHelper;
import com.apps.bsideme.clientmodule.model.Event;
import com.apps.bsideme.clientmodule.model.EventWithContext;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.gennadygolovkin.fragment.GolovkinStartFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends CelebrityOnlineActivity {

    /**
     * Page size for event requests. A response holding exactly this many events is taken to mean
     * more remain.
     */
    private Integer COUNT = 1000;
    /**
     * Set to null on each resume before the first request, then replaced by the context of each
     * new page and sent with the following request.
     */
    private String eventContext = "";
    /**
     * Timestamp of the last stored update, read once per resume so every page asks for the same
     * changes.
     */
    private String lastUpdateTimestamp;
    /**
     * Null until onServiceConnected runs and again after a disconnect, so every use is
     * null-checked.
     */
    GpsTracker myService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAnalytic(true);
    }

    @Override
    public void openStartFragment() {
        replaceFragment(new GolovkinStartFragment(), "start");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the binding made in onResume. The service was also started with startService,
        // so unbinding alone does not stop it.
        unbindService(myConnection);
    }

    @Override
    public Typeface getTypeface() {
        // Russian gets its own font file. Every other supported language uses the Latin one.
        String lang = getDeviceLanguage();
        if (lang != null && lang.equalsIgnoreCase("ru")) {
            return Typeface.createFromAsset(getAssets(), "fonts/RussoOne-Regular.ttf");
        }
        else {
            return Typeface.createFromAsset(getAssets(), "fonts/TitilliumWeb-Black.ttf");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
         * We unpack archives and download if archive has not downloaded yet
         */
        DownloadArchiveHelper.getInstance().unpackArchives(this, getTags());
        DownloadArchiveHelper.getInstance().downloadArchives(this, getTags(), getDeviceLanguage());
        eventContext = null;
        // The key is suffixed with the app id, so each app keeps its own timestamp.
        lastUpdateTimestamp = PreferenceHelper.getFromPref(MainActivity.this, "PREF_UPDATE_EVENTS_TIMESTAMP" + getAppId());
        // Binding comes before the update so the tracker may be connected by the time the last
        // page is handled. If it is not, myService is still null and the geo refresh is skipped.
        doBindService();
        updateEvents();
    }

    @Override
    public String getDeviceLanguage() {
        String lang = Locale.getDefault().getLanguage();
        // A device set to French ("fr") falls through to "en", while "de", "en", "ru" and "es" are
        // returned unchanged.
        if (!"de".equals(lang) && !"en".equals(lang) && !"ru".equals(lang) && !"es".equals(lang)) {
            lang = "en"; // By default if language is not supported, set in English text
        }
        return lang;
    }

    /**
     * @return content tags whose archives are unpacked and downloaded
     */
    public static List<String> getTags() {
        // A new list is built on each call, so one caller's changes never reach another.
        List<String> tags = new ArrayList<String>();
        tags.add("privat");
        tags.add("about");
        tags.add("career");
        tags.add("legal");
        tags.add("events");
        tags.add("help");
        return tags;
    }

    private void updateEvents() {
        // Each call sends the resume-time timestamp, the page size and the current context. The
        // callback decides whether to fetch another page or finish with a geo refresh.
        updateEvents(lastUpdateTimestamp, COUNT, eventContext, new Server.UpdateEventsCompleted() {
            @Override
            public void updateEventsCompleted(EventWithContext eventWithContext) {
                if ((eventWithContext != null) && (eventWithContext.getEvents() != null)) {
                    if (!eventWithContext.getEvents().isEmpty()) {
                        // A page carrying the same context as the last one is treated as already
                        // handled. Nothing is stored and no further page is requested, which ends
                        // the paging loop.
                        if (!eventWithContext.getContext().equals(eventContext)) {
                            eventContext = eventWithContext.getContext();
                            int size = eventWithContext.getEvents().size();
                            for (Event event : eventWithContext.getEvents()) {
                                if (event.getFilesUri() != null) {
                                    for (String fileUri : event.getFilesUri()) {
                                        if (fileUri != null) {
                                            // Each non-null file URI is fetched under the events
                                            // tag, keyed by the app id and the event's uid.
                                            DownloadArchiveHelper.getInstance().downloadAndUnpackArchive(MainActivity.this, "events", fileUri, getAppId(),
                                                    "", event.getEventUid());
                                        }
                                    }
                                }
                            }
                            // The whole page is written to the database in one call after its
                            // downloads have been started.
                            DbHelper.createOrUpdateOrDeleteEvents(MainActivity.this, eventWithContext.getEvents());
                            // A full page means more events may follow, so request the next page
                            if (size == COUNT) {
                                // Calls itself again with the new eventContext and the
                                // timestamp read on resume.
                                updateEvents();
                            }
                            else {
                                // A short page is the last one, so paging stops here with a geo
                                // refresh.
                                if (myService != null) {
                                    myService.updateGeoEvents();
                                }
                            }
                        }
                        else {
                            if (myService != null) {
                                myService.updateGeoEvents();
                            }
                        }
                    }
                    else {
                        // An empty page has nothing to store, so it goes straight to the geo
                        // refresh.
                        if (myService != null) {
                            myService.updateGeoEvents();
                        }
                    }
                }
                else {
                    // A null result or a missing event list also ends with the geo refresh.
                    if (myService != null) {
                        myService.updateGeoEvents();
                    }
                }
            }
        });
    }

    public void doBindService() {
        Intent intent = new Intent(getApplicationContext(), GpsTracker.class);
        // BIND_AUTO_CREATE creates the service if needed. The startService call keeps it running
        // after onStop unbinds.
        bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    public ServiceConnection myConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("ServiceConnection", "connected");
            // Casting to the tracker's own binder type gives the service instance directly, which
            // works only for a service in the same process.
            myService = ((GpsTracker.MyBinder) service).getService();
            if (myService != null) {
                myService.setClassActivity(MainActivity.class);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("ServiceConnection", "disconnected");
            // Android calls this when the service connection is lost, not on unbindService.
            // Clearing the field makes later geo refreshes skip.
            myService = null;
        }
    };
}
