/*
 * Singleton that posts app details, user id, operator code and event ids through the HTTP client
 * supplied by a CocosInterface. initialize must be called with that interface before requestEvents
 * or uploadEvent, since both read app info, uid, operator and the client from it. requestEvents
 * replaces the listener and clears the stored list. On a successful response it turns each array
 * element into an EventEntry, appends it to the list and posts it through a Handler that calls the
 * listener. uploadEvent sends one entry's id and body and only logs the result in test mode.
 */
package com.valriza.event;

import android.os.Handler;
import android.os.Message;

import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.framework.CocosInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventHandler {

    /**
     * Assigned once when the class loads and never reassigned in this class, so the null check in
     * getInstance does not trigger.
     */
    private static EventHandler sInstance = new EventHandler();

    private CocosInterface ccInc;

    /**
     * Only one listener is kept; each requestEvents call replaces it, and entries are delivered to
     * whichever listener is current when their message is handled.
     */
    private EventListener mEventListener;

    private List<EventEntry> mEventEntryList = new ArrayList<EventEntry>();

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that loads this class,
     * so listener calls run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int errorCode = msg.arg1;
            // obtainMessage(0, entry) sets what to 0 and leaves arg1 at 0, so every entry posted
            // by requestEvents passes this check.
            if (errorCode == 0) {
                EventEntry eventEntry = (EventEntry) msg.obj;
                if (mEventListener != null) {
                    mEventListener.onEventSuccess(eventEntry);
                }
            }
        };
    };

    public static EventHandler getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Create EventHandler instance error.");
        }

        return sInstance;
    }

    private EventHandler() {

    }

    public List<EventEntry> getEventEntryList() {
        return mEventEntryList;
    }

    public void initialize(CocosInterface inc) {
        ccInc = inc;
    }

    /**
     * Request events via HTTP POST request.
     * 
     * @param eventIds all event ids
     * @param listener listener notified for each received event
     */
    public synchronized void requestEvents(List<String> eventIds,
            EventListener listener) {

        // The list is cleared at the start of each request, so it only ever holds entries from the
        // most recent successful response.
        mEventListener = listener;
        // Clear former events.
        if (mEventEntryList != null) {
            mEventEntryList.clear();
        }

        IAppInfo appInfo = ccInc.getAppInfo();

        JSONObject json = new JSONObject();
        try {
            json.put("app_id", appInfo.getAppId());
            json.put("app_channel", appInfo.getAppChannel());
            json.put("app_version", appInfo.getAppVersion());
            json.put("province", appInfo.getProvince());
        } catch (JSONException e) {
            LogTag.error("json error: ", e);
        }

        String appInfoString = json.toString();
        String appinfo = appInfoString == null ? "" : appInfoString;
        String uid = ccInc.getUid();
        String operator = ccInc.getOperator();
        // List.toString gives the bracketed, comma-separated form; for example, the ids a and b
        // are sent as "[a, b]".
        String eid = eventIds.toString();

        RequestParams params = new RequestParams();
        params.put("appinfo", appinfo);
        params.put("uid", uid);
        params.put("mccmnc", operator);
        params.put("eid", eid);

        // Request code handed to the client's post method; uploadEvent passes 201 instead.
        int requestCode = 200;

        ccInc.getHttpClient().post(requestCode, params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] responseBody, Throwable error) {
                        // A failure is neither retried nor reported to the listener; it is only
                        // logged in test mode.
                        if (ccInc.inTestMode()) {
                            LogTag.debug("request events fail[%d]", statusCode);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] body) {
                        try {
                            // Decodes the bytes with the platform default charset and expects an
                            // array of objects that each hold eid and body strings. A malformed
                            // element ends the loop, but entries added and posted before it are
                            // kept.
                            JSONArray response = new JSONArray(new String(body));
                            if (ccInc.inTestMode()) {
                                LogTag.debug("request events success[%d] { %s }",
                                        statusCode, response);
                            }

                            // Parse HTTP response.
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject object = response.getJSONObject(i);
                                EventEntry entry = new EventEntry(object
                                        .getString("eid"), object
                                        .getString("body"));

                                // Each entry is added to the list here and then queued to the
                                // Handler with no delay, so the listener runs on the Handler's
                                // thread, not in this HTTP callback.
                                mEventEntryList.add(entry);

                                // Send message to the main UI thread.
                                handler.sendMessageDelayed(handler
                                        .obtainMessage(
                                                0,
                                                entry), 0);
                            }
                        } catch (Exception e) {
                            LogTag.error(e.toString());
                        }
                    }
                });
    }

    /**
     * Upload an event and its body via HTTP POST request.
     * 
     * @param entry an event
     */
    public synchronized void uploadEvent(EventEntry entry) {

        // A null entry sends nothing.
        if (entry == null) {
            return;
        }

        IAppInfo appInfo = ccInc.getAppInfo();

        JSONObject json = new JSONObject();
        try {
            json.put("app_id", appInfo.getAppId());
            json.put("app_channel", appInfo.getAppChannel());
            json.put("app_version", appInfo.getAppVersion());
            json.put("province", appInfo.getProvince());
        } catch (JSONException e) {
            LogTag.error("json error: ", e);
        }

        String appInfoString = json.toString();
        String appinfo = appInfoString == null ? "" : appInfoString;
        String uid = ccInc.getUid();
        String operator = ccInc.getOperator();
        String eid = entry.getEventId();
        String body = entry.getBody();
        
        RequestParams params = new RequestParams();
        params.put("appinfo", appinfo);
        params.put("uid", uid);
        params.put("mccmnc", operator);
        params.put("eid", eid);
        // Sends the entry's raw body string, not the parsed map.
        params.put("body", body);

        // Request code handed to the client's post method; requestEvents uses 200.
        int requestCode = 201;

        ccInc.getHttpClient().post(requestCode, params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            byte[] body, Throwable error) {
                        if (ccInc.inTestMode()) {
                            LogTag.debug("upload event fail[%d]", statusCode);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            byte[] body) {
                        // The response body is ignored; success is only logged in test mode.
                        if (ccInc.inTestMode()) {
                            LogTag.debug("upload event success[%d]", statusCode);
                        }
                    }
                });
    }

    public interface EventListener {
        /**
         * Called once for each entry received by requestEvents, on the Handler's thread.
         */
        void onEventSuccess(EventEntry entry);
    }
}
