/*
 * Runs init, pay and exit through the vendor plugins that the SIM operator selects. start prepares
 * SdkHost for an MCC+MNC and server data, inits ValriZaApi on a new Activity and idles the main
 * looper once so the onload plugins run. The Recorder keeps the callback names in calls and the
 * last PaymentResult in result. PayHandler is also fed raw result strings, and the plugin-list
 * parser is called through reflection.
 */
package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Message;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.valriza.ValriZaApi;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginManager;
import com.valriza.payment.PaymentResult;
import com.valriza.sdk.MmSdk;
import com.valriza.sdk.PayHandler;
import com.valriza.util.PBAESUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Init, pay and exit through the vendor SDK plugins (EgameSdk, MmSdk) and PayHandler's results.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorPluginsTest {
    private final Recorder game = new Recorder();
    private Activity activity;

    private ValriZaApi start(String mccmnc, String data) throws Exception {
        SdkHost.prepare(mccmnc, data);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ValriZaApi api = ValriZaApi.getInstance();
        api.init(activity, game);
        ShadowLooper.idleMainLooper();
        return api;
    }

    /**
     * Under 46011 the entries for types 1 and 201 have both finished, and the filter reads
     * "201|46011". The splash dialog shows an ImageView with a drawable as the first child of its
     * content.
     */
    @Test
    public void initRunsTheOnloadPluginsAndShowsTheEgameSplash() throws Exception {
        ValriZaApi api = start("46011", SdkHost.defaultData());
        MmSdk mm = (MmSdk) api.getPluginManager().getEntry(1).plugin;
        assertTrue(mm.isDone && mm.isInited());
        assertTrue(api.getPluginManager().getEntry(201).plugin.isDone);
        assertEquals("201|46011", api.getFilter());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ImageView image = (ImageView) ((android.view.ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(image.getDrawable() != null);
    }

    @Test
    public void payThroughEgameSdkWhenTheServiceHoldsItsType() throws Exception {
        // sdk.46003=201 makes the service report type 201. The test waits for it before paying,
        // and the pay then fails with reason "-1" from type 201.
        ValriZaApi api = start("46003", SdkHost.defaultData() + "\nsdk.46003=201\n");
        SdkHost.await(() -> api.getPaymentSdkType() == 201);
        api.pay("001", game);
        SdkHost.await(() -> !game.calls.isEmpty());
        assertEquals("[payFailed]", game.calls.toString());
        assertEquals(201, game.result.getSdkType());
        assertEquals("-1", game.result.getReason());
    }

    @Test
    public void payThroughMmSdkGivesItsReason() throws Exception {
        // Operator 46000 routes the pay to type 1, MmSdk, whose failure reason is its own message
        // text.
        ValriZaApi api = start("46000", SdkHost.defaultData());
        api.pay("001", game);
        SdkHost.await(() -> !game.calls.isEmpty());
        assertEquals("[payFailed]", game.calls.toString());
        assertEquals(1, game.result.getSdkType());
        assertEquals("订购失败：未付费", game.result.getReason());
    }

    @Test
    public void payErrors() throws Exception {
        ValriZaApi api = start("46011", SdkHost.defaultData());
        // item 003 has no block for EgameSdk: the plugin throws
        api.pay("003", game);
        // Error codes are negated ordinals of PaymentResult.Status. Neither check waits, so both
        // failures reach the game before pay returns.
        assertEquals(-PaymentResult.Status.EXCEPTION.ordinal(), game.result.getErrorCode());

        // no SIM service and no network
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM out of service and no active network, the pay is refused with
        // NO_CONNECTIVITY.
        ServiceState out = new ServiceState();
        out.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(tm).setServiceState(out);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        api.pay("001", game);
        assertEquals(-PaymentResult.Status.NO_CONNECTIVITY.ordinal(), game.result.getErrorCode());
    }

    @Test
    public void aTypeWithoutPluginHasNoSdkClass() throws Exception {
        // Type 77 has no plugin, so the pay fails at once with NO_SDK_CLASS.
        ValriZaApi api = start("46003", SdkHost.defaultData() + "\nsdk.46003=77\n");
        SdkHost.await(() -> api.getPaymentSdkType() == 77);
        api.pay("001", game);
        assertEquals("[payFailed]", game.calls.toString());
        assertEquals(-PaymentResult.Status.NO_SDK_CLASS.ordinal(), game.result.getErrorCode());
    }

    @Test
    public void exitGoesThroughEgameCheckToolAndIsPosted() throws Exception {
        ValriZaApi api = start("46011", SdkHost.defaultData());
        // The test waits for the service before calling exit, because the exit post is sent
        // through it.
        SdkHost.await(api::isSecurityServiceRunning);
        api.exit(game);
        ShadowLooper.idleMainLooper();
        AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button of the check dialog confirms the exit, and the game gets
        // onConfirm then onExit.
        check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[onConfirm, onExit]", game.calls.toString());
        // The exit post's params start with the uid and include an interval.
        SdkHost.await(() -> SdkHost.received().contains("\"/exit\",\"params\":{\"uid\""));
        assertTrue(SdkHost.received().contains("\"interval\":\""));
    }

    @Test
    public void exitThatNoPluginTakesIsConfirmedByTheSdk() throws Exception {
        // Under 46000 no plugin takes the exit, so the SDK confirms it at once, without a dialog.
        ValriZaApi api = start("46000", SdkHost.defaultData());
        api.exit(game);
        assertEquals("[onConfirm, onExit]", game.calls.toString());
    }

    @Test
    public void payHandlerRules() throws Exception {
        ValriZaApi api = start("46003", SdkHost.defaultData());
        // A pay is started and its dialog awaited before a handler is built on plugin 202, so the
        // handler's results reach game.
        api.pay("001", game);
        SdkHost.await(() -> ShadowDialog.getLatestDialog() != null);
        CocosPlugin tiny = api.getPluginManager().getPlugin(202);
        PayHandler handler = new PayHandler(tiny);
        // Each string gives one callback, in order. msg_code 100 with pay_status 102 succeeds,
        // even with an empty 3rdpay_status. Status 101 with error_code 503 is canceled, and with 7
        // it fails. msg_code 300 with 503 is canceled, and with 9 it fails with the code in its
        // reason.
        String[] results = { "msg_code=100&pay_status=102&pay_price=100",
                "msg_code=100&pay_status=101&pay_price=100&error_code=503",
                "msg_code=100&pay_status=101&pay_price=100&error_code=7",
                "msg_code=300&error_code=503", "msg_code=100&pay_status=102&pay_price=100&3rdpay_status=",
                "msg_code=300&error_code=9" };
        for (String result : results) {
            handler.handleMessage(Message.obtain(handler, 1000, result));
        }
        assertEquals("[paySuccess, payCanceled, payFailed, payCanceled, paySuccess, payFailed]", game.calls.toString());
        assertEquals("付费失败！原因：9", game.result.getReason());
    }

    @Test
    public void aPluginsFileBrokenPartwayEndsTheLoad() throws Exception {
        // The parser is reached through reflection and fed a plugin list encrypted with
        // PBAESUtils, cut off inside a second plugin tag. It runs on a daemon thread with a 20 s
        // limit, so a hang fails the test instead of blocking it; the load must return false.
        Method parse = CocosPluginManager.class.getDeclaredMethod("parseFromAsset", InputStream.class);
        parse.setAccessible(true);
        String broken = "<plugins><plugin service=\"MmSdk\" class=\"com.valriza.sdk.MmSdk\" type=\"1\" /><plugin";
        InputStream in = new ByteArrayInputStream(PBAESUtils.encrypt("111222", broken).getBytes(StandardCharsets.UTF_8));
        FutureTask<Object> load = new FutureTask<>(() -> parse.invoke(new CocosPluginManager(null), in));
        Thread thread = new Thread(load);
        thread.setDaemon(true);
        thread.start();
        assertEquals(false, load.get(20, TimeUnit.SECONDS));
    }
}
