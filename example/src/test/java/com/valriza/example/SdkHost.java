package com.valriza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.valriza.ValriZaService;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Android host of the tests: the device's part (SIM, storage, SMS reports), the control
 * server stand-in as a process on loopback, and ValriZaService started and bound as Android would.
 */
final class SdkHost {
    static final Path ROOT = Paths.get(System.getProperty("project.root", "..")).toAbsolutePath().normalize();
    private static Process server;
    private static int port;
    private static String serverData;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(SdkHost::stopServer));
    }

    private SdkHost() {
    }

    /**
     * Starts the control server stand-in with these answers (DATAFILE contents), unless one with
     * the same answers runs; with -Dcontrol.port=N the tests use the one already running there.
     */
    static synchronized int startServer(String data) throws Exception {
        if (System.getProperty("control.port") != null) {
            port = Integer.parseInt(System.getProperty("control.port"));
            return port;
        }
        if (server != null && data.equals(serverData)) {
            return port;
        }
        stopServer();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverData = data;
        return launch();
    }

    private static int launch() throws Exception {
        Path file = Files.createTempFile("control-data", ".properties");
        Files.write(file, serverData.getBytes(StandardCharsets.UTF_8));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, ROOT.resolve("stubs/ControlServer.java").toString(),
                String.valueOf(port), file.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(ROOT.resolve("example/target/control-server.log").toFile()))
                .start();
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("control server did not start");
    }

    /** Takes the stand-in off the network, as a server that cannot be reached. */
    static synchronized void serverDown() throws Exception {
        server.destroy();
        server.waitFor();
        server = null;
    }

    /** Brings it back on the same port, with the same answers and nothing received yet. */
    static synchronized void serverUp() throws Exception {
        launch();
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    static String defaultData() throws Exception {
        return new String(Files.readAllBytes(ROOT.resolve("stubs/control-data.properties")), StandardCharsets.UTF_8);
    }

    /** What the stand-in has received so far, as JSON text. */
    static String received() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/received").openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The SDK's shared folder on the device's storage. */
    static File sdkDir(String sub) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.valriza/" + sub);
        dir.mkdirs();
        return dir;
    }

    /** Points the SDK at the stand-in: test_config.xml in its data folder. */
    static void writeTestConfig(int port) throws Exception {
        try (FileWriter w = new FileWriter(new File(sdkDir("data/"), "test_config.xml"))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config><test_mode>true</test_mode>"
                    + "<test_server>http://127.0.0.1:" + port + "/api/sdk</test_server></config>\n");
        }
    }

    /** A SIM of the operator mccmnc that is ready and in service. */
    static void insertSim(String mccmnc, String iccid) {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(mccmnc);
        shadowOf(tm).setSimSerialNumber(iccid);
        shadowOf(tm).setSubscriberId(mccmnc + "0123456789");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf(tm).setServiceState(state);
    }

    /** Clears what one run of the SDK leaves in static fields, as a new process would. */
    static void resetSdk() throws Exception {
        restartGame();
        setStatic("com.valriza.db.DBManager", "sInstance", null);
        setStatic("com.valriza.ValriZaService", "cocosDaemon", null);
    }

    /** What a new start of the game (not of the service) begins without. */
    static void restartGame() throws Exception {
        setStatic("com.valriza.ValriZaApi", "sInstance", null);
        setStatic("com.valriza.payment.PaymentManager", "mInstance", null);
        setStatic("com.valriza.gui.SkinManager", "instance", null);
    }

    static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Prepares a device with the SDK's settings and a SIM, and starts ValriZaService so that a
     * bindService reaches it.
     */
    static ValriZaService prepare(String mccmnc, String data) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resetSdk();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        writeTestConfig(startServer(data));
        insertSim(mccmnc, "89860305000000000000");
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), GameActivity.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        ServiceController<ValriZaService> controller = Robolectric.buildService(ValriZaService.class).create();
        ValriZaService service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ValriZaService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Plays the device's sent report for the last SMS the SDK sent. */
    static void reportSms(Activity activity, int resultCode) throws Exception {
        android.app.PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        report(activity, shadowOf(sent).getSavedIntent(), resultCode);
    }

    /** Plays one SMS status report, as the device sends it with its result code. */
    static void report(Activity activity, Intent intent, int resultCode) {
        activity.sendOrderedBroadcast(intent, null, null, null, resultCode, null, null);
        ShadowLooper.idleMainLooper();
    }
}
