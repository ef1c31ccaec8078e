package com.lanmedex.androidapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's commands to a tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static final String C1 = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String C2 = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String STREAMING = "00002a35-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = Page.ADDRESS;
    private static final String[] SERVICES = {Page.SERVICE};
    private Page page = new Page(true, true);

    @After
    public void close() {
        page.close();
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        return gatt.getService(UUID.fromString(Page.SERVICE)).getCharacteristic(UUID.fromString(uuid));
    }

    /** A connected tracker with these characteristics, its services discovered and C1 notifying, as the page sets it up. */
    private BluetoothGatt tracker(String... characteristics) throws Exception {
        BluetoothGatt gatt = page.connect("orb-f-12345", characteristics);
        page.command("DiscoverServices", ADDRESS);
        page.command("NotifyValue", ADDRESS, SERVICES, new String[] {C1}, "false");
        return gatt;
    }

    @Test
    public void connectDeviceOpensTheLinkAndWhenItIsUpStopsTheScanAndTellsThePage() throws Exception {
        page.connect("orb-f-12345");

        assertTrue(shadowOf(page.adapter).getLeScanCallbacks().isEmpty());
        String received = page.received();
        assertTrue(received, received.contains("BlePlugin.BleDeviceConnected('" + ADDRESS + "');"));
    }

    @Test
    public void discoverServicesTellsThePage() throws Exception {
        page.connect("orb-f-12345", C1);

        String received = page.command("DiscoverServices", ADDRESS);

        assertTrue(received, received.contains("BlePlugin.BleServiceDiscovered('" + ADDRESS + "');"));
    }

    @Test
    public void discoverCharacteristicsTellsThePageOfEachServiceFoundAndReturnsPastAMissingOne() throws Exception {
        page.connect("orb-f-12345", C1);
        page.command("DiscoverServices", ADDRESS);

        String received = page.command("DiscoverCharacteristics", ADDRESS, new String[] {Page.SERVICE, C2});

        assertEquals(1, received.split("BlePlugin.BleCharacteristicsDiscovered\\('" + ADDRESS + "'\\);", -1).length - 1);
    }

    @Test
    public void disconnectDeviceTakesTheLinkDownAndThePageIsAskedForTheFix() throws Exception {
        BluetoothGatt gatt = page.connect("orb-f-12345");

        String received = page.command("DisconnectDevice", ADDRESS);

        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(received, received.contains("BlePlugin.getBleFix();"));
        assertTrue(received, received.contains("BlePlugin.BleDeviceDisconnect('" + ADDRESS + "');"));
    }

    @Test
    public void disconnectDeviceForAnUnknownAddressSendsNothingAndTheNextCommandIsAnswered() throws Exception {
        page.connect("orb-f-12345");
        String before = page.received();

        assertEquals(before, page.command("DisconnectDevice", "11:22:33:44:55:66"));
        assertTrue(page.command("GetStreamingData", ADDRESS).contains("BlePlugin.SendStreamingData"));
    }

    @Test
    public void notifyValueTurnsOnNotificationsAndIndicationsForTheStreamingCharacteristic() throws Exception {
        BluetoothGatt gatt = page.connect("orb-f-12345", C1, STREAMING);
        page.command("DiscoverServices", ADDRESS);

        page.command("NotifyValue", ADDRESS, SERVICES, new String[] {C1, STREAMING}, "false");

        BluetoothGattDescriptor c1 = characteristic(gatt, C1).getDescriptor(LanmedexService.CCC);
        BluetoothGattDescriptor streaming = characteristic(gatt, STREAMING).getDescriptor(LanmedexService.CCC);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c1.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, streaming.getValue());
    }

    @Test
    public void notifyValueForADeviceThatIsNotConnectedReturnsAndTheNextCommandIsAnswered() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        page.device(ADDRESS, "orb-f-12345");
        page.command("ConnectDevice", ADDRESS);

        page.command("NotifyValue", ADDRESS, SERVICES, new String[] {C1}, "false");
        String received = page.command("GetStreamingData", ADDRESS);

        assertTrue(received, received.contains("BlePlugin.SendStreamingData('" + ADDRESS + "','');"));
    }

    @Test
    public void readValueReadsEachCharacteristicAndThePageReceivesTheValues() throws Exception {
        BluetoothGatt gatt = tracker(C1, C2);
        characteristic(gatt, C1).setValue(new byte[] {0x5a});
        characteristic(gatt, C2).setValue(new byte[] {0x01, 0x02});

        String received = page.command("ReadValue", ADDRESS, SERVICES, new String[] {C1, C2});

        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','5a','" + C1 + "','0');"));
        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','0102','" + C2 + "','0');"));
    }

    @Test
    public void writeBackToBugWritesTheBytesWithoutResponseAndThePageReceivesTheEcho() throws Exception {
        BluetoothGatt gatt = tracker(C1, C2);

        String received = page.command("WriteBackToBug", ADDRESS, SERVICES, new String[] {C1, C2}, "0301", "false");

        assertArrayEquals(new byte[] {0x03, 0x01}, characteristic(gatt, C1).getValue());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic(gatt, C1).getWriteType());
        assertArrayEquals(new byte[] {0x03, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','0301','" + C1 + "','0');"));
        assertTrue(received, received.contains("BlePlugin.BleNotifiedValue('" + ADDRESS + "','0301','" + C2 + "','0');"));
    }
}
