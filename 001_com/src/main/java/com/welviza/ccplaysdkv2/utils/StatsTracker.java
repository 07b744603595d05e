package com.welviza.ccplaysdkv2.utils;

import android.util.Log;

import com.teltanor.android.stats.TeltaNor;

import java.util.HashMap;

/**
 * The panel's reports, sent through the TeltaNor statistics SDK the game has initialised.
 */
public class StatsTracker {
    public static final String EVENT_PAGE_TIME = "CCP_PAGE_TIME";

    public static void onEvent(String eventId) {
        try {
            TeltaNor.onEvent(null, eventId);
        } catch (RuntimeException e) {
            // statistics not initialised by the game: the panel goes on without them
            Log.w("CCPlay", "onEvent " + eventId + ": " + e);
        }
    }

    /**
     * Reports how long the user stayed on a page, from start to now, in milliseconds.
     */
    public static void ageResidenceTimeAnaly(String page, long start, boolean finished) {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("page", page);
        properties.put("duration", String.valueOf(System.currentTimeMillis() - start));
        properties.put("finished", String.valueOf(finished));
        try {
            TeltaNor.onEvent(null, EVENT_PAGE_TIME, page, properties);
        } catch (RuntimeException e) {
            Log.w("CCPlay", "page time " + page + ": " + e);
        }
    }
}
