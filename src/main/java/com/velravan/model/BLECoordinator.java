/*
 * Runs BLE GATT sessions against a BLEDevice: the device operations pause the scanner and hand a
 * worker Runnable to device.addRequest, and results come back only through the listener. The
 * worker marks the device connected, posts connectGatt to the main looper and polls
 * device.isConnected() every 100 ms, so that flag is the state the worker and the callbacks share.
 * In each callback, a connection starts discovery after 600 ms, discovery subscribes through
 * SubscribeForNotifications (readInfo reads INFO_UUID instead), and the descriptor acknowledgement
 * writes a command built by Utils, most with a key from BLEDeviceCache. A reply or a write
 * acknowledgement disconnects, and the disconnected state closes the gatt, clears the flag and
 * posts the result.
 */
package com.velravan.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velravan.Application;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Holds only static methods. Each operation creates its own anonymous BluetoothGattCallback, so
 * fields such as mSuccess or key live for one connection and are never shared between operations.
 */
public class BLECoordinator {

    /**
     * Log tag. readInfo, resetDevice, setSwitchValue and setInverted each append their own suffix
     * to it.
     */
    private static final String TAG = "SWM_" + BLECoordinator.class.getSimpleName();

    /**
     * Primary service. Every operation except startDFU uses it: some find it by scanning
     * gatt.getServices() with compareTo, others through gatt.getService.
     */
    public static final UUID PRI_SERVICE_UUID = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    /**
     * This service and DFU_UUID are used only by startDFU, which subscribes to DFU_UUID and then
     * writes Utils.START_DFU to it.
     */
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    /**
     * setSwitchValue, setOffOn and setInverted all write their commands to this characteristic and
     * receive replies from it as notifications.
     */
    public static final UUID STATE_UUID = UUID.fromString("00001526-1212-efde-1523-785feabcd123");
    /**
     * readInfo reads this characteristic once, right after discovery. It is the only
     * characteristic read without subscribing first.
     */
    public static final UUID INFO_UUID = UUID.fromString("00001528-1212-efde-1523-785feabcd123");
    /**
     * authDevice writes its key request here and resetDevice its reset command; both subscribe to
     * it before writing.
     */
    public static final UUID AUTH_UUID = UUID.fromString("00001529-1212-efde-1523-785feabcd123");
    /**
     * Shared by getTimers, setTimer, deleteTimer and setTime. setTimer writes three commands to it
     * in a single session.
     */
    public static final UUID TIMER_UUID = UUID.fromString("00001527-1212-efde-1523-785feabcd123");
    public static final UUID DFU_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");

    /**
     * authDevice accepts a reply only when byte 1 equals this value. Among the other handlers,
     * only getTimers checks byte 1, against TIMER_GET_OP.
     */
    public static final byte GEN_KEY_OP = 0x01;

    public static final byte UNKNOWN_CODE = 0x00;
    /**
     * Every reply handler requires this value at byte 2 before it counts a reply as a success.
     */
    public static final byte SUCCESS_CODE = 0x00;
    /**
     * AuthSuccess treats a reply whose byte 2 equals this value as an authentication failure.
     */
    public static final byte AUTH_FAIL_CODE = 0x04;

    /**
     * Every notification that a handler treats as a successful reply must carry this value at byte
     * 0.
     */
    public static final byte RESPONSE_CODE = 0x20;
    public static final byte TIME_SET_OP = 0x01;
    public static final byte TIMER_CLR_OP = 0x04;
    /**
     * getTimers accepts a reply only when byte 1 equals this value.
     */
    public static final byte TIMER_GET_OP = 0x05;
    public static final byte RESET_DEV_OP = 0x02;
    public static final byte STATE_SET_OP = 0x01;
    public static final byte INV_SET_OP = 0x03;
    public static final byte TIMER_SET_OP = 0x03;
    public static final byte DFU_INIT_OP = 0x01;

    /**
     * Connects, subscribes to DFU_UUID and writes Utils.START_DFU. The acknowledgement of that
     * write alone decides the result, and the session ends there without waiting for any reply.
     * onFinish(true) follows only if the write was acknowledged with GATT_SUCCESS before the link
     * went down. The checks on the device happen only inside the worker, so even an unusable
     * device is answered asynchronously on the main looper.
     */
    public static void startDFU(final BLEDevice device, final IValueListener listener) {

        // Asks the scanner service to pause for 1000 ms before connecting. A failure there is only
        // logged, and the operation still goes ahead.
        pauseScanner();

        // Runs when the device takes up the request. It blocks in a sleep loop until the connected
        // flag drops, so it must not run on the main looper: the connectGatt call and the listener
        // calls it posts there could not run while it blocks.
        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                // Checked when the worker runs, because the state may change while the request
                // waits. A device that cannot operate, or that is already flagged connected, gets
                // onFinish(false) without any connection attempt.
                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    return;
                }

                Log.i(TAG, "startDFU Started: " + device.name);

                // Set before connecting because the wait loop below polls this flag. If it were
                // still false, the loop would exit at once and the worker would return while the
                // connection was still starting.
                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    public byte[] key;
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Becomes true only when the start-command write is acknowledged with success.
                    // Every disconnect path reports whatever value it holds at that moment.
                    private boolean mSuccess = false;

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                        super.onConnectionStateChange(gatt, status, newState);

                        Log.i("DFU", "onConnectionStateChange");

                        // A non-success status together with a disconnecting or disconnected state
                        // ends the session. With any other state, nothing happens in this branch.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.i("DFU", "onConnectionStateChange status != BluetoothGatt.GATT_SUCCESS");

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                gatt.close();

