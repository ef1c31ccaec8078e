/*
 * Runs a bound Android service that scans for Bluetooth LE advertisers, holds one GATT client
 * connection, and turns every scan result and GATT event into a Message posted to a Handler
 * supplied by the bound component. A client gets the instance through LocalBinder and calls
 * setActivityHandler, then drives the steps in order: scan, connect, discoverServices,
 * discoverCharacteristics, then notifyValue, readValue or writeValue. Each step is answered
 * asynchronously by one of the message codes defined below. Scanning runs on a worker thread that
 * alternates 4 s scan windows with 4 s pauses and, after five windows, tries to switch the adapter
 * off. The shared fields mBluetoothGatt, isConnected, mDevice and the static bleScanLoop are
 * touched from the caller, the Bluetooth callback thread and the scan worker.
 */
package com.lanmedex.androidapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.UUID;


/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class LanmedexService extends Service {

    /**
     * Bundle keys under which fbLog puts the log text and its tag in each LANMEDEX_LOG_MSG
     * message.
     */
    public final static String LOG_MSG = "LOG_MSG";
    public final static String LOG_TAG = "LOG_TAG";
    /**
     * Bundle keys used in outgoing messages; device entries themselves are stored under
     * BluetoothDevice.EXTRA_DEVICE, not EXTRA_DEVICE.
     */
    public static final String EXTRA_SOURCE = "SOURCE";
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_RSSI = "RSSI";
    public static final String EXTRA_SERVICE = "SERVICE";
    public static final String EXTRA_LANMEDEX_DATA = "DATA";
    public static final String EXTRA_LANMEDEX_UUID = "UUID";
    /**
     * Value put under EXTRA_SOURCE for every device reported by onLeScan.
     */
    public static final int DEVICE_SOURCE_SCAN = 0;
    // Messages
    public static final int LANMEDEX_CONNECT =            0;
    /**
     * Values used as Message.what for messages sent to mLanmedexHandler.
     */
    public static final int LANMEDEX_CONNECTING =         1;
    public static final int LANMEDEX_DISCONNECT =         2;
    public static final int LANMEDEX_SERVICE_DISCOVERY =  3;
    public static final int LANMEDEX_SERVICE_DISCOVERY_SPEC = 4;
    public static final int LANMEDEX_DEVICE_FOUND_MSG =   5;
    public static final int LANMEDEX_START_SCAN =          10;
    /**
     * LANMEDEX_DATA is the single message code for notified, read and written characteristic
     * values alike.
     */
    public static final int LANMEDEX_DATA =               100;
    public static final int LANMEDEX_PUSH_VALUE =         102;
    public static final int LANMEDEX_READ_VALUE =         103;
    /**
     * The 101 to 107 values are mode codes returned by getLanmedexMode and switched on in
     * onDescriptorRead, not message codes.
     */
    public static final int LANMEDEX_STREAMING_VALUE =    101;
    public static final int LANMEDEX_SETUP_VALUE =        104;
    public static final int LANMEDEX_SCALE_VALUE =        105;
    public static final int LANMEDEX_FW_VALUE =           106;
    public static final int LANMEDEX_FWInd_VALUE =        107;

    /**
     * 200 answers each notifyValue call, whether it succeeded or failed; 201 answers a
     * discoverCharacteristics call whose service is missing.
     */
    public static final int LANMEDEX_LOG_MSG =            99;
    public static final int LANMEDEX_NOTIFICATION_DONE =  200;
    public static final int LANMEDEX_CHARACTERISTICS_DONE = 201;


    /**
     * Characteristic UUIDs kept in lowercase, because getLanmedexMode lowercases its input before
     * comparing with them.
     */
    public final static String LanmedexStreaming = "00002a35-0000-1000-8000-00805f9b34fb";
    public final static String LanmedexBattery = "00002a19-0000-1000-8000-00805f9b34fb";
    public final static String LanmedexScale = "00002a36-0000-1000-8000-00805f9b34fb";
    public final static String LanmedexFW02 = "0724ff02-0159-483b-ba9f-608b716c253e";
    public final static String LanmedexFW03 = "0724ff03-0159-483b-ba9f-608b716c253e";

    public final static String LanmedexPush = "c231ff02-8d74-4fa9-a7dd-13abdfe5cbff";
    public final static String LanmedexSetup = "c231ff08-8d74-4fa9-a7dd-13abdfe5cbff";
    public final static String LanmedexFW08 = "0724ff08-0159-483b-ba9f-608b716c253e";

    /**
     * Client Characteristic Configuration descriptor; notifyValue reads it and enableIndication
     * and enableNotification write it.
     */
    public final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final String TAG = "LanmedexService";

    /**
     * Static and public so other classes can see whether this service switched the adapter off;
     * btOff sets it to true and btOn sets it back to false.
     */
    public static boolean btappdisabled = false;

    /**
     * Counts completed scan windows across successive worker threads; it is static so the count
     * survives each worker being replaced.
     */
    private static int bleScanLoop =  0;
    /**
     * Milliseconds, used both as the length of a scan window and as the pause between windows.
     */
    private static final int scaninterval = 4000;
    /**
     * Number of scan windows after which the worker calls btOff instead of starting another round.
     */
    private static final int bleScanLoopRestart = 5;

    /**
     * The most recent scan worker; startBleScan and scan(false) interrupt it so only one scan loop
     * keeps running.
     */
    private Thread scanThread;

    private BluetoothAdapter mBtAdapter = null;

    /**
     * Replaced on every connect and closed in onDestroy; discoverServices,
     * discoverCharacteristics, readValue and writeValue use it unchecked, so connect must come
     * first.
     */
    public BluetoothGatt mBluetoothGatt = null;

    private final IBinder binder = new LocalBinder();

    /**
     * Target of every outgoing message, including log lines; it stays null until
     * setActivityHandler is called.
     */
    private Handler mLanmedexHandler = null;
    /**
     * Filled in by scan(list, true) and later handed to the worker by scanCallback(false).
     */
    private List<UUID> mServiceUuids = null;
    /**
     * Set only by onConnectionStateChange; connect does nothing while it is true, and btOff and
     * notifyValue also read it.
     */
    public boolean isConnected = false;
    /**
     * Only read here: btOff does nothing while it is true, and btOn does something only when it is
     * true.
     */
    public boolean isBleOff = false;

    /**
     * Device that is stamped on LANMEDEX_DATA messages; notifyValue, readValue and writeValue set
     * it, so it holds the device from the most recent request.
     */
    private BluetoothDevice mDevice = null;

    /*
    *    Binder giving access to the service
    */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service instance through
         * the binder.
         */
        LanmedexService getService() {
			/* Return this instance of service so activites can use it */
            return LanmedexService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, so every client reaches this one service instance.
        return binder;
    }

    /**
     * Takes the default adapter once; on a device with no Bluetooth, mBtAdapter stays null, and
     * the scan worker then reports Bluetooth as off.
     */
    public void onCreate() {
        // The handler is still unset at this point, so fbLog drops this line.
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> ON CREATE");
        if (mBtAdapter == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBtAdapter == null) {
                //Device does not support Bluetooth
            }
        }
    }

    /**
     * Must be called before connecting or scanning, because every reply and every log line is
     * posted to this handler.
     */
    public void setActivityHandler(Handler mHandler) {
        this.mLanmedexHandler = mHandler;
    }

    public void onDestroy() {
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> ON DESTROY");
        // Closing the client releases the connection, so no GATT callbacks follow after the
        // service is destroyed.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        super.onDestroy();
    }

    /**
     * Posts every advertiser seen during a scan to the activity handler as
     * LANMEDEX_DEVICE_FOUND_MSG, except the three hardware addresses listed. The match is exact and
     * case-sensitive against BluetoothDevice.toString().
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            fbLog(TAG, ">>> LANMEDEX SERVCE >>> onLeScan");
            if ((!device.toString().equals("C8:A9:02:E4:BE:79")) && ((!device.toString().equals("F3:B8:7C:4D:41:1D"))) && ((!device.toString().equals("E6:D0:78:70:36:97")))) {
                try {
                    fbLog(TAG, ">>> LANMEDEX SERVCE >>> onLeScan >>> else");
                    fbLog(TAG, ">>> LANMEDEX SERVCE >>> onLeScan >>> else >>> DEVICE: " + device);
                    fbLog(TAG, ">>> LANMEDEX SERVCE >>> onLeScan >>> else >>> RSSI: " + rssi);
                    fbLog(TAG, ">>> LANMEDEX SERVCE >>> onLeScan >>> else >>> NAME: " + device.getName());
                    Bundle mBundle = new Bundle();
                    // Each result gets its own message carrying the device, its RSSI and
                    // DEVICE_SOURCE_SCAN; a device seen several times is reported each time.
                    Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_DEVICE_FOUND_MSG);
                    mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                    mBundle.putInt(EXTRA_RSSI, rssi);
                    mBundle.putInt(EXTRA_SOURCE, DEVICE_SOURCE_SCAN);
                    msg.setData(mBundle);
                    msg.sendToTarget();
                } catch (Exception e) {
                    fbLog(TAG, ">>> LANMEDEX SERVCE >>> onLeScan >>> Exception " + e);
                }
            }
        }
    };

    /**
     * Sends log lines to the activity as LANMEDEX_LOG_MSG rather than to logcat. Lines are dropped
     * while no handler is set.
     */
    private void fbLog(String TAG, String logMsg) {
        if (this.mLanmedexHandler != null) {
            Bundle mBundle = new Bundle();
            // Log lines travel through the same handler queue as data messages, so they keep their
            // order relative to them.
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_LOG_MSG);
            mBundle.putString(LOG_MSG, logMsg);
            mBundle.putString(LOG_TAG, TAG);
            msg.setData(mBundle);
            msg.sendToTarget();
        }
    }

    /**
     * All callbacks run on a Bluetooth binder thread. Results reach the UI only as Messages sent
     * to mLanmedexHandler. If no handler has been set, Message.obtain gives a message with no
     * target, and sendToTarget then throws.
     */
    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            fbLog(TAG, "onConnectionStateChange (" + device.getAddress() + ")" + "status:" + status + " newState:" + newState);
            // Only newState is checked and status is ignored; events are handled only while a
            // client object is held.
            if (newState == BluetoothProfile.STATE_CONNECTED && mBluetoothGatt != null) {
                // Set before LANMEDEX_CONNECT is sent, so a handler that reacts by calling
                // notifyValue already sees the connection.
                isConnected = true;
                fbLog(TAG, "onConnectionStateChange >>> CONNECTED >>> isConnected ??? " + isConnected + "(" + device.getAddress() + ")");
                Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_CONNECT);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                msg.setData(mBundle);
                msg.sendToTarget();
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED && mBluetoothGatt != null) {
                isConnected = false;
                fbLog(TAG, "onConnectionStateChange >>> DISCONNECTED >>> isConnected ??? " + isConnected + "(" + device.getAddress() + ")");
                // isConnected was cleared just above, so on these two manufacturers btOff may
                // switch the adapter off if no other profile is connected.
                if (android.os.Build.MANUFACTURER.toLowerCase().equals("samsung") ||
                        android.os.Build.MANUFACTURER.toLowerCase().equals("motorola")) {
                    btOff();
                }
                // The device in the message comes from the callback's gatt, not from mDevice.
                Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_DISCONNECT);
                Bundle mBundle = new Bundle();
                mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
                msg.setData(mBundle);
                msg.sendToTarget();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothDevice device = gatt.getDevice();
            fbLog(TAG, "LANMEDEX SERVICE >>> SERVICE DISCOVERED >>> (" + device.getAddress() + ")");
            // Sent whatever the status is; the handler is expected to go on with
            // discoverCharacteristics.
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_SERVICE_DISCOVERY);
            Bundle mBundle = new Bundle();
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
            msg.setData(mBundle);
            msg.sendToTarget();

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            fbLog(TAG, "LANMEDEX SERVICE >>> onCharacteristicChanged <<< <<< <<< <<< <<< <<<");
            // Each byte becomes two lowercase hex digits: byte 5 gives "5", which is padded to
            // "05", and byte -86 masked with 0xFF gives 170, which is "aa", so {5, -86} becomes
            // "05aa".
            String data = "";
            for (int i = 0; i < characteristic.getValue().length; i++) {
                String tmpData = Integer.toHexString(characteristic.getValue()[i] & 0xFF);
                if (tmpData.length() < 2) tmpData = "0" + tmpData;
                data = data + tmpData;
            }
            fbLog(TAG, "LANMEDEX SERVICE >>> onCharacteristicChanged >>> " + data + " >>> " + characteristic.getUuid());
            Bundle mBundle = new Bundle();
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_DATA);
            // Uses mDevice, the device from the last request, rather than gatt.getDevice().
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, mDevice);
            mBundle.putString(EXTRA_LANMEDEX_UUID, characteristic.getUuid().toString());
            mBundle.putString(EXTRA_LANMEDEX_DATA, data);
            msg.setData(mBundle);
            msg.sendToTarget();
        }

        // status is ignored, so the value held by the characteristic is reported even when the
        // read did not succeed.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String data = "";
            for (int i = 0; i < characteristic.getValue().length; i++) {
                String tmpData = Integer.toHexString(characteristic.getValue()[i] & 0xFF);
                if (tmpData.length() < 2) tmpData = "0" + tmpData;
                data = data + tmpData;
            }
            fbLog(TAG, "LANMEDEX SERVICE >>> onCharacteristicRead >>> " + data + " >>> " + characteristic.getUuid());
            Bundle mBundle = new Bundle();
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_DATA);
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, mDevice);
            mBundle.putString(EXTRA_LANMEDEX_UUID, characteristic.getUuid().toString());
            mBundle.putString(EXTRA_LANMEDEX_DATA, data);
            msg.setData(mBundle);
            msg.sendToTarget();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            fbLog(TAG, "LANMEDEX SERVICE >>> onCharacteristicWrite >>> uuid: " + characteristic.getUuid() + " >>> value: " + characteristic.getValue());

            String data = "";
            for (int i = 0; i < characteristic.getValue().length; i++) {
                String tmpData = Integer.toHexString(characteristic.getValue()[i] & 0xFF);
                if (tmpData.length() < 2) tmpData = "0" + tmpData;
                data = data + tmpData;
            }
            fbLog(TAG, "LANMEDEX SERVICE >>> onCharacteristicWrite >>> " + data + " >>> " + characteristic.getUuid());
            Bundle mBundle = new Bundle();
            // Write confirmations arrive with the same code as reads and notifications; only the
            // UUID and the data tell the handler which is which.
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_DATA);
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, mDevice);
            mBundle.putString(EXTRA_LANMEDEX_UUID, characteristic.getUuid().toString());
            mBundle.putString(EXTRA_LANMEDEX_DATA, data);
            msg.setData(mBundle);
            msg.sendToTarget();
        }

        // Sends LANMEDEX_NOTIFICATION_DONE whatever the status is. Callers use it as a step signal,
        // one per notifyValue call, not as proof that the write succeeded.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor characteristic, int status) {
            fbLog(TAG, "LANMEDEX SERVICE >>> onDescriptorWrite >>> " + characteristic);
            String data = "";
            // The descriptor value that was written is encoded in the same way, but only the log
            // line uses it.
            for (int i = 0; i < characteristic.getValue().length; i++) {
                String tmpData = Integer.toHexString(characteristic.getValue()[i] & 0xFF);
                if (tmpData.length() < 2) tmpData = "0" + tmpData;
                data = data + tmpData;
            }
            fbLog(TAG, "LANMEDEX SERVICE >>> onDescriptorWrite >>> " + data + " >>> " + characteristic.getUuid());
            Bundle mBundle = new Bundle();
            // The message carries an empty bundle, with no UUID and no device.
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_NOTIFICATION_DONE);
            msg.setData(mBundle);
            msg.sendToTarget();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Second step of notifyValue: the value read from the descriptor is ignored, and only
            // the characteristic's mode decides which value is written back.
            BluetoothGattCharacteristic lanmedexChar = descriptor.getCharacteristic();
            int LanmedexMode = getLanmedexMode(lanmedexChar.getUuid().toString());
            fbLog(TAG, ">>> LANMEDEX SERVICE >>> onDescriptorRead >>> " + lanmedexChar.getUuid() + " >>> LanmedexMode: " + LanmedexMode);
            // Streaming and FWInd modes get indications; every other mode, including READ_VALUE
            // and the unknown mode 0, gets notifications.
            switch (LanmedexMode) {
                case LANMEDEX_STREAMING_VALUE:
                    enableIndication(lanmedexChar);
                    break;
                case LANMEDEX_PUSH_VALUE:
                    enableNotification(true, lanmedexChar);
                    break;
                case LANMEDEX_SETUP_VALUE:
                    enableNotification(true, lanmedexChar);
                    break;
                case LANMEDEX_SCALE_VALUE:
                    enableNotification(true, lanmedexChar);
                    break;
                case LANMEDEX_FW_VALUE:
                    enableNotification(true, lanmedexChar);
                    break;
                case LANMEDEX_FWInd_VALUE:
                    enableIndication(lanmedexChar);
                    break;
                default:
                    enableNotification(true, lanmedexChar);
            }
        }
    };

    /**
     * Returns true only when the local subscription succeeds, the characteristic has a CCC
     * descriptor and the write is queued; the peripheral's answer comes later through
     * onDescriptorWrite.
     */
    public boolean enableIndication(BluetoothGattCharacteristic characteristic) {
        boolean descCheck = false;
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> enableIndication");
        if (mBluetoothGatt != null) {
            // setCharacteristicNotification only makes the local stack pass updates to
            // onCharacteristicChanged; the descriptor write below is what asks the peripheral to
            // send them.
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET INDICATION >>> SET CHARACTERISTIC CHECK: FALSE");
            } else {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET INDICATION >>> SET CHARACTERISTIC CHECK: TRUE");
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CCC);
                if (clientConfig != null) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    fbLog(TAG, ">>> LANMEDEX SERVICE >>> enableIndication >>> ENABLE INDICATION >>> CCC SET VALUE");
                    // When this call returns false, or an earlier step fails, no onDescriptorWrite
                    // follows, so no LANMEDEX_NOTIFICATION_DONE is sent for this characteristic.
                    descCheck = mBluetoothGatt.writeDescriptor(clientConfig);
                }
            }
        }
        return descCheck;
    }

    /**
     * With enable false, the local subscription is dropped and DISABLE_NOTIFICATION_VALUE is
     * written; the return value follows the same rules as in enableIndication.
     */
    public boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        boolean descCheck = false;
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> enableNotification");
        if (mBluetoothGatt != null) {
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> SET CHARACTERISTIC CHECK: FALSE");
            } else {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> SET CHARACTERISTIC CHECK: TRUE");
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CCC);
                if (clientConfig != null) {
                    if (enable) {
                        fbLog(TAG, ">>> LANMEDEX SERVICE >>> enableNotification >>> ENABLE NOTIFICATION");
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        fbLog(TAG, ">>> LANMEDEX SERVICE >>> enableNotification >>> DISABLE");
                        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    descCheck = mBluetoothGatt.writeDescriptor(clientConfig);
                }
            }
        }
        return descCheck;
    }

    /**
     * autoconnect is ignored, and connectGatt is always called with autoConnect=false. If
     * isConnected is true, nothing happens and the current mBluetoothGatt is kept; else the old
     * mBluetoothGatt is closed first.
     */
    public void connect(BluetoothDevice device, boolean autoconnect) {
        // The device must not be null, because its address is read for this log line before any
        // check.
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> connect >>> " + device.getAddress());
        if (!isConnected) {
            // The old client is closed before the new one is opened, so only one client object is
            // held at a time.
            if (mBluetoothGatt != null) mBluetoothGatt.close();
            // mGattCallbacks checks that mBluetoothGatt is non-null, so its connection events
            // count only once this assignment has been made.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
        }
    }

    /**
     * Only a connected client is disconnected, and scanCallback(true) runs in every case.
     */
    public void disconnect(BluetoothDevice device) {
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> disconnect >>> " + device.getAddress());
        if (mBluetoothGatt != null)
            if (isConnected)
                mBluetoothGatt.disconnect();
        // isConnected is still true at this point, because the disconnect completes later in
        // onConnectionStateChange, so after a real disconnect btOff makes no change here.
        scanCallback(true);
    }

    /**
     * Starting does not scan directly. It only posts LANMEDEX_START_SCAN, and the handler is
     * expected to call scanCallback(false). Stopping interrupts the worker and stops the LE scan.
     * Any exception, including one from a null adapter, is only logged.
     */
    public void scan(boolean start) {
        fbLog(TAG, ">>> MSERVICE SCAN >>> START (" + start + ")");
        if (start) {
            Bundle mBundle = new Bundle();
            // scanCallback(false) reads mServiceUuids, so the list must already be stored when the
            // handler reacts to this message.
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_START_SCAN);
            msg.setData(mBundle);
            msg.sendToTarget();
        } else {
            try {
                if (scanThread!= null && scanThread.isAlive()) {
                    scanThread.interrupt();
                }
                // Must pass the same callback object that was given to startLeScan, or the scan
                // would not stop.
                mBtAdapter.stopLeScan(mLeScanCallback);
            } catch (Exception e) {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> scan >>>> Exception >>> " + e);
            }
        }
    }

    /**
     * The list is stored for scanCallback only when starting; stopping leaves the stored list as
     * it was.
     */
    public void scan(List<UUID> serviceUuids, boolean start) {
        fbLog(TAG, ">>> MSERVICE SCAN >>> LIST >>> START (" + start + ")");
        if (start) {
            this.mServiceUuids = serviceUuids;
            scan(true);
        } else {
            scan(false);
        }
    }

    /**
     * With restart set, only the LE scan stops and the worker is not interrupted; the worker calls
     * it this way on itself, so its loop survives to the pause.
     */
    public void scan(List<UUID> serviceUuids, boolean start, boolean restart) {
        fbLog(TAG, ">>> MSERVICE SCAN >>> LIST >>> START (" + start + ") >>> RESTARTstart (" + restart + ")");
        if (start) {
            scan(serviceUuids, true);
        } else {
            if (restart) {
                mBtAdapter.stopLeScan(mLeScanCallback);
            } else {
                // A plain stop interrupts the worker and stops the scan, ending the loop.
                scan(null, false);
            }
        }
    }

    /**
     * fixBle true tries to switch the adapter off through btOff; false starts a scan worker with
     * the list stored by scan(list, true).
     */
    public void scanCallback(boolean fixBle) {
        if (fixBle) {
            fbLog(TAG, ">>> START BLE SCAN! >>> RESETTING BLUETOOTH ADAPTER");
            btOff();
        } else {
            // If no list was stored, the worker's run throws a NullPointerException at size(),
            // which its generic catch logs, so no scan starts.
            startBleScan(mServiceUuids);
        }
    }

    /**
     * Interrupts a worker that is still running, so its sleep ends in InterruptedException and its
     * loop stops before the new worker takes over.
     */
    private void startBleScan(List<UUID> serviceUuids) {
        if (scanThread != null && scanThread.isAlive() && !scanThread.isInterrupted())
            scanThread.interrupt();

        // the scanHandler constructor already starts the thread
        scanThread = new scanHandler(serviceUuids);

        if(scanThread.isInterrupted())
            scanThread.start();
    }

    /**
     * One scan round per thread instance: each round ends by starting a new instance through
     * startBleScan, by calling btOff, or by being interrupted.
     */
    private class scanHandler extends Thread {
        public List<UUID> serviceUuidsList = null;

        scanHandler(List<UUID> serviceUuidsList) {
            super("ScanHandler");
            this.serviceUuidsList = serviceUuidsList;
            start();
        }

        @Override
        public void run() {
            try {
                // startLeScan below is called without a UUID filter, so onLeScan receives every
                // advertiser in range whatever this list holds.
                UUID[] suuids = new UUID[serviceUuidsList.size()];
                for (int i = 0; i < serviceUuidsList.size(); i++) {
                    if (serviceUuidsList.get(i) instanceof UUID)
                        fbLog(TAG, ">>> scanHandler >>> setting UP UUID[] >>> " + String.valueOf(serviceUuidsList.get(i)));
                    suuids[i] = serviceUuidsList.get(i);
                }
                // If the adapter is missing or switched off, the worker takes the else branch and
                // retries after 8 s.
                if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                    mBtAdapter.startLeScan(mLeScanCallback);
                    fbLog(TAG, ">>> scanHandler >>> SCAN ON (" + suuids.length + ") >>> ");
                    Thread.sleep(scaninterval);
                    // Stops the scan through the restart path, so this worker is not interrupted
                    // and can still sleep and start the next round.
                    scan(null, false, true);
                    bleScanLoop++;
                    fbLog(TAG, ">>> scanHandler >>> SCAN OFF <<< [" + bleScanLoop + "]");
                    // With the limit at 5, the fifth window resets the count to 0 and calls btOff
                    // instead of restarting: four rounds of 4 s scan and 4 s pause, then a final 4
                    // s window, is 36 s before the reset.
                    if (bleScanLoop >= bleScanLoopRestart) {
                        bleScanLoop = 0;
                        btOff();
                    } else {
                        Thread.sleep(scaninterval);
                        // startBleScan interrupts this thread, which is still alive, and starts a
                        // new worker; this thread then only logs and returns.
                        startBleScan(this.serviceUuidsList);
                        fbLog(TAG, ">>> scanHandler >>> END >>> re-start");
                    }
                } else {
                    fbLog(TAG, ">>> scanHandler >>> BLUETOOTH IS OFF >>> NO SCAN <<<");
                    // Rounds spent waiting for the adapter are not counted in bleScanLoop, so they
                    // do not bring the btOff reset any closer.
                    Thread.sleep(8000);
                    startBleScan(this.serviceUuidsList);

                }
            } catch (InterruptedException e) {
                fbLog(TAG, "startBleScan >>> InterruptedException >>> " + e);
            } catch (Exception e) {
                fbLog(TAG, "startBleScan >>> EXCEPTION >>> " + e);
            }
        }
    }

    /**
     * Returns true when the profile is either connected or connecting, so a connection that is
     * still being set up also blocks btOff.
     */
    public boolean checkBtConnected(int btProfile) {
        boolean bleConnected = true;
        int status = mBtAdapter.getProfileConnectionState(btProfile);
        if (status != BluetoothProfile.STATE_CONNECTED && status != BluetoothProfile.STATE_CONNECTING) {
            fbLog(TAG, ">>> RESETING BLE ADAPTER >>> checkBtConnected >>> NOT connected");
            bleConnected = false;
        } else {
            fbLog(TAG, ">>> RESETING BLE ADAPTER >>> checkBtConnected >>> CONNECTED");
        }

        return bleConnected;
    }

    public void btOff() {
            fbLog(TAG, ">>> RESETING BLE ADAPTER >>> isConnected ??? " + isConnected);
        // The adapter is switched off only when this service has no connection, isBleOff is false,
        // and none of the A2DP, headset, health or GATT profiles is connected or connecting.
        if (!isConnected && !isBleOff && !checkBtConnected(BluetoothProfile.A2DP) && !checkBtConnected(BluetoothProfile.HEADSET) && !checkBtConnected(BluetoothProfile.HEALTH) && !checkBtConnected(BluetoothProfile.GATT)) {
            // Scanning is stopped before the adapter is disabled, so the worker loop ends rather
            // than running against an adapter that is turned off.
            scan(null, false);
            fbLog(TAG, ">>> RESETING BLE ADAPTER >>> DISABLING >>> NOTHING CONNECTED!!!");
            mBtAdapter.disable();
            btappdisabled = true;
        }

    }

    /**
     * Acts only while isBleOff is true; btappdisabled is cleared right after enable is requested.
     */
    public void btOn() {
        if (isBleOff) {
            fbLog(TAG, ">>> RESETING BLE ADAPTER >>> ENABLING");
            mBtAdapter.enable();
            btappdisabled = false;
        }
    }

    /**
     * Matches lowercase UUID strings against the constants above. Two UUIDs can share a mode, for
     * example LanmedexFW02 with push and LanmedexFW08 with setup. An unknown UUID gives 0.
     */
    public int getLanmedexMode(String cuuid) {
        // For example, LanmedexFW03 gives LANMEDEX_FW_VALUE and LanmedexBattery gives
        // LANMEDEX_READ_VALUE, while any UUID not listed here gives 0, which onDescriptorRead
        // treats as notification.
        int LanmedexMode = 0;
        if (cuuid.toLowerCase().equals(LanmedexStreaming))
            LanmedexMode = LANMEDEX_STREAMING_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexScale))
            LanmedexMode = LANMEDEX_SCALE_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexPush))
            LanmedexMode = LANMEDEX_PUSH_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexBattery))
            LanmedexMode = LANMEDEX_READ_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexSetup))
            LanmedexMode = LANMEDEX_SETUP_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexFW02))
            LanmedexMode = LANMEDEX_PUSH_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexFW08))
            LanmedexMode = LANMEDEX_SETUP_VALUE;
        else if (cuuid.toLowerCase().equals(LanmedexFW03))
            LanmedexMode = LANMEDEX_FW_VALUE;

        return LanmedexMode;
    }

    /**
     * The device argument is not used; the result arrives later as LANMEDEX_SERVICE_DISCOVERY from
     * onServicesDiscovered.
     */
    public void discoverServices(BluetoothDevice device) {
        mBluetoothGatt.discoverServices();
    }

    /**
     * Looks up a service in the cached discovery result. A missing service gives
     * LANMEDEX_CHARACTERISTICS_DONE. A service that is found gives LANMEDEX_SERVICE_DISCOVERY_SPEC
     * with its UUID.
     */
    public void discoverCharacteristics(BluetoothDevice device, String suuid) {

        // getService searches the services found by the last discovery; UUID.fromString throws
        // IllegalArgumentException if suuid is not a valid UUID string.
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(suuid));
        if (service == null) {
            fbLog(TAG, ">>> LANMEDEX SERVICE >>> GET SERVICE [" + suuid + "] on " + device.getName() + " FAILED ???");
            Bundle mBundle = new Bundle();
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_CHARACTERISTICS_DONE);
            msg.setData(mBundle);
            msg.sendToTarget();
        } else {
            fbLog(TAG, ">>> LANMEDEX SERVICE >>> DISCOVER CHARACTERISTICS on " + device.getName() + " >>> " + service);
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_SERVICE_DISCOVERY_SPEC);
            Bundle mBundle = new Bundle();
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
            mBundle.putString(EXTRA_SERVICE, service.getUuid().toString());
            msg.setData(mBundle);
            msg.sendToTarget();
        }
    }

    /**
     * First step of turning on updates: read the CCC descriptor. onDescriptorRead then writes it.
     * Every failure path, not being connected included, sends LANMEDEX_NOTIFICATION_DONE right away,
     * so the caller's sequence keeps moving.
     */
    public void notifyValue(BluetoothDevice device, String suuid, String cuuid) {
        // Not being connected sends LANMEDEX_NOTIFICATION_DONE at once, so a caller stepping
        // through several characteristics moves on to the next one.
        if (isConnected) {
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(suuid));
            if (service == null) {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> GET SERVICE [" + suuid + "] on " + device.getName() + " FAILED ???");
                Bundle mBundle = new Bundle();
                Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_NOTIFICATION_DONE);
                msg.setData(mBundle);
                msg.sendToTarget();
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cuuid));
                if (characteristic == null) {
                    fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> GET CHARACTERISTIC [" + cuuid + "] on " + device.getName() + " FAILED ???");
                    Bundle mBundle = new Bundle();
                    Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_NOTIFICATION_DONE);
                    msg.setData(mBundle);
                    msg.sendToTarget();

                } else {
                    fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> GET CHARACTERISTIC [" + cuuid + "] on " + device.getName());
                    BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC);
                    if (ccc == null) {
                        fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> GET CCC [" + CCC + "] on " + device.getName() + " FAILED ???");
                        Bundle mBundle = new Bundle();
                        Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_NOTIFICATION_DONE);
                        msg.setData(mBundle);
                        msg.sendToTarget();
                    } else {
                        fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> GET CCC [" + CCC + "] on " + device.getName());
                        // A read that is queued continues in onDescriptorRead, which writes the
                        // descriptor; LANMEDEX_NOTIFICATION_DONE then comes from
                        // onDescriptorWrite.
                        boolean result = mBluetoothGatt.readDescriptor(ccc);
                        if (!result) {
                            fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> READ DESCRIPTOR [" + result + "] on " + device.getName() + " FAILED ???");
                            fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> GET CCC [" + CCC + "] on " + device.getName() + " FAILED ???");
                            Bundle mBundle = new Bundle();
                            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_NOTIFICATION_DONE);
                            msg.setData(mBundle);
                            msg.sendToTarget();
                        } else {
                            fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> READ DESCRIPTOR [" + result + "] on " + device.getName());
                            // mDevice is set only when the read is queued, so later notifications
                            // carry this device.
                            mDevice = device;
                        }
                    }
                }
            }
        } else {
            fbLog(TAG, ">>> LANMEDEX SERVICE >>> SET NOTIFICATION >>> NOT CONNECTED to " + device.getName());
            Bundle mBundle = new Bundle();
            Message msg = Message.obtain(mLanmedexHandler, LANMEDEX_NOTIFICATION_DONE);
            msg.setData(mBundle);
            msg.sendToTarget();
        }
    }

    /**
     * The read is queued, and its result arrives later as LANMEDEX_DATA from onCharacteristicRead.
     * Lookup failures are only logged, and no message is sent.
     */
    public void readValue(BluetoothDevice device, String suuid, String cuuid) {
        // No isConnected check is made here, unlike notifyValue; mBluetoothGatt must already
        // exist.
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(suuid));
        if (service == null) {
            fbLog(TAG, ">>> LANMEDEX SERVICE >>> READ VALUE >>> GET SERVICE [" + suuid + "] on " + device.getName() + " FAILED ???");
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cuuid));
            if (characteristic == null) {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> READ VALUE >>> GET CHARACTERISTIC [" + cuuid + "] on " + device.getName() + " FAILED ???");
            } else {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> READ VALUE >>> GET CHARACTERISTIC [" + cuuid + "] on " + device.getName());
                // The boolean result of readCharacteristic is ignored, so mDevice is updated even
                // when no read was queued.
                mBluetoothGatt.readCharacteristic(characteristic);
                mDevice = device;
            }
        }
    }

    public void writeValue(BluetoothDevice device, String suuid, String cuuid, String writeCmd, String response) {
        fbLog(TAG, ">>> LANMEDEX SERVICE >>> WRITE VALUE on " + device.getName() + " >>> writeCmd: " + writeCmd + " >>> response: " + response);
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(suuid));
        if (service == null) {
            fbLog(TAG, ">>> LANMEDEX SERVICE >>> WRITE VALUE >>> GET SERVICE [" + suuid + "] on " + device.getName() + " FAILED ???");
        } else {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(cuuid));
            if (characteristic == null) {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> WRITE VALUE >>> GET CHARACTERISTIC [" + cuuid + "] on " + device.getName() + " FAILED ???");
            } else {
                fbLog(TAG, ">>> LANMEDEX SERVICE >>> WRITE VALUE >>> GET CHARACTERISTIC [" + cuuid + "] on " + device.getName());
                // Only the exact string "false" selects a write without response; any other value,
                // "False" included, uses the default write type, which expects a response.
                if (response.equals("false"))
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                else
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                // writeCmd is a hex string, the same form in which this service reports values,
                // and StringCodec turns it into the raw bytes to send.
                byte[] writeCmdByte = StringCodec.hexStringToByteArray(writeCmd);

                characteristic.setValue(writeCmdByte);
                // A queued write is confirmed later by onCharacteristicWrite, which reports the
                // written bytes as LANMEDEX_DATA.
                if (mBluetoothGatt.writeCharacteristic(characteristic)) {
                    fbLog(TAG, ">>> LANMEDEX SERVICE >>> WRITE VALUE >>> WRITE SUCCESSFUL >>> " + StringCodec.byteArrayToHexString(characteristic.getValue()));
                }
                    // mDevice is set whether or not the write was queued.
                    mDevice = device;
            }
        }
    }
}
