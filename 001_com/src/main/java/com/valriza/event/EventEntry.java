/*
 * Holds one event as an id and its raw JSON body, and at construction flattens the body's
 * top-level keys into a map of strings. If the body cannot be parsed as a JSON object, the error
 * is logged and the map stays empty, while the id and body are still kept.
 */
package com.valriza.event;

import com.valriza.LogTag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventEntry {

    private String mEventId;
    private String mBody;
    /**
     * Starts empty, so getEvents returns an empty map, not null, when parsing fails.
     */
    private Map<String, String> events = new HashMap<String, String>();

    public EventEntry(String eventId, String body) {
        mEventId = eventId;
        mBody = body;
        parseEvents(body);
    }

    private Map<String, String> convertJsonToMap(String body) throws Exception {
        Iterator<String> it = null;
        Map<String, String> events = null;

        JSONObject jObj = new JSONObject(body);
        it = jObj.keys();
        events = new HashMap<String, String>();

        String key;
        String value;
        while (it.hasNext()) {
            key = it.next();
            // getString turns numbers, arrays and nested objects into text. Example:
            // {"a":1,"b":{"c":2}} gives a="1" and b="{"c":2}".
            value = jObj.getString(key);
            events.put(key, value);
        }

        return events;
    }

    private void parseEvents(String body) {

        try {
            events = convertJsonToMap(body);
        } catch (Exception e) {
            LogTag.error("parseEvents error: ", e);
        }
    }

    public String getBody() {
        return mBody;
    }

    public String getEventId() {
        return mEventId;
    }

    public Map<String, String> getEvents() {
        // Returns the field itself, so changes by a caller are seen by every holder of this entry.
        return events;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("eventId: " + mEventId).append(", body: " + mBody);
        return builder.toString();
    }
}