                                try {
                                    // The flag is cleared only after this 500 ms pause, so the
                                    // polling worker stays blocked until the gatt has been closed
                                    // for that long.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                device.setConnected(false);

                                // Reports mSuccess rather than false, so a link that drops with an
                                // error after the start command was acknowledged still yields
                                // onFinish(true).
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);
                                    }
                                });
                                Log.i("DFU", "disconnected");
                            }
                        } else {

                            Log.i("DFU", "onConnectionStateChange status == BluetoothGatt.GATT_SUCCESS");

                            if (newState == BluetoothGatt.STATE_CONNECTED) {

                                // Discovery starts 600 ms after the connection and runs on the
                                // main looper, not inside this callback.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean discoverState = gatt.discoverServices();
                                        Log.i("DFU", "discoverState = " + discoverState);
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                // On a clean disconnect, this operation closes the gatt and clears
                                // the flag at once, whereas most other operations clear the flag
                                // 500 ms later.
                                gatt.close();
                                device.setConnected(false);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        Log.i("DFU", "onServiceDiscovered");
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i("DFU", "onServiceDiscovered status == BluetoothGatt.GATT_SUCCESS");
                            try {
                                // Enables notifications on DFU_UUID. The descriptor write this
                                // starts leads to onDescriptorWrite, and any exception thrown here
                                // ends the session with a failed result.
                                SubscribeForNotifications(gatt, DFU_SERVICE_UUID, DFU_UUID, true);
                            } catch (Exception ex) {
                                Log.i("DFU", "SubscribeForNotifications", ex);

                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {
                            Log.i("DFU", "onServiceDiscovered status != BluetoothGatt.GATT_SUCCESS");
                            mSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
                        Log.i("DFU", "onDescriptorWrite");
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            mSuccess = false;
                            Log.i("DFU", "onDescriptorWrite status != BluetoothGatt.GATT_SUCCESS");
                            gatt.disconnect();
                        } else {
                            Log.i("DFU", "onDescriptorWrite status == BluetoothGatt.GATT_SUCCESS");

                            // Once notifications are enabled, the start command is written next,
                            // and onCharacteristicWrite reports how that write went.
                            final BluetoothGattService lService = gatt.getService(DFU_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(DFU_UUID);
                            lCharacteristic.setValue(Utils.START_DFU);

                            // A write that cannot be started is not retried here, unlike the retry
                            // loops in the other operations. The session ends with mSuccess false.
                            if (!gatt.writeCharacteristic(lCharacteristic)) {
                                mSuccess = false;
                                gatt.disconnect();
                                Log.i("DFU", "!gatt.writeCharacteristic(lCharacteristic)");
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // Any acknowledgement, success or not, ends the session. This callback
                        // does not override onCharacteristicChanged, so a notification from
                        // DFU_UUID is never read.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            mSuccess = true;
                            Log.i("DFU", "onCharacteristicWrite status == BluetoothGatt.GATT_SUCCESS");
                        } else {
                            Log.i("DFU", "onCharacteristicWrite status != BluetoothGatt.GATT_SUCCESS");
                            mSuccess = false;
                        }

                        gatt.disconnect();
                    }
                };


                // An array, so that the runnable posted to the main looper can store the gatt for
                // the worker to read later; only index 0 is used.
                final BluetoothGatt[] mGatt = new BluetoothGatt[]{null, null};

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // connectGatt runs on the main looper with autoConnect false, so it tries
                        // a direct connection, and every state change goes to the callback above.
                        mGatt[0] = device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // Waits in 100 ms steps for the flag to drop. After 15000 ms the worker clears the
                // flag and disconnects, but it posts no listener call itself, so any result then
                // comes from the callback's disconnect handling.
                long startTime = System.currentTimeMillis();
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (System.currentTimeMillis() > startTime + 15000) {
                        device.setConnected(false);
                        // mGatt[0] is still null if the main looper has not yet run connectGatt;
                        // in that case nothing is disconnected.
                        if (mGatt[0] != null) {
                            mGatt[0].disconnect();
                        }
                        break;
                    }
                }

                Log.i(TAG, "startDFU Stopped: " + device.name);
            }
        };

        // The method returns as soon as the worker is handed over, and the listener receives the
        // result later.
        device.addRequest(worker);
    }

    /**
     * Asks the device for a key. It subscribes to AUTH_UUID, writes Utils.requestGenKey(), calls
     * onWriteComplete once the write is acknowledged, and calls onComplete with four bytes from a
     * valid reply. A reply is valid when byte 0 is RESPONSE_CODE, byte 1 is GEN_KEY_OP and byte 2
     * is SUCCESS_CODE. Every other outcome leads to onFail. The shared disconnected flag and
     * isCommandWritten together decide whether a later clean disconnect adds another onFail.
     */
    public static void authDevice(final BLEDevice device, final IAuthListener listener) {

        // A null device returns without calling the listener at all.
        if (device == null)
            return;
        // These early failures call onFail directly on the caller's thread, not through the main
        // looper, and no worker is queued.
        if (device.mDevice == null) {
            Log.e(TAG, "State: mDevice is null!!!");
            listener.onFail();
            return;
        }
        if (device.isConnected()) {
            Log.e(TAG, "State: mDevice is connected!!!");

            listener.onFail();
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {


                if (!device.inRange() && device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail();
                        }
                    });
                    return;
                }

                Log.i(TAG, "State: Starting auth process");

                // Marked connected before connectGatt is posted, so that the wait loop below has a
                // flag to wait on.
                device.setConnected(true);

                // Set once any path has started tearing the link down. The timeout below and the
                // clean disconnect read it so they do not report onFail a second time.
                final boolean disconnected[] = new boolean[]{false};

                // Callback for one key-request session. Every failure path disconnects, sets
                // disconnected[0] and posts onFail. The clean-disconnect branch closes the gatt
                // and clears the device flag 600 ms later.
                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Becomes true once the key request write is acknowledged. After that, a clean
                    // disconnect reports onFail only if no reply, failure or timeout has already
                    // started the disconnect.
                    boolean isCommandWritten = false;

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        Log.i(TAG, "State: onConnectionStateChange");
                        // A non-success status while disconnecting or disconnected closes the gatt
                        // at once and posts onFail, even after a valid reply has already posted
                        // onComplete.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                device.setConnected(false);
                                disconnected[0] = true;
                                gatt.close();
                                Log.i(TAG, "State: STATE_DISCONNECTING || STATE_DISCONNECTED, status != BluetoothGatt.GATT_SUCCESS ");

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                            }

                        } else {

                            // Sets the device flag again, then starts discovery 600 ms later on
                            // the main looper.
                            if (newState == BluetoothGatt.STATE_CONNECTED) {


                                device.setConnected(true);

                                Log.i(TAG, "State: STATE_CONNECTED ");

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                                // Three worked cases. If the key reply was handled,
                                // isCommandWritten and disconnected[0] are both true, so no onFail
                                // is posted. If the write was never acknowledged, onFail is posted
                                // here whatever disconnected[0] holds. If the write was
                                // acknowledged but the link dropped before any reply or failure
                                // path set disconnected[0], onFail is posted.
                                if (!isCommandWritten || !disconnected[0]) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFail();
                                        }
                                    });
                                }

                                disconnected[0] = true;

                                // Closing the gatt and clearing the flag are deferred 600 ms on
                                // the main looper, so the worker keeps waiting until then.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "AuthDevice closing gatt");
                                        gatt.close();
                                        device.setConnected(false);
                                    }
                                }, 600);

                                Log.i(TAG, "State: STATE_DISCONNECTED, status == BluetoothGatt.GATT_SUCCESS");
                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        Log.i(TAG, "State: onServiceDiscovered");
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            Log.i(TAG, "State: onServiceDiscovered, status == BluetoothGatt.GATT_SUCCESS");
                            BluetoothGattService lFoundService = null;
                            // Finds the primary service by scanning the discovered list. A missing
                            // service disconnects, marks disconnected[0] and posts onFail.
                            for (BluetoothGattService lService : gatt.getServices()) {
                                if (lService.getUuid().compareTo(PRI_SERVICE_UUID) == 0) {
                                    lFoundService = lService;
                                    break;
                                }
                            }
                            if (lFoundService == null) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to find auth service");
                                gatt.disconnect();

                                disconnected[0] = true;

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                                return;
                            }
                            BluetoothGattCharacteristic lFoundCharacteristic = null;
                            // The same search, this time for AUTH_UUID inside the service that was
                            // found.
                            for (BluetoothGattCharacteristic lChar : lFoundService.getCharacteristics()) {
                                if (lChar.getUuid().compareTo(AUTH_UUID) == 0) {
                                    lFoundCharacteristic = lChar;
                                    break;
                                }
                            }
                            if (lFoundCharacteristic == null) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to find auth characteristic");
                                gatt.disconnect();

                                disconnected[0] = true;

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                                return;
                            }
                            try {
                                // Every IOException from SubscribeForNotifications comes after it
                                // has already requested a disconnect. This branch then marks
                                // disconnected[0] and posts onFail.
                                SubscribeForNotifications(gatt, lFoundService.getUuid(), lFoundCharacteristic.getUuid(), true);
                            } catch (IOException e) {
                                gatt.disconnect();

                                disconnected[0] = true;

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                                return;
                            }
                            super.onServicesDiscovered(gatt, status);
                        } else {

                            Log.i(TAG, "State: onServiceDiscovered, status != BluetoothGatt.GATT_SUCCESS");
                            // A failed discovery ends the session the same way as a missing
                            // service.
                            gatt.disconnect();

                            disconnected[0] = true;

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFail();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        Log.i(TAG, "State: onCharacteristicWrite");
                        // A rejected key-request write ends the session with onFail.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            gatt.disconnect();

                            disconnected[0] = true;

                            Log.i(TAG, "State: onCharacteristicWrite, status != BluetoothGatt.GATT_SUCCESS");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFail();
                                }
                            });

                        } else {

                            Log.i(TAG, "State: onCharacteristicWrite, status == BluetoothGatt.GATT_SUCCESS");
                            // From this point, a clean disconnect no longer posts onFail once
                            // disconnected[0] is set, so a valid reply is reported only through
                            // onComplete.
                            isCommandWritten = true;

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onWriteComplete();
                                }
                            });
                        }
                        super.onCharacteristicWrite(gatt, characteristic, status);
                    }

                    @Override
                    public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        Log.i(TAG, "State: onCharacteristicChanged");

                        // A non-null value needs at least 3 bytes, plus the exact response,
                        // operation and success bytes, to count as a key reply.
                        byte lValue[] = characteristic.getValue();

                        if (lValue != null && lValue.length >= 3 && lValue[0] == BLECoordinator.RESPONSE_CODE && lValue[1] == BLECoordinator.GEN_KEY_OP
                                && lValue[2] == BLECoordinator.SUCCESS_CODE) {

                            // The four result bytes are copied from bytes 3 to 6. A valid reply
                            // shorter than 7 bytes still succeeds but yields zeros: a 5-byte valid
                            // reply gives {0, 0, 0, 0}.
                            final byte[] mResult = new byte[4];

                            if (lValue.length >= 7) {
                                mResult[0] = lValue[3];
                                mResult[1] = lValue[4];
                                mResult[2] = lValue[5];
                                mResult[3] = lValue[6];
                            } else {
                                mResult[0] = 0;
                                mResult[1] = 0;
                                mResult[2] = 0;
                                mResult[3] = 0;
                            }

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onComplete(mResult);
                                }
                            });

                            // The link is dropped right after onComplete is posted. The disconnect
                            // further down repeats this call for every notification.
                            gatt.disconnect();

                            disconnected[0] = true;

                            Log.i(TAG, "State: onCharacteristicChanged, all Ok");
                        } else {
                            // Any other notification is reported as onFail, including one that
                            // carries AUTH_FAIL_CODE. This operation never calls onAuthFailed.
                            Log.i(TAG, "State: onCharacteristicChanged, fail");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFail();
                                }
                            });
                        }
                        // Each notification ends the session, valid or not, so the session never
                        // waits for a second reply.
                        gatt.disconnect();

                        disconnected[0] = true;

                        super.onCharacteristicChanged(gatt, characteristic);
                    }

                    @Override
                    public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        Log.i(TAG, "State: onDescriptorWrite");
                        // Only a successful descriptor write leads to the key request; any other
                        // status goes straight to the failure tail.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(AUTH_UUID);

                            // Up to three attempts, 250 ms apart. retry takes the values 3, 2 and
                            // 1, and after the third failed attempt it reaches 0, so this callback
                            // can block for about 750 ms before failing.
                            int retry = 3;

                            try {

                                do {


                                    // Both setValue and writeCharacteristic must succeed. The
                                    // first accepted write returns, and its acknowledgement
                                    // arrives in onCharacteristicWrite.
                                    if (lCharacteristic.setValue(Utils.requestGenKey())) {

                                        if (gatt.writeCharacteristic(lCharacteristic)) {
                                            Log.i(TAG, "State: onDescriptorWrite, all ok");

                                            return;
                                        }

                                    }

                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e) {
                                    }
                                } while (--retry > 0);

                            } catch (Exception ex) {
                                Log.e(BLECoordinator.class.getSimpleName(), ex.getLocalizedMessage());
                            }
                        }
                        // Reached when the status was not success, when all three attempts failed,
                        // or when an exception was caught above, such as one raised by a missing
                        // service.
                        gatt.disconnect();

                        disconnected[0] = true;

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFail();
                            }
                        });
                        super.onDescriptorWrite(gatt, descriptor, status);
                    }

                };

                final BluetoothGatt[] mGatt = new BluetoothGatt[]{null, null};

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mGatt[0] = device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // Gives up after 15000 ms. onFail is posted here only when the gatt is held and no
                // other path has set disconnected[0], so a session that has already reported does
                // not report again from here.
                long startTime = System.currentTimeMillis();
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (System.currentTimeMillis() > startTime + 15000) {
                        device.setConnected(false);
                        if (mGatt[0] != null) {
                            if (!disconnected[0]) {
                                Log.i(TAG, "Auth force disconnect");
                                disconnected[0] = true;
                                mGatt[0].disconnect();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                            }
                        }
                        break;
                    }
                }

                Log.i(TAG, "Auth Stopped: " + device.name);
            }
        };

        device.addRequest(worker);
    }

    /**
     * Reads INFO_UUID once and passes its bytes to onRead, or null on failure. The method is
     * synchronized on the class, but the lock covers only the checks and the hand-over, not the
     * session itself. Unlike most operations, the worker's wait loop has no time limit.
     */
    public synchronized static void readInfo(final BLEDevice device, final IGetValueListener listener) {

        final String sTAG = TAG + "_readinfo";

        // A null device returns without calling the listener.
        if (device == null) return;

        // A missing BluetoothDevice, or a device that cannot operate, gets onRead(null) straight
        // away on the caller's thread.
        if (device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onRead(null);
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(sTAG, "readInfo Started: " + device.name);

                // Checked again when the worker runs, since the request may have waited behind
                // others.
                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRead(null);
                        }
                    });
                    Log.i(sTAG, "!canOperate || connected");
                    return;
                }

                // Set before connecting. The unbounded wait loop below ends only when this flag is
                // cleared.
                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    // Holds the read value for the disconnect handler. It stays null unless a read
                    // succeeds, and a failed read sets it back to null.
                    public byte mRecdData[] = null;
                    Handler mHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        // Starts the read and returns on success. Every failure on the way falls
                        // through to the disconnect below, which leads to onRead with mRecdData
                        // still null.
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            Log.i(sTAG, "onServicesDiscovered, status == BluetoothGatt.GATT_SUCCESS");

                            BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            if (lService == null) {
                                Log.i(sTAG, "onServicesDiscovered, Failed to find pirmary service");
                            } else {
                                BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(INFO_UUID);
                                if (lCharacteristic == null) {
                                    Log.i(sTAG, "onServicesDiscovered, Failed to find INFO characteristic");
                                } else if (gatt.readCharacteristic(lCharacteristic)) {
                                    return;
                                } else {
                                    Log.i(sTAG, "onServicesDiscovered, Failed to initiate characteristic read for info uuid");
                                }
                            }
                        }

                        Log.i(sTAG, "onServicesDiscovered, disconnecting");

                        gatt.disconnect();
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicRead(gatt, characteristic, status);
                        // The read ends the session whether or not it succeeded, and the value is
                        // delivered only after the link is down.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onCharacteristicRead, status == BluetoothGatt.GATT_SUCCESS");
                            mRecdData = characteristic.getValue();
                        } else {
                            Log.i(sTAG, "onCharacteristicRead, status != BluetoothGatt.GATT_SUCCESS");
                            mRecdData = null;
                        }
                        gatt.disconnect();
                    }

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // A non-success status reports null even if a value has already been read.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED");
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRead(null);
                                    }
                                });
                            }

                        } else {
                            // On connection, sets the flag again and starts discovery 600 ms
                            // later.
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_CONNECTED");
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_DISCONNECTED");
                                // Both runnables go to the main looper. onRead runs at once and
                                // the flag clears 500 ms later, so the listener sees the value
                                // while the worker is still waiting.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onRead(mRecdData);
                                    }
                                });
                            }
                        }
                    }
                };

                // Unlike startDFU and authDevice, this operation does not keep the gatt, so the
                // worker has no way to disconnect it itself.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // No time limit here: the loop ends only when something clears the device's
                // connected flag.
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.i(sTAG, "readInfo Stopped: " + device.name);
            }

        };

        device.addRequest(worker);
    }

    /**
     * Sends a reset command. It subscribes to AUTH_UUID, writes Utils.resetDevice(key) with the
     * device's cached key, and reports through onFinish. The method is not synchronized, and
     * unlike most operations it calls onFinish(false) even for a null device. The session ends on
     * whichever comes first, the write acknowledgement or a reply notification; both set mSuccess
     * before disconnecting.
     */
    public static void resetDevice(final BLEDevice device, final IValueListener listener) {

        final String sTAG = TAG + "_resetDevice";

        //return if device is null or not in range
        if (device == null || device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(false);
            Log.i(sTAG, "!canOperate || connected");
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(sTAG, "resetDevice Started: " + device.name);

                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    Log.i(sTAG, "!canOperate || connected");
                    return;
                }

                device.setConnected(true);

                // Per-session callback. mSuccess starts false, so every path that never sets it
                // reports onFinish(false).
                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Fetched from BLEDeviceCache by device address in onDescriptorWrite, then
                    // passed to Utils.resetDevice.
                    public byte key[];
                    private boolean mSuccess = false;

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED");
                                // Waits 250 ms on the callback thread, then clears the flag and
                                // closes the gatt.
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });
                            }

                        } else {

                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_CONNECTED");
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_DISCONNECTED");
                                // The flag clears 500 ms after onFinish is posted, which keeps the
                                // worker blocked that long.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            Log.i(sTAG, "onServicesDiscovered, status == BluetoothGatt.GATT_SUCCESS");
                            try {
                                // Subscribes to AUTH_UUID on the primary service. A failure leaves
                                // mSuccess false and disconnects.
                                SubscribeForNotifications(gatt, PRI_SERVICE_UUID, AUTH_UUID, true);
                            } catch (IOException e) {
                                Log.i(sTAG, "onServicesDiscovered, notification exception");
                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {

                            Log.i(sTAG, "onServicesDiscovered, status != BluetoothGatt.GATT_SUCCESS");
                            mSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);
                        // A successful write acknowledgement already counts as success and ends
                        // the session, so the session does not wait for a reply notification.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onCharacteristicWrite, status != BluetoothGatt.GATT_SUCCESS");
                            gatt.disconnect();
                            mSuccess = false;
                        } else if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onCharacteristicWrite, status == BluetoothGatt.GATT_SUCCESS");
                            mSuccess = true;
                            Log.i(TAG, "Reset command written");
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);

                        byte data[] = characteristic.getValue();

                        // When AuthSuccess returns true, data is non-null and at least 3 bytes
                        // long, so the next branch can read data[0] and data[2]. In this
                        // operation, onAuthFailed is called directly on the callback thread rather
                        // than posted to the main looper.
                        if (!AuthSuccess(data)) {
                            Log.i(sTAG, "onCharacteristicChanged, !AuthSuccess(data)");
                            listener.onAuthFailed();
                            mSuccess = false;
                            gatt.disconnect();
                        } else if (data[0] == RESPONSE_CODE && data[2] == SUCCESS_CODE) {
                            Log.i(sTAG, "onCharacteristicChanged, data[0] == BLECoordinator.RESPONSE_CODE && data[2] == BLECoordinator.SUCCESS_CODE");
                            mSuccess = true;
                            gatt.disconnect();
                        } else {
                            mSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);

                        // The key is looked up in BLEDeviceCache by device address. A lookup
                        // exception starts a disconnect with mSuccess false.
                        try {
                            key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                        } catch (Exception e) {
                            Log.e(sTAG, "Failed to get auth key for device " + gatt.getDevice().getAddress());
                            mSuccess = false;
                            gatt.disconnect();
                        }

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onDescriptorWrite, status == BluetoothGatt.GATT_SUCCESS");
                            final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(AUTH_UUID);

                            // Three attempts, 250 ms apart, as in authDevice. A successful attempt
                            // returns, and its acknowledgement arrives in onCharacteristicWrite.
                            int retry = 3;

                            try {
                                boolean success = false;
                                do {
                                    if (lCharacteristic.setValue(Utils.resetDevice(key))) {
                                        if (gatt.writeCharacteristic(lCharacteristic)) {
                                            success = true;
                                            break;
                                        }
                                    }
                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception e) {
                                    }
                                } while (--retry > 0);

                                if (success) {
                                    Log.i(TAG, "Trying to write reset command");
                                    return;
                                }
                                Log.e(sTAG, "Failed to write characteristic AUTH_UUID");
                                // Thrown so that exhausted retries end in the same catch as an
                                // exception from getService or Utils, which disconnects with
                                // mSuccess false.
                                throw new RuntimeException("Failed to write characteristic AUTH_UUID");
                            } catch (Exception ex) {
                                Log.e(BLECoordinator.class.getSimpleName(), ex.getLocalizedMessage());
                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {
                            Log.i(sTAG, "onDescriptorWrite, status != BluetoothGatt.GATT_SUCCESS");
                            mSuccess = false;
                            gatt.disconnect();
                        }
                    }
                };

                // connectGatt runs on the main looper; the gatt is not kept.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // No time limit: the worker returns only once the flag has been cleared.
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(sTAG, "resetDevice Stopped: " + device.name);
            }

        };

        device.addRequest(worker);
    }

    /**
     * Writes Utils.requestSetState(newValue, key) to STATE_UUID and reports whether the reply
     * carries SUCCESS_CODE. If device.enabled already equals newValue, onFinish(true) is posted
     * without connecting. This operation has a 15 s limit, after which the worker closes the gatt
     * and reports onFinish(false) itself. The callbacks set mGatt[0] to null once they have closed
     * it, which tells the worker to skip that step.
     */
    public synchronized static void setSwitchValue(final BLEDevice device, final boolean newValue, final IValueListener listener) {

        if (device == null) return;

        // The tag includes the device name, so each device's log lines can be told apart.
        final String sTAG = TAG + "_setSwitchValue_" + device.name;

        //return if device is null or not in range
        if (device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(false);
            Log.i(sTAG, "!canOperate || connected");
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "setSwitchValue Started: " + device.name);

                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    Log.i(sTAG, "!canOperate || connected");
                    return;
                }

                // Compares newValue with the state the BLEDevice already holds. An equal value
                // finishes with true, and no connection is made.
                if (device.enabled == newValue) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(true);
                        }
                    });
                    Log.i(sTAG, "device.enabled == newValue");
                    return;
                }

                device.setConnected(true);

                // Index 0 holds the gatt. The posted connectGatt writes it, the disconnect
                // handlers set it to null after closing, and the worker's timeout and final
                // cleanup read it.
                final BluetoothGatt mGatt[] = new BluetoothGatt[]{null, null};

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    boolean mSuccess = false;
                    Handler mHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                        // A non-success status while disconnecting or disconnected waits 250 ms,
                        // closes the gatt and reports onFinish(false), regardless of any reply
                        // already received.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED");
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });
                                // Set to null so the worker's closing code skips this gatt.
                                mGatt[0] = null;
                            }

                        } else {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_CONNECTED");
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                // Clean disconnect: onFinish(mSuccess) is posted at once, and the
                                // flag clears 500 ms later.
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_DISCONNECTED");
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);
                                    }
                                });
                                mGatt[0] = null;
                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            Log.i(sTAG, "onServicesDiscovered, status == BluetoothGatt.GATT_SUCCESS");

                            // Finds the primary service and then STATE_UUID by scanning. If either
                            // is missing, the session ends with mSuccess false.
                            BluetoothGattService lFoundService = null;
                            for (BluetoothGattService lService : gatt.getServices()) {
                                if (lService.getUuid().compareTo(PRI_SERVICE_UUID) == 0) {
                                    lFoundService = lService;
                                    break;
                                }
                            }
                            if (lFoundService == null) {
                                Log.e(sTAG, "Failed to find primary service");
                                mSuccess = false;
                                gatt.disconnect();
                                return;
                            }
                            BluetoothGattCharacteristic lFoundCharacteristic = null;
                            for (BluetoothGattCharacteristic lChar : lFoundService.getCharacteristics()) {
                                if (lChar.getUuid().compareTo(STATE_UUID) == 0) {
                                    lFoundCharacteristic = lChar;
                                    break;
                                }
                            }
                            if (lFoundCharacteristic == null) {
                                Log.e(sTAG, "Failed to find state characteristic");
                                mSuccess = false;
                                gatt.disconnect();
                                return;
                            }
                            try {
                                // Subscribing leads to onDescriptorWrite, which sends the state
                                // command.
                                SubscribeForNotifications(gatt, lFoundService.getUuid(), lFoundCharacteristic.getUuid(), true);
                            } catch (IOException e) {
                                Log.i(sTAG, "notification error: " + device.name);
                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {

                            Log.i(sTAG, "onServicesDiscovered, status != BluetoothGatt.GATT_SUCCESS");
                            gatt.disconnect();
                            mSuccess = false;
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // Only a failed acknowledgement is acted on; after a successful one, the
                        // session waits for the reply notification.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onCharacteristicWrite, status != BluetoothGatt.GATT_SUCCESS");
                            mSuccess = false;
                            gatt.disconnect();
                        }
                        super.onCharacteristicWrite(gatt, characteristic, status);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        byte lValue[] = characteristic.getValue();

                        Log.i(sTAG, "onCharacteristicChanged");

                        // Worked case: a reply with AUTH_FAIL_CODE at byte 2 posts onAuthFailed
                        // here. It then fails the success test below, because byte 2 is not
                        // SUCCESS_CODE, so onFinish(false) follows the disconnect.
                        if (!AuthSuccess(lValue)) {
                            Log.i(sTAG, "onCharacteristicChanged, !AuthSuccess(lValue)");
                            gatt.disconnect();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                        }
                        // Success needs RESPONSE_CODE at byte 0 and SUCCESS_CODE at byte 2; byte 1
                        // is not checked.
                        if (lValue != null && lValue.length >= 3 && lValue[0] == RESPONSE_CODE && lValue[2] == SUCCESS_CODE) {
                            this.mSuccess = true;
                            Log.i(sTAG, "onCharacteristicChanged, mSuccess = true");
                        } else {
                            this.mSuccess = false;
                            Log.i(sTAG, "onCharacteristicChanged, mSuccess = false");
                        }
                        // The first notification ends the session, whatever it contains.
                        gatt.disconnect();
                        super.onCharacteristicChanged(gatt, characteristic);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onDescriptorWrite, status == BluetoothGatt.GATT_SUCCESS");
                            try {
                                // The key is looked up by device address on each descriptor
                                // acknowledgement. An exception from the lookup, the service
                                // access or Utils ends in the failure tail.
                                byte key[] = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());

                                final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                                BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(STATE_UUID);

                                // The value is set only once, and only writeCharacteristic is
                                // retried, up to three times 250 ms apart. If setValue refuses the
                                // value, no write is tried at all.
                                if (lCharacteristic.setValue(Utils.requestSetState(newValue, key))) {
                                    int lRetry = 3;
                                    do {
                                        if (gatt.writeCharacteristic(lCharacteristic)) {
                                            return;
                                        }
                                        try {
                                            Thread.sleep(250);
                                        } catch (Exception e) {
                                        }
                                    } while (--lRetry > 0);
                                }
                            } catch (Exception ex) {
                                Log.e(sTAG, "Failed to write characteristic value - " + ex.getLocalizedMessage());
                                ex.printStackTrace();
                            }
                        }
                        // Reached for a non-success status, a refused value, three failed writes,
                        // or a caught exception.
                        Log.i(sTAG, "onDescriptorWrite, status != BluetoothGatt.GATT_SUCCESS");
                        mSuccess = false;
                        gatt.disconnect();
                        super.onDescriptorWrite(gatt, descriptor, status);
                    }
                };

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mGatt[0] = device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // The 15000 ms limit is counted from the start of this wait.
                long startTime = System.currentTimeMillis();
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (System.currentTimeMillis() > startTime + 15000) {
                        // A gatt is disconnected and a result reported here only while the gatt is
                        // still held. If mGatt[0] is null, then, for example, connectGatt has not
                        // run yet, or a disconnect handler has already closed the gatt and posted
                        // the result.
                        if (mGatt[0] != null) {
                            mGatt[0].disconnect();


                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Checked again because the disconnect callback may close the gatt and
                            // set it to null during the 250 ms pause.
                            if (mGatt[0] != null) {
                                mGatt[0].close();
                            }
                            mGatt[0] = null;
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(false);
                                }
                            });
                        }
                        device.setConnected(false);
                        break;
                    }
                }

                // Closes a gatt that is still held after the loop. Once a callback or the timeout
                // has closed it, mGatt[0] is null and this step is skipped.
                if (mGatt[0] != null) {
                    mGatt[0].close();
                    mGatt[0] = null;
                }

                Log.i(TAG, "setSwitchValue Stopped: " + device.name);
            }

        };
        device.addRequest(worker);
    }

    /**
     * Sets the switch with two writes through Utils.requestSetState on STATE_UUID: the first is
     * sent from the descriptor acknowledgement, and the second, carrying value, goes 2000 ms after
     * the first write is acknowledged. Each reply that passes AuthSuccess overwrites mSuccess, and
     * the second such reply ends the session. Example with value true: write false,
     * acknowledgement, 2 s pause, write true, then two replies and a disconnect that reports the
     * last reply's result. The wait loop has no time limit.
     */
    public synchronized static void setOffOn(final BLEDevice device, final boolean value, final IValueListener listener) {

        if (device == null) return;

        //return if device is null or not in range
        if (device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(false);
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "setOffOn Started: " + device.name);

                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    return;
                }

                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    boolean mSuccess = false;
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // writeCount is 1 once the first state write has been accepted and 2 once the
                    // second has, so only the first one's acknowledgement schedules another.
                    // writeResponses counts replies that passed the auth check, and the session
                    // ends at the second one.
                    int writeCount;
                    // Looked up once in onDescriptorWrite and reused by the delayed second write.
                    byte key[];
                    int writeResponses;

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                        // Error-status disconnect: a 250 ms pause, then the flag is cleared, the
                        // gatt closed and onFinish(false) posted.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });
                            }

                        } else {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);
                                    }
                                });
                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        // The same service and STATE_UUID search as in setSwitchValue, followed by
                        // the subscription.
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            BluetoothGattService lFoundService = null;
                            for (BluetoothGattService lService : gatt.getServices()) {
                                if (lService.getUuid().compareTo(PRI_SERVICE_UUID) == 0) {
                                    lFoundService = lService;
                                    break;
                                }
                            }
                            if (lFoundService == null) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to find primary service");
                                mSuccess = false;
                                gatt.disconnect();
                                return;
                            }
                            BluetoothGattCharacteristic lFoundCharacteristic = null;
                            for (BluetoothGattCharacteristic lChar : lFoundService.getCharacteristics()) {
                                if (lChar.getUuid().compareTo(STATE_UUID) == 0) {
                                    lFoundCharacteristic = lChar;
                                    break;
                                }
                            }
                            if (lFoundCharacteristic == null) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to find state characteristic");


                                mSuccess = false;
                                gatt.disconnect();
                                return;
                            }
                            try {
                                SubscribeForNotifications(gatt, lFoundService.getUuid(), lFoundCharacteristic.getUuid(), true);
                            } catch (IOException e) {
                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {

                            gatt.disconnect();
                            mSuccess = false;
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);
                        // A failed acknowledgement of either write ends the session with mSuccess
                        // false.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            mSuccess = false;
                            gatt.disconnect();
                        } else if (writeCount == 1) {

                            // The second write runs 2000 ms later on the main looper, so the gatt
                            // is used from the main thread here.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                                        BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(STATE_UUID);

                                        if (lCharacteristic.setValue(Utils.requestSetState(value, key))) {
                                            if (gatt.writeCharacteristic(lCharacteristic)) {
                                                // mSuccess is set to true when the second write
                                                // starts, and the replies that follow overwrite it.
                                                writeCount = 2;
                                                mSuccess = true;

                                            } else {
                                                mSuccess = false;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        mSuccess = false;
                                        gatt.disconnect();
                                    }

                                }
                            }, 2000);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        byte lValue[] = characteristic.getValue();

                        // A reply that fails AuthSuccess ends the session without being counted,
                        // and onFinish(false) follows the disconnect.
                        if (!AuthSuccess(lValue)) {
                            gatt.disconnect();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                            mSuccess = false;
                        } else {
                            if (lValue != null && lValue.length >= 3 && lValue[0] == RESPONSE_CODE && lValue[2] == SUCCESS_CODE) {
                                this.mSuccess = true;
                            } else {
                                this.mSuccess = false;
                            }

                            // Worked count: the replies to the first and second writes take
                            // writeResponses to 1 and then 2, and the second reply triggers the
                            // disconnect.
                            writeResponses++;

                            if (writeResponses >= 2)
                                gatt.disconnect();

                            super.onCharacteristicChanged(gatt, characteristic);
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // Both counters are reset on each descriptor acknowledgement, before
                            // any write starts.
                            this.writeCount = 0;
                            this.writeResponses = 0;

                            try {
                                this.key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                                final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                                BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(STATE_UUID);

                                // The opposite state is written first; the requested one follows after a delay
                                if (lCharacteristic.setValue(Utils.requestSetState(value ? false : true, key))) {
                                    if (gatt.writeCharacteristic(lCharacteristic)) {
                                        this.writeCount = 1;
                                        return;
                                    }
                                }


                            } catch (Exception ex) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to write characteristic value - " + ex.getLocalizedMessage());
                                ex.printStackTrace();
                            }
                        }
                        // Failure tail for a bad status, a refused value, a write that could not
                        // start (there is no retry here), or a caught exception.
                        mSuccess = false;
                        gatt.disconnect();
                        super.onDescriptorWrite(gatt, descriptor, status);
                    }
                };

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // No time limit: the worker returns once the flag has been cleared.
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.i(TAG, "setOffOn Stopped:" + device.name);
            }

        };
        device.addRequest(worker);
    }

    /**
     * Writes Utils.requestSetInv(value, key) to STATE_UUID with up to three attempts and reports
     * whether the first reply carries SUCCESS_CODE. A reply that fails AuthSuccess posts
     * onAuthFailed and reports false. Subscription goes straight through
     * SubscribeForNotifications, without the service scan used by setSwitchValue, and the wait
     * loop has no time limit.
     */
    public synchronized static void setInverted(final BLEDevice device, final boolean value, final IValueListener listener) {

        final String sTAG = TAG + "_setInverted";

        if (device == null) return;

        //return if device is null or not in range
        if (device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(false);
            Log.i(sTAG, "!canOperate || connected");
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "setInverted Started: " + device.name);

                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    Log.i(sTAG, "!canOperate || connected");
                    return;
                }

                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    // Looked up in onDescriptorWrite by device address and passed to
                    // Utils.requestSetInv.
                    public byte key[];
                    private boolean mSuccess = false;
                    Handler mHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        // Non-success status while disconnecting or disconnected: a 250 ms pause,
                        // then the flag is cleared, the gatt closed and onFinish(false) posted.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED");
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });

                            }
                        } else {

                            if (newState == BluetoothGatt.STATE_CONNECTED) {

                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_CONNECTED");
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                Log.i(sTAG, "onConnectionStateChange, newState == BluetoothGatt.STATE_DISCONNECTED");
                                // onFinish(mSuccess) is posted at once, and the flag clears 500 ms
                                // later on the same looper.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);
                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            Log.i(sTAG, "onServicesDiscovered, status == BluetoothGatt.GATT_SUCCESS");

                            try {
                                // SubscribeForNotifications looks up the primary service itself
                                // and throws IOException if it is missing.
                                SubscribeForNotifications(gatt, PRI_SERVICE_UUID, STATE_UUID, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {
                            Log.i(sTAG, "onServicesDiscovered, status != BluetoothGatt.GATT_SUCCESS");
                            mSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);

                        // A successful acknowledgement does nothing; the reply notification
                        // decides the result.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onCharacteristicWrite, status != BluetoothGatt.GATT_SUCCESS");
                            gatt.disconnect();
                            mSuccess = false;
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);

                        byte[] data = characteristic.getValue();

                        Log.i(sTAG, "onCharacteristicChanged");

                        // When AuthSuccess is true, data has at least 3 bytes, so the next branch
                        // can read data[0] and data[2].
                        if (!AuthSuccess(data)) {
                            Log.i(sTAG, "onCharacteristicChanged, !AuthSuccess(data)");
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                            mSuccess = false;
                            gatt.disconnect();
                        } else if (data[0] == RESPONSE_CODE && data[2] == SUCCESS_CODE) {
                            this.mSuccess = true;
                            Log.i(sTAG, "onCharacteristicChanged, data[0] == BLECoordinator.RESPONSE_CODE && data[2] == BLECoordinator.SUCCESS_CODE");
                            gatt.disconnect();
                        } else {
                            this.mSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);

                        // A key lookup exception starts a disconnect with mSuccess false.
                        try {
                            this.key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                        } catch (Exception e) {
                            Log.e(sTAG, "Failed to get auth key for device " + gatt.getDevice().getAddress());

                            mSuccess = false;
                            gatt.disconnect();
                        }

                        // Both outcomes of this branch return, so the failure tail below runs only
                        // for a non-success status.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.i(sTAG, "onDescriptorWrite, status == BluetoothGatt.GATT_SUCCESS");
                            final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(STATE_UUID);
                            // Three attempts, 250 ms apart; the first accepted write breaks out
                            // with success set to true.
                            int retry = 3;

                            boolean success = false;

                            try {
                                do {
                                    if (lCharacteristic.setValue(Utils.requestSetInv(value, this.key))) {
                                        if (gatt.writeCharacteristic(lCharacteristic)) {
                                            success = true;
                                            break;
                                        }
                                    }


                                    try {
                                        Thread.sleep(250);
                                    } catch (Exception ex) {
                                    }
                                } while (--retry > 0);

                                // Exhausted retries are turned into an exception so they end in
                                // the catch below, which disconnects with mSuccess false.
                                if (!success) {
                                    throw new RuntimeException("Failed to write characteristic Timer_UUID");
                                }

                                return;
                            } catch (Exception ex) {
                                Log.e(sTAG, ex.getLocalizedMessage());
                                mSuccess = false;
                                gatt.disconnect();
                            }
                            return;
                        }

                        Log.i(sTAG, "onDescriptorWrite, status != BluetoothGatt.GATT_SUCCESS");
                        mSuccess = false;
                        gatt.disconnect();
                    }
                };

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // No time limit here either.
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "setInverted Stopped: " + device.name);
            }

        };
        device.addRequest(worker);
    }

    /**
     * Requests timer slots one at a time on TIMER_UUID and collects the valid replies. onFinish
     * receives the list, which may be empty, or null on any failure; a reply reporting an
     * authentication failure calls onAuthFailed, ends the session and hands on the list so far.
     */
    public synchronized static void getTimers(final BLEDevice device, final IGetTimersListener listener) {

        // A null or unusable device gets onFinish(null) on the caller's thread.
        if (device == null || device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(null);
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "getTimers Started: " + device.name);

                // Checked again once the worker runs.
                if (!device.vHolder.canOperate() || device.isConnected()) {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(null);
                        }
                    });
                    return;
                }

                device.setConnected(true);

                // Callback for one read-out of the timer slots. Its fields carry the collected
                // timers and the slot counter from one callback to the next.
                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Filled by onCharacteristicChanged and handed to onFinish unchanged on a
                    // clean disconnect. The failure paths report null instead.
                    private ArrayList<BLETimer> mTimers = new ArrayList<BLETimer>();
                    // The slot id of the last request written. Requests go out for the slots 0, 1
                    // and 2 in turn: the first from onDescriptorWrite, each later one from the
                    // previous write's acknowledgement.
                    byte mTimerID = 0;

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                        // An error-status disconnect reports null, even when some timers have
                        // already been collected.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(null);
                                    }
                                });
                            }
                        } else {

                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);

                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                // Clean disconnect: onFinish(mTimers) runs on the main looper at
                                // once, and the flag clears 500 ms later.
                                gatt.close();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mTimers);
                                    }
                                });

                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            try {
                                // Subscribes to TIMER_UUID on the primary service. A failure
                                // disconnects and posts onFinish(null).
                                BLECoordinator.SubscribeForNotifications(gatt, PRI_SERVICE_UUID, TIMER_UUID, true);
                            } catch (IOException e) {
                                gatt.disconnect();

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(null);
                                    }
                                });
                                return;
                            }

                            super.onServicesDiscovered(gatt, status);
                        } else {

                            gatt.disconnect();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(null);
                                }
                            });

                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);

                        // If the lookup throws, key stays null; that path has already requested a
                        // disconnect and posted onFinish(null).
                        byte[] key = null;

                        try {
                            key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                        } catch (Exception e) {
                            Log.e("ERROR", "Failed to get auth key for device " + gatt.getDevice().getAddress());
                            gatt.disconnect();

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(null);
                                }
                            });
                        }

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(TIMER_UUID);
                            try {
                                // Requests slot mTimerID, which is 0 at this point. The
                                // acknowledgement continues the chain in onCharacteristicWrite.
                                if (!WriteTimerCharacteristic(gatt, mTimerID, key, lCharacteristic)) {
                                    throw new RuntimeException("Failed to write timer characteristic");
                                }
                            } catch (Exception e) {
                                gatt.disconnect();

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(null);
                                    }
                                });

                            }
                        } else {
                            gatt.disconnect();

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);

                        // A reply that fails AuthSuccess posts onAuthFailed and disconnects; it
                        // adds no timer.
                        if (!AuthSuccess(characteristic.getValue())) {
                            gatt.disconnect();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                        } else {

                            byte[] data = characteristic.getValue();
                            // A timer reply needs at least 12 bytes plus matching response,
                            // operation and success bytes. Byte 3 goes to the BLETimer
                            // constructor, bytes 4 to 7 to the start fields and bytes 8 to 11 to
                            // the end fields, each copied unchanged.
                            if (data != null && data.length >= 12 && data[0] == RESPONSE_CODE && data[1] == TIMER_GET_OP &&
                                    data[2] == SUCCESS_CODE) {

                                BLETimer lTimer = new BLETimer(data[3]);
                                lTimer.startHH = data[4];
                                lTimer.startMM = data[5];
                                lTimer.startDT = data[6];
                                lTimer.startST = data[7];

                                lTimer.endHH = data[8];
                                lTimer.endMM = data[9];
                                lTimer.endDT = data[10];
                                lTimer.endST = data[11];

                                // Only a timer whose start passes isStartValid is added to the
                                // list.
                                if (lTimer.isStartValid()) {
                                    mTimers.add(lTimer);
                                }

                                // A reply whose timer id is 2 ends the session. Replies for other
                                // ids, or replies that fail the checks above, leave the session
                                // running.
                                if (lTimer.id == 2) {
                                    gatt.disconnect();
                                }
                            }
                        }

                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);

                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // The key is fetched again for each acknowledgement rather than kept
                            // from onDescriptorWrite.
                            byte[] key;
                            try {
                                key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                            } catch (Exception e) {
                                Log.e("ERROR", "Failed to get auth key for device " + gatt.getDevice().getAddress());
                                gatt.disconnect();

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(null);
                                    }
                                });

                                return;
                            }

                            BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(TIMER_UUID);


                            try {
                                // Pre-increment: an acknowledgement with mTimerID at 0 or 1
                                // sends a request for 1 or 2. Once mTimerID reaches 2, the last
                                // slot, no further request is written.
                                if (mTimerID < 2) {
                                    if (!WriteTimerCharacteristic(gatt, ++mTimerID, key, lCharacteristic)) {

                                        throw new RuntimeException("Failed to write timer characteristic");
                                    }
                                }
                            } catch (Exception e) {
                                gatt.disconnect();

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(null);
                                    }
                                });
                            }
                        }
                    }

                };

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                // No time limit: the worker returns once the flag has been cleared.
                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.i(TAG, "getTimers Stopped: " + device.name);
            }
        };
        device.addRequest(worker);
    }

    /**
     * Builds the request for timerID with Utils.requestGetTimer and starts the write. It returns
     * false if the value was refused or the write could not start; exceptions from Utils reach the
     * caller's catch.
     */
    private static boolean WriteTimerCharacteristic(final BluetoothGatt gatt, byte timerID, byte[] key, BluetoothGattCharacteristic lCharacteristic) throws Exception {

        if (!lCharacteristic.setValue(Utils.requestGetTimer(timerID, key))) {
            return false;
        }

        if (!gatt.writeCharacteristic(lCharacteristic)) {
            return false;
        }

        return true;
    }

    /**
     * Stores one timer through three writes to TIMER_UUID: Utils.requestSetTime(key), then
     * Utils.requestClearTimer(timer.id, key), then Utils.requestSetTimer(timer, key), each sent
     * from the previous write's acknowledgement. mIsSuccess starts true and is ANDed with every
     * reply that passes AuthSuccess; the third such reply ends the session. This operation checks
     * device.inRange() where most operations use canOperate(), and its wait loop has no time
     * limit.
     */
    public synchronized static void setTimer(final BLEDevice device, final BLETimer timer, final IValueListener listener) {

        if (device == null) return;

        //return if device is null or not in range
        if (device.mDevice == null || !device.inRange()) {
            listener.onFinish(false);
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "setTimer Started: " + device.name);

                if (!device.inRange() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    return;
                }

                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Looked up in onDescriptorWrite and reused for all three commands.
                    private byte key[];
                    // mWriteCount counts the writes that have started, from 1 after the set-time
                    // write up to 3. mWriteResponses counts the replies that passed AuthSuccess.
                    public int mWriteCount;
                    public int mWriteResponses;
                    // Starts true, so that only a failure clears it; each counted reply is
                    // combined into it with AND.
                    boolean mIsSuccess = true;


                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                        // Error-status disconnect: a 250 ms pause, then onFinish(false), whatever
                        // replies came before.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {

                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });

                            }

                        } else {


                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                                gatt.close();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);

                                // A clean disconnect reports mIsSuccess, and the flag clears 500
                                // ms later.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mIsSuccess);
                                    }
                                });
                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            try {
                                SubscribeForNotifications(gatt, PRI_SERVICE_UUID, TIMER_UUID, true);
                            } catch (IOException e) {
                                mIsSuccess = false;
                                gatt.disconnect();
                            }
                        } else {

                            mIsSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);

                        // Each successful acknowledgement sends the next command; a failed one
                        // clears mIsSuccess and disconnects.
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(TIMER_UUID);

                            try {

                                // Sequence: set time, then clear the timer slot, then write the new timer
                                if (mWriteCount == 1) {
                                    if (!lCharacteristic.setValue(Utils.requestClearTimer(timer.id, this.key))) {
                                        throw new RuntimeException("Failed to initiate clear timer command");
                                    }
                                } else if (mWriteCount == 2) {
                                    if (!lCharacteristic.setValue(Utils.requestSetTimer(timer, this.key))) {
                                        throw new RuntimeException("Failed to initiate set timer command");
                                    }
                                }

                                // Worked sequence: the set-time write leaves mWriteCount at 1; its
                                // acknowledgement sends the clear command and makes it 2; that
                                // acknowledgement sends the timer and makes it 3; and the third
                                // acknowledgement writes nothing.
                                if (this.mWriteCount <= 2) {
                                    if (gatt.writeCharacteristic(lCharacteristic)) {
                                        this.mWriteCount++;
                                    } else {
                                        throw new RuntimeException("Failed to initiate set timer write");
                                    }
                                }
                            } catch (Exception e) {
                                mIsSuccess = false;
                                gatt.disconnect();
                            }
                        } else {
                            mIsSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        boolean result = false;

                        super.onCharacteristicChanged(gatt, characteristic);
                        byte[] data = characteristic.getValue();

                        if (!AuthSuccess(data)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                            mIsSuccess = false;
                            gatt.disconnect();
                        } else {
                            // A counted reply succeeds when byte 0 is RESPONSE_CODE and byte 2 is
                            // SUCCESS_CODE.
                            if (data != null && data.length >= 3 && data[0] == RESPONSE_CODE && data[2] == SUCCESS_CODE)
                                result = true;

                            // Example: replies of success, failure, success leave mIsSuccess true,
                            // false, false, so a single bad reply fixes the result at false.
                            this.mIsSuccess &= result;
                            this.mWriteResponses++;
                            // The third counted reply ends the session; with fewer replies, the
                            // worker keeps waiting.
                            if (this.mWriteResponses >= 3)
                                gatt.disconnect();
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);

                        // Cleared first, so a failed lookup leaves key null.
                        key = null;
                        try {
                            key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                        } catch (Exception e) {
                            Log.e("ERROR", "Failed to get auth key for device " + gatt.getDevice().getAddress());
                            mIsSuccess = false;
                            gatt.disconnect();
                        }

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(TIMER_UUID);

                            // Both counters are reset before the first command is written.
                            this.mWriteResponses = 0;
                            this.mWriteCount = 0;


                            try {
                                if (!lCharacteristic.setValue(Utils.requestSetTime(this.key))) {
                                    throw new RuntimeException("Failed to write timer characteristic");
                                }

                                if (!gatt.writeCharacteristic(lCharacteristic)) {
                                    throw new RuntimeException("Failed to write timer characteristic");
                                }

                                // Set only after the write has started, so the first
                                // acknowledgement sends the clear command.
                                this.mWriteCount = 1;

                            } catch (Exception e) {
                                mIsSuccess = false;
                                gatt.disconnect();
                            }
                        } else {
                            mIsSuccess = false;
                            gatt.disconnect();
                        }
                    }
                };

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "setTimer Stopped: " + device.name);
            }

        };
        device.addRequest(worker);
    }

    /**
     * Clears one timer slot by writing Utils.requestClearTimer(timer.id, key) to TIMER_UUID.
     * mIsSuccess starts true and is ANDed with whether the first reply that passes AuthSuccess
     * carries RESPONSE_CODE and SUCCESS_CODE. Write acknowledgements are not handled, so the reply
     * is what ends the session, and the wait loop has no time limit.
     */
    public synchronized static void deleteTimer(final BLEDevice device, final BLETimer timer, final IValueListener listener) {

        if (device == null) return;

        //return if device is null or not in range
        if (device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(false);
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "deleteTimer Started: " + device.name);

                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    return;
                }

                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    private byte key[];

                    // Starts true; a failure or an unsuccessful reply clears it.
                    boolean mIsSuccess = true;


                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            // Error-status disconnect: the flag is cleared after a 250 ms pause,
                            // then the gatt is closed and onFinish(false) posted.
                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                try {
                                    Thread.sleep(250);
                                    device.setConnected(false);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });

                            }
                        } else {

                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                                gatt.close();

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);

                                // A clean disconnect reports mIsSuccess, and the flag clears 500
                                // ms later.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mIsSuccess);
                                    }
                                });
                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            try {
                                SubscribeForNotifications(gatt, PRI_SERVICE_UUID, TIMER_UUID, true);
                            } catch (IOException e) {
                                mIsSuccess = false;
                                gatt.disconnect();
                            }
                        } else {

                            mIsSuccess = false;
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        boolean result = false;

                        super.onCharacteristicChanged(gatt, characteristic);
                        byte[] data = characteristic.getValue();

                        // A reply that fails AuthSuccess posts onAuthFailed and leads to false
                        // when the link goes down.
                        if (!AuthSuccess(data)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                            mIsSuccess = false;
                            gatt.disconnect();
                        } else {

                            // Byte 1 is not checked: a reply of 3 or more bytes with RESPONSE_CODE
                            // and SUCCESS_CODE is enough.
                            if (data != null && data.length >= 3 && data[0] == RESPONSE_CODE && data[2] == SUCCESS_CODE)
                                result = true;

                            this.mIsSuccess &= result;

                            // The first counted reply ends the session.
                            gatt.disconnect();
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);

                        key = null;
                        try {
                            key = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());
                        } catch (Exception e) {
                            Log.e("ERROR", "Failed to get auth key for device " + gatt.getDevice().getAddress());
                            mIsSuccess = false;
                            gatt.disconnect();
                        }

                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(TIMER_UUID);

                            try {
                                // A single attempt with no retry: a refused value, or a write that
                                // cannot start, throws into the catch, which fails the session.
                                if (!lCharacteristic.setValue(Utils.requestClearTimer(timer.id, this.key))) {
                                    throw new RuntimeException("Failed to write timer characteristic");
                                }

                                if (!gatt.writeCharacteristic(lCharacteristic)) {
                                    throw new RuntimeException("Failed to write timer characteristic");
                                }
                            } catch (Exception e) {
                                mIsSuccess = false;
                                gatt.disconnect();

                            }

                        } else {
                            mIsSuccess = false;
                            gatt.disconnect();
                        }
                    }
                };

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.i(TAG, "deleteTimer Stopped: " + device.name);
            }

        };
        device.addRequest(worker);
    }

    /**
     * Sends Utils.requestSetTime(key) to TIMER_UUID and reports whether the first reply carries
     * SUCCESS_CODE. The flow matches setSwitchValue: the service and characteristic are found by
     * scanning, the value is set once, the write is retried up to three times, and after a 15 s
     * limit the worker closes the gatt itself and reports onFinish(false). Its log lines use the
     * word updateDevice.
     */
    public static synchronized void setTime(final BLEDevice device, final IValueListener listener) {
        if (device == null) return;

        if (device.mDevice == null || !device.vHolder.canOperate()) {
            listener.onFinish(false);
            return;
        }

        pauseScanner();

        final Runnable worker = new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "updateDevice Started: " + device.name);

                if (!device.vHolder.canOperate() || device.isConnected()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish(false);
                        }
                    });
                    return;
                }

                device.setConnected(true);

                final BluetoothGattCallback callback = new BluetoothGattCallback() {

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // Starts false; only a reply with RESPONSE_CODE and SUCCESS_CODE sets it to
                    // true.
                    private boolean mSuccess = false;

                    @Override
                    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                        // Pauses 500 ms here, longer than the 250 ms used by most other
                        // operations, before clearing the flag and closing.
                        if (status != BluetoothGatt.GATT_SUCCESS) {

                            if (newState == BluetoothGatt.STATE_DISCONNECTING || newState == BluetoothGatt.STATE_DISCONNECTED) {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                device.setConnected(false);
                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(false);
                                    }
                                });
                            }
                        } else {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                device.setConnected(true);
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gatt.discoverServices();
                                    }
                                }, 600);
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        device.setConnected(false);
                                    }
                                }, 500);

                                gatt.close();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFinish(mSuccess);
                                    }
                                });

                            }
                            super.onConnectionStateChange(gatt, status, newState);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            // Scans for the primary service and then for TIMER_UUID, failing the
                            // session if either is missing.
                            BluetoothGattService lFoundService = null;
                            for (BluetoothGattService lService : gatt.getServices()) {
                                if (lService.getUuid().compareTo(PRI_SERVICE_UUID) == 0) {
                                    lFoundService = lService;
                                    break;
                                }
                            }
                            if (lFoundService == null) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to find primary service");
                                mSuccess = false;
                                gatt.disconnect();
                                return;
                            }
                            BluetoothGattCharacteristic lFoundCharacteristic = null;
                            for (BluetoothGattCharacteristic lChar : lFoundService.getCharacteristics()) {
                                if (lChar.getUuid().compareTo(TIMER_UUID) == 0) {
                                    lFoundCharacteristic = lChar;
                                    break;
                                }
                            }
                            if (lFoundCharacteristic == null) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to find state characteristic");
                                mSuccess = false;
                                gatt.disconnect();
                                return;
                            }
                            try {
                                SubscribeForNotifications(gatt, lFoundService.getUuid(), lFoundCharacteristic.getUuid(), true);
                            } catch (IOException e) {
                                mSuccess = false;
                                gatt.disconnect();
                            }
                        } else {

                            gatt.disconnect();
                            mSuccess = false;
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // Only a failed acknowledgement is acted on; after a successful one, the
                        // session waits for the reply.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            mSuccess = false;
                            gatt.disconnect();
                        }
                        super.onCharacteristicWrite(gatt, characteristic, status);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        byte[] lValue = characteristic.getValue();

                        // mSuccess is not touched here. Since it starts false, a reply reporting
                        // an authentication failure leads to onFinish(false).
                        if (!AuthSuccess(lValue)) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onAuthFailed();
                                }
                            });
                        } else if (lValue != null && lValue.length >= 3 && lValue[0] == RESPONSE_CODE && lValue[2] == SUCCESS_CODE) {
                            mSuccess = true;
                        } else {
                            mSuccess = false;
                        }
                        // Any notification ends the session.
                        gatt.disconnect();
                        super.onCharacteristicChanged(gatt, characteristic);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            try {
                                // The key lookup, value building and write attempts share one
                                // catch, and any exception ends in the failure tail below.
                                byte key[] = BLEDeviceCache.getAuthKey(gatt.getDevice().getAddress());

                                final BluetoothGattService lService = gatt.getService(PRI_SERVICE_UUID);
                                BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(TIMER_UUID);

                                if (lCharacteristic.setValue(Utils.requestSetTime(key))) {
                                    // Three write attempts, 250 ms apart; the first accepted write
                                    // returns.
                                    int lRetry = 3;
                                    do {
                                        if (gatt.writeCharacteristic(lCharacteristic)) {
                                            return;
                                        }

                                        try {
                                            Thread.sleep(250);
                                        } catch (Exception ex) {
                                        }
                                    } while (--lRetry > 0);
                                }
                            } catch (Exception ex) {
                                Log.e(BLECoordinator.class.getSimpleName(), "Failed to write characteristic value - " + ex.getLocalizedMessage());
                                ex.printStackTrace();
                            }
                        }
                        mSuccess = false;
                        gatt.disconnect();
                        super.onDescriptorWrite(gatt, descriptor, status);
                    }
                };

                // Index 0 receives the gatt from the posted connectGatt; only the timeout below
                // reads it and clears it.
                final BluetoothGatt mGatt[] = new BluetoothGatt[]{null, null};

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mGatt[0] = device.mDevice.connectGatt(Application.getSharedContext(), false, callback);
                    }
                });

                long startTime = System.currentTimeMillis();

                while (device.isConnected()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Timeout after 15000 ms: the worker disconnects, waits 250 ms, closes the
                    // gatt itself and reports onFinish(false).
                    if (System.currentTimeMillis() > startTime + 15000) {

                        // A null mGatt[0] means connectGatt has not run yet, and in that case no
                        // listener call is posted from here.
                        if (mGatt[0] != null) {
                            mGatt[0].disconnect();

                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mGatt[0].close();


                            mGatt[0] = null;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFinish(false);
                                }
                            });
                        }

                        device.setConnected(false);
                        break;
                    }
                }

                Log.i(TAG, "updateDevice Stopped: " + device.name);

            }

        };
        device.addRequest(worker);
    }

    /**
     * Turns notifications for one characteristic on or off. It sets the local notification state,
     * writes the matching value to the characteristic's first descriptor, and returns once a write
     * has started, so the outcome arrives in the caller's onDescriptorWrite. A missing service
     * disconnects and throws IOException. A missing characteristic returns without writing or
     * throwing, so no onDescriptorWrite follows. Every caller here passes true.
     */
    public static void SubscribeForNotifications(BluetoothGatt lGatt, UUID serviceUUID, UUID characteristicUUID, boolean value) throws IOException {
        BluetoothGattService lService = lGatt.getService(serviceUUID);
        if (lService != null) {
            BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(characteristicUUID);
            if (lCharacteristic != null) {

                // The result of setCharacteristicNotification is not checked; only the descriptor
                // write is retried.
                lGatt.setCharacteristicNotification(lCharacteristic, value);
                // Takes the first descriptor the characteristic lists and looks it up again by its
                // UUID. An empty descriptor list makes get(0) throw IndexOutOfBoundsException.
                BluetoothGattDescriptor lDescriptor = lCharacteristic.getDescriptor(lCharacteristic.getDescriptors().get(0).getUuid());

                if (value)
                    lDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                else
                    lDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                // Up to three writeDescriptor attempts, 100 ms apart; a write that starts breaks
                // out of the loop.
                int lRetryCount = 3;
                boolean success = false;
                do {
                    success = lGatt.writeDescriptor(lDescriptor);
                    if (success) break;

                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                } while (--lRetryCount > 0);

                // Worked values: success on attempt 1, 2 or 3 leaves lRetryCount at 3, 2 or 1, all
                // above 0. Three failures count it down to 0 and fall through to the failure path.
                if (lRetryCount > 0) {
                    return;
                }

                // Disconnects and pauses 100 ms before throwing, so callers receive the
                // IOException after the disconnect has been requested.
                lGatt.disconnect();
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                }
                throw new IOException("Failed to initiate bluetooth command");
            }
        } else {
            // Missing service: the disconnect is requested before the exception, without the pause
            // used above.
            lGatt.disconnect();
            throw new IOException("No Service found");
        }
    }

    /**
     * Returns false for null, for fewer than 3 bytes, or when byte 2 equals AUTH_FAIL_CODE; any
     * other status byte passes. Example: a 3-byte reply with SUCCESS_CODE at byte 2 passes, one
     * with AUTH_FAIL_CODE there fails, and a 2-byte reply fails on length. resetDevice and
     * setInverted rely on a true result when they index bytes 0 and 2.
     */
    private static boolean AuthSuccess(byte[] pValue) {
        return !(pValue == null || pValue.length < 3 || pValue[2] == AUTH_FAIL_CODE);
    }

    /**
     * Looks up a public no-argument method named isConnected on the device's runtime class and
     * invokes it by reflection. Any exception during lookup or invocation is logged, and the
     * result is false.
     */
    public static boolean isDeviceConnected(BluetoothDevice device) {
        Method m;
        boolean state = false;
        try {
            m = device.getClass().getMethod("isConnected");
            if (m != null) {
                // The returned Object is cast to boolean, so a null result throws inside the try
                // and also yields false.
                state = (boolean) m.invoke(device);
            }
        } catch (Exception ex) {
            Log.e("BLECoordinator", "An exception occured while getting device state");
        }
        return state;
    }

    /**
     * Pauses the scanner service for 1000 ms before a connection attempt. Any exception, including
     * one from getScannerService(), is only logged.
     */
    public static void pauseScanner() {
        try {
            Application.getScannerService().pause(1000);
        } catch (Exception ex) {
            Log.i(TAG, "Scanner pause() problem", ex);
        }
    }
}
