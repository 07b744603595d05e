/*
 * Tracks one plugin call's reply for the opaque callback object it was built with. Every success
 * and error overload wraps its value in a CocosPluginResult with OK or ERROR status and passes it
 * to sendPluginResult. That method stores the result and decides whether the call is finished.
 * Once the call is finished, further results are logged as warnings and dropped.
 */
package com.valriza.framework;

import com.valriza.LogTag;
import com.valriza.framework.CocosPluginResult.Status;

import org.json.JSONArray;
import org.json.JSONObject;

public class CocosCallbackCtx {
    /**
     * Opaque handle supplied by the caller; here it is only returned by getCallback and printed in
     * the duplicate-result warning.
     */
    private final Object callback;
    private int changingThreads;
    /**
     * Becomes true when a result without keep-callback is accepted, and nothing here resets it, so
     * the first such result closes the context for good.
     */
    private boolean finished;
    private CocosPluginResult result;

    public CocosCallbackCtx(Object callback) {
        this.callback = callback;
    }

    public void error(int code) {
        sendPluginResult(new CocosPluginResult(Status.ERROR, code));
    }

    /**
     * Helper for error callbacks that returns Status.ERROR
     *
     * @param message The message to add to the error result.
     */
    public void error(String message) {
        sendPluginResult(new CocosPluginResult(Status.ERROR, message));
    }

    public void error(JSONObject message) {
        sendPluginResult(new CocosPluginResult(Status.ERROR, message));
    }

    public Object getCallback() {
        return callback;
    }

    public CocosPluginResult getPluginResult() {
        return result;
    }

    public boolean isChangingThreads() {
        return changingThreads > 0;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The lock makes the finished check and the store one step, so two threads cannot both get a
     * result in. A keep-callback result leaves finished false: for example, a progress result with
     * keepCallback true is stored, a final one with keepCallback false replaces it and sets
     * finished, and a third is rejected.
     */
    public void sendPluginResult(CocosPluginResult result) {
        synchronized (this) {
            // Only a result that is delivered is stored, so getPluginResult never returns a
            // rejected one.
            if (finished) {
                LogTag.warn("Attempted to send a second callback for ID: " + callback + "\nResult was: "
                        + result.getMessage());
                return;
            } else {
                this.result = result;
                finished = !result.getKeepCallback();
            }
        }

        // Logging runs outside the lock and is reached only by accepted results, because rejected
        // ones return above.
        LogTag.info("Plugin result (%d): %s", result.getStatus(), result.getMessage());
    }

    public void success() {
        sendPluginResult(new CocosPluginResult(Status.OK));
    }

    public void success(int code) {
        sendPluginResult(new CocosPluginResult(Status.OK, code));
    }

    public void success(String message) {
        sendPluginResult(new CocosPluginResult(Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new CocosPluginResult(Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new CocosPluginResult(Status.OK, message));
    }

    public void success(byte[] message) {
        sendPluginResult(new CocosPluginResult(Status.OK, message));
    }
}
