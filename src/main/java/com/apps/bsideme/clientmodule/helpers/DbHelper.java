/*
 * Wraps a SQLite database shipped as an app asset and offers static queries that return raw
 * cursors over it, mostly on the events table. Every query goes through getInstance, which creates
 * one shared helper on first use and sets the German locale on its readable database on each call.
 * Event lists from a sync are written in one transaction by createOrUpdateOrDeleteEvents, which
 * then stores the sync time in preferences. Type filters are escaped and joined into LIKE clauses
 * by addEventTypesToQuery, which the filtered event queries share, and date filters are bound as
 * yyyy-MM-dd text.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.model.Event;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DbHelper extends SQLiteAssetHelper {

        /**
         * Shared helper, created by the first getInstance call and reused by every later static
         * query in this class.
         */
        private static DbHelper _instance;
        private static final String DATABASE_NAME = "database.sqlite";
        /**
         * Passed to SQLiteAssetHelper as the schema version; because the constructor calls
         * setForcedUpgrade, raising it makes the library replace the installed database with the
         * bundled asset copy.
         */
        public static int DATABASE_VERSION = 4;

        /**
         * Only the first call's context builds the helper, and later contexts are ignored. Setting
         * the locale opens the readable database if needed, so the first call also triggers the
         * asset copy or upgrade.
         */
        public static DbHelper getInstance(Context context) {
                if (_instance == null) _instance = new DbHelper(context);
                _instance.getReadableDatabase().setLocale(Locale.GERMAN);
                return _instance;
        }

        public DbHelper(Context context) {
                super(context, DATABASE_NAME, null, DATABASE_VERSION);
                setForcedUpgrade();
        }

        /**
         * table_name goes into the SQL text as given, so it must be a real table name; the caller
         * owns the returned cursor and must close it.
         */
        public static Cursor getAll(Context context, String table_name) {
                String selectQuery = "SELECT  * FROM " + table_name;
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);
                return cursor;
        }

        /**
         * Applies a batch of synced events in one transaction. Events flagged for create or update
         * are inserted with CONFLICT_REPLACE, so a row colliding on a unique key is overwritten;
         * all others are deleted by event_uid. An exception before setTransactionSuccessful is
         * logged and endTransaction rolls every change back. context must be a BsidemeActivity for
         * the app id lookup. An empty list changes no rows but still saves the timestamp.
         */
        public static void createOrUpdateOrDeleteEvents(Context context, List<Event> events) {

                SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

                try {
                        // Taken before any writes, in whole seconds, e.g. 5999 ms becomes 5.
                        long timestamp = System.currentTimeMillis() / 1000;  // mSec devided by 1000

                        // Immediate rather than exclusive mode, so readers can keep reading while
                        // the batch runs.
                        db.beginTransactionNonExclusive();

                        for (Event event : events) {
                                if (event.getCreateOrUpdate()) {
                                        long id = db.insertWithOnConflict("events", null, Event.getContentValues(event), SQLiteDatabase.CONFLICT_REPLACE);
                                        Log.d("DATABASE", "ADDED NEW ROW WITH ID = " + id);
                                } else {
                                        // Appending "" turns the uid into the string form that
                                        // selection arguments require.
                                        int deleted = db.delete("events", "event_uid=?", new String[]{event.getEventUid() + ""});
                                        Log.d("DATABASE", "Deleted ROW WITH ID = " + deleted);
                                }
                        }

                        // Only marks the batch for commit; the commit itself happens in
                        // endTransaction in the finally block.
                        db.setTransactionSuccessful();

                // save current sync timestamp to local preferences
                    String appId = (((BsidemeActivity)context).getAppId());
                    // The key is suffixed with the app id, so each app keeps its own last-sync
                    // time.
                    PreferenceHelper.saveToPref(context,"PREF_UPDATE_EVENTS_TIMESTAMP"+appId, timestamp+"");

                } catch (Exception e) {
                        Log.d("TRANSACTION", "Failed to commit transaction : " + e.getMessage());
                } finally {
                        db.endTransaction();
                        // Closes the shared database, so the next getInstance call reopens it.
                        db.close();
                }
        }

        /**
         * Maps an Event's fields to events-table column values; latitude, longitude and visit_time
         * are not set here.
         */
        private static ContentValues addEvent(Event event)
        {
            ContentValues values = new ContentValues();
            values.put("_id", event.getId());
            values.put("date", event.getDate());
            values.put("time", event.getTime());
            values.put("occasion", event.getOccasion());
            values.put("organizers", event.getOrganizers());
            values.put("location", event.getLocation());
            values.put("ticket_link", event.getTicketLink());
            values.put("type", event.getType());
            values.put("event_uid", event.getEventUid());

            return values;
        }


        /**
         * Returns events whose type matches one of types, ordered by date then time. The query
         * ends in WHERE, so the filter is appended without AND. An empty list matches only rows
         * whose type is empty.
         */
        public static Cursor getAllEvents(Context context, List<String> types){

                String selectQuery;
                selectQuery = "SELECT  _id, date, time, occasion, organizers, location, ticket_link, type, event_uid, latitude, longitude, visit_time FROM events e WHERE ";

                Cursor cursor;
                selectQuery = addEventTypesToQuery(selectQuery, types, false);
                selectQuery += " ORDER BY date, time";

                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);

                return cursor;
        }

        /**
         * COLLATE NOCASE makes the ascending sort ignore ASCII case; table and field names go into
         * the SQL text as given.
         */
        public static Cursor getAllAsc(Context context, String table_name, String field_name) {
                String selectQuery = "SELECT  * FROM " + table_name + " ORDER BY " + field_name + " COLLATE NOCASE ASC  ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);
                return cursor;
        }

        public static Cursor getById(Context context, String table_name, int id) {
                String selectQuery = "SELECT  * FROM " + table_name + " WHERE _id = " + id;
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);
                return cursor;
        }

        /**
         * Only value is bound as an argument; the column name is inserted into the SQL text.
         */
        public static Cursor getByParameter(Context context, String table_name, String parameter, String value) {
                String selectQuery = "SELECT  * FROM " + table_name + " WHERE " + parameter + " = ?";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, new String[]{value});
                return cursor;
        }


        /**
         * Each type is quoted and escaped by sqlEscapeString and the terms joined with OR, e.g.
         * ["a","b"] gives WHERE e.type LIKE 'a'or e.type LIKE'b'. The query always reads the
         * events table. Since SQLite's LIKE ignores ASCII case and treats % and _ as wildcards, a
         * type containing them matches more than one value.
         */
        public static Cursor getByParameters(Context context, String table_name, List<String> types) {

                String[] typesString = new String[types.size()];

                for (int i = 0; i < types.size(); i++) {
                        typesString[i] = DatabaseUtils.sqlEscapeString(String.valueOf(types.get(i)));
                }

                String selectQuery = "SELECT  * FROM events e WHERE e.type LIKE " + TextUtils.join("or e.type LIKE", typesString) + " ";

                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);

                return cursor;
        }

        public static Cursor getByParameter(Context context, String table_name, String parameter, String value, String orderField) {
                String selectQuery = "SELECT  * FROM " + table_name + " WHERE " + parameter + " = ? ORDER BY " + orderField + " COLLATE NOCASE ASC  ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, new String[]{value});
                return cursor;
        }

        /**
         * LIMIT 1 without ORDER BY, so the row returned depends on SQLite's scan order.
         */
        public static Cursor getFirst(Context context, String table_name) {
                String selectQuery = "SELECT  * FROM " + table_name + " LIMIT 1 ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);
                return cursor;
        }

        /**
         * BETWEEN includes both ends. Dates are compared as zero-padded year-month-day text, which
         * sorts in calendar order, and any time of day in the arguments is dropped.
         */
        public static Cursor getEventsBetweenDates(Context context, Date startDate, Date endDate) {
                String selectQuery = "SELECT  * FROM events e WHERE e.date BETWEEN ? AND ? ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, new String[]{
                        DatesHelper.getFormattedDate(startDate, "yyyy-MM-dd"),
                        DatesHelper.getFormattedDate(endDate, "yyyy-MM-dd")});
                return cursor;
        }

        /**
         * The two date placeholders are the only ones, so the arguments bind to them; the type
         * filter is appended with AND after the existing date condition.
         */
        public static Cursor getEventsBetweenDatesWithTypes(Context context, Date startDate, Date endDate, List<String> types) {

                String selectQuery;
                selectQuery = "SELECT  _id, date, time, occasion, organizers, location, ticket_link, type, event_uid, latitude, longitude, visit_time FROM events e WHERE e.date BETWEEN ? AND ? ";

                Cursor cursor;
                selectQuery = addEventTypesToQuery(selectQuery, types, true);
                selectQuery += " ORDER BY date, time";

                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, new String[]{
                        DatesHelper.getFormattedDate(startDate, "yyyy-MM-dd"),
                        DatesHelper.getFormattedDate(endDate, "yyyy-MM-dd")});

                return cursor;
        }

        /**
         * Inclusive of the given day, compared as yyyy-MM-dd text.
         */
        public static Cursor getEventsBeforeDate(Context context, Date date) {
                String selectQuery = "SELECT  * FROM events e WHERE e.date <= ? ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, new String[]{DatesHelper.getFormattedDate(date, "yyyy-MM-dd")});
                return cursor;
        }

        public static Cursor getEventsAfterDate(Context context, Date date) {
                String selectQuery = "SELECT  * FROM events e WHERE e.date >= ? ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, new String[]{DatesHelper.getFormattedDate(date, "yyyy-MM-dd")});
                return cursor;
        }

        /**
         * Each date is formatted and wrapped in single quotes, then joined into an IN list, e.g.
         * two dates give IN ( 'd1','d2' ).
         */
        public static Cursor getEventsInDates(Context context, ArrayList<Date> dates) {

                String[] datesString = new String[dates.size()];

                for (int i = 0; i < dates.size(); i++) {
                        datesString[i] = String.format("'%s'", DatesHelper.getFormattedDate(dates.get(i), "yyyy-MM-dd"));
                }

                String selectQuery = "SELECT  * FROM events e WHERE e.date IN ( " + TextUtils.join(",", datesString) + " ) ";
                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);

                return cursor;
        }

        /**
         * Builds the same quoted IN list, then adds the type filter with AND because the date
         * condition already exists, and orders by date then time.
         */
        public static Cursor getEventsInDatesWithParams(Context context, ArrayList<Date> dates, List<String> params) {

                String[] datesString = new String[dates.size()];

                for (int i = 0; i < dates.size(); i++) {
                        datesString[i] = String.format("'%s'", DatesHelper.getFormattedDate(dates.get(i), "yyyy-MM-dd"));
                }

                String selectQuery = "SELECT  _id, date, time, occasion, organizers, location, ticket_link, type, event_uid, latitude, longitude, visit_time FROM events e WHERE e.date IN ( " + TextUtils.join(",", datesString) + " ) ";
                selectQuery = addEventTypesToQuery(selectQuery, params, true);
                selectQuery += " ORDER BY date, time";
                Log.d("QUERY", selectQuery);

                Cursor cursor;
                cursor = getInstance(context).getReadableDatabase().rawQuery(selectQuery, null);

                return cursor;
        }


        /**
         * Appends a parenthesised type filter, prefixed with AND when isWhereCloseExist says a
         * condition already precedes it. Example: ["music","talk"] appends (type LIKE 'music'or
         * e.type LIKE'talk'). An empty list appends (type = '') instead, so only rows with an
         * empty type match rather than every row. Both type and e.type refer to the events table
         * aliased e.
         */
        private static String addEventTypesToQuery(String query, List<String> types, boolean isWhereCloseExist){

                String and = "";
                if (isWhereCloseExist == true) {
                        and = " AND ";
                }

                if (!types.isEmpty()) {

                        String[] typesString = new String[types.size()];

                        for (int i = 0; i < types.size(); i++) {
                                typesString[i] = DatabaseUtils.sqlEscapeString(String.valueOf(types.get(i)));
                        }
                        query += and + "(type LIKE " + TextUtils.join("or e.type LIKE", typesString) + ") " ;
                }else{
                        query += and + "(type = '') ";
                }

                Log.d("QUERY", query);
                return query;

        }

}
