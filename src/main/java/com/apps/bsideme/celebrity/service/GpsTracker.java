/*
 * Watches the device's location and acts when it comes within 500 metres of an event dated today
 * that has no visit time yet: it stores the visit time on the event's row and posts a notification
 * that opens NotificationActivity for that event. onCreate loads today's events that have
 * coordinates into geoEvents, then registers for updates from both the GPS and network providers.
 * Each update runs onLocationChanged against that list. A bound client reaches the instance
 * through MyBinder and can call updateGeoEvents to reload the list.
 */
package com.apps.bsideme.celebrity.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.apps.bsideme.celebrity.activity.NotificationActivity;
import com.apps.bsideme.clientmodule.helpers.DatesHelper;
import com.apps.bsideme.clientmodule.helpers.DbHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Follows the device's location and, near an event of today that it has not yet told about,
 * records the visit and posts a notification that opens the event's page.
 */
public class GpsTracker extends Service implements LocationListener {

    /** How close the device must come to an event, in metres. */
    private static final float NEAR_DISTANCE = 500;
    /**
     * One minute, the shortest interval between updates asked of each provider.
     */
    private static final long MIN_TIME = 60 * 1000;

    /**
     * Handed to every client that binds; its getService returns this running instance.
     */
    private final IBinder binder = new MyBinder();
    /**
     * Today's events with coordinates, filled by updateGeoEvents and read on each location update.
     */
    private final List<Event> geoEvents = new ArrayList<Event>();
    private Class<?> classActivity;
    private LocationManager locationManager;

    public class MyBinder extends Binder {
        public GpsTracker getService() {
            return GpsTracker.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updateGeoEvents();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each provider is asked in turn, so a device lacking one still gets updates from the
        // other. The minimum move passed is NEAR_DISTANCE / 5, that is 100 metres.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME, NEAR_DISTANCE / 5, this);
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider on this device
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then reloads the list and registers again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregisters this listener so the location manager stops calling a destroyed service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    public void setClassActivity(Class<?> classActivity) {
        this.classActivity = classActivity;
    }

    /** Reads the stored events of today that have coordinates again. */
    public void updateGeoEvents() {
        // Today as yyyy-MM-dd text, so the query matches events whose date column holds today's
        // date in that same form.
        String today = DatesHelper.getFormattedDate(new Date(), "yyyy-MM-dd");
        // Cleared first, so a reload replaces the list rather than adding to it.
        geoEvents.clear();
        Cursor cursor = DbHelper.getByParameter(this, Event.table_name, Event.column_date, today);
        for (Event event : Event.getList(cursor)) {
            // An event at latitude 0 and longitude 0 counts as having no place and is left out.
            // One with only a single coordinate at zero is kept.
            if (event.getLatitude() != 0 || event.getLongitude() != 0) {
                geoEvents.add(event);
            }
        }
        cursor.close();
    }

    @Override
    public void onLocationChanged(Location location) {
        for (Event event : geoEvents) {
            // Events with a visit time are skipped, so once one is marked below, later fixes from
            // either provider do not notify it again.
            if (!TextUtils.isEmpty(event.getVisitTime())) continue;
            // distanceBetween writes the distance in metres into the first slot of this array.
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    event.getLatitude(), event.getLongitude(), distance);
            if (distance[0] <= NEAR_DISTANCE) {
                // The visit time is set on the in-memory event and then written to the event's
                // row, matched by its event uid.
                event.setVisitTime(DatesHelper.getFormattedDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
                ContentValues values = new ContentValues();
                values.put(Event.column_visittime, event.getVisitTime());
                DbHelper.getInstance(this).getWritableDatabase().update(Event.table_name, values,
                        Event.column_event_uid + "=?", new String[]{event.getEventUid()});
                notifyAbout(event);
            }
        }
    }

    private void notifyAbout(Event event) {
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("event_uid", event.getEventUid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The event's id is the request code, so each event gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent pending = PendingIntent.getActivity(this, event.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification id is also the event's id, so a later notice for the same event
        // replaces the earlier one instead of stacking.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(ModuleResourceBugFix.getResourceId(this, "ic_stat_notify_bsideme", "drawable"))
                .setContentTitle(getString(ModuleResourceBugFix.getResourceId(this, "app_name", "string")))
                .setContentText(event.getOccasion())
                .setAutoCancel(true)
                .setContentIntent(pending);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(event.getId(), builder.build());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
