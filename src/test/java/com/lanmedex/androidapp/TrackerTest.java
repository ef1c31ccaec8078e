/*
 * Tests the commands the page sends to a tracker: connecting, service and characteristic
 * discovery, notification setup, reading, writing and disconnecting, and how notified values reach
 * the page, plain or encrypted and tagged with a packet-end code. Page.connect fakes a GATT server
 * offering Page.SERVICE with the given characteristics and brings the link up; tracker then runs
 * DiscoverServices and NotifyValue on C1 as the page would. notify pushes values through the app's
 * GATT callback, value picks the page's BleNotifiedValue calls out of the accumulated messages,
 * and decrypt undoes the app's encryption, checking digest and timestamp so only the carried data
 * is compared.
 */
package com.lanmedex.androidapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's commands to a tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private static final String C1 = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String C2 = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String PUSH = "c231ff02-8d74-4fa9-a7dd-13abdfe5cbff";
    /**
     * Gets indications rather than notifications, and its last value is what GetStreamingData
     * sends.
     */
    private static final String STREAMING = "00002a35-0000-1000-8000-00805f9b34fb";
    private static final String ADDRESS = Page.ADDRESS;
    /**
     * NotifyValue, ReadValue and WriteBackToBug take service and characteristic UUID lists;
     * Page.command turns each String[] into a JSON array.
     */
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

    /** The tracker notifies this value on the characteristic; returns what reached the page. */
    private String notify(BluetoothGatt gatt, String uuid, String hex) throws Exception {
        BluetoothGattCharacteristic characteristic = characteristic(gatt, uuid);
        // Two hex digits per byte, so a value sent plain should come back as the same lowercase
        // hex.
        characteristic.setValue(StringCodec.hexStringToByteArray(hex));
        // Calls the app's own GATT callback directly, as the Bluetooth stack would when the
        // tracker notifies.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        return page.received();
    }

    /** The data inside the text that the app encrypted, once its digest is checked. */
    private static String decrypt(String text) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the string's UTF-8 bytes zero-padded or cut to 32 bytes, giving AES-256; the
        // ciphertext arrives as Base64.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf("YOUR_LANMEDEX_AES_KEY".getBytes(UTF_8), 32), "AES"));
        String plain = new String(aes.doFinal(Base64.getDecoder().decode(text)), UTF_8);
        // Layout: 32 hex digits of MD5 over the rest, then a 12-digit stamp and a signed 4-digit
        // offset (17 characters), then the data; so for 0102030405 the data starts at index 49.
        String stamped = plain.substring(32);
        byte[] digest = MessageDigest.getInstance("MD5").digest(stamped.getBytes(UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), plain.substring(0, 32));
        assertTrue(stamped, stamped.matches("\\d{12}[+-]\\d{4}.*"));
        return stamped.substring(17);
    }

    /** The text of the last value that reached the page from this characteristic with this end marker. */
    private static String value(String received, String uuid, String packetEnd) {
        // The end code is part of the pattern, so a value with another code gives null; the loop
        // keeps the last match so earlier notifications on the same characteristic do not count.
        Matcher matcher = Pattern.compile("BlePlugin.BleNotifiedValue\\('" + ADDRESS + "','([^']*)','" + uuid + "','" + packetEnd + "'\\);").matcher(received);
        String text = null;
        while (matcher.find()) text = matcher.group(1);
        return text;
    }

    @Test
    public void aValueOnAListedCharacteristicReachesThePageEncrypted() throws Exception {
        BluetoothGatt gatt = tracker(C1, PUSH);

        // An ordinary value carries end code 0.
        String text = value(notify(gatt, PUSH, "0102030405"), PUSH, "0");

        assertEquals("0102030405", decrypt(text));
    }

    @Test
    public void acksTheSetupDeviceOrbF00000AndUnlistedCharacteristicsReachThePagePlain() throws Exception {
        BluetoothGatt gatt = tracker(C1, PUSH);

        // Each of these four values must come back exactly as sent, with no decryption.
        for (String ack : new String[] {"03010000", "05010000", "03013fff", "05013fff"}) {
            assertEquals(ack, value(notify(gatt, PUSH, ack), PUSH, "0"));
        }
        assertEquals("0a0b", value(notify(gatt, C1, "0a0b"), C1, "0"));
        // Renaming works because the stack gives one device object per address; the name is
        // restored so the next step tests only the NotifyValue flag.
        shadowOf(page.adapter.getRemoteDevice(ADDRESS)).setName("orb-f-00000");
        assertEquals("0a0c", value(notify(gatt, PUSH, "0a0c"), PUSH, "0"));
        shadowOf(page.adapter.getRemoteDevice(ADDRESS)).setName("orb-f-12345");
        // With its last argument true, NotifyValue makes later PUSH values arrive plain.
        page.command("NotifyValue", ADDRESS, SERVICES, new String[] {PUSH}, "true");
        assertEquals("0a0d", value(notify(gatt, PUSH, "0a0d"), PUSH, "0"));
    }

    @Test
    public void endMarkersSetPacketEnd() throws Exception {
        BluetoothGatt gatt = tracker(C1);
        // Sixteen bytes ahead of each tail: ffffffff gives code 1, f0f0f0f0 code 3, and
        // 0102037e7eff code 2, each value still passed through unchanged.
        String head = "00112233445566778899aabbccddeeff";

        assertEquals(head + "ffffffff", value(notify(gatt, C1, head + "ffffffff"), C1, "1"));
        assertEquals(head + "f0f0f0f0", value(notify(gatt, C1, head + "f0f0f0f0"), C1, "3"));
        assertEquals("0102037e7eff", value(notify(gatt, C1, "0102037e7eff"), C1, "2"));
    }

    @Test
    public void aStreamingValueReachesThePagePlainAndGetStreamingDataSendsItEncrypted() throws Exception {
        BluetoothGatt gatt = tracker(C1, STREAMING);

        // The value is shown plain on arrival and kept, since GetStreamingData later returns the
        // same bytes encrypted.
        assertEquals("0a0b0c", value(notify(gatt, STREAMING, "0a0b0c"), STREAMING, "0"));
        String received = page.command("GetStreamingData", ADDRESS);

        Matcher sent = Pattern.compile("BlePlugin.SendStreamingData\\('" + ADDRESS + "','([^']*)'\\);").matcher(received);
        assertTrue(received, sent.find());
        assertEquals("0a0b0c", decrypt(sent.group(1)));
    }

    @Test
    public void parseStreamingDataSendsTheFiguresOfThePacket() throws Exception {
        // Only fragments of the JSON text are checked, so their spacing in the output must match
        // these strings exactly.
        String received = page.command("ParseStreamingData", ADDRESS, "0001020300050600012c030432011e000f0a01");

        for (String figure : new String[] {"\"distance\": 304.5,", "\"aerobic_time\":15,", "\"aerobic_steps\":506,",
                "\"calories\":144,", "\"speed\":10,", "\"time\":90,", "\"distance_unit\":1,", "\"steps\":10203}"}) {
            assertTrue(received, received.contains(figure));
        }
    }

    @Test
    public void parseStreamingDataOfAShortPacketSendsNothingAndTheNextCommandIsAnswered() throws Exception {
        String before = page.received();

        // A packet too short to parse must add nothing and must not block the bridge, as the next
        // command shows.
        assertEquals(before, page.command("ParseStreamingData", ADDRESS, "0001020300"));
        assertTrue(page.command("GetStreamingData", ADDRESS).contains("BlePlugin.SendStreamingData"));
    }

    @Test
    public void connectDeviceOpensTheLinkAndWhenItIsUpStopsTheScanAndTellsThePage() throws Exception {
        page.connect("orb-f-12345");

        // Page.connect returns once the link is reported up, by which time the scan must already
        // be stopped.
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

        // C2 is passed as a service but none is offered under it, so the command must return
        // rather than keep the bridge thread waiting.
        String received = page.command("DiscoverCharacteristics", ADDRESS, new String[] {Page.SERVICE, C2});

        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact count
        // of calls.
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
    public void connectingAgainAfterTheLinkDropsAndEndingTheServiceCloseTheOldClient() throws Exception {
        BluetoothGatt first = page.connect("orb-f-12345");
        // The link drops from the tracker's side; received() lets the app handle it on the UI
        // thread before reconnecting.
        shadowOf(first).notifyDisconnection(ADDRESS);
        page.received();

        // Reconnecting must close the earlier client, and onDestroy the current one.
        page.command("ConnectDevice", ADDRESS);
        assertTrue(shadowOf(first).isClosed());
        BluetoothGatt second = page.service.mBluetoothGatt;
        page.service.onDestroy();

        assertTrue(shadowOf(second).isClosed());
    }

    @Test
    public void disconnectDeviceForAnUnknownAddressSendsNothingAndTheNextCommandIsAnswered() throws Exception {
        page.connect("orb-f-12345");
        String before = page.received();

        // An address with no link must change nothing the page receives and must not hold up the
        // bridge.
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
        // Both descriptors start disabled in Page.connect; C1 must end with notifications on, the
        // streaming characteristic with indications.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, c1.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, streaming.getValue());
    }

    @Test
    public void notifyValueForADeviceThatIsNotConnectedReturnsAndTheNextCommandIsAnswered() throws Exception {
        page.send("Init", "[[]]");
        page.scan();
        page.device(ADDRESS, "orb-f-12345");
        page.command("ConnectDevice", ADDRESS);

        // The link was never reported up, so NotifyValue must return; GetStreamingData then
        // answers with empty data.
        page.command("NotifyValue", ADDRESS, SERVICES, new String[] {C1}, "false");
        String received = page.command("GetStreamingData", ADDRESS);

        assertTrue(received, received.contains("BlePlugin.SendStreamingData('" + ADDRESS + "','');"));
    }

    @Test
    public void readValueReadsEachCharacteristicAndThePageReceivesTheValues() throws Exception {
        BluetoothGatt gatt = tracker(C1, C2);
        // Set on the server side before reading; each comes back as lowercase hex with end code 0.
        characteristic(gatt, C1).setValue(new byte[] {0x5a});
        characteristic(gatt, C2).setValue(new byte[] {0x01, 0x02});

        String received = page.command("ReadValue", ADDRESS, SERVICES, new String[] {C1, C2});

        assertEquals("5a", value(received, C1, "0"));
        assertEquals("0102", value(received, C2, "0"));
    }

    @Test
    public void writeBackToBugWritesTheBytesWithoutResponseAndThePageReceivesTheEcho() throws Exception {
        BluetoothGatt gatt = tracker(C1, C2);

        // 0301 is the payload in hex; C1 must hold those bytes with the no-response write type,
        // and the page gets an echo for both C1 and C2.
        String received = page.command("WriteBackToBug", ADDRESS, SERVICES, new String[] {C1, C2}, "0301", "false");

        assertArrayEquals(new byte[] {0x03, 0x01}, characteristic(gatt, C1).getValue());
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, characteristic(gatt, C1).getWriteType());
        assertArrayEquals(new byte[] {0x03, 0x01}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("0301", value(received, C1, "0"));
        assertEquals("0301", value(received, C2, "0"));
    }
}
