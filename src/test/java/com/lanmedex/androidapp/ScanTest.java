/*
 * Tests how the app drives the Bluetooth adapter and its LE scan: RestartScan with and without a
 * connected paired device, the enable request when the adapter is off, the scan callback's address
 * filter and fix request, BleFix, StopScan, and the app's response to adapter state broadcasts.
 * Each test starts from a Page with LE support and the adapter on, built in the field initializer,
 * and @After destroys the activity so the scan loop's thread ends with the test. Most tests send
 * Init and wait with scan() until the LE callback is registered before acting.
 */
package com.lanmedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth adapter and the scan loop. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Page page = new Page(true, true);

    @After
    public void close() {
        page.close();
    }

    /** Android's broadcast that the adapter is in this state. */
    private void adapterState(int state) {
        // Delivered through the activity as the system broadcast would be; the tests below rely on
        // the app reacting to EXTRA_STATE.
        page.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void restartScanClearsTheFoundDevicesAndScansAgainWhenNoPairedDeviceIsConnected() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        // The device is paired, but no GATT connection to it is registered with the
        // BluetoothManager, the case in which RestartScan restarts.
        shadowOf(page.adapter).setBondedDevices(Collections.singleton(page.device(Page.ADDRESS, "orb-f-12345")));

        String received = page.send("RestartScan", "[]");

        assertTrue(received, received.contains("BlePlugin.prototype.unSetFoundDevices();"));
        // The old callback is gone when RestartScan returns; scan() then waits for a new one,
        // showing the scan starts again.
        assertTrue(shadowOf(page.adapter).getLeScanCallbacks().isEmpty());
        page.scan();
    }

    @Test
    public void restartScanLeavesTheScanAloneWhileAPairedDeviceIsConnected() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        BluetoothDevice paired = page.device(Page.ADDRESS, "orb-f-12345");
        shadowOf(page.adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothManager manager = (BluetoothManager) page.app.getSystemService(Context.BLUETOOTH_SERVICE);
        // Registering the paired device as connected over GATT is what keeps RestartScan from
        // clearing the found devices.
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, paired);

        String received = page.send("RestartScan", "[]");

        assertFalse(received, received.contains("unSetFoundDevices"));
    }

    @Test
    public void bluetoothOffAtInitAsksToTurnItOnAndHandlesTheAnswer() throws Exception {
        shadowOf(page.adapter).setEnabled(false);

        page.send("Init", "[[]]");
        ShadowActivity.IntentForResult request = shadowOf(page.app).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter stays off after RESULT_OK, so the later RestartScan asks again, letting both
        // answers and their toasts be checked in one test.
        shadowOf(page.app).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Bluetooth has turned on ", ShadowToast.getTextOfLatestToast());

        page.send("RestartScan", "[]");
        request = shadowOf(page.app).getNextStartedActivityForResult();
        shadowOf(page.app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Problem in BT Turning ON ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScanIgnoresTheListedAddressesAndAsksForTheFixAtThe301stSightingOfADevice() throws Exception {
        page.send("Init", "[[]]");
        BluetoothAdapter.LeScanCallback scan = page.scan();
        // The scan callback skips these three addresses: none may appear in what the page
        // receives.
        String[] listed = {"C8:A9:02:E4:BE:79", "F3:B8:7C:4D:41:1D", "E6:D0:78:70:36:97"};
        for (String address : listed) scan.onLeScan(page.device(address, "orb-f-12345"), -50, new byte[0]);
        BluetoothDevice device = page.device(Page.ADDRESS, "orb-f-12345");
        // 300 sightings of one device must not yet ask for the fix and the 301st must, so the
        // threshold is checked on both sides.
        for (int i = 0; i < 300; i++) scan.onLeScan(device, -50, new byte[0]);

        String received = page.received();
        for (String address : listed) assertFalse(received, received.contains(address));
        assertFalse(received, received.contains("getBleFix"));
        scan.onLeScan(device, -50, new byte[0]);
        assertTrue(page.received().contains("BlePlugin.getBleFix();"));
    }

    @Test
    public void bleFixTurnsTheAdapterOffOnlyWhenNoProfileIsConnected() throws Exception {
        page.send("Init", "[[]]");
        // A connected A2DP profile must keep BleFix from turning the adapter off.
        shadowOf(page.adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);

        page.send("BleFix", "[true]");
        assertTrue(page.adapter.isEnabled());

        shadowOf(page.adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        // Reset first, so the assertion below shows that this BleFix call set it.
        LanmedexService.btappdisabled = false;
        page.send("BleFix", "[true]");
        assertFalse(page.adapter.isEnabled());
        assertTrue(LanmedexService.btappdisabled);
    }

    @Test
    public void stopScanStopsTheLeScan() throws Exception {
        page.send("Init", "[[]]");
        page.scan();

        page.send("StopScan", "[]");

        assertTrue(shadowOf(page.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothComingOnScansAgainThreeSecondsLaterWithoutHoldingTheUiThread() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        // Stopping the scan first means the later scan() can only pass if the adapter coming on
        // started a new one.
        page.send("StopScan", "[]");

        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        adapterState(BluetoothAdapter.STATE_ON);
        // received() runs only tasks already due on the UI thread without moving its clock, so
        // isBleOff is still set.
        page.received();

        assertTrue(page.service.isBleOff);
        // Moving the main looper's clock three seconds runs the delayed task that clears isBleOff
        // and rescans, showing the wait is posted rather than slept on the UI thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(page.service.isBleOff);
        page.scan();
    }

    @Test
    public void theAdapterGoingOffAfterTheAppTurnedItOffIsTurnedOnAndGoingOnScansAgain() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        page.send("StopScan", "[]");
        // With the flag set, the OFF broadcast makes the app turn the adapter back on; waitFor
        // runs the UI thread until isEnabled is true.
        LanmedexService.btappdisabled = true;
        shadowOf(page.adapter).setEnabled(false);

        adapterState(BluetoothAdapter.STATE_OFF);
        page.waitFor(page.adapter::isEnabled);
        adapterState(BluetoothAdapter.STATE_ON);

        page.scan();
    }
}
