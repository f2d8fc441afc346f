/*
 * Pairs a context string with a list of events. It converts that pair to and from a JSON object
 * whose context key holds the string and whose data key holds the event array. Each event is
 * handled by Event's JSON methods.
 */
package com.apps.bsideme.clientmodule.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventWithContext {
    private List<Event> events;
    private String context;

    /**
     * Stores the given list itself, so later changes to it show through getEvents.
     */
    public EventWithContext(String context, ArrayList<Event> events){
        this.context = context;
        this.events = events;
    }

    public EventWithContext(){

    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * A missing context becomes an empty string. The data array is passed to
     * Event.fromJSON(JSONArray) for parsing.
     */
    public static EventWithContext fromJSON(JSONObject jsonObject){
        EventWithContext eventWithContext = new EventWithContext();
        eventWithContext.setContext(jsonObject.optString("context"));
        JSONArray eventsJson = jsonObject.optJSONArray("data");
        List<Event> events = Event.fromJSON(eventsJson);
        eventWithContext.setEvents(events);

        return eventWithContext;
    }

    /**
     * Uses the same keys that fromJSON reads; the events are written under data through
     * Event.toJSON(List).
     */
    public static JSONObject toJSON(EventWithContext eventWithContext){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("context", eventWithContext.getContext());
            jsonObject.put("data", Event.toJSON(eventWithContext.getEvents()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
