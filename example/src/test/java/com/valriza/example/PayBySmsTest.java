/*
 * Runs the SDK's SMS payment flow with a bare Activity as the game. startSdk prepares the device
 * and the SDK service through SdkHost and calls init with a Recorder, which serves as the game's
 * callback and as the log of outcomes. payAndShowDialog calls pay and waits for the custom pay
 * dialog. Its views are found by small integer ids: 0, 1 and 2 show app name, item and price, and
 * 3 and 4 are OK and cancel. Sends are watched through Robolectric's SMS shadow and finished by
 * replaying the device's sent or delivery reports with SdkHost.report.
 */
package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.valriza.ValriZaApi;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.gui.TwoConfirmationBackDialog;
import com.valriza.gui.TwoConfirmationPayDialog;
import com.valriza.payment.PaymentResult;
import com.valriza.util.SmsUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Pay by SMS through EgameTinySdk and the custom pay dialogs, on a China Telecom SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class PayBySmsTest {
    private Activity game;
    /**
     * One Recorder serves both init and every pay, so calls lists every outcome of a test in
     * order.
     */
    private final Recorder callback = new Recorder();

    @Before
    public void startSdk() throws Exception {
        // Each test starts from a reset SDK with a ready SIM and the default control data; init
        // runs after that, and idling lets the work it posts run.
        SdkHost.prepare("46003", SdkHost.defaultData());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ValriZaApi.getInstance().init(game, callback);
        ShadowLooper.idleMainLooper();
    }

    private Dialog payAndShowDialog(String payCode) throws Exception {
        ValriZaApi.getInstance().pay(payCode, callback);
        // pay answers on later looper passes; await spins the main looper until the newest dialog
        // is the custom pay dialog, and fails after 20 seconds.
        SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof CustomPaymentDialog);
        return ShadowDialog.getLatestDialog();
    }

    private void setTwoConfirmation(String key, String value) {
        // Setting this after the dialog shows but before OK still takes effect, so the value is
        // read when OK is clicked.
        game.getSharedPreferences("two_confirmation_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private void awaitSms() throws Exception {
        SdkHost.await(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
    }

    @Test
    public void okSendsTheSmsAndTheSentReportPays() throws Exception {
        Dialog dialog = payAndShowDialog("001");
        assertEquals("ValriZa Demo", ((TextView) dialog.findViewById(0)).getText().toString());
        assertEquals("100 Gold", ((TextView) dialog.findViewById(1)).getText().toString());
        // The price is shown with two decimals and the currency sign.
        assertEquals("1.00 元", ((TextView) dialog.findViewById(2)).getText().toString());
        setTwoConfirmation("two_confirmation_pay", "0");
        dialog.findViewById(3).performClick();
        awaitSms();
        // The whole sent text is compared, so any change to the message's layout fails here.
        assertEquals("PAY#10001#GOLD100#80012345", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Only this replayed sent report turns the send into paySuccess; without any report the
        // payment times out, as the last test shows.
        SdkHost.reportSms(game, Activity.RESULT_OK);
        assertEquals("[paySuccess]", callback.calls.toString());
        assertEquals("001", callback.result.getPayCode());
        // The result carries "100" where the dialog showed "1.00 元", so the price is kept in
        // hundredths: 100 becomes 1.00.
        assertEquals("100", callback.result.getItemPrice());
    }

    @Test
    public void twoConfirmationPayAsksAgainBeforeSending() throws Exception {
        Dialog dialog = payAndShowDialog("001");
        setTwoConfirmation("two_confirmation_pay", "1");
        // With the setting at "1", OK opens a second dialog and does not send yet.
        dialog.findViewById(3).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof TwoConfirmationPayDialog);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        // The confirm dialog's button 1 is what releases the send.
        confirm.findViewById(1).performClick();
        awaitSms();
        SdkHost.reportSms(game, Activity.RESULT_OK);
        assertEquals("[paySuccess]", callback.calls.toString());
    }

    @Test
    public void cancelAsksAgainAndBackKeepsThePayDialog() throws Exception {
        Dialog dialog = payAndShowDialog("001");
        // Cancel does not end the payment; it opens a back confirmation.
        dialog.findViewById(4).performClick();
        ShadowLooper.idleMainLooper();
        Dialog back = ShadowDialog.getLatestDialog();
        assertTrue(back instanceof TwoConfirmationBackDialog);
        // Button 0 of the back dialog returns to the pay dialog with no callback made.
        back.findViewById(0).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(callback.calls.isEmpty());

        dialog.findViewById(4).performClick();
        ShadowLooper.idleMainLooper();
        // Button 1 of a second back dialog cancels: payCanceled is called and the pay dialog
        // closes.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        assertEquals("[payCanceled]", callback.calls.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unknownItemOrMissingFeeDataFailWithoutDialog() throws Exception {
        // An unknown pay code fails at once, before any looper pass, with the negated ordinal of
        // NO_ITEM as its error code.
        ValriZaApi.getInstance().pay("999", callback);
        assertEquals("[payFailed]", callback.calls.toString());
        assertEquals(-PaymentResult.Status.NO_ITEM.ordinal(), callback.result.getErrorCode());

        // "002" fails only after a looper pass, with INVALID_ACTION, and neither call ever showed
        // a dialog.
        ValriZaApi.getInstance().pay("002", callback);
        ShadowLooper.idleMainLooper();
        assertEquals("[payFailed, payFailed]", callback.calls.toString());
        assertEquals(-PaymentResult.Status.INVALID_ACTION.ordinal(), callback.result.getErrorCode());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void batchReportsCountForTheirOwnBatchOnly() throws Exception {
        // Drives the SmsUtil behind PaymentManager directly, sending a list of numbers and texts
        // under a batch id.
        SmsUtil sms = ValriZaApi.getInstance().getPaymentManager().getSmsUtil();
        sms.executeSendSms(new String[] {"10659057100"}, new String[] {"A"}, "one");
        awaitSms();
        PendingIntent oneSent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        Intent oneReport = new Intent(shadowOf(oneSent).getSavedIntent());
        SdkHost.report(game, oneReport, Activity.RESULT_OK);
        // Once its only send has been reported, batch "one" gives -1 as its current index.
        assertEquals(-1, sms.getDataBatchCurrentIndex("one"));

        sms.executeSendSms(new String[] {"10659057100", "10659057100"}, new String[] {"A", "B"}, "two");
        // Both texts go out in turn; waiting for "B" makes the second one's report intents the
        // ones read next.
        SdkHost.await(() -> "B".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()));
        ShadowSmsManager.TextSmsParams two = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // a later batch leaves the reports of an earlier one their own id
        assertEquals("one", shadowOf(oneSent).getSavedIntent().getStringExtra("databatch"));
        // a late report of a finished batch counts for no other batch
        SdkHost.report(game, oneReport, Activity.RESULT_OK);
        // Replaying the old report of "one" leaves "two" at index 0.
        assertEquals(0, sms.getDataBatchCurrentIndex("two"));
        // a delivery report does not end the batch before its last send report
        SdkHost.report(game, shadowOf(two.getSentIntent()).getSavedIntent(), Activity.RESULT_OK);
        SdkHost.report(game, shadowOf(two.getDeliveryIntent()).getSavedIntent(), Activity.RESULT_OK);
        // One sent report moves "two" to index 1 with one success; the delivery report adds to
        // neither.
        assertEquals(1, sms.getDataBatchCurrentIndex("two"));
        assertEquals(1, sms.getDataBatchSuccessCount("two"));
    }

    @Test
    public void sendErrorOrNoReportFailsThePayment() throws Exception {
        setTwoConfirmation("two_confirmation_pay", "0");
        payAndShowDialog("001").findViewById(3).performClick();
        awaitSms();
        // A send error as the sent result ends the payment with SEND_FAIL.
        SdkHost.reportSms(game, SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("[payFailed]", callback.calls.toString());
        assertEquals(-PaymentResult.Status.SEND_FAIL.ordinal(), callback.result.getErrorCode());

        // Clearing the last send lets awaitSms wait for the second payment's SMS instead of
        // matching the first.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        payAndShowDialog("001").findViewById(3).performClick();
        awaitSms();
        // No report is played; moving the main looper's clock 61 seconds ahead lets the SDK's wait
        // for a report run out, giving SEND_TIME_OUT as the second call.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        SdkHost.await(() -> callback.calls.size() == 2);
        assertEquals(-PaymentResult.Status.SEND_TIME_OUT.ordinal(), callback.result.getErrorCode());
    }
}
