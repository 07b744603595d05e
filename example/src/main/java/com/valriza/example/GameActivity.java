/*
 * On creation, starts the SDK with a callback that finishes this activity when the SDK signals
 * exit, then asks at once to buy pay code "001" and logs whichever outcome arrives under TAG.
 * ExampleStartTest reads the first of those log lines, so the message formats below are what it
 * compares against.
 */
package com.valriza.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valriza.ValriZaApi;
import com.valriza.ValriZaCallback;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentResult;

/**
 * The example game: it starts the SDK, and buys item "001" (100 Gold).
 */
public class GameActivity extends Activity {
    /**
     * Package-visible so tests can read this tag's entries from the shadow log.
     */
    static final String TAG = "GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ValriZaApi.getInstance().init(this, new ValriZaCallback() {
            @Override
            public void onExit() {
                // Ends the game when the SDK signals exit.
                finish();
            }
        });
        ValriZaApi.getInstance().pay("001", new PaymentCallback() {
            @Override
            public void paySuccess(PaymentResult result) {
                // Pay code and item name are joined by single spaces, e.g. "paySuccess 001 100
                // Gold", and ExampleStartTest compares that string exactly.
                Log.i(TAG, "paySuccess " + result.getPayCode() + " " + result.getItemName());
            }

            @Override
            public void payFailed(PaymentResult result) {
                Log.i(TAG, "payFailed " + result.getPayCode() + " " + result.getErrorCode() + " " + result.getReason());
            }

            @Override
            public void payCanceled(PaymentResult result) {
                Log.i(TAG, "payCanceled " + result.getPayCode());
            }
        });
    }
}
