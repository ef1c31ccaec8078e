package com.lanmedex.androidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's commands to a connected tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static final String C1 = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String C2 = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = Page.ADDRESS;
    private Page page = new Page(true, true);

    @After
    public void close() {
        page.close();
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        return gatt.getService(UUID.fromString(Page.SERVICE)).getCharacteristic(UUID.fromString(uuid));
    }

    @Test
    public void readValueReadsEachCharacteristicAndThePageReceivesTheValues() throws Exception {
        BluetoothGatt gatt = page.connect("orb-f-12345", C1, C2);
        page.send("DiscoverServices", "[\"" + ADDRESS + "\"]");
        page.send("NotifyValue", "[\"" + ADDRESS + "\",[\"" + Page.SERVICE + "\"],[\"" + C1 + "\"],\"false\"]");
        characteristic(gatt, C1).setValue(new byte[] {0x5a});
        characteristic(gatt, C2).setValue(new byte[] {0x01, 0x02});

        String received = page.send("ReadValue", "[\"" + ADDRESS + "\",[\"" + Page.SERVICE + "\"],[\"" + C1 + "\",\"" + C2 + "\"]]");

        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','5a','" + C1 + "','0');"));
        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','0102','" + C2 + "','0');"));
    }

    @Test
    public void writeBackToBugWritesTheBytesWithoutResponseAndThePageReceivesTheEcho() throws Exception {
        BluetoothGatt gatt = page.connect("orb-f-12345", C1, C2);
        page.send("DiscoverServices", "[\"" + ADDRESS + "\"]");
        page.send("NotifyValue", "[\"" + ADDRESS + "\",[\"" + Page.SERVICE + "\"],[\"" + C1 + "\"],\"false\"]");

        String received = page.send("WriteBackToBug", "[\"" + ADDRESS + "\",[\"" + Page.SERVICE + "\"],[\"" + C1 + "\",\"" + C2 + "\"],\"0301\",\"false\"]");

        assertArrayEquals(new byte[] {0x03, 0x01}, characteristic(gatt, C1).getValue());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic(gatt, C1).getWriteType());
        assertArrayEquals(new byte[] {0x03, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','0301','" + C1 + "','0');"));
        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','0301','" + C2 + "','0');"));
    }
}
