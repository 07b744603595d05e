/*
 * Drives the payment security service inside Robolectric. Each test calls start, which prepares
 * the service with server data through SdkHost, binds it through its AIDL stub and inits
 * ValriZaApi on a built Activity, then waits until the API reports the security service running.
 * Assertions read the app_info table, the JSON array of requests the server has logged
 * (SdkHost.received), files under the SDK directories, and the dialogs that were shown. The fields
 * set by start are shared by every helper, so start must run first in each test.
 */
package com.valriza.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.valriza.CocosCrashHandler;
import com.valriza.CocosHttpClient;
import com.valriza.IValriZaService;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaService;
import com.valriza.db.DBHelper;
import com.valriza.event.EventEntry;
import com.valriza.event.EventHandler;
import com.valriza.gui.TwoConfirmationPayDialog;
import com.valriza.util.MD5;
import com.valriza.util.PBAESUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * ValriZaService as the host starts and binds it, against the control server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Receives the game callbacks from init and pay. okArtWidthAfterRestart passes the same
     * recorder to the restarted API, so every result in a test lands here.
     */
    private final Recorder game = new Recorder();
    private ValriZaService service;
    private IValriZaService binder;
    private Activity activity;
    private ValriZaApi api;

    /**
     * Builds the service for operator 46003 before the SIM is inserted and the binder is taken.
     * The API is inited last, and the method blocks until isSecurityServiceRunning is true, so
     * every test starts with a connected API.
     */
    private void start(String data) throws Exception {
        service = SdkHost.prepare("46003", data);
        // a China Telecom ICCID of area 010: province 01
        SdkHost.insertSim("46003", "89860300000100000000");
        // asInterface wraps the IBinder from onBind, so the tests call the service's AIDL methods
        // in-process, just as the API does.
        binder = IValriZaService.Stub.asInterface(service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        api = ValriZaApi.getInstance();
        api.init(activity, game);
        SdkHost.await(api::isSecurityServiceRunning);
    }

    /** The app_info row, decrypted, or an empty map. */
    private Map<String, String> appRow(boolean decrypt) {
        // A new DBHelper on the activity reads the same database the service wrote to; openDb and
        // closeDb bracket the single query.
        DBHelper helper = new DBHelper(activity);
        Map<String, String> row = new HashMap<>();
        helper.openDb();
        Cursor cursor = helper.query("app_info", null, null, null, null, null, null);
        // Only the first row is read. If the table is empty the map stays empty, and callers such
        // as the await in the register test see null until the row exists.
        if (cursor.moveToFirst()) {
            for (String column : new String[] {"app_id", "package_name", "province", "sdk_type", "switch_interval"}) {
                String value = cursor.getString(cursor.getColumnIndex(column));
                // With decrypt false the raw stored text is returned, which lets a test show that
                // the stored app_id is not the plain 10001.
                row.put(column, decrypt ? helper.decrypt(value) : value);
            }
        }
        cursor.close();
        helper.closeDb();
        return row;
    }

    /**
     * Scans the log from the end, so the newest request to the path wins: with two /exit posts,
     * the second one's params come back. The whole entry is returned when it has no params, and
     * null when the path was never requested.
     */
    private static JSONObject lastPost(String path) throws Exception {
        JSONArray all = new JSONArray(SdkHost.received());
        for (int i = all.length() - 1; i >= 0; i--) {
            if (path.equals(all.getJSONObject(i).getString("path"))) {
                return all.getJSONObject(i).has("params") ? all.getJSONObject(i).getJSONObject("params") : all.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean posted(String path, String text) throws Exception {
        // This is a substring match on the serialized JSON, so text must be written as it appears
        // there, including escaped quotes for values nested inside a JSON string.
        JSONObject post = lastPost(path);
        return post != null && post.toString().contains(text);
    }

    /** Lets the clock run, a second a step, until the condition holds. */
    private static void runClockUntil(Callable<Boolean> condition) throws Exception {
        // Gives at most 200 steps. Each step moves the main looper clock on by one second and
        // sleeps 50 ms so background threads can run. That is about 200 simulated seconds and 10
        // real seconds before the final assert fails.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * The server data sets type 201 for operator 46003 and switchtime 60. The stored
     * switch_interval comes back as 60000, so the seconds are kept in milliseconds.
     */
    @Test
    public void registerStoresTheAppEncryptedAndSyncSwitchesItsType() throws Exception {
        start(SdkHost.defaultData() + "\nsdk.46003=201\nswitchtime=60\n");
        // The sync reply arrives asynchronously and overwrites sdk_type, so the test waits for 201
        // before reading the row.
        SdkHost.await(() -> "201".equals(appRow(true).get("sdk_type")));
        Map<String, String> row = appRow(true);
        assertEquals("10001", row.get("app_id"));
        assertEquals("com.valriza.example", row.get("package_name"));
        assertEquals("01", row.get("province"));
        assertEquals("60000", row.get("switch_interval"));
        // The raw column differs from the decrypted 10001, which proves the value is stored
        // encrypted.
        assertNotEquals("10001", appRow(false).get("app_id"));
        assertEquals(201, binder.getPaymentSdkType(api.getAppInfo()));
        assertEquals(201, api.getPaymentSdkType());
        SdkHost.await(() -> posted("/postPayType", "1-256-201"));
        // The escaped quotes match a province field carried inside a JSON string within the
        // syncSdkInfo params.
        assertTrue(posted("/syncSdkInfo", "\\\"province\\\":\\\"01\\\""));
        // the game is told back: first active (uptype 3) and active user (uptype 2) frames
        SdkHost.await(() -> SdkHost.received().contains("\"uptype\":\"3\"") && SdkHost.received().contains("\"uptype\":\"2\""));
    }

    @Test
    public void aidlCalls() throws Exception {
        start(SdkHost.defaultData());
        String uid = binder.getUid();
        // The uid is 32 characters long and stays the same across calls.
        assertEquals(32, uid.length());
        assertEquals(uid, binder.getUid());
        assertTrue(Long.parseLong(binder.getUidGenTime()) > 0);
        // The network timestamp must lie within one minute of the local clock.
        assertTrue(Math.abs(binder.getNetworkTS() - System.currentTimeMillis()) < 60000);
        assertEquals("1.4.12", binder.getCkSdkVersion());
        binder.setCkSdkVersion("1.4.13");
        // setCkSdkVersion is persisted, so the new version shows up in data/sdk_info.xml.
        assertTrue(new String(Files.readAllBytes(new File(SdkHost.sdkDir("data/"), "sdk_info.xml").toPath())).contains("1.4.13"));
        assertTrue(binder.inServiceState());
        assertEquals("46003", binder.getSimOperator());

        // These three calls return before anything is posted; the single await below covers all
        // three requests.
        binder.postSdkSwitch("1-256-202-202");
        binder.sendMessage(ValriZaService.REQUEST_POST_EXIT, "100-160-60", 0);
        binder.postLog(5, "{\"frame\":\"pay\"}");
        // The exit post's interval is 60, the last field of the "100-160-60" message.
        SdkHost.await(() -> posted("/switchresult", "1-256-202-202") && posted("/exit", "\"interval\":\"60\"")
                && lastPost("/upload") != null);
        assertEquals(uid, lastPost("/switchresult").getString("uid"));
        // The log travels encrypted with PBAESUtils; decrypting it gives back the exact frame
        // passed to postLog.
        assertEquals("{\"frame\":\"pay\"}", PBAESUtils.decrypt("<PBAES_PASSWORD>", lastPost("/upload").getString("log")));
    }

    @Test
    public void failedPostsAndCrashesAreKeptAndSentWhenTheNetworkReturns() throws Exception {
        start(SdkHost.defaultData());
        // The test waits for the startup theme request, so the server goes down only after startup
        // has reached it.
        SdkHost.await(() -> SdkHost.received().contains("/customtheme"));
        SdkHost.serverDown();
        binder.postLog(5, "{\"frame\":\"offline\"}");
        File logDir = SdkHost.sdkDir("log/");
        // The upload that failed while offline is kept as one file in log/.
        SdkHost.await(() -> logDir.list().length == 1);
        CocosCrashHandler.getInstance().init(service);
        CocosCrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // No wait comes before this count, so the crash handler writes its file before
        // uncaughtException returns.
        assertEquals(2, logDir.list().length);

        SdkHost.serverUp();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connectivity broadcast triggers the resend. runClockUntil advances the looper clock,
        // so delayed work gets to run, and the directory empties once each kept item is sent.
        runClockUntil(() -> logDir.list().length == 0);
        assertTrue(lastPost("/uploadCrashInfo").getString("exception").contains("boom"));
        assertEquals("{\"frame\":\"offline\"}", PBAESUtils.decrypt("<PBAES_PASSWORD>", lastPost("/upload").getString("log")));
    }

    private static File themeFile(int okWidth) throws Exception {
        // Builds a theme zip holding the built customtheme.jar and a res/ok.png of the given width
        // and 50 px height. The tests serve it through theme.file and read the width back to tell
        // this theme from the default, which is 120 wide in errorPaths.
        File theme = File.createTempFile("customtheme", ".co");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(theme))) {
            zip.putNextEntry(new ZipEntry("customtheme.jar"));
            zip.write(Files.readAllBytes(SdkHost.ROOT.resolve("example/target/merged-assets/paylayout/customtheme.jar")));
            zip.putNextEntry(new ZipEntry("res/ok.png"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(okWidth, 50, BufferedImage.TYPE_INT_RGB), "png", png);
            zip.write(png.toByteArray());
        }
        return theme;
    }

    /** The OK button's art in the pay dialog of a new start of the game. */
    private int okArtWidthAfterRestart() throws Exception {
        // Restarts the game so the theme is loaded afresh, pays item 001 and waits for the pay
        // dialog to contain view 3. The method returns that view's background width.
        SdkHost.restartGame();
        ValriZaApi again = ValriZaApi.getInstance();
        again.init(Robolectric.buildActivity(Activity.class).setup().get(), game);
        again.pay("001", game);
        SdkHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(3) != null);
        Drawable ok = ShadowDialog.getLatestDialog().findViewById(3).getBackground();
        return ok.getIntrinsicWidth();
    }

    @Test
    public void eventsSetTheDialogsAndADownloadedThemeIsUsed() throws Exception {
        File theme = themeFile(200);
        // Turning needTwoConfirmationPay from 0 to 1 in the default data makes the pay flow add a
        // second confirmation step.
        start(SdkHost.defaultData().replace("\"needTwoConfirmationPay\":\"0\"", "\"needTwoConfirmationPay\":\"1\"")
                + "\ntheme.file=" + theme.getAbsolutePath() + "\n");
        File downloaded = new File(SdkHost.sdkDir("layout/com.valriza.example/"), "customtheme.co");
        SdkHost.await(() -> new File(SdkHost.sdkDir("data/"), "theme_info.xml").exists());
        // Matching MD5s show that the file saved under layout/ is byte for byte the served theme.
        assertEquals(MD5.getFileMD5(theme), MD5.getFileMD5(downloaded));

        api.pay("001", game);
        // The pay config's flag and the theme's MD5 are kept in the two_confirmation_config
        // preferences, so the test waits for them there.
        SdkHost.await(() -> "1".equals(activity.getSharedPreferences("two_confirmation_config", Context.MODE_PRIVATE)
                .getString("two_confirmation_pay", null)));
        assertEquals(MD5.getFileMD5(theme), activity.getSharedPreferences("two_confirmation_config", Context.MODE_PRIVATE)
                .getString("md5", null));
        assertTrue(SdkHost.received().contains("\"eid\":\"[0001]\""));
        Dialog pay = ShadowDialog.getLatestDialog();
        // Clicking view 3 of the pay dialog opens a TwoConfirmationPayDialog.
        pay.findViewById(3).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TwoConfirmationPayDialog);

        EventHandler.getInstance().uploadEvent(new EventEntry("0002", "{\"shown\":\"1\"}"));
        SdkHost.await(() -> posted("/uploadEvent", "\"eid\":\"0002\""));

        // A width of 200, rather than the default 120, shows that the downloaded ok.png is used
        // after a restart.
        assertEquals(200, okArtWidthAfterRestart());
    }

    @Test
    public void aThemeInThePayConfigIsDownloadedOnAFreshInstall() throws Exception {
        File theme = themeFile(200);
        // a payment holds the lock, so the service leaves the theme to the pay config
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The .lock file lives in the external cache dir, so external storage is mounted first.
        // The file must exist before start.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), ".lock").createNewFile());
        start(SdkHost.defaultData() + "\ntheme.file=" + theme.getAbsolutePath() + "\n");
        // With the lock in place, only this pay's config can have caused the theme download that
        // follows.
        api.pay("001", game);
        File downloaded = new File(SdkHost.sdkDir("layout/com.valriza.example/"), "customtheme.co");
        SdkHost.await(() -> new File(SdkHost.sdkDir("data/"), "theme_info.xml").exists());
        assertEquals(MD5.getFileMD5(theme), MD5.getFileMD5(downloaded));
    }

    /**
     * Two things are wrong in the server data. sync.uid names another device, so the sync is not
     * applied and sdk_type stays 256 with no /postPayType post. theme.md5 differs from the file's
     * MD5, so no theme_info.xml is written and the default 120 px art stays.
     */
    @Test
    public void errorPathsChangeNothing() throws Exception {
        File theme = themeFile(200);
        start(SdkHost.defaultData() + "\nsdk.46003=201\nsync.uid=another-device\ntheme.file="
                + theme.getAbsolutePath() + "\ntheme.md5=00000000000000000000000000000000\n");
        SdkHost.await(() -> SdkHost.received().contains("/customtheme"));
        // Idling runs any pending main-looper work before the test asserts that nothing changed.
        ShadowLooper.idleMainLooper();
        assertEquals("256", appRow(true).get("sdk_type"));
        assertFalse(SdkHost.received().contains("/postPayType"));
        assertFalse(new File(SdkHost.sdkDir("data/"), "theme_info.xml").exists());
        assertEquals(120, okArtWidthAfterRestart());

        int before = new JSONArray(SdkHost.received()).length();
        boolean[] answered = {false};
        // The client is built directly and posts request type 11 with empty params.
        new CocosHttpClient(activity, 1, 1000).post(11, new RequestParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                answered[0] = true;
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                answered[0] = true;
            }
        });
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // After 300 ms and a looper idle, neither callback has fired and the server's log has not
        // grown, so this post never reaches the network.
        assertFalse(answered[0]);
        assertEquals(before, new JSONArray(SdkHost.received()).length());
    }
}
