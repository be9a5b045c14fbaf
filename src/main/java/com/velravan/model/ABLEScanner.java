/*
 * Runs a background thread that repeats a timed BLE scan, keeps the advertisements whose record
 * carries the expected identifier, and compares them with the device cache. Platform scan
 * callbacks fill a map of cached devices heard in range this cycle, guarded by a lock. After each
 * scan ProcessScanResults walks the cache, updates each device's presence history, posts in-range,
 * out-of-range and check messages to the handler passed to the constructor, and clears the map.
 * Callbacks also post new-device and DFU messages directly. StartScanning must run first to pick
 * the adapter, set the signal threshold and start the thread; StopScanning ends it.
 */
package com.velravan.model;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velravan.Application;
import com.velravan.services.ScannerService;

import java.util.HashMap;
import java.util.List;

public class ABLEScanner implements Runnable {
    public static final String TAG = "SWM_" + ABLEScanner.class.getSimpleName();
    /**
     * Compared, ignoring case, with the 32 hex characters that checkUUID builds from record bytes
     * 32 to 47.
     */
    private static final String VELRAVAN_ID = "23D1BCEA5F782315DEEF121223150000";

    /**
     * Static, so isBLEAvailable, getAdapter and getDevice see the adapter picked by the latest
     * StartScanning call; it stays null until then.
     */
    private static BluetoothAdapter mAdapter = null;

    /**
     * Holds a ScanCallback or a LeScanCallback, according to the API level test in StartBLEScan;
     * StopBLEScan casts it back by the same test.
     */
    private Object mCallbackHolder;

    /**
     * Volatile so the null written by StopScanning is seen by the identity test in run on the
     * scanner thread.
     */
    private volatile Thread mScannerThread = null;
    private boolean mKeepScanningAndReconnecting = false;
    private boolean mPauseReconnection = false;

    /**
     * Address of the DFU device last reported during the current cycle; reset after each cycle, so
     * a DFU device is reported at most once per cycle.
     */
    private String dfuAddress = "";

    private static int errorCounter = 0;

    /**
     * Filled from scan callbacks and read then cleared by ProcessScanResults, so every access
     * holds mpKnownDevicesAccessLock.
     */
    private HashMap<String, BLEHolder> mpKnownDevices = new HashMap<>(10);
    private final Object mpKnownDevicesAccessLock = new Object();
    private Handler mMessageHandler;

    private static boolean stayAsInForeground = false;

    public ABLEScanner(Handler pMessageHandler) {
        mMessageHandler = pMessageHandler;
    }

    public boolean ismPauseReconnection() {
        return mPauseReconnection;
    }

