/*
 * Holds one event and converts it between three forms: rows of the SQLite events table,
 * ContentValues for writing those rows, and org.json objects. Reading goes through get(Cursor),
 * which maps columns by position in COLUMNS_FROM order and then derives eventTime from the time
 * text. getList repeats that for each remaining cursor row. JSON input enters through fromJSON,
 * which also fills the file URI list and the createOrUpdate flag; the table stores neither.
 * createTable and dropTable build the schema from the column constants, and getColor maps the type
 * text to a color resource.
 */
package com.apps.bsideme.clientmodule.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public static final String table_name = "events";
    public static final String column_id = "_id";
    public static final String column_date = "date";
    public static final String column_time = "time";
    public static final String column_occasion = "occasion";
    public static final String column_organizers = "organizers";
    public static final String column_location = "location";
    public static final String column_ticketLink = "ticket_link";
    public static final String column_type = "type";
    public static final String column_event_uid = "event_uid";
    public static final String column_latitude = "latitude";
    public static final String column_longitude = "longitude";
    public static final String column_visittime = "visit_time";

    /**
     * Lists the columns in the order get(Cursor) reads them by index, from 0 for _id to 11 for
     * visit_time. A query must project this string, or the same order, so each positional read
     * lands on the right field.
     */
    public static final String COLUMNS_FROM = Event.column_id + ", " + Event.column_date + ", " +
            Event.column_time + ", " + Event.column_occasion + ", " + Event.column_organizers + ", " +
            Event.column_location + ", " + Event.column_ticketLink + ", " + Event.column_type + ", " +
            Event.column_event_uid + ", " + Event.column_latitude + ", " + Event.column_longitude + ", "
            + Event.column_visittime;

    private String date;
    private String time;
    private String occasion;
    private String organizers;
    private String location;
    private String ticketLink;
    private String type;
    private String eventUid;
    /**
     * Set only from the JSON status flag. It has no table column, so events read from the database
     * leave it null.
     */
    private Boolean createOrUpdate;
    private int id;
    /**
     * File URIs collected by fromJSON; they are never written to or read from the table, so events
     * read from the database start with an empty list. setFilesUri replaces the list object
     * itself, and addFileUri and clearFilesUri then act on that replacement.
     */
    private ArrayList<String> filesUri = new ArrayList<>();

    /**
     * Boxed so absence is visible: null when the JSON had no geolocation object. toJSON skips null
     * coordinates.
     */
    private Double latitude;
    private Double longitude;

    private String visitTime;
    /**
     * Set only in get(Cursor) from the time text and never persisted. It stays null when time is
     * empty or fails to parse.
     */
    private Date eventTime;

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public ArrayList<String> getFilesUri() {
        return filesUri;
    }

    public void setFilesUri(ArrayList<String> filesUri) {
        this.filesUri = filesUri;
    }

    public void addFileUri(String uri){
        this.filesUri.add(uri);
    }

    public void clearFilesUri(){
        this.filesUri.clear();
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(String visitTime) {
        this.visitTime = visitTime;
    }

    /**
     * Maps every table column, including _id, so the written row carries this event's current id
     * value.
     */
    public static ContentValues getContentValues(Event event) {
        ContentValues cv = new ContentValues();
        cv.put(Event.column_id, event.id);
        cv.put(Event.column_date, event.date);
        cv.put(Event.column_time, event.time);
        cv.put(Event.column_occasion, event.occasion);
        cv.put(Event.column_organizers, event.organizers);
        cv.put(Event.column_location, event.location);
        cv.put(Event.column_ticketLink, event.ticketLink);
        cv.put(Event.column_type, event.type);
        cv.put(Event.column_event_uid, event.getEventUid());
        cv.put(Event.column_latitude, event.getLatitude());
        cv.put(Event.column_longitude, event.getLongitude());
        cv.put(Event.column_visittime, event.getVisitTime());

        return cv;
    }

    /**
     * Reads columns by position, not by name. The cursor must already sit on a row and project the
     * columns in COLUMNS_FROM order; indexes 9 and 10 fill the boxed coordinates.
     */
    public static Event get(Cursor c) {
        Event event = new Event();
        event.id = c.getInt(0);
        event.date = c.getString(1);
        event.time = c.getString(2);
        event.occasion = c.getString(3);
        event.organizers = c.getString(4);
        event.location = c.getString(5);
        event.ticketLink = c.getString(6);
        event.type = c.getString(7);
        event.eventUid = c.getString(8);
        event.latitude = c.getDouble(9);
        event.longitude = c.getDouble(10);
        event.visitTime = c.getString(11);

        // set time of event
        if (event.getTime() != null && !event.getTime().isEmpty()) {
            try {
                // HH:mm turns text such as "19:30" into a Date holding that clock time on 1
                // January 1970 in the default time zone. DateFormat.parse reads from the start and
                // may ignore trailing text, so "19:30:00" also parses.
                DateFormat df = new SimpleDateFormat("HH:mm");
                event.setEventTime(df.parse(event.getTime()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return event;
    }

    /**
     * Column names and order match COLUMNS_FROM. _id autoincrements, so SQLite assigns it when an
     * insert omits it.
     */
    public static String createTable() {
        return "CREATE TABLE " + Event.table_name + " (" +
                Event.column_id + " INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", " + Event.column_date + " DateTime " +
                ", " + Event.column_time + " Text " +
                ", " + Event.column_occasion + " Text " +
                ", " + Event.column_organizers + " Text " +
                ", " + Event.column_location + " Text " +
                ", " + Event.column_ticketLink + " Text " +
                ", " + Event.column_type + " Text" +
                ", " + Event.column_event_uid + " Text" +
                ", " + Event.column_latitude + " Double" +
                ", " + Event.column_longitude + " Double" +
                ", " + Event.column_visittime + " DateTime" + ")";
    }

    public static String dropTable() {
        return "DROP TABLE IF EXISTS " + Event.table_name;
    }

    public static final String TYPE_LIVE = "Jan Beispiel Live!";
    public static final String TYPE_OTHER = "Verstehen Sie Spaß?";
    public static final String TYPE_WEITERE = "Weitere Termine";

    /**
     * Checks the prefixes in order and returns the first match, so a type that starts with
     * TYPE_OTHER and has extra words after it maps to red. A type matching no prefix gets the grey
     * fallback. The result is a resource id looked up by name through ModuleResourceBugFix.
     */
    public int getColor(BsidemeActivity context) {
        if (type.startsWith(TYPE_LIVE)) {
            return ModuleResourceBugFix.getResourceId(context, "orange", "color");
        } else if (type.startsWith(TYPE_OTHER)) {
            return ModuleResourceBugFix.getResourceId(context, "red", "color");
        } else if (type.startsWith(TYPE_WEITERE)) {
            return ModuleResourceBugFix.getResourceId(context, "blue", "color");
        }

        return ModuleResourceBugFix.getResourceId(context, "grey_no_type_selected", "color");
    }

    /**
     * Reads column 1 (date) of the current row without building an Event, so it depends on the
     * same column order as get(Cursor).
     */
    public static String getDate(Cursor c){
        return c.getString(1);
    }

    /**
     * Starts from the cursor's current position, so rows already passed are not included, and an
     * empty cursor yields an empty list. The cursor is left at its end and is not closed here.
     */
    public static ArrayList<Event> getList(Cursor c) {
        ArrayList<Event> events = new ArrayList<>();

        while (c.moveToNext()) {
            events.add(Event.get(c));
        }

        return events;
    }

    public int getId() {
        return id;
    }

    public String getOrganizers() {
        return organizers;
    }

    /**
     * Joins date and time with one space. String.format prints a null part as the word null.
     */
    public String getDateWithTime() {
        return String.format("%s %s", date, time);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOccasion() {
        return occasion;
    }

    public void setOccasion(String occasion) {
        this.occasion = occasion;
    }

    public void setOrganizers(String organizers) {
        this.organizers = organizers;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTicketLink() {
        return ticketLink;
    }

    public void setTicketLink(String ticketLink) {
        this.ticketLink = ticketLink;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getCreateOrUpdate() {
        return createOrUpdate;
    }

    public void setCreateOrUpdate(Boolean createOrUpdate) {
        this.createOrUpdate = createOrUpdate;
    }

    public String getEventUid() {
        return eventUid;
    }

    public void setEventUid(String eventUid) {
        this.eventUid = eventUid;
    }

    /**
     * Missing string keys become empty strings and a missing status becomes false, the org.json
     * opt defaults. id must be a numeric string: a missing or non-numeric id makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static Event fromJSON(JSONObject jsonObject){
        Event event = new Event();

        event.setId(Integer.valueOf(jsonObject.optString("id")));
        event.setDate(jsonObject.optString("date"));
        event.setLocation(jsonObject.optString("location"));
        event.setOccasion(jsonObject.optString("occasion"));
        event.setOrganizers(jsonObject.optString("organizers"));
        event.setTicketLink(jsonObject.optString("link"));
        event.setTime(jsonObject.optString("time"));
        event.setType(jsonObject.optString("type"));
        event.setCreateOrUpdate(jsonObject.optBoolean("status"));
        event.setEventUid(jsonObject.optString("event_uid"));

        // Coordinates come from a nested geolocation object. Without that object, latitude and
        // longitude stay null; if the object lacks a key, optDouble yields NaN.
        JSONObject geolocation = jsonObject.optJSONObject("geolocation");
        if(geolocation != null){
            event.setLatitude(geolocation.optDouble("latitude"));
            event.setLongitude(geolocation.optDouble("longitude"));
        }

        // Each entry of the file array that is an object adds its uri, or an empty string if
        // absent. Other entries are skipped.
        JSONArray files = jsonObject.optJSONArray("file");
        if(files != null){
            JSONObject file;
            for(int index = 0; index < files.length(); index++){
                file = files.optJSONObject(index);
                if(file != null){
                    event.addFileUri(file.optString("uri"));
                }
            }
        }

        return event;
    }

    /**
     * Writes coordinates as top-level latitude and longitude keys, not inside a geolocation
     * object, and writes no file list. org.json's put with a null value removes the key, so null
     * fields, including a null status, are left out.
     */
    public static JSONObject toJSON(Event event){
        JSONObject eventObject = new JSONObject();
        try {
            eventObject.put("id", event.getId());
            eventObject.put("date", event.getDate());
            eventObject.put("location", event.getLocation());
            eventObject.put("occasion", event.getOccasion());
            eventObject.put("organizers", event.getOrganizers());
            eventObject.put("link", event.getTicketLink());
            eventObject.put("time", event.getTime());
            eventObject.put("type", event.getType());
            eventObject.put("status", event.getCreateOrUpdate());
            eventObject.put("event_uid", event.getEventUid());
            if(event.getLatitude() != null){
                eventObject.put("latitude", event.getLatitude());
            }
            if(event.getLongitude() != null){
                eventObject.put("longitude", event.getLongitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return eventObject;
    }

    /**
     * Builds one Event per array element, in array order, through fromJSON(JSONObject).
     */
    public static List<Event> fromJSON(JSONArray jsonArray){
        List<Event> events = new ArrayList<>();
        Event event;
        for (int index = 0; index < jsonArray.length(); index++){
            event = new Event();
            event = fromJSON(jsonArray.optJSONObject(index));
            events.add(event);
        }

        return events;
    }

    /**
     * Serializes each event with toJSON(Event), keeping list order.
     */
    public static JSONArray toJSON(List<Event> events){
        JSONArray jsonArray = new JSONArray();
        JSONObject object = new JSONObject();
        Event event;
        for (Iterator<Event> iterator = events.iterator(); iterator.hasNext(); ) {
            event = iterator.next();
            object = toJSON(event);
            if(object != null){
                jsonArray.put(object);
            }
        }

        return jsonArray;
    }


}
