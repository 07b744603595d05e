/*
 * Tests the TeltaNor statistics SDK against a local server. setUp clears the AdsTarget singleton,
 * and server() starts the server with extra data and writes its config. Each test then inits the
 * SDK on an Activity and checks two things: the bodies posted to /event/nature/demo, and the
 * unsent events kept as a JSON array under demo_history in the ads_data_statistics preferences. A
 * later server() call in the same test restarts the server with new data.
 */
package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.teltanor.android.stats.TeltaNor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The TeltaNor statistics SDK against the statistics server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing sInstance makes each test init the SDK afresh instead of reusing the previous
        // test's instance.
        SdkHost.setStatic("com.teltanor.android.stats.AdsTarget", "sInstance", null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void server(String data) throws Exception {
        SdkHost.writeTestConfig(SdkHost.startServer(SdkHost.defaultData() + data));
    }

    /** The bodies the stand-in decoded from /event/nature/demo posts since count. */
    private static JSONArray bodies() throws Exception {
        JSONArray all = new JSONArray(SdkHost.received());
        JSONArray bodies = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            // Only posts to the demo app's event path count; each kept element is the body decoded
            // by the server.
            if ("/event/nature/demo".equals(all.getJSONObject(i).getString("path"))) {
                bodies.put(all.getJSONObject(i).getJSONObject("body"));
            }
        }
        return bodies;
    }

    private static JSONObject lastEvent(String eventId) throws Exception {
        JSONArray bodies = bodies();
        for (int i = bodies.length() - 1; i >= 0; i--) {
            JSONObject body = bodies.getJSONObject(i);
            // The has check skips bodies that carry no single event, such as history-only posts.
            // The search runs from the end, so the newest matching event wins.
            if (body.has("event") && eventId.equals(body.getJSONObject("event").getString("eventId"))) {
                return body;
            }
        }
        return null;
    }

    private SharedPreferences history() {
        return game.getSharedPreferences("ads_data_statistics", Context.MODE_PRIVATE);
    }

    private int historySize() throws Exception {
        String json = history().getString("demo_history", null);
        // A missing key counts as 0, which is the state after a successful flush removes it.
        return json == null ? 0 : new JSONArray(json).length();
    }

    /**
     * In REALTIME mode each event is posted at once. The wait also needs ads_start, which init
     * posts by itself.
     */
    @Test
    public void realtimeEventsArePostedCompressedWithTheDeviceInfo() throws Exception {
        server("");
        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.REALTIME, "ch01", false);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("item", "001");
        TeltaNor.onEvent(game, "ads_pay", "gold", properties);
        SdkHost.await(() -> lastEvent("ads_pay") != null && lastEvent("ads_start") != null);
        JSONObject body = lastEvent("ads_pay");
        assertEquals("gold", body.getJSONObject("event").getString("eventLabel"));
        assertEquals("001", body.getJSONObject("event").getJSONObject("eventProperties").getString("item"));
        assertEquals("ch01", body.getString("channel"));
        assertEquals("com.valriza.example", body.getJSONObject("app").getString("package"));
        assertTrue(body.getJSONObject("device").has("model"));
        assertTrue(body.getJSONObject("local").has("timezone"));
        assertTrue(body.getJSONObject("fingerprint").has("deviceHash"));
        // Nothing was refused, so no history is left behind.
        assertEquals(0, historySize());
    }

    /**
     * With stats.status=500 the server refuses posts, so the ads_start from init is kept as the
     * only history entry.
     */
    @Test
    public void batchAndRefusedEventsAreKeptCappedAndSentAtTheNextStart() throws Exception {
        server("\nstats.status=500\n");
        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.REALTIME, false);
        SdkHost.await(() -> historySize() == 1);
        assertEquals("ads_start", new JSONArray(history().getString("demo_history", null)).getJSONObject(0).getString("eventId"));

        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.BATCH, true);
        for (int i = 0; i < 105; i++) {
            TeltaNor.onEvent(game, "ads_custom", "n" + i);
        }
        ShadowLooper.idleMainLooper();
        // The 105 BATCH events push the history past its cap of 100, and the oldest entries are
        // dropped: n0 is gone while n104 remains.
        assertEquals(100, historySize());
        assertFalse(history().getString("demo_history", null).contains("\"eventLabel\":\"n0\""));
        assertTrue(history().getString("demo_history", null).contains("\"eventLabel\":\"n104\""));

        server("");
        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.REALTIME, true);
        SdkHost.await(() -> history().getString("demo_history", null) == null);
        JSONArray bodies = bodies();
        // At the next REALTIME start the whole history, all 100 entries, goes out in the history
        // array of the last body, and the key is removed.
        assertEquals(100, bodies.getJSONObject(bodies.length() - 1).getJSONArray("history").length());
    }

    @Test
    public void eventsSavedWhileTheHistoryIsPostedAreKept() throws Exception {
        server("");
        // One entry labelled sent is preloaded. The late event is recorded while that history is
        // being posted, and only late may remain after the flush.
        history().edit().putString("demo_history", "[{\"eventId\":\"ads_custom\",\"eventLabel\":\"sent\",\"timestamp\":1}]").commit();
        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.BATCH, true);
        TeltaNor.onEvent(game, "ads_custom", "late");
        SdkHost.await(() -> !String.valueOf(history().getString("demo_history", null)).contains("sent"));
        assertEquals(1, historySize());
        assertTrue(history().getString("demo_history", null).contains("\"eventLabel\":\"late\""));
    }

    /**
     * onViewEnd before any onViewBegin produces nothing. The begin and end pair then gives exactly
     * one ads_view, with viewEnd at or after viewBegin, and leaves no demo_Shop key behind.
     */
    @Test
    public void aViewBeginAndEndMakeOneViewEvent() throws Exception {
        server("");
        TeltaNor.initWithAppId(game, "demo", TeltaNor.ReportPolicy.REALTIME, true);
        TeltaNor.onViewEnd("Shop");
        TeltaNor.onViewBegin("Shop");
        TeltaNor.onViewEnd("Shop");
        SdkHost.await(() -> lastEvent("ads_view") != null);
        ShadowLooper.idleMainLooper();
        JSONObject view = lastEvent("ads_view").getJSONObject("event").getJSONObject("eventProperties");
        assertEquals("Shop", view.getString("viewName"));
        assertTrue(Long.parseLong(view.getString("viewEnd")) >= Long.parseLong(view.getString("viewBegin")));
        int views = 0;
        JSONArray bodies = bodies();
        for (int i = 0; i < bodies.length(); i++) {
            if (bodies.getJSONObject(i).toString().contains("\"viewName\":\"Shop\"")) {
                views++;
            }
        }
        assertEquals(1, views);
        assertNull(history().getString("demo_Shop", null));
    }
}