    public void setmPauseReconnection(boolean mPauseReconnection) {
        this.mPauseReconnection = mPauseReconnection;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one. The flag is cleared 300000 ms (five minutes) later, and each call posts its own
     * reset.
     */
    public static void setStayAsInForeground(boolean stay) {
        stayAsInForeground = stay;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stayAsInForeground = false;
            }
        }, 300000);
    }

    public static boolean isBLEAvailable() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public static BluetoothAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Returns without starting when a thread already exists, no adapter is found, Bluetooth is
     * off, or on Lollipop and later no LE scanner is available.
     */
    public void StartScanning() {
        if (mScannerThread != null) {
            Log.d(TAG, "Scanning already in progress");
            return;
        }
        mAdapter = GetBluetoothAdapter();
        if (mAdapter == null) {
            Log.e(TAG, "No bluetooth permission or no hardware bluetooth support");
            return;
        }
        if (!mAdapter.isEnabled()) {
            // если блютуз выключен то никакого сканирования быть не может
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner mBLEScanner = mAdapter.getBluetoothLeScanner();
            if (mBLEScanner == null) {
                Log.e(TAG, "No bluetooth permission or no hardware bluetooth support");
                return;
            }
        }
        // -84 dBm is the weakest signal isDeviceInRange accepts: an RSSI of -80 counts as in
        // range, -90 does not.
        setMinSignalStrength(-84);

        mKeepScanningAndReconnecting = true;

        mScannerThread = new Thread(this);
        mScannerThread.start();
    }

    private BluetoothAdapter GetBluetoothAdapter() {
        BluetoothAdapter adapter;

        // From Jelly Bean MR2 the adapter comes from the BluetoothManager system service; earlier
        // versions use the default adapter. Either path may yield null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final BluetoothManager lManager = (BluetoothManager) Application.getSharedContext().getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = lManager.getAdapter();
        } else {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        return adapter;
    }

    /**
     * Clearing the flag ends the loop at its next check, and the interrupt cuts short the current
     * sleep. Setting the thread to null lets StartScanning start a new one; the old thread's loop
     * ends at its next check even if scanning has been started again meanwhile.
     */
    public void StopScanning() {
        if (!mKeepScanningAndReconnecting)
            return;

        mKeepScanningAndReconnecting = false;

        try {
            mScannerThread.interrupt();
        } catch (SecurityException se) {
            Log.e(TAG, "StopScanning()", se);
        } finally {
            mScannerThread = null;
        }
    }

    public void run() {
        // The thread-identity test ends a thread left over from an earlier StopScanning even when
        // a later StartScanning has set the flag true again.
        for (; mKeepScanningAndReconnecting && mScannerThread == Thread.currentThread(); ) {

            // While reconnection is paused no scan runs and the thread polls once a second; an
            // interrupt here is printed and the loop test then decides whether to go on.
            if (mPauseReconnection){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                StartBLEScan();

                // An interrupt from StopScanning lands here; the catch swallows it and the finally
                // block still stops the scan and processes what was heard.
                Thread.sleep(ScannerService.SCAN_TIME);

            } catch (Exception ex) {
                // scan interrupted or failed; results are still processed below
            } finally {
                try {
                    StopBLEScan();
                    ProcessScanResults();
                    // Pause after a cycle: 2000 ms while kept as if in foreground, IDLE_TIME when
                    // any cached device has an untriggered WH or the app is in the foreground,
                    // otherwise 30000 ms.
                    if (stayAsInForeground) {
                        // short pause while the app is kept as if in foreground
                        Thread.sleep(2000);
                    } else if (BLEDeviceCache.isAnyWithUntriggeredWH() || !Application.inBackground()) {
                        Thread.sleep(ScannerService.IDLE_TIME);
                    } else {
                        Thread.sleep(30000);
                    }
                } catch (Exception e) {
                    // ignored, the loop continues
                }
            }
        }
    }

    private static long noise = 1237967L;

    /**
     * A xorshift step on the shared static seed; because Java's remainder keeps the dividend's
     * sign, the result lies between -499 and 499.
     */
    private long getNoise() {
        noise ^= noise << 21;
        noise ^= noise >>> 35;
        noise ^= noise << 4;
        long retval = noise % 500L;
        Log.i(TAG, "Noise = " + retval);
        return retval;
    }

    /**
     * Each cached device gets one presence sample per cycle: false if it is missing from the map
     * of devices heard in range, true if present. In and out lists are built from transitions seen
     * through vHolder.
     */
    private void ProcessScanResults() { // this should be off UI thread
        BLEList lDevicesOut = new BLEList();  // devices out of zone
        BLEList lDevicesIn = new BLEList();  // devices in zone

        for (BLEDevice lDevice : BLEDeviceCache.devices()) {
            BLEHolder lHolder = null;

            synchronized (mpKnownDevicesAccessLock) {
                lHolder = mpKnownDevices.get(lDevice.address);
            }

            // A device heard only below the signal threshold was not put in the map, so it counts
            // as absent here.
            if (lHolder == null) {
                // This device is not here now
                lDevice.vHolder.add(false);
                // Checked after adding false, so the device is reported out on every cycle in
                // which its history no longer counts it in range.
                if (!lDevice.vHolder.isInRange()) {
                    lDevicesOut.add(lDevice);
                }
            } else {
                // This device is here now
                // Check if connection is stuck

                if (lDevice.isConnected() && System.currentTimeMillis() > lDevice.getLastActionTime() + 90000) {

                    if (!isInConnectedList(lDevice)) {
                        lDevice.clearRequests();
                        lDevice.setConnected(false);
                        Log.e(TAG, "Seems error in device connection state. Reseting state");
                    } else {
                        Log.e(TAG, "Seems BLE stack did not release connection!!!");
                    }
                }

                // Tested before adding true, so the check reflects earlier cycles only; a device
                // found out of range here has just arrived and gets five welcome retries.
                if (!lDevice.vHolder.isInRange()) {
                    // device has just come into range
                    lDevice.setWelcomeRetries(5);
                    lDevicesIn.add(lDevice);
                }
                lDevice.vHolder.add(true);
                lDevice.mapFromRealDevice(lHolder);

                // Every present device gets a check message on each cycle, not only on arrival.
                Message lMessage = mMessageHandler.obtainMessage(ScannerService.MESSAGE_CHECK_DEV, lDevice);
                lMessage.sendToTarget();
            }
        }

        // Lists are posted only when non-empty, so a quiet cycle sends neither report.
        if (lDevicesOut.size() > 0) {
            Message lOutMessage = mMessageHandler.obtainMessage(ScannerService.MESSAGE_REPORT_OUT, lDevicesOut);
            lOutMessage.sendToTarget();
        }
        if (lDevicesIn.size() > 0) {
            Message lInMessage = mMessageHandler.obtainMessage(ScannerService.MESSAGE_REPORT_IN, lDevicesIn);
            lInMessage.sendToTarget();
        }

        // Cleared under the lock so the next scan starts with no devices heard and may report a
        // DFU device again.
        synchronized (mpKnownDevicesAccessLock) {
            mpKnownDevices.clear();
            dfuAddress = "";
        }
    }

    /**
     * Looser variant of the 90000 ms check: after 60000 ms without action, a connected device
     * missing from the platform list is marked disconnected, with its requests kept.
     */
    private void checkForStuckConnection() {
        Utils.getConnectedDevices();

        for (BLEDevice device : BLEDeviceCache.devices()) {
            if (System.currentTimeMillis() > device.getLastActionTime() + 60000 && device.isConnected() && !isInConnectedList(device)) {
                device.setConnected(false);
            }
        }
    }

    /**
     * Queries the platform list on each call and matches addresses ignoring case.
     */
    private boolean isInConnectedList(BLEDevice device) {
        List<BluetoothDevice> nDevices = Utils.getConnectedDevices();
        boolean found = false;
        for (BluetoothDevice d : nDevices) {
            if (d.getAddress().equalsIgnoreCase(device.address)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void StopBLEScan() {
        // A null holder means no scan was started yet, so there is nothing to stop.
        if (mCallbackHolder == null) {
            Log.e(TAG, "Trying to stop scan without callback");
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner mBLEScanner = mAdapter.getBluetoothLeScanner();
                if (mBLEScanner != null) {
                    mBLEScanner.stopScan((ScanCallback) mCallbackHolder);
                }
            } else {
                mAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mCallbackHolder);
            }
            Log.d(TAG, "BLE scanning stopped");
        } catch (Exception ex) {
            Log.e(TAG, "Exception in stopping ble scanning - " + ex.getLocalizedMessage() + "\n");
            ex.printStackTrace();
        }
    }

    private void StartBLEScan() {
        // SCAN_STARTED is posted before scanning begins; a failed send is logged and the scan
        // still starts.
        Message lMessage = mMessageHandler.obtainMessage(ScannerService.MESSAGE_SCAN_STARTED);
        try {
            lMessage.sendToTarget();
        } catch (Exception ex) {
            Log.e(TAG, "StartBLEScan: Failed to send message -" + ex.getLocalizedMessage());
            ex.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ScanSettings.Builder lScanSettingsBuilder = new ScanSettings.Builder();
            // Background scans use the balanced mode; foreground scans use low latency for faster
            // discovery.
            if (Application.inBackground()) {
                lScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            } else lScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

            // Aggressive match mode needs Android M, so older Lollipop versions keep the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lScanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            }

            ScanCallback lCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            Log.d(TAG, "Scanner: ALL_MATCHES");
                            OnDeviceFound(result);   // Process single result
                            break;
                        case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                            Log.d(TAG, "Scanner: FIRST_MATCH:");
                            OnDeviceFound(result);   // Process single result
                            break;
                        // A lost match triggers nothing; absence is detected only by
                        // ProcessScanResults.
                        case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                            Log.d(TAG, "Scanner: MATCH_LOST :");

                            break;
                        default:
                            Log.e(TAG, "Scanner: Unknown callback type!");
                            break;
                    }
                    super.onScanResult(callbackType, result);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    for (final ScanResult lResult : results) {
                        OnDeviceFound(lResult);   // Process single result
                    }

                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    switch (errorCode) {
                        case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                            Log.e(TAG, "Scan failed - Scan is already in progress");
                            break;
                        case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.e(TAG, "Scan failed - Application registration failed");
                            break;
                        case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.e(TAG, "Scan failed - Unsupported feature");
                            break;
                        case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                            Log.e(TAG, "Scan failed - Internal error");
                            break;
                        default:
                            Log.e(TAG, "Scan failed - Unknown error");
                            break;
                    }

                    super.onScanFailed(errorCode);
                }
            };
            // Stored before startScan so StopBLEScan can stop this scan. With a null filter list
            // every advertisement reaches the callback and checkUUID does the filtering.
            mCallbackHolder = lCallback;
            mAdapter.getBluetoothLeScanner().startScan(null, lScanSettingsBuilder.build(), lCallback);
        } else {
            BluetoothAdapter.LeScanCallback lCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device,
                                     final int rssi, final byte[] scanRecord) {
                    OnDeviceFound(device, rssi, scanRecord);
                }
            };
            mCallbackHolder = lCallback;
            mAdapter.startLeScan(lCallback);
        }
    }

    private boolean checkUUID(byte[] data) {
        boolean matches = false;
        // Requiring 58 bytes also keeps index 56, read in OnDeviceFound, inside the array.
        if (data != null && data.length >= 58) {
            StringBuilder stringBuilder = new StringBuilder(16);
            for (int i = 32; i < 48; i++) {
                stringBuilder.append(String.format("%02X", data[i]));
            }
            matches = stringBuilder.toString().equalsIgnoreCase(VELRAVAN_ID);
        }
        return matches;
    }

    /**
     * A record with the identifier from an uncached address posts MESSAGE_REPORT_NEW. A cached one
     * heard in range is recorded in the map, its on state updated and a check message posted.
     * Other records are checked only for a DFU target.
     */
    private void OnDeviceFound(final BluetoothDevice pDevice, final int pRSSI, final byte[] pScanRecord) {
        if (pScanRecord != null && pDevice != null) {
            if (checkUUID(pScanRecord)) {
                BLEDevice lDevice = BLEDeviceCache.containsDeviceByAddress(pDevice.getAddress());
                if (lDevice == null) {
                    Message lMessage = mMessageHandler.obtainMessage(ScannerService.MESSAGE_REPORT_NEW,
                            new BLEHolder(pDevice.getAddress(), pRSSI, pScanRecord, pDevice));
                    try {
                        lMessage.sendToTarget();
                    } catch (Exception ex) {
                        Log.e(TAG, "OnDeviceFound: Failed to send message -" + ex.getLocalizedMessage());
                        ex.printStackTrace();
                    }
                } else {

                    // Devices below the threshold are logged but not recorded, so they count as
                    // absent in this cycle.
                    if (isDeviceInRange(pRSSI)) {
                        synchronized (mpKnownDevicesAccessLock) {
                            mpKnownDevices.put(pDevice.getAddress(), new BLEHolder(pDevice.getAddress(), pRSSI, pScanRecord, pDevice));
                            BLEDevice seenDevice = BLEDeviceCache.getByAddress(pDevice.getAddress());
                            if (seenDevice != null) {

                                // lowest bit of the state byte tells whether the switch is on
                                seenDevice.enabled = (pScanRecord[56] & 1) == 1;

                                Message lMessage = mMessageHandler.obtainMessage(ScannerService.MESSAGE_CHECK_DEV, seenDevice);

                                lMessage.sendToTarget();
                            }
                        }
                    }
                    Log.d(TAG, "FOUND VELRAVAN DEVICE => " + pDevice.getAddress() + " (" + pRSSI + ") N:" + lDevice.name);
                }
            } else if ("DfuTarg".equalsIgnoreCase(pDevice.getName()) && !pDevice.getAddress().equalsIgnoreCase(dfuAddress)) {
                dfuAddress = pDevice.getAddress();
                mMessageHandler.obtainMessage(ScannerService.MESSAGE_DFU_DEV, pDevice).sendToTarget();
                Log.i(TAG, "!!! DFU FOuND !!! : " + pDevice.getAddress());
            }
        }
    }

    private boolean isDeviceInRange(int pRSSI) {
        // Also rejects 0 and positive values. Before StartScanning sets a threshold,
        // minSignalStrength is 0, so no RSSI passes.
        return pRSSI >= getMinSignalStrength() && pRSSI < 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void OnDeviceFound(final ScanResult pScanResult) {
        final ScanRecord lScanRecord = pScanResult.getScanRecord();

        if (lScanRecord == null) {
            OnDeviceFound(pScanResult.getDevice(), pScanResult.getRssi(), null);
        } else {
            OnDeviceFound(pScanResult.getDevice(), pScanResult.getRssi(), lScanRecord.getBytes());
        }
    }

    public int getMinSignalStrength() {
        return minSignalStrength;
    }

    public void setMinSignalStrength(int minSignalStrength) {
        this.minSignalStrength = minSignalStrength;
    }

    /**
     * Defaults to 0 until StartScanning sets -84.
     */
    private int minSignalStrength;

    public static BluetoothDevice getDevice(String address) {
        // Returns null while no adapter has been picked or when checkBluetoothAddress rejects the
        // address format.
        if (mAdapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            return mAdapter.getRemoteDevice(address);
        }
        return null;
    }

}
