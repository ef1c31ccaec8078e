package com.lanmedex.androidapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start page's side of the app: launches Lanmedex as Android does and talks to it through Cordova's bridge. */
class Page {
    static final String START_URL = "file:///android_asset/www/index.html";
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static final String SERVICE = "c231ff01-8d74-4fa9-a7dd-13abdfe5cbff";

    /**
     * The same application and default adapter the activity sees, so shadow settings made here
     * reach it.
     */
    final Application application = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final LanmedexService service;
    final ActivityController<Lanmedex> controller;
    final Lanmedex app;
    final SystemWebView webView;
    private final StringBuilder received = new StringBuilder();
    private ExposedJsApi bridge;
    /**
     * The token that gap_init returns. Cordova's bridge refuses exec and retrieveJsMessages calls
     * with any other value.
     */
    private int secret;
    /**
     * Each exec gets a new callback id.
     */
    private int callbackId;

    Page(boolean bluetoothLe, boolean adapterOn) {
        // A phone with targetSdk 22 does not redact BluetoothDevice.toString()
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(265103382L)));
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        // This is set before the activity is built, so its start sees the adapter in this state.
        shadowOf(adapter).setEnabled(adapterOn);
        // The service is built first and registered for bindService, so the activity binds this
        // instance and tests can read its fields.
        service = Robolectric.buildService(LanmedexService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, LanmedexService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Lanmedex.class).setup();
        app = controller.get();
        // The activity's web view, found under id 100.
        webView = app.findViewById(100);
    }

    /** Enables the bridge as cordova.js does, then sends the command from a second thread as Android's JavaBridge does. */
    String send(String command, String argsJson) throws Exception {
        // The bridge is enabled once per page, on the first send.
        if (bridge == null) {
            JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
                public void onJsResultComplete(JsResult r) {
                }
            });
            // cordova.js enables the bridge with the prompt "gap_init:0". The prompt's result is
            // the secret.
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, START_URL, "", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        }
        // exec runs off the test thread because DiscoverCharacteristics and NotifyValue block
        // until the UI thread answers. Calling it here would deadlock.
        FutureTask<String> exec = new FutureTask<>(
                () -> bridge.exec(secret, "BlePlugin", command, "BlePlugin" + ++callbackId, argsJson));
        new Thread(exec).start();
        // The UI thread is kept running until the command returns, so the answers it waits for get
        // delivered.
        waitFor(exec::isDone);
        // exec returns the queued messages, which can be null.
        append(exec.get());
        return received();
    }

    /** Sends a command whose arguments are strings, booleans and lists of strings. */
    String command(String command, Object... args) throws Exception {
        JSONArray json = new JSONArray();
        // A String[] becomes a nested JSON array. Any other value goes in as it is, so "false"
        // stays a string.
        for (Object arg : args) json.put(arg instanceof String[] ? new JSONArray(Arrays.asList((String[]) arg)) : arg);
        return send(command, json.toString());
    }

    /** A device as the phone's Bluetooth stack gives it: one per address. */
    BluetoothDevice device(String address, String name) {
        // getRemoteDevice gives the same device for an address, so a later setName is seen by
        // devices the app already holds.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * The page's Init and ConnectDevice with a tracker of this name at ADDRESS, which offers SERVICE with these
     * characteristics (readable, writable, notifying, each with its CCC descriptor); the link is up when this returns.
     */
    BluetoothGatt connect(String name, String... characteristics) throws Exception {
        send("Init", "[[]]");
        scan();
        device(ADDRESS, name);
        command("ConnectDevice", ADDRESS);
        // This exists only after ConnectDevice has run.
        BluetoothGatt gatt = service.mBluetoothGatt;
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(LanmedexService.CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            // CCC starts disabled, so an enable value found later was written by the app.
            ccc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(ccc);
            gattService.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        // The service must be discoverable before the link comes up, for DiscoverServices to find
        // it.
        shadowOf(gatt).addDiscoverableService(gattService);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Pulls the connection's messages into received, so later lookups see them.
        received();
        return gatt;
    }

    /** The LE scan callback, once the scan loop has started the scan. */
    BluetoothAdapter.LeScanCallback scan() throws Exception {
        // The scan is started by the scan loop on another thread, so this polls.
        // getSingleLeScanCallback fails if more than one callback is registered.
        waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    /** Runs the UI thread, its clock going on with the time, until the condition holds; fails after ten seconds. */
    void waitFor(BooleanSupplier condition) throws Exception {
        // Each round sleeps 5 ms in real time for the command thread and moves the UI clock on 5
        // ms. For example, a post delayed 3 s runs after about 600 rounds.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /** Ends the app, and with it the scan loop's thread. */
    void close() {
        // The activity is taken through its lifecycle in order, so its onDestroy runs.
        controller.pause().stop().destroy();
    }

    /** Everything that has reached the page so far. */
    String received() throws Exception {
        // Posted UI work runs first, so the messages it queues are retrieved now.
        shadowOf(Looper.getMainLooper()).idle();
        if (bridge != null) append(bridge.retrieveJsMessages(secret, false));
        return received.toString();
    }

    private void append(String messages) {
        if (messages != null) received.append(messages);
    }
}
