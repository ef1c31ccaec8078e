/*
 * Hosts the Cordova web page and bridges it to a bound Bluetooth Low Energy service. Page code
 * calls JSInterface with a method name and a JSONArray, and reflection routes the call to a public
 * method here that finds a device in discoveredPeripherals and forwards scan, connect, discovery,
 * notify, read or write requests to the service. The service reports back by posting Messages to
 * mHandler, whose cases turn them into BlePlugin calls in the page through sendJavascript. Init
 * must run first: it fills the scan UUID list, starts and binds the service, registers the adapter
 * receiver, creates discoveredPeripherals and starts scanning. Notified values from listed
 * characteristics, outside device setup, are wrapped with a timestamp and MD5 digest,
 * AES-encrypted and Base64-encoded before reaching the page.
 */
package com.lanmedex.androidapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import biz.source_code.base64Coder.Base64Coder;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class Lanmedex extends CordovaActivity {
    private final static String TAG = "LanmedexActivity";
    /**
     * Because this is always true, lanmedexLog passes every message to Log.d; setting it false
     * silences all lanmedexLog output but not the direct Log.e calls.
     */
    private static final Boolean debug = true;
	/**
	 * Request code for the system enable-Bluetooth prompt started in checkBLE; onActivityResult
	 * matches on it to clear isWaitingInteraction.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
    static final int FBUUID = 6160;
	/**
	 * Adapter state constants compared against EXTRA_STATE in mReceiver to choose between
	 * rescanning, restarting the adapter and marking the service as off.
	 */
	private static final int BTAdapterOFF = BluetoothAdapter.STATE_OFF;
	private static final int BTAdapterTurningOFF = BluetoothAdapter.STATE_TURNING_OFF;
    private static final int BTAdapterON = BluetoothAdapter.STATE_ON;

	/**
	 * Device most recently targeted by a page call; each lookup method overwrites it, the bond
	 * receiver clears it when its bond is removed, and BleNotifiedValueJSCallback reads its name
	 * when deciding on encryption.
	 */
	private BluetoothDevice mDevice = null;
    /**
     * Address marked by NotifyValue when the page flags a setup; data from this address is sent
     * unencrypted, and a disconnect of this address clears it.
     */
    private String setupDevice = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; startScan rebinds and
	 * retries while it is null.
	 */
	private LanmedexService mService = null;
	/**
	 * Service UUIDs from Init that filter scans; Init appends to it, so repeated Init calls
	 * accumulate entries.
	 */
	private List<UUID> mServiceUUID = new ArrayList<UUID>();

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Devices handed to ConnectDevice; every other device method finds its target here by address.
	 * It is created in startInit, so it is null until Init has run.
	 */
	private List<BluetoothDevice> discoveredPeripherals;
    /**
     * Per-address sighting counters kept by checkBleAdapterFix and emptied by bleAdapterReset.
     */
    private List<bleDevice> bleAdapterList = new ArrayList<bleDevice>();
    /**
     * Set from the page through BleFix; being public and static, it is readable without an
     * instance of this activity.
     */
    static public boolean fixBle = false;
    /**
     * Sightings of one address allowed before checkBleAdapterFix requests a reset; the reset fires
     * on the 301st sighting.
     */
    private final int bleFixLimit = 300;
    /**
     * 30 * 100 = 3000 ms wait after the adapter reports on before scanning again.
     */
    private final int btSleep = 30 * 100;
    /**
     * 5 * 1000 = 5000 ms pause in restartScan between stopping the scan and starting it again.
     */
    private final int btRestartInterval = 5 * 1000;
	
    /**
     * Overwritten by every JSInterface call with the reflected target method.
     */
    private Method JSMethod;

    /**
     * Last encrypted payload from the streaming characteristic, stored by
     * BleNotifiedValueJSCallback and sent on request by GetStreamingData; empty until such a value
     * arrives.
     */
    private String mStreamingData = "";

    private Context mContext = null;
    /**
     * Handshake flags: NotifyValue and DiscoverCharacteristics clear one, ask the service, then
     * poll until mHandler sets it on the matching done message.
     */
    private boolean isNotifyDone = false;
    private boolean isCharacteristicsDone = false;
    /**
     * False when the device lacks BLE or an adapter, or the user declines the enable prompt;
     * checkBLE, stopScan and restartScan skip their work while false, and an adapter on broadcast
     * sets it back to true.
     */
    private boolean isBleAvailable = true;
    /**
     * True while the enable prompt is showing, so checkBLE does not launch it a second time;
     * onActivityResult clears it.
     */
    private boolean isWaitingInteraction = false;
	
	// AES encryption
    private static final String LanmedexKey = "YOUR_LANMEDEX_AES_KEY";
    /**
     * Passed unchanged to the page by startInit through OauthCallbackJSCallback.
     */
    private static final String LanmedexOAuthKey = "YOUR_LANMEDEX_OAUTH_KEY";
    private static final String LanmedexOAuthSecret = "YOUR_LANMEDEX_OAUTH_SECRET";
	/**
	 * Characteristic UUIDs, all lowercase, whose notified values are encrypted;
	 * BleNotifiedValueJSCallback lowercases the incoming UUID before the lookup, so the caller's
	 * case does not matter.
	 */
	private static final String[] cUUIDtoEncrypt = new String[] {
            "c231ff02-8d74-4fa9-a7dd-13abdfe5cbff",
            "c231ff08-8d74-4fa9-a7dd-13abdfe5cbff",
            "00002a35-0000-1000-8000-00805f9b34fb",
            "0724ff02-0159-483b-ba9f-608b716c253e",
            "0724ff08-0159-483b-ba9f-608b716c253e"
    };

    /**
     * Exact hex values that are never encrypted even on a listed characteristic; the comparison is
     * case-sensitive and against the whole value.
     */
    private static final String unFlagAck = "03010000";
    private static final String unFlagSleepAck = "05010000";
    private static final String writeBackAck = "03013fff";
    private static final String writeBackSleepAck = "05013fff";

    /**
     * Bundle key and Message.what for log lines the service routes through mHandler, so they pass
     * the same debug switch as this class's own logs.
     */
    public static final String LOG_MSG = "LOG_MSG";
    public static final int LANMEDEX_LOG_MSG = 99;
    /**
     * Notification id and PendingIntent request code; reusing it lets each addStatusIcon call
     * replace the shown notification instead of adding another.
     */
    private final int mID = 99;
    private NotificationManager mNotificationManager;
    private Notification notif;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        lanmedexLog(TAG, ">>> ON CREATE >>>");

        setContentView(R.layout.main);
       	// mContext must be set before addStatusIcon, which builds its Intent and PendingIntent
       	// from it.
       	mContext = this.getApplicationContext();

        addStatusIcon();
        
        // Set by <content src="index.html" /> in config.xml
        super.loadUrl(Config.getStartUrl());

        // On a device without BLE or an adapter, warns the user and tells the page; isBleAvailable
        // stays false unless an adapter on broadcast later sets it.
        if (!checkBLEAdapter()) {
            Toast.makeText(this, "Bluetooth / Bluetooth Low Energy is NOT SUPPORTED, Lanmedex app will not be able to sync with your Lanmedex", Toast.LENGTH_LONG).show();
            WarnBluetoothMissingJSCallback();
        }

        Fabric.with(this, new Crashlytics());

        lanmedexLog(TAG, ">>> BUILD INFO >>> manufacturer: " + Build.MANUFACTURER + " >>> brand: " + Build.BRAND);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-posting on start, restart, resume and back brings the notification back if it was
        // dismissed; the fixed id prevents duplicates.
        addStatusIcon();
        lanmedexLog(TAG, ">>> ON START >>>  mService= " + mService);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        addStatusIcon();
        lanmedexLog(TAG, ">>> ON RESTART >>>  mService= " + mService);
    }
    
    @Override
    protected void onStop() {
    	lanmedexLog(TAG, ">>> ON STOP");
    	super.onStop();
    }

    @Override
    public void onResume() {
        addStatusIcon();
        super.onResume();
        lanmedexLog(TAG, ">>> ON RESUME");
    }
    
    @Override
    public void onDestroy() {
        lanmedexLog(TAG, ">>> ON DESTROY");
        
        // Each teardown step has its own try, so a failure in one, such as unregistering a
        // receiver that Init never registered, does not skip the rest.
        try {
        	if (mBluetoothAdapter != null) {
        		if (mBluetoothAdapter.isDiscovering())
        			mBluetoothAdapter.cancelDiscovery();
        	}
        } catch (Exception e) {
        	lanmedexLog(TAG, ">>> onDestroy >>> BluetoothAdapter");
        }
        
        try {
        	if (mServiceConnection != null)
        		unbindService(mServiceConnection);
        } catch (Exception e) {
        	lanmedexLog(TAG, ">>> onDestroy >>> mServiceConnection");
        }
        
		try {
			if (mReceiver != null)
				unregisterReceiver(mReceiver);
		} catch (Exception e) {
			lanmedexLog(TAG, ">>> onDestroy >>> mReceiver");
		}

        // Stopping is needed besides unbinding because startService made this a started service,
        // which otherwise outlives the binding.
        stopService(new Intent(this, LanmedexService.class));
        // A null token removes every pending Runnable and Message, so delayed startScan retries
        // and post-adapter-on scans cannot run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // mService is normally still set here, since unbinding does not trigger
        // onServiceDisconnected.
        if (mService != null) mService.scan(null, false);

        removeStatusIcon();
        
		super.onDestroy();
    }
    

    /**
     * Without a call to super the back key no longer finishes the activity; it only re-posts the
     * notification, keeping the page and any connection alive.
     */
    @Override
    public void onBackPressed() {
        addStatusIcon();
        lanmedexLog(TAG, ">>> BACK PRESSED");
    }

    private void addStatusIcon() {
        // Builds a notification whose tap reopens this activity; it is rebuilt on every call, and
        // notify with the fixed mID replaces any one already shown.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
        		.setWhen(System.currentTimeMillis())
                .setContentTitle("Lanmedex");

        Intent intent = new Intent(mContext, Lanmedex.class);
        PendingIntent pIntent = PendingIntent.getActivity(mContext, mID, intent, 0);

        builder.setContentIntent(pIntent);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        notif = builder.build();

        mNotificationManager.notify(mID, notif);
    }

    private void removeStatusIcon(){
        // Relies on addStatusIcon having set mNotificationManager, which onCreate does before
        // onDestroy can run.
        mNotificationManager.cancel(mID);
    }

    public void lanmedexLog(String tag, String content) {
        if (debug) Log.d(tag, content);
    }
    
    /**
     * Runs once from onCreate; returns true only when the BLE feature is present and the
     * BluetoothManager yields an adapter, and sets isBleAvailable false in either failure case so
     * later scan calls stop early.
     */
    private boolean checkBLEAdapter() {
        boolean isBleEnabled = false;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        	Toast.makeText(this, "Bluetooth Low Energy is NOT SUPPORTED", Toast.LENGTH_LONG).show();
            isBleAvailable = false;
        } else {
        	lanmedexLog(TAG, ">>> ON CREATE >>> BT ADAPTER");
        	mBluetoothAdapter = bluetoothManager.getAdapter();
        
        	if (mBluetoothAdapter == null) {
        		Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        		isBleAvailable = false;
        	} else {
                isBleEnabled = true;
            }
        }

        return isBleEnabled; 
    }
    
    /**
     * Returns true only when BLE is available, no enable prompt is pending and the adapter is on.
     * If the adapter is off it launches the enable prompt once and returns false; the caller does
     * not retry, so scanning next starts from the adapter on broadcast handled in mReceiver.
     */
    private boolean checkBLE() {
    	boolean ready = true;

        if (isBleAvailable) {
            if (!isWaitingInteraction) {
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    lanmedexLog(TAG, ">>> CHECKBLE >>> BT ADAPTER OFF >>> REQUESTING ON");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    isWaitingInteraction = true;
                    ready = false;
                }
            } else {
                ready = false;
            }
        } else {
            ready = false;
        }

		return ready;
    }

    /**
     * Counts sightings per address for each device-found message. Example: the first sighting adds
     * an entry with count 1; sightings 2 to 301 increment it, and when the count reaches 301,
     * above bleFixLimit, bleAdapterReset(true) clears the list and asks the page for its fix
     * setting.
     */
    private void checkBleAdapterFix(String deviceAddress) {
        lanmedexLog(TAG, ">>> checkBleAdapterFix >>> " + deviceAddress);

        boolean foundBleDevice = false;

        if (!bleAdapterList.isEmpty()) {
            lanmedexLog(TAG, ">>> checkBleAdapterFix >>> bleAdapterList >>> not Empty");
            try {
                for (bleDevice tmpBleDevice : bleAdapterList) {
                    lanmedexLog(TAG, ">>> checkBleAdapterFix >>> bleAdapterList >>> checking through >>> " + tmpBleDevice.getDevice() + ">>>???<<<" + deviceAddress);
                    if (tmpBleDevice.getDevice().equals(deviceAddress)) {
                        tmpBleDevice.setCount(tmpBleDevice.getCount() + 1);
                        lanmedexLog(TAG, ">>> checkBleAdapterFix >>> " + tmpBleDevice.getDevice() + " >>> " + tmpBleDevice.getCount());
                        foundBleDevice = true;
                        if (tmpBleDevice.getCount() > bleFixLimit) {
                            // bleAdapterReset empties the list being iterated, so the loop must
                            // break at once; a further next() would throw
                            // ConcurrentModificationException.
                            bleAdapterReset(true);
                            break;
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                lanmedexLog(TAG, ">>> checkBleAdapterFix >>> ConcurrentModificationException >>> " + e);
            }
        }

        // foundBleDevice stays true after a reset, so the address that triggered it is not
        // re-added now; its count restarts at 1 on its next sighting.
        if (!foundBleDevice) {
            lanmedexLog(TAG, ">>> checkBleAdapterFix >>> foundBleDevice >>> EXISTS >>> adding device to BleAdapterList");
            bleDevice newBleDevice = new bleDevice();
            newBleDevice.setCount(1);
            newBleDevice.setDevice(deviceAddress);
            bleAdapterList.add(newBleDevice);
        }
    }

    /**
     * Always empties the counters. With resetBt true, or with no service bound, it asks the page
     * for its fix choice through getBleFix; otherwise it calls the service's scanCallback(false)
     * directly.
     */
    private void bleAdapterReset(boolean resetBt) {

	        lanmedexLog(TAG, ">>> bleAdapter RESET >>> " + resetBt);

	        // remove content
	        bleAdapterList.clear();

	        if (resetBt || mService == null) {
	            lanmedexLog(TAG, ">>> bleAdapter RESET >>> with BLEFIX Callback");
	            GetBleFixJSCallback();
	        } else {
	            mService.scanCallback(false);
	        }
    }
    
    /**
     * Posting to the web view's thread lets any caller thread use this; KitKat and later use
     * appView.sendJavascript, older versions run the script as a javascript: URL.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void sendJavascript(final String javascript) {
		appView.getView().post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					appView.sendJavascript(javascript);
				else{
					appView.loadUrl("javascript:" + javascript);
				}
			}
		});
    }

    // Escapes text for use inside a single-quoted JavaScript string
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. Example: it's becomes it\'s. Null comes back as null, which string
        // concatenation then writes as the text null.
        if (text == null) return null;
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void startInit() {
		// Starting before binding makes this a started service that keeps running after unbind
		// until onDestroy stops it; bindService then delivers the instance to mServiceConnection
		// asynchronously.
		Intent bindIntent = new Intent(this, LanmedexService.class);
        
		lanmedexLog(TAG, ">>> INIT >>> new INTENT");
		startService(bindIntent);
		lanmedexLog(TAG, ">>> INIT >>> startService with INTENT");
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		lanmedexLog(TAG, ">>> INIT >>> bindService with INTENT");
        
        //Registering the BroadcastReceiver
        IntentFilter filter = new IntentFilter(); 
       	lanmedexLog(TAG, ">>> INIT >>> new INTENT FILTER");
        
        // These four actions feed mReceiver; only bond-state and adapter-state changes act, and
        // the two discovery actions are just logged.
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        
    	registerReceiver(mReceiver, filter);
	   	lanmedexLog(TAG, ">>> INIT >>> register INTENT FILTER");
	     
    	// Init must run before any device method or disconnect message, since they all use this
    	// list.
    	discoveredPeripherals = new ArrayList<BluetoothDevice>();

    	// custom JS function that receives the OAuth key and secret
    	OauthCallbackJSCallback(LanmedexOAuthKey, LanmedexOAuthSecret);
    }    


    /**
     * Runs on the main thread. A bond removal for mDevice clears it; adapter on waits btSleep,
     * 3000 ms, then clears isBleOff and rescans with mServiceUUID; adapter off, when the service's
     * btappdisabled flag is set, marks the service off and calls btOn after 300 ms; turning off
     * only marks it off. The scheduled steps use mService directly, so they require a bound
     * service.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            lanmedexLog(TAG, ">>> BROADCAST Receiver >>> " + action);
            
            if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){                   
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int devState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                lanmedexLog(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED" );
                if (device.equals(mDevice) && devState == BluetoothDevice.BOND_NONE) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	mDevice = null;
                        }
                    });
                }

            } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int  state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                lanmedexLog(TAG, ">>> BluetoothAdapter.ACTION_STATE_CHANGED >>> STATE >>> " + state);
                if (state == BTAdapterON) {
                    isBleAvailable = true;
                    lanmedexLog(TAG, ">>> BluetoothAdapter.ACTION_STATE_CHANGED >>> BtOn >>> STATE >>> " + state);
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mService.isBleOff = false;
                            lanmedexLog(TAG, ">>> BluetoothAdapter.ACTION_STATE_CHANGED >>> BtOn >>> STARTING SCAN");
                            mService.scan(mServiceUUID, true);
                        }

                    }, btSleep);
                } else if (state == BTAdapterOFF && LanmedexService.btappdisabled) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                mService.isBleOff = true;
                                lanmedexLog(TAG, ">>> BluetoothAdapter.ACTION_STATE_CHANGED >>> BtOff && FixBLE >>> STATE >>> " + state);
                                // This sleep blocks the main thread for 300 ms between marking the
                                // service off and asking it to turn the adapter back on.
                                Thread.sleep(300);
                                mService.btOn();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                lanmedexLog(TAG, "BLUETOOTH ADAPTER >>> EXCEPTION >>> " + e);
                            }
                        }

                    });
                } else if (state == BTAdapterTurningOFF) {
                    mService.isBleOff = true;
                } else {
                    lanmedexLog(TAG, ">>> BluetoothAdapter.ACTION_STATE_CHANGED >>> UNHANDLED >>> STATE >>> " + state);
                }

            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) { 
                lanmedexLog(TAG, "" + action);
              
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { 
                lanmedexLog(TAG, "" + action);
           }
            else{
                lanmedexLog(TAG, "??? " + action);
                lanmedexLog(TAG, ">>>" + String.valueOf( intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
            }
        }
    };

	/**
	 * Handing mHandler to the service on connect is how every LANMEDEX_* message reaches the
	 * handler below; until this runs, the service cannot report and mService is null.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			lanmedexLog(TAG, ">>> SERVICE CONNECTION >>> onServiceConnected");
			mService = ((LanmedexService.LocalBinder) rawBinder).getService();

			lanmedexLog(TAG, "onServiceConnected mService= " + mService);


			lanmedexLog(TAG, ">>> SERVICE CONNECTION >>> onServiceConnected >>> setActivityHandler");
			mService.setActivityHandler(mHandler);
		}

		public void onServiceDisconnected(ComponentName classname) {
			lanmedexLog(TAG, ">>> SERVICE CONNECTION >>> onServiceDisconnected");
			mService = null;
		}
	};

	/**
	 * Created with the default constructor while the activity is built on the main thread, so
	 * every case runs there; several cases unpack the device from the Bundle and turn the
	 * service's report into a page callback, others only set a flag.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
	        Bundle b = null;
			switch (msg.what) {

			case LanmedexService.LANMEDEX_CONNECT: { // device connected
				
				Bundle mBundle = msg.getData();
	            BluetoothDevice device = mBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

	            // Scanning stops as soon as a device connects.
	            mService.scan(null, false);
                BleDeviceConnectedJSCallback(device.getAddress());
	            
				break;
			}
				
			case LanmedexService.LANMEDEX_DEVICE_FOUND_MSG: { // device found

                b = msg.getData();
                BluetoothDevice device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                int RSSI = b.getInt(LanmedexService.EXTRA_RSSI);

                // Counted before the page is told, so the sighting that triggers the reset request
                // is still reported.
                checkBleAdapterFix(device.getAddress());

                try {
                    lanmedexLog(TAG, ">>> HANDLER >>> CALLING DEVICE FOUND JS CALLBACK");
                    BleDeviceFoundJSCallback(device.getAddress(), device.getName(), RSSI);

                } catch (Exception e) {
                    lanmedexLog(TAG, ">>> HANDLER >>> CALLING DEVICE Exception " + e);
                }
				break;
   			}

			case LanmedexService.LANMEDEX_DISCONNECT: { // device disconnected
				
				Bundle mBundle = msg.getData();
	            BluetoothDevice device = mBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
	            
				// After removal, page calls with this address find no match until ConnectDevice
				// adds it again.
				discoveredPeripherals.remove(device);
                
                lanmedexLog(TAG, ">>> HANDLER >>> CALLING DEVICE DISCONNECT JS CALLBACK");

                if (setupDevice != null) {
                    if (device.getAddress().equals(setupDevice)) {
                        setupDevice = null;
                    }
                }

                // Every disconnect resets the counters and asks the page for its fix choice.
                bleAdapterReset(true);

                BleDeviceDisconnectJSCallback(device.getAddress());
				break;
			}
				
			case LanmedexService.LANMEDEX_SERVICE_DISCOVERY: { // services discovered
				
				Bundle mBundle = msg.getData();
	            BluetoothDevice device = mBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
	            
	            lanmedexLog(TAG, ">>> HANDLER >>> CALLING DEVICE SERVICE DISCOVERED JS CALLBACK");
                BleServicesDiscoveredJSCallback(device.getAddress());

				break;
			}
			
			case LanmedexService.LANMEDEX_SERVICE_DISCOVERY_SPEC: { // characteristics discovered
                // Setting isCharacteristicsDone releases the wait loop in DiscoverCharacteristics,
                // as LANMEDEX_CHARACTERISTICS_DONE below also does.
                isCharacteristicsDone = true;
				
				Bundle mBundle = msg.getData();
	            BluetoothDevice device = mBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
	            
                lanmedexLog(TAG, ">>> HANDLER >>> CALLING DEVICE CHARACTERISTICS DISCOVERED JS CALLBACK");
                BleCharacteristicsDiscoveredJSCallback(device.getAddress());
                
				break;
			}

			case LanmedexService.LANMEDEX_DATA: { // data available

				Bundle mBundle = msg.getData();
	            BluetoothDevice device = mBundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
	            String LanmedexData = mBundle.getString(LanmedexService.EXTRA_LANMEDEX_DATA);
	            String charUUID = mBundle.getString(LanmedexService.EXTRA_LANMEDEX_UUID);
	            
                lanmedexLog(TAG, ">>> HANDLER >>> CALLING NOTIFIED VALUES JS CALLBACK >>> " + charUUID);
                // The hex payload may be encrypted before it reaches the page; see
                // BleNotifiedValueJSCallback.
                BleNotifiedValueJSCallback(device.getAddress(), LanmedexData, charUUID);

				break;
			}
				
			case LanmedexService.LANMEDEX_NOTIFICATION_DONE: { // notification set up

                // Releases the polling loop in NotifyValue so the next service and characteristic
                // pair can be requested.
                isNotifyDone = true;

				break;
			}

			case LanmedexService.LANMEDEX_CHARACTERISTICS_DONE: { // characteristics done

                isCharacteristicsDone = true;

				break;
			}

            case LanmedexService.LANMEDEX_START_SCAN: { // BLE fix callback

                lanmedexLog(TAG, ">>> HANDLER >>> GET BLEFIX");
                // Passing false clears the counters and, with a bound service, calls
                // scanCallback(false) instead of asking the page.
                bleAdapterReset(false);

                break;
            }


			case LANMEDEX_LOG_MSG: {
                b = msg.getData();

                String logMsg = b.getString(LOG_MSG);
                String logTag = b.getString(LanmedexService.LOG_TAG);

				// Log lines from the service keep its tag but pass through this class's debug
				// switch.
				lanmedexLog(logTag, logMsg);
				break;
			}

			default:
				break;
		}
		}

	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		lanmedexLog(TAG, ">>> ON ACTIVITY RESULT >>> with INTENT");

		switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Cleared for either result so checkBLE may prompt again later.
                isWaitingInteraction = false;
                lanmedexLog(TAG, ">>> ON ACTIVITY RESULT >>> with INTENT >>> REQUEST_ENABLE_BT");
                // A declined prompt sets isBleAvailable false, which makes checkBLE, stopScan and
                // restartScan skip their work until an adapter on broadcast sets it true.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
                    isBleAvailable = true;
                } else {
                    lanmedexLog(TAG, "BT not enabled");
                    Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                    isBleAvailable = false;
                }
			    break;
    
            default:
                lanmedexLog(TAG, ">>> ON ACTIVITY RESULT >>> with INTENT >>> DEFAULT >>> WRONG REQUEST");
                Log.e(TAG, "wrong requst Code");
                break;
		}	
	}
	
	
	/**
	 * Writes each char's code as at least two lowercase hex digits. Example: Hi gives 4869. A char
	 * above 0xFF yields more than two digits, so the output then no longer splits evenly into
	 * pairs.
	 */
	public String convertStringToHex(String str){
		  char[] chars = str.toCharArray();
		  StringBuffer hex = new StringBuffer();
		  for(int i = 0; i < chars.length; i++){
		    hex.append(String.format("%02x", (int)chars[i]));
		  }
		
		  return hex.toString();
	}
	
	/**
	 * Reads pairs of hex digits as char codes, reversing convertStringToHex for codes up to 0xFF;
	 * a trailing odd digit is ignored, and a non-hex pair throws NumberFormatException.
	 */
	public String convertHexToString(String hex){
		 
		  StringBuilder sb = new StringBuilder();
		 
		  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
		  for( int i=0; i<hex.length()-1; i+=2 ){
		 
		      //grab the hex in pairs
		      String output = hex.substring(i, (i + 2));
		      //convert hex to decimal
		      int decimal = Integer.parseInt(output, 16);
		      //convert the decimal to character
		      sb.append((char)decimal);
		  }
		 
		  return sb.toString();
	}

	/**
	 * Returns the UTF-8 bytes of the hex text, not of the original chars: Hi becomes the four
	 * bytes of 4869. It returns null only if UTF-8 is unsupported.
	 */
	public byte[] convertStringToByteArray(String str) {
	    byte[] bytes = null;
	    str = convertStringToHex(str);
	    try {
	        bytes = str.getBytes("UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        lanmedexLog(TAG, ">>> MISC >>> convertStringToByteArray >>> " + e);
	    }
	    
	    return bytes;
	}
	
	/**
	 * Masking with 0xFF turns a negative byte such as -1 into 255, giving ff, and single digits
	 * are zero-padded, so 0x0a gives 0a. A 16-byte MD5 digest therefore becomes 32 characters.
	 */
	public String convertByteArrayToString(byte[] byteArray) {
		String data = "";
		
        for (int i=0; i<byteArray.length; i++) {
        	String tmpData = Integer.toHexString( 0xFF & byteArray[i]);
        	if (tmpData.length()<2) tmpData = "0" + tmpData;
        	data +=  tmpData;
        }
		return data;
	}
	
	/* AES encryption */
	public static byte[] aesEncrypt(byte[] original, byte[] key) {
		// Returns null on any failure, such as a key whose length is not 16, 24 or 32 bytes. With
		// PKCS padding the output is the input rounded up to the next multiple of 16 bytes, with a
		// full block added when the input is already a multiple: 40 bytes give 48, 48 give 64.
		byte[] encarray = null;

		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			encarray = cipher.doFinal(original);
		} catch (Exception e) {
            Log.e(TAG, ">>> aesEncrypt >>> ERROR: " + e);
		}

		return encarray;
	}
	
	/**
	 * Decodes at least 38 hex characters, one byte per fixed digit pair. Three-byte counts combine
	 * as high*10000 + mid*100 + low, so steps bytes 01 02 03 at characters 2 to 8 give 10000 + 200
	 * + 3 = 10203. Characters 20 to 24 give the whole distance as first*100 + second, and 24 to 26
	 * add hundredths: 05 0a 32 gives 510.5. Hours and minutes become total minutes: 02 1e gives
	 * 150.
	 */
	private void updateStreamingData(String data){
		int distance_decimal;
	  	int distance_dec;
	  	float distance_float;
	  		int distance = 0;
		
	  	int regular_hour;
	  	int regular_min;
	  	int regular_time;
		
	  	int aerobic_hour;
	  	int aerobic_min;
	  	int aerobic_time;
		
	  	int speed;
	  	int units;
		
	  	int steps;
	  	int steps_h;
	  	int steps_m;
	  	int steps_l;
		
	  	int aerobic_steps;
	  	int aerobic_steps_h;
	  	int aerobic_steps_m;
	  	int aerobic_steps_l;
		
	  	int calories;
	  	int calories_h;
	  	int calories_m;
	  	int calories_l;
		
	  	Date streamDate = new Date();
		
	  	// Shorter input throws StringIndexOutOfBoundsException and a non-hex pair
	  	// NumberFormatException; neither is caught here or in ParseStreamingData, so JSInterface
	  	// logs it as an InvocationTargetException.
	  	distance_decimal = Integer.parseInt((data.substring(24,26)),16);
	  	distance_dec = Integer.parseInt(data.substring(20, 22),16); 
	  	distance_dec = distance_dec*100;
	    distance_dec = distance_dec + Integer.parseInt(data.substring(22, 24),16);
	    distance = distance_dec;
	    distance_float =  distance_decimal/100f;
	    distance_float = distance + distance_float;
	    regular_hour = Integer.parseInt(data.substring(26, 28),16);
	    regular_min =  Integer.parseInt(data.substring(28, 30),16);
	    regular_time =  (regular_hour * 60) +  regular_min ;

	    aerobic_hour = Integer.parseInt(data.substring(30,32),16);
	    aerobic_min = Integer.parseInt(data.substring(32,34),16);
	    aerobic_time = (aerobic_hour * 60) + aerobic_min; 
		
	    speed =  Integer.parseInt(data.substring(34,36),16);
	    units =  Integer.parseInt(data.substring(36,38),16);
	 			
	    steps_h = Integer.parseInt(data.substring(2, 4),16);
	    steps_m = Integer.parseInt(data.substring(4, 6),16);
	    steps_m = steps_m*100;
	    steps_l = Integer.parseInt(data.substring(6, 8),16);
	    steps = (steps_h*10000) + (steps_m) + steps_l;
		
	    aerobic_steps_h = Integer.parseInt(data.substring(8, 10),16);
	    aerobic_steps_m = Integer.parseInt(data.substring(10, 12),16);
	    aerobic_steps_m = aerobic_steps_m*100;
	    aerobic_steps_l = Integer.parseInt(data.substring(12, 14),16);
	    aerobic_steps = (aerobic_steps_h*10000) + (aerobic_steps_m) + aerobic_steps_l ;
	   		
	    calories_h = Integer.parseInt(data.substring(14, 16),16);
	    calories_m = Integer.parseInt(data.substring(16, 18),16);
	    calories_m = calories_m*100;    
	    calories_l = Integer.parseInt(data.substring(18, 20),16);
	    calories = (calories_h*10000) +  (calories_m) + calories_l;
		   		
		 // day and day_hour are always 0, and date is Date.toString of the parsing time, not a
		 // time carried in the data.
		 String jsonStr = "[{" 						+
		 		"\"distance\": " + distance_float 	+ ", " +
		 		"\"aerobic_time\":" + aerobic_time  + "," +
		 		"\"aerobic_steps\":" + aerobic_steps+ ", " +
		 		"\"day\":" + 0 						+ ", " +
		 		"\"calories\":" + calories 			+ ", " +
		 		"\"speed\":" + speed 				+ ", " +
		 		"\"date\":\"" + streamDate			+ "\", " +
		 		"\"time\":" + regular_time 			+ ", " +
		 		"\"day_hour\":0, "					+
		 		"\"distance_unit\":" + units 		+ ", " +
		 		"\"steps\":" + steps 				+
		 		"}]";
			
        BleSendStreamingDataJSCallback(jsonStr);
	}

    /*
    * JS to Java Bridge
    */
    public void JSInterface(String JSFunction, JSONArray myArray) {
        // Dispatches by name to any public method, inherited ones included, that takes exactly one
        // JSONArray; JSInterface("ConnectDevice", args) calls ConnectDevice(args). Unknown names
        // are logged and ignored, and exceptions thrown inside the target arrive wrapped in
        // InvocationTargetException and are only logged, so the page gets no error back.
        lanmedexLog(TAG, ">>> JSInterface >>> " + JSFunction + "("+ myArray +")");
        
		try {
            JSMethod = getClass().getMethod(JSFunction, JSONArray.class);
            lanmedexLog(TAG, ">>> JSInterface >>> GetMethod: " + JSMethod);
        } catch (SecurityException sE) {
            lanmedexLog(TAG, ">>> JSInterface >>> Reflect >>> SecurityException >>> " + JSFunction);
            return;
        } catch (NoSuchMethodException nsmE) {
            lanmedexLog(TAG, ">>> JSInterface >>> Reflect >>> NoSuchMethodException >>> " + JSFunction);
            return;
        }
       	
		try {
            lanmedexLog(TAG, ">>> JSInterface >>> Invoke >>> "+ myArray);
			JSMethod.invoke(this, myArray);
		} catch (IllegalArgumentException iae) {
			lanmedexLog(TAG, ">>> JSInterface >>> Invoke >>> IllegalArgumentException >>> " + iae + " >>> "+ myArray);
		} catch (IllegalAccessException iace) {
			lanmedexLog(TAG, ">>> JSInterface >>> Invoke >>> IllegalAccessException >>> " + iace + " >>> "+ myArray);
		} catch (InvocationTargetException ite) {
			lanmedexLog(TAG, ">>> JSInterface >>> Invoke >>> InvocationTargetException >>> " + ite + " >>> "+ myArray);
		}
    }

    /**
     * Expects the UUID strings as an array in slot 0, as in [["uuid1","uuid2"]]; a malformed UUID
     * is skipped on its own without stopping the rest.
     */
    public void Init(JSONArray serviceUUID) {
        try {
            JSONArray serviceUUIDArray = serviceUUID.getJSONArray(0);

            lanmedexLog(TAG, ">>> JSInterface >>> UUID length >>> " + serviceUUIDArray.length());
            for (int i=0; i<serviceUUIDArray.length(); i++) {
                lanmedexLog(TAG, ">>> JSInterface >>> UUID item["+i+"] >>> " + serviceUUIDArray.getString(i));
                try {
                    mServiceUUID.add(UUID.fromString(serviceUUIDArray.getString(i)));
                } catch (Exception e) {
                    lanmedexLog(TAG, ">>> JSInterface >>> UUID Generation >>> " + e + " >>> "+ serviceUUIDArray.getString(i));
                }
            }

            lanmedexLog(TAG, ">>> JSInterface >>> mServiceUUID["+mServiceUUID.size()+"]");
            lanmedexLog(TAG, ">>> JSInterface >>> INIT >>> " + serviceUUID.toString());

            lanmedexLog(TAG, ">>> JSInterface >>> INIT >>> startInit()");
            // Binding completes asynchronously, so mService may still be null when initMain runs
            // next; startScan then rebinds and retries every 300 ms until onServiceConnected has
            // set it.
            startInit();

            lanmedexLog(TAG, ">>> JSInterface >>> INIT >>> InitMain()");
            initMain();
        } catch(Exception e) {
            lanmedexLog(TAG, ">>> Init >>> UUID Array init >>> JSONException >>> "+e);
        }
    }

    /**
     * Slot 0 is a boolean stored in the static fixBle, after which the service's
     * scanCallback(true) runs. A missing or non-boolean value, or an unbound service, lands in the
     * catch and is only logged.
     */
    public void BleFix(JSONArray fix) {

        try {
            lanmedexLog(TAG, ">>> BleFix >>> BEFORE >>> " + fixBle);
            fixBle = fix.getBoolean(0);
            lanmedexLog(TAG, ">>> BleFix >>> AFTER >>> " + fixBle);

            mService.scanCallback(true);
        } catch(Exception e) {
            lanmedexLog(TAG, ">>> BleFix >>> JSONException >>> "+e);
        }
    }

    /**
     * RestartScan and StopScan let the lowercase scan methods be reached through JSInterface,
     * which needs a JSONArray parameter; the argument is ignored.
     */
    public void RestartScan(JSONArray restartScan) {
        restartScan();
    }

    public void StopScan(JSONArray stopScan) {
        stopScan();
    }
        	
    public void RetrieveDevice(JSONArray jPeripheralsUUID){
    }
    
    /**
     * Each entry is a device hardware address; getRemoteDevice rejects a malformed one with
     * IllegalArgumentException, which escapes this catch and is logged by JSInterface. Each listed
     * device is added to discoveredPeripherals once, as BluetoothDevice equality is by address,
     * and asked to connect; mDevice ends as the last entry.
     */
    public void ConnectDevice(JSONArray deviceUUID) {
      	try {
    		for (int i=0; i<deviceUUID.length(); i++) {
    			
	    		String UUID = deviceUUID.getString(i);
	    		
	    		lanmedexLog(TAG, ">>> CONNECT DEVICE >>> LOOKUP DEVICE >>> " + UUID);
	            mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UUID);
	            
	            if (mDevice != null) {
		            lanmedexLog(TAG, ">>> CONNECT DEVICE >>> FIND FOUND DEVICE ON ADAPTER >>> " + mDevice);

                    if(discoveredPeripherals.contains(mDevice)) {
		            	lanmedexLog(TAG, ">>> CONNECT DEVICE >>> SET >>> ALREADY CONTAINS >>> " + mDevice);
		            } else {
		            	lanmedexLog(TAG, ">>> CONNECT DEVICE >>> SET >>> " + mDevice + " >>> ADDED TO SET");
		            	discoveredPeripherals.add(mDevice);
		            }		
		            
		            lanmedexLog(TAG, ">>> CONNECT DEVICE >>> FOUND DEVICE >>> CONNECTING to >>> " + mDevice);
					mService.connect(mDevice, false);
	            }
    		}
      	} catch (JSONException e) {
      		lanmedexLog(TAG, ">>> ConnectDevice >>> JSONException >>> " + e);    		
      	}
    }
    
    /**
     * Slot 0 is the address; only devices added by ConnectDevice and not since removed by a
     * disconnect or restartScan can match, and an unknown address does nothing.
     */
    public void DiscoverServices(JSONArray deviceUUID) {
	        lanmedexLog(TAG, ">>> DISCOVER SERVICE >>> LOOKUP DEVICE >>> " + deviceUUID);
	        
	    	try {
	    		String UUID = deviceUUID.getString(0);
	    		lanmedexLog(TAG, ">>> DISCOVER SERVICE >>> LOOKUP DEVICE >>> " + UUID);
	    		
		        Iterator<BluetoothDevice> itr = discoveredPeripherals.iterator();
		        
	            while(itr.hasNext()) {
	            	BluetoothDevice mPeripheralDevice = itr.next();
	            	
	            	lanmedexLog(TAG, ">>> DISCOVER SERVICES >>> LOOKUP DEVICE >>> " + mPeripheralDevice.getAddress() + " ??? " + UUID);
	            	
	            	if (mPeripheralDevice.getAddress().equals(UUID)) {
	            		
	            		mDevice = mPeripheralDevice;
	            		
	    	            lanmedexLog(TAG, ">>> DISCOVER SERVICES >>> FOUND DEVICE >>> DISCOVERING SERVICES >>> " + mDevice);
	    				
	    	            mService.discoverServices(mDevice);
	            	}
	            }
	    	} catch (JSONException e) {
	    		lanmedexLog(TAG, ">>> DISCOVER SERVICE >>> JSONException >>> " + e);    		
	    	}
    }

    
    /**
     * Arguments are [address, [serviceUUID, ...]]. Requests go one service at a time: the flag is
     * cleared, the service is asked, and the loop sleeps in 300 ms steps until mHandler sets
     * isCharacteristicsDone on a SPEC or CHARACTERISTICS_DONE message.
     */
    public void DiscoverCharacteristics(JSONArray deviceUUID) {
        lanmedexLog(TAG, ">>> DISCOVER SERVICE >>> LOOKUP DEVICE >>> " + deviceUUID);
	       	
	    try {
	    	String UUID = deviceUUID.getString(0);
            JSONArray suuidArray = deviceUUID.getJSONArray(1);

	   		Iterator<BluetoothDevice> itr = discoveredPeripherals.iterator();
                
            while(itr.hasNext()) {
                BluetoothDevice mPeripheralDevice = itr.next();

                lanmedexLog(TAG, ">>> DISCOVER CHARACTERISTICS >>> LOOKUP DEVICE >>> " + mPeripheralDevice.getAddress() + " ??? " + UUID);
	           	if (mPeripheralDevice.getAddress().equals(UUID)) {
	            
	           		mDevice = mPeripheralDevice;

	                lanmedexLog(TAG, ">>> DISCOVER CHARACTERISTICS >>> FOUND DEVICE >>> DISCOVERING CHARACTERISTICS >>> " + mDevice + " >>> " + suuidArray.toString());

	               	for (int i=0; i<suuidArray.length(); i++) {
	           	                    try {
                                        isCharacteristicsDone = false;
	                                    lanmedexLog(TAG, ">>> DISCOVER CHARACTERISTICS >>> JSON ARRAY PARSER >>> [" + i + "] : " + suuidArray.getString(i));
	                                    mService.discoverCharacteristics(mDevice, suuidArray.getString(i));
                                        while(!isCharacteristicsDone) {
                                            try {
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                Thread.currentThread().interrupt();
                                            }
                                        }
	                                }
	                                catch (JSONException e) {
	                            	   Log.e(TAG, ">>> DISCOVER CHARACTERISTICS >>> JSON EXCEPTION (loop Array): " + e);
	                                }
				           }
	           	}
            }
	    }
	    catch (JSONException e) {
                Log.e(TAG, ">>> DISCOVER CHARACTERISTICS >>> JSON EXCEPTION (init Array): " + e);
	    }
    }
     
	/**
	 * Every service is paired with every characteristic, so 2 services and 3 characteristics make
	 * 6 notifyValue calls, each waiting in 300 ms steps for LANMEDEX_NOTIFICATION_DONE before the
	 * next. An isSetup of true in any letter case marks the device as setupDevice, keeping its
	 * data unencrypted until it disconnects.
	 */
	public void NotifyValue(JSONArray deviceUUID) {
        try {
            String UUID = deviceUUID.getString(0); // device uid
            String isSetup = deviceUUID.getString(3); // "true" while the device is being set up

            JSONArray suuidArray = deviceUUID.getJSONArray(1); // service ids
            JSONArray cuuidArray = deviceUUID.getJSONArray(2); // characteristics ids

            Iterator<BluetoothDevice> itr = discoveredPeripherals.iterator();

            while (itr.hasNext()) {
                BluetoothDevice mPeripheralDevice = itr.next();

                lanmedexLog(TAG, ">>> NOTIFY VALUE >>> LOOKUP DEVICE >>> " + mPeripheralDevice.getAddress() + " ??? " + UUID);

                if (mPeripheralDevice.getAddress().equals(UUID)) {
                    mDevice = mPeripheralDevice;

                    lanmedexLog(TAG, ">>> NOTIFY VALUE >>> FOUND DEVICE >>> SETTING UP NOTIFICATION >>> " + mDevice + " >>> isSetup: " + isSetup);

                    if (isSetup.toLowerCase().equals("true")) {
                        lanmedexLog(TAG, ">>> NOTIFY VALUE >>> FOUND DEVICE >>> SETTING UP GLOBAL setupDevice: " + mDevice.getAddress());
                        setupDevice = mDevice.getAddress();
                    }

                    for (int i = 0; i < suuidArray.length(); i++) {
                        for (int j = 0; j < cuuidArray.length(); j++) {
                            try {
                                isNotifyDone = false;

                                lanmedexLog(TAG, ">>> NOTIFY VALUE >>> JSON ARRAY PARSER >>> [" + i + "] : " + suuidArray.getString(i) + ">>> [" + j + "] : " + cuuidArray.getString(j));
                                mService.notifyValue(mDevice, suuidArray.getString(i), cuuidArray.getString(j));
                                while (!isNotifyDone) {
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, ">>> NOTIFY VALUE >>> JSON EXCEPTION (loop Array): " + e);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        Log.e(TAG, ">>> NOTIFY VALUE >>> JSON EXCEPTION (loop Array): " + e);
        }

    }
	
	/**
	 * Arguments are those of NotifyValue without the setup flag; every service and characteristic
	 * pair goes to readValue straight away, with no wait between requests.
	 */
	public void ReadValue(JSONArray deviceUUID) {
	    try {
            String UUID = deviceUUID.getString(0);

            JSONArray suuidArray = deviceUUID.getJSONArray(1);
            JSONArray cuuidArray = deviceUUID.getJSONArray(2);

            Iterator<BluetoothDevice> itr = discoveredPeripherals.iterator();

            // need to set condition when only one service and one charring - otherwise, this goes over
            // and over again. we need only one mostly.
            while(itr.hasNext()) {
                BluetoothDevice mPeripheralDevice = itr.next();

                lanmedexLog(TAG, ">>> READ VALUE >>> LOOKUP DEVICE >>> " + mPeripheralDevice.getAddress() + " ??? " + UUID);
                if (mPeripheralDevice.getAddress().equals(UUID)) {

                    mDevice = mPeripheralDevice;

                    lanmedexLog(TAG, ">>> READ VALUE >>> FOUND DEVICE >>> SETTING UP READING >>> " + mDevice);

                    for (int i=0; i<suuidArray.length(); i++) {
                        for (int j=0; j<cuuidArray.length(); j++) {
                            try {
                                lanmedexLog(TAG, ">>> READ VALUE >>> JSON ARRAY PARSER >>> [" + i + "] : " + suuidArray.getString(i) + ">>> [" + j + "] : " + cuuidArray.getString(j));
                                mService.readValue(mDevice, suuidArray.getString(i), cuuidArray.getString(j));
                            }
                            catch (JSONException e) {
                                Log.e(TAG, ">>> READ VALUE >>> JSON EXCEPTION (loop Array): " + e);
                            }
                        }
                    }
                }
           }
        }
        catch (JSONException e) {
                Log.e(TAG, ">>> READ VALUE >>> JSON EXCEPTION (loop Array): " + e);
        }
	}
	
    /**
     * Arguments are [address, hexData]; the address is only logged, and the decoded values go to
     * the page as JSON through ReadStreamingData.
     */
    public void ParseStreamingData(JSONArray deviceUUID) {
        try {
            String UUID = deviceUUID.getString(0);
            String dataS = deviceUUID.getString(1);

            lanmedexLog(TAG, ">>> PARSE STREAMING DATA >>> " + UUID);
            updateStreamingData(dataS);

        }
        catch (JSONException e) {
            Log.e(TAG, ">>> ParseStreamingData >>> JSON EXCEPTION (loop Array): " + e);
        }
    }

    /**
     * Sends the stored mStreamingData, the last encrypted value from the streaming characteristic
     * or empty if none arrived, together with the given address.
     */
    public void GetStreamingData(JSONArray deviceUUID) {
        try {
            String UUID = deviceUUID.getString(0);

            lanmedexLog(TAG, ">>> PARSE STREAMING DATA >>> " + UUID);
            BleDeviceSendStreamingDataJSCallback(UUID);
        }
        catch (JSONException e) {
            Log.e(TAG, ">>> GetStreamingData >>> JSON EXCEPTION (loop Array): " + e);
        }
    }

    public void DisconnectDevice(JSONArray deviceUUID) {
        try {
            String UUID = deviceUUID.getString(0);

            lanmedexLog(TAG, ">>> DISCONNECT DEVICE >>> " + UUID);

            Iterator<BluetoothDevice> itr = discoveredPeripherals.iterator();

            while(itr.hasNext()) {
                BluetoothDevice mPeripheralDevice = itr.next();

                lanmedexLog(TAG, ">>> DISCONNECT DEVICE >>> LOOKUP DEVICE >>> " + mPeripheralDevice.getAddress() + " ??? " + UUID);
                if (mPeripheralDevice.getAddress().equals(UUID)) {

                    mDevice = mPeripheralDevice;

                    lanmedexLog(TAG, ">>> DISCONNECT DEVICE >>> FOUND DEVICE >>> " + mDevice);

                    // The address match only decides whether to act; the disconnect goes to the
                    // service's single mBluetoothGatt field.
                    mService.mBluetoothGatt.disconnect();
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, ">>> READ VALUE >>> JSON EXCEPTION (loop Array): " + e);
        }
    }
	
    
    /**
     * Arguments are [address, services, characteristics, command, response]; command and response
     * go unchanged to writeValue for every service and characteristic pair, without waiting
     * between writes.
     */
    public void WriteBackToBug(JSONArray deviceUUID) {
        try {
            String UUID = deviceUUID.getString(0);
            JSONArray suuidArray = deviceUUID.getJSONArray(1);
            JSONArray cuuidArray = deviceUUID.getJSONArray(2);
            String writeCmd = deviceUUID.getString(3);
            String response = deviceUUID.getString(4);

            Iterator<BluetoothDevice> itr = discoveredPeripherals.iterator();

            while(itr.hasNext()) {
                BluetoothDevice mPeripheralDevice = itr.next();

                lanmedexLog(TAG, ">>> WRITE VALUE >>> LOOKUP DEVICE >>> " + mPeripheralDevice.getAddress() + " ??? " + UUID);
                if (mPeripheralDevice.getAddress().equals(UUID)) {

                    mDevice = mPeripheralDevice;

                    lanmedexLog(TAG, ">>> WRITE VALUE >>> FOUND DEVICE >>> SETTING UP WRITING >>> " + mDevice);
                    lanmedexLog(TAG, ">>> WRITE VALUE >>> FOUND DEVICE >>> suuidArray.length() >>> " + suuidArray.length() + " >>> cuuidArray.length() >>> " + cuuidArray.length());

                    for (int i=0; i<suuidArray.length(); i++) {
                        lanmedexLog(TAG, ">>> WRITE VALUE >>> JSON ARRAY PARSER >>> i:[" + i + "]");
                        for (int j=0; j<cuuidArray.length(); j++) {
                            lanmedexLog(TAG, ">>> WRITE VALUE >>> JSON ARRAY PARSER >>> j:[" + j + "]");
                            try {
                                lanmedexLog(TAG, ">>> WRITE VALUE >>> JSON ARRAY PARSER >>> [" + i + "] : " + suuidArray.getString(i) + ">>> [" + j + "] : " + cuuidArray.getString(j) +" >>> WriteCMD: "+ writeCmd);
                                mService.writeValue(mDevice, suuidArray.getString(i), cuuidArray.getString(j), writeCmd, response);
                            }
                            catch (JSONException e) {
                                Log.e(TAG, ">>> WRITE VALUE >>> JSON EXCEPTION (loop Array): " + e + " >>> i:[" + i + "] >>> j:[" + j + "]");
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, ">>> WRITE VALUE >>> JSON EXCEPTION (loop Array): " + e);
        }
    }

	public void initMain(){
		lanmedexLog(TAG, ">>> INIT MAIN");
		startScan();
	}
	
	/**
	 * Scans only when checkBLE passes. With no service bound it starts and rebinds it and
	 * schedules itself again after 300 ms, repeating until onServiceConnected sets mService; when
	 * checkBLE fails nothing is scheduled, so scanning next starts from an adapter on broadcast or
	 * a later call.
	 */
	public void startScan(){
        if (checkBLE()) {
            if(mService== null){
                lanmedexLog(TAG, ">>> STARTSCAN >>> START SERVICE >>> RE-START SERVICE");
                startService(new Intent(this, LanmedexService.class));

                Intent bindIntent = new Intent(this, LanmedexService.class);
                bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startScan();
                    }

                }, 300);
            } else {
                lanmedexLog(TAG, ">>> STARTSCAN >>> START SERVICE >>> START SCAN: " + mService);
                mService.scan(mServiceUUID, true);
            }
        }
	}	
	
	/**
	 * Requires a bound service whenever isBleAvailable is true, since mService is used directly.
	 */
	public void stopScan(){
        if (isBleAvailable) {
            mService.scan(null,false);
        }
	}
	
	/**
	 * With no service or a disabled adapter it goes straight to startScan. Otherwise it restarts
	 * only when no bonded device has a connected GATT link: it clears the page's found list, stops
	 * scanning, empties discoveredPeripherals and starts scanning again after btRestartInterval,
	 * 5000 ms, on a new background thread.
	 */
	public void restartScan(){

        if (isBleAvailable) {
            if(mService == null) {
                startScan();
            } else if (!mBluetoothAdapter.isEnabled()) { // start again after Bluetooth was turned off
                startScan();
            } else {
                boolean restart = true;

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                Iterator<BluetoothDevice> iterator = pairedDevices.iterator();

                while(iterator.hasNext()){
                    BluetoothDevice p = iterator.next();

                    // Only bonded devices are checked; a connected device that is not bonded does
                    // not prevent the restart.
                    if(((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getConnectionState(p, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                        restart = false;
                    }
                }

                if (restart) {
                    BleUnsetFoundDevicesJSCallback();

                    stopScan();

                    lanmedexLog(TAG, ">>> STARTSCAN >>> restartScan >>> Restarting Scan!!!");
                    // removeAll on itself empties the list, so device lookups find nothing until
                    // ConnectDevice runs again.
                    discoveredPeripherals.removeAll(discoveredPeripherals);

                    Thread bgT = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(btRestartInterval);
                                startScan();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                lanmedexLog(TAG, "BLUETOOTH ADAPTER >>> EXCEPTION >>> " + e);
                            }
                        }

                    });

                    bgT.start();

                } else {
                    lanmedexLog(TAG, ">>> STARTSCAN >>> restartScan >>> NOT Restarting Scan, Device is still connected!!!");
                }
            }
        }
	}

    /**
     * Pairs a device address with the number of times checkBleAdapterFix has seen it since the
     * last reset.
     */
    private class bleDevice {
        private String device;
        private int count;

        public bleDevice() {
        }

        public void setCount(int c) {
            this.count = c;
        }

        public void setDevice(String deviceAddress) {
            this.device = deviceAddress;
        }

        public String getDevice() {
            return this.device;
        }

        public int getCount() {
            return this.count;
        }
    }
	
    /*
	 * Javascript Callback
	 */	
	private void BleDeviceFoundJSCallback(String address, String name, int rssi) {
        // Each callback below builds a call to a BlePlugin function in the page and hands it to
        // sendJavascript; arguments are wrapped in single quotes, so the page receives strings,
        // rssi included. Only the name passes through escapeJs; addresses, data and UUIDs are
        // inserted as they are.
        lanmedexLog(TAG, ">>> BleDeviceFoundJSCallback >>> CALL JS >>> " + address + " >>> "  + name + " >>> " + rssi);
		sendJavascript("BlePlugin.BleDeviceFound('" + address + "','" + escapeJs(name) + "','" + rssi + "');");
	}
	
	private void BleDeviceConnectedJSCallback(String address) {
		lanmedexLog(TAG, ">>> BleDeviceConnectedJSCallback >>> CALL JS");
		sendJavascript("BlePlugin.BleDeviceConnected('" + address + "');");		
	}
		
	private void BleDeviceDisconnectJSCallback(String address) {
        lanmedexLog(TAG, ">>> BleDeviceDisconnectJSCallback >>> CALL JS");
		sendJavascript("BlePlugin.BleDeviceDisconnect('" + address + "');");
    }	
	
	private void BleServicesDiscoveredJSCallback(String address) {
        lanmedexLog(TAG, ">>> BleServicesDiscoveredJSCallback >>> CALL JS");
		sendJavascript("BlePlugin.BleServiceDiscovered('" + address + "');");
    }
	
	private void BleCharacteristicsDiscoveredJSCallback(String address) {
        lanmedexLog(TAG, ">>> BleCharacteristicsDiscoveredJSCallback >>> CALL JS");
		sendJavascript("BlePlugin.BleCharacteristicsDiscovered('" + address + "');");
    }
	
	private void BleNotifiedValueJSCallback(String address,String dataEnc,String cuuid) {
        // Sends the value with an end code: 0 for none, 1 when the characters after position 32
        // are exactly ffffffff, 3 when they are exactly f0f0f0f0, and 2 for a 7e marker, which
        // overrides 1 or 3 as it is tested later. Example: a 40-character value ending in ffffffff
        // gives 1, while a 48-character one with that ending gives 0, since substring(32) is then
        // 16 characters.
        int endOfData = 0;
        try {
            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> CALL JS >>> CUUID: " + cuuid + " >>> dataString: " + dataEnc);
            if (dataEnc.length()>32 && dataEnc.substring(32).toLowerCase().equals("ffffffff") && endOfData == 0) {
                lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> STEPS END MARKER 0xFF 0xFF 0xFF 0xFF");
                endOfData = 1;
            } else if (dataEnc.length()>32 && dataEnc.substring(32).toLowerCase().equals("f0f0f0f0") && endOfData == 0) {
                lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> STEPS END MARKER 0xF0 0xF0 0xF0 0xF0 with SLEEP");
                endOfData = 3;
            }

            // By operator precedence this matches either 7e7e7e7e7e at or after character 32 in a
            // value longer than 32, or 7e7eff anywhere in any value.
            if (dataEnc.length()>32 && dataEnc.toLowerCase().indexOf("7e7e7e7e7e", 32)>=0 || dataEnc.toLowerCase().indexOf("7e7eff")>=0) { //7e7e7e7e7e7e7eff
                lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> SLEEP END MARKER 0x7E 0x7E 0x7E 0x7E");
                endOfData = 2;
            }

            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> SETUP DEVICE: " + setupDevice + " ??? " + address + " >>>>>>>> p.name >>> " + (mDevice == null ? null : mDevice.getName()));

            String encString = dataEnc;
            // Encryption applies only when the sender is not the setup device, the characteristic
            // is listed, the value is none of the four acknowledgement strings, and mDevice's name
            // differs from the one excluded name. That name check reads mDevice, the last targeted
            // device, which need not be the sender.
            if ((setupDevice == null || !address.equals(setupDevice)) &&
                    Arrays.asList(cUUIDtoEncrypt).contains(cuuid.toLowerCase()) &&
                    !dataEnc.equals(writeBackAck) &&
                    !dataEnc.equals(unFlagAck) &&
                    !dataEnc.equals(writeBackSleepAck) &&
                    !dataEnc.equals(unFlagSleepAck) &&
                    (mDevice == null || !"orb-f-00000".equals(mDevice.getName()))) {

                    // fD is the current time to the minute followed by a numeric zone offset such
                    // as +0100, 17 characters in all; it is both hashed and carried in clear
                    // inside the encrypted payload.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmZ");
                    Date dataDate = new Date();
                    String fD = formatter.format(dataDate);

                    encString = fD;
                    encString += dataEnc;

                    lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> Uncrypted >>> [" + address + "]" + encString);
                    try {
                        byte[] bytesOfMessage = encString.getBytes("UTF-8");
                        try {
                            MessageDigest md = MessageDigest.getInstance("MD5");
                            byte[] thedigest = md.digest(bytesOfMessage);
                            encString = convertByteArrayToString(thedigest);

                            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> MD5 >>> " + encString);
                            // The plaintext to encrypt is the 32 hex digest characters, then fD,
                            // then the original value; the digest covers fD plus the value.
                            encString = encString + fD + dataEnc;

                            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> MD5+UnEnc >>> " + encString);

                            // encryption key padded with zeros to 32 bytes
                            byte[] rawKey = new byte[32];

                            // A key longer than 32 UTF-8 bytes would make arraycopy throw
                            // IndexOutOfBoundsException; the outer catch then logs it and nothing
                            // is sent to the page.
                            byte[] LanmedexKeyUTF = LanmedexKey.getBytes("UTF-8");
                            System.arraycopy( LanmedexKeyUTF, 0, rawKey, 0, LanmedexKeyUTF.length );

                            byte[] encArray = encString.getBytes("UTF-8");
                            byte[] encStringByte = aesEncrypt(encArray, rawKey);

                            // If aesEncrypt returned null, reading its length throws here and the
                            // outer catch drops the packet without a page call.
                            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> aesEncrypt >>> [" + encStringByte.length + "] " + encStringByte.toString());

                            // hex form, without base64
                            encString = convertByteArrayToString(encStringByte);
                            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> aesEncrypt w/o base64 >>> " + encString);

                            // Base64 encoded form is what gets sent
                            char[] encStringChar = Base64Coder.encode(encStringByte);
                            encString = new String(encStringChar);
                            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> encString >>> " + encString);
                        } catch(NoSuchAlgorithmException e) {
                            lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> NoSuchAlgorithmException >>> " + e);
                        }
                    }catch(UnsupportedEncodingException e) {
                        lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> UnsupportedEncodingException >>> " + e);
                    }

                    // preparing for streaming
                    if (cuuid.toLowerCase().equals("00002a35-0000-1000-8000-00805f9b34fb")) {
                        lanmedexLog(TAG, ">>> BleNotifiedValueJSCallback >>> SEND STREAMING >>> " + cuuid.toLowerCase() + " ??? " + "00002a35-0000-1000-8000-00805f9b34fb");
                        // For the streaming characteristic the encrypted form is held for
                        // GetStreamingData, and the page instead gets the raw hex value, which
                        // ParseStreamingData can decode.
                        mStreamingData = encString;
                        encString = dataEnc;
                    }
            }

            lanmedexLog(TAG, ">>> BleNotifiedValue >>> CALL JS >>> DATA: " + encString +  " >>> packetEnd: " + endOfData);
            // Unencrypted values reach the page unchanged as hex, encrypted ones as Base64.
            sendJavascript("BlePlugin.BleNotifiedValue('" + address + "','"+ encString + "','" + cuuid + "','" + endOfData + "');");
        } catch (Exception e) {
            // Any exception, including one from the encryption steps, is logged and the packet is
            // not passed to the page.
            lanmedexLog(TAG, ">>> BleNotifiedValue >>> Exception " + e);
        }

	}	
	
	private void BleSendStreamingDataJSCallback(String dataString) {
		lanmedexLog(TAG, ">>> BleSendStreamingDataJSCallback >>> CALL JS");
		sendJavascript("BlePlugin.ReadStreamingData('" + dataString + "');");
    }	

	private void BleDeviceSendStreamingDataJSCallback(String address) {
		lanmedexLog(TAG, ">>> BleDeviceSendStreamingDataJSCallback >>> CALL JS");
		// mStreamingData is inserted unescaped; Base64 text contains no quotes or backslashes.
		sendJavascript("BlePlugin.SendStreamingData('" + address + "','" + mStreamingData +"');");
    }	
	
	private void BleUnsetFoundDevicesJSCallback() {
		lanmedexLog(TAG, ">>> BleUnsetFoundDevicesJSCallback >>> CALL JS");
		// Sent by restartScan just before discoveredPeripherals is emptied.
		sendJavascript("BlePlugin.prototype.unSetFoundDevices();");
    }

    private void OauthCallbackJSCallback(String callbackKey, String callbackSecret) {
        lanmedexLog(TAG, ">>> OauthCallbackJSCallback >>> CALL JS");
        // Inserts the two constants verbatim into the script.
        sendJavascript("BlePlugin.OauthCallback('" + callbackKey + "','" + callbackSecret + "');");
    }

    private void GetBleFixJSCallback() {
        lanmedexLog(TAG, ">>> GetBleFixJSCallback >>> CALL JS");
        // Sent from bleAdapterReset after a disconnect, after too many sightings of one address,
        // or when no service is bound.
        sendJavascript("BlePlugin.getBleFix();");
    }

    private void WarnBluetoothMissingJSCallback() {
        lanmedexLog(TAG, ">>> WarnBluetoothMissingJSCallback >>> CALL JS");
        // Sent from onCreate when checkBLEAdapter fails.
        sendJavascript("BlePlugin.noBluetooth();");
    }
}
