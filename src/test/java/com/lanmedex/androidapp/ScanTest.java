package com.lanmedex.androidapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth adapter and the scan loop. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Page page = new Page(true, true);

    @After
    public void close() {
        page.close();
    }

    @Test
    public void restartScanClearsTheFoundDevicesAndScansAgainWhenNoPairedDeviceIsConnected() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        shadowOf(page.adapter).setBondedDevices(Collections.singleton(page.device(Page.ADDRESS, "orb-f-12345")));

        String received = page.send("RestartScan", "[]");

        assertTrue(received, received.contains("BlePlugin.prototype.unSetFoundDevices();"));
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
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, paired);

        String received = page.send("RestartScan", "[]");

        assertFalse(received, received.contains("unSetFoundDevices"));
    }
}
