package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example game as a player runs it: the SDK starts, the pay dialog for "100 Gold" shows, OK is
 * pressed, the device reports the SMS sent, and the game's PaymentCallback hears of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStartTest {
    @Test
    public void gameBuysGoldBySms() throws Exception {
        SdkHost.prepare("46003", SdkHost.defaultData());
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog payDialog = ShadowDialog.getLatestDialog();
        payDialog.findViewById(3).performClick();
        SdkHost.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10659057100", sms.getDestinationAddress());
        SdkHost.reportSms(game, Activity.RESULT_OK);

        String result = ShadowLog.getLogsForTag(GameActivity.TAG).get(0).msg;
        System.out.println("PaymentCallback received: " + result);
        assertEquals("paySuccess 001 100 Gold", result);
        assertTrue(!payDialog.isShowing());
    }
}
