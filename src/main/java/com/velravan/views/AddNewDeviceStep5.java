/*
 * Scans for a nearby device, pairs with it, and then moves the add-device flow on to
 * AddNewDeviceStep6. onStart begins a scan window, a scanner listener keeps the best candidate,
 * and a 10-second timer on the main looper ends each window. With no candidate the window is
 * repeated up to twice more before an error dialog. With a candidate the scanner is soft-stopped,
 * BLECoordinator.authDevice runs, and the returned key is stored. A receiver on Bluetooth adapter
 * state, registered in onCreateView, pauses scanning while Bluetooth is off and restarts it when
 * it comes back on.
 */
package com.velravan.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.Application;
import com.velravan.R;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.IAuthListener;
import com.velravan.model.Utils;
import com.velravan.popover.AddNewDevice;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.utils.SMUtil;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep5 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep5.class.getSimpleName();
    /**
     * Counts rescans after the first window; startScan never resets it, only a Bluetooth
     * off-then-on cycle does.
     */
    private int mTry = 0;
    /**
     * When true, tapping the logo shows the press-device alert; each failure path sets it back to
     * false.
     */
    private boolean isDeviceFound = false;
    /**
     * Marks a scan stopped by the adapter turning off, so only such a scan is restarted when it
     * turns on.
     */
    private boolean stoppedByBLEOff = false;
    /**
     * The Bluetooth-off alert, kept so that at most one is shown and so that it can be closed when
     * Bluetooth returns.
     */
    private AlertDialog dialog = null;
    private ImageView mLogo;
    private TextView mText;
    /**
     * The best candidate of the current window: null until the first sighting, and cleared by
     * startScan and by successful pairing.
     */
    private BLEDevice mDevice;

    public AddNewDeviceStep5(Utils.Type type) {
        super(type);
    }

    /**
     * The application context; the receiver is registered and unregistered through this same
     * object.
     */
    private Context context;

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        context = Application.getContext();
        View view = inflater.inflate(R.layout.add_device_step_5, group, false);

        try {
            mLogo = view.findViewById(R.id.image);
            mLogo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_loading));
            mLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDeviceFound) {
                        SMUtil.showToastedAlertDialog(getContext(), R.string.pop_alert_title, R.string.press_device_alert);
                    }
                }
            });
            mText = view.findViewById(R.id.text);
            mText.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The receiver is registered on each onCreateView, and a registration error is only
        // logged.
        if (context != null) {
            try {
                context.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            } catch (Exception e){
                Log.i(TAG, "",e);
            }
        }
        Log.i(TAG, "Created...");
        return view;
    }

    @Override
    public void onStart(AddNewDevice root) {
        super.onStart(root);
        // Scanning is tied to the step's start and stop; onStop removes the timer and listener but
        // does not soft-stop the scanner.
        startScan();
    }

    @Override
    public void onStop(AddNewDevice root) {
        super.onStop(root);
        stopScan();
    }

    @Override
    public void dismiss() {

        try {
            // This also runs after a successful pairing has already unregistered the receiver; the
            // resulting exception is caught and logged.
            context.unregisterReceiver(mReceiver);
        } catch (Exception e){
            Log.i(TAG, "", e);
        }
        super.dismiss();
    }

    @Override
    public ButtonsBlock onCreateButtons(Context ctx) {
        // Null means this step shows no button bar; it advances on its own.
        return null;
    }

    @Override
    public float progress() {
        return 0.3f;
    }

    private void startScan() {
        // The scanner is started before the listener is added, then the UI is reset to the waiting
        // state.
        Application
                .getScannerService()
                .softStart();
        Application
                .getScannerService()
                .addListener(mListener);
        if (mText != null) {
            mText.setText(R.string.wait_while_find);
        }
        if (mLogo != null && mLogo.getContext() != null) {
            mLogo.setImageDrawable(VectorDrawable.getDrawable(mLogo.getContext(), R.drawable.vec_loading));
        }

        // The old candidate is cleared so that each window judges only its own sightings, and a
        // single timeout is posted for that window.
        mDevice = null;
        mHandler.postDelayed(mAction, 10000);
    }

    private void stopScan() {
        // Removing the pending timeout stops a halted scan from firing mAction later.
        mHandler.removeCallbacks(mAction);
        Application
                .getScannerService()
                .removeListener(mListener);
    }

    private void startAuth(final boolean repeat) {
        // Bluetooth availability is checked first, then a candidate with a non-empty address is
        // required; otherwise the error dialog shows.
        if (!Application.getScannerService().isBLEAvailable()) {
            showBLEAlert();
        } else if (mDevice == null || mDevice.address == null || mDevice.address.length() <= 0) {
            showMessage(R.string.cant_find_device);
            isDeviceFound = false;
        } else {
            // The candidate is captured in a final local, because mDevice may be reset by a new
            // scan while pairing runs.
            final BLEDevice device = mDevice;
            // One-element arrays let the anonymous listener change these flags across its
            // callbacks.
            final boolean[] alreadyFind = {false};
            final boolean[] completed = {false};
            Log.i(TAG, "Pairing....");
            BLECoordinator.authDevice(device, new IAuthListener() {
                @Override
                public void onWriteComplete() {
                    // Reaching the write means the device answered, so the screen switches to the
                    // press-the-device image; before Lollipop a raster image is used.
                    alreadyFind[0] = true;
                    if (mText != null) {
                        mText.setText(R.string.we_device_found);
                    }
                    if (mLogo != null && getContext() != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            mLogo.setImageResource(R.drawable.img_sm);
                        } else {
                            mLogo.setImageDrawable(ContextCompat.getDrawable(mLogo.getContext(), R.drawable.img_press_swm));
                        }
                    }
                    Log.i(TAG, "onWriteComplete");
                }

                @Override
                public void onComplete(byte[] key) {
                    // The key is stored on the device and cached by its address before the flow
                    // moves to Step6.
                    device.setAuthKey(key);
                    BLEDeviceCache.putKeyForAddress(key, device.address);
                    isDeviceFound = false;
                    mDevice = null;
                    try {
                        context.unregisterReceiver(mReceiver);
                    } catch (Exception e){
                        Log.i(TAG, "", e);
                    }
                    // Set so that an onFail arriving after success is ignored.
                    completed[0] = true;
                    device.vHolder.add(true);
                    moveToStep(new AddNewDeviceStep6(getType(), device));
                }

                @Override
                public void onFail() {
                    // If the write was reached, the failure shows cant_auth_device. If not, repeat
                    // true retries once with startAuth(false); repeat false shows
                    // cant_find_device.
                    if (!completed[0]) {
                        if (alreadyFind[0]) {
                            isDeviceFound = false;
                            showMessage(R.string.cant_auth_device);
                        } else {
                            if (!repeat || alreadyFind[0]) {
                                isDeviceFound = false;
                                showMessage(R.string.cant_find_device);
                            } else {
                                isDeviceFound = false;
                                startAuth(false);
                            }
                        }
                        Log.i(TAG, "Pairing failed... Repeatng: " + repeat + " alreadyFound: " + alreadyFind[0]);
                    }
                }
            });
        }
    }

    /**
     * Timeouts and receiver work run on the main thread, where the views and dialogs are touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Fires when a scan window ends: rescans a limited number of times, otherwise pairs with the found device
    private final Runnable mAction = new Runnable() {
        @Override
        public void run() {
            // Example: mTry 0, no device after 10 s gives mTry 1 and a rescan, then mTry 2 and a
            // rescan, and the third empty window shows the error after about 30 s.
            stopScan();
            if (mDevice == null) {
                if (mTry < 2) {
                    mTry++;
                    startScan();
                } else {
                    isDeviceFound = false;
                    Log.i(TAG, "Device not found");
                    showMessage(R.string.cant_find_device);
                }
            } else {
                // A scanner stop failure is only logged, and pairing is still attempted.
                try {
                    Application
                            .getScannerService()
                            .softStop();
                } catch (Exception e) {
                    Log.e(TAG, "Stop Scanner problem", e);
                }
                startAuth(false);
            }
        }
    };

    private final ScannerListener mListener = new ScannerListener() {

        // Keeps the device with the strongest signal seen so far
        @Override
        public void onNewDeviceFound(BLEHolder device) {
            // Seeded at -128 so that the first real reading passes the >= test; equal readings
            // also replace the mapped device.
            if (mDevice == null) {
                Log.i(TAG, "mDevice = null");
                mDevice = new BLEDevice();
                mDevice.rssi = -128;
            }
            Log.i(TAG, "Holder.rssi = " + device.rssi + ", mDevice.rssi = " + mDevice.rssi);
            if (device.rssi >= mDevice.rssi) {
                mDevice.mapFromRealDevice(device);
                Log.i(TAG, "Mapping from: " + mDevice.address);
            }
            Log.i(TAG, "onNewDevicefound: " + device.address);
        }

        // Only new-device events matter to this step; the remaining callbacks do nothing.
        @Override
        public void onDevicesOutOfRange(BLEList devices) {

        }

        @Override
        public void onDeviceUpdated(BLEDevice device) {

        }

        @Override
        public void onDFUDevice(BluetoothDevice device) {

        }

        @Override
        public void onScanStarted() {

        }

    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // The default of -1 matches neither state, so other transitions are ignored.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    // Posted to the main handler because it stops the scan and shows a dialog.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopScan();
                            stoppedByBLEOff = true;
                            // Guarded so that repeated off events do not stack alerts.
                            if (dialog == null) {
                                dialog = showBLEAlert();
                            }
                            Log.i(TAG, "Otval");
                        }
                    });
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only a scan halted by the off event restarts; mTry is reset so the
                            // user again gets the full three windows.
                            if (stoppedByBLEOff) {
                                stoppedByBLEOff = false;
                                mTry = 0;
                                if (dialog != null) {
                                    // Its dismiss listener closes the whole step, so it is dropped
                                    // first: the step scans again.
                                    dialog.setOnDismissListener(null);
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                startScan();
                                Log.i(TAG, "Prival");
                            }
                        }
                    });
                }

            }
        }
    };

    /**
     * Every way out of this alert (Settings, OK, cancel or dismiss) closes the whole step. Without
     * a context it returns null, so the dialog field stays null and a later off event tries again.
     */
    private AlertDialog showBLEAlert() {
        Context ctx = getContext();
        if (ctx != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            // Not cancelable, so Back or an outside touch does not close it silently.
            builder.setCancelable(false);
            builder.setTitle(R.string.turn_ble_on_title);
            builder.setMessage(R.string.turn_ble_on_and_repeat_body);
            builder.setNegativeButton(R.string.settings, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startSettings();
                    dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.getWindow().setDimAmount(0.3f);
            dialog.show();

            return dialog;
        }
        return null;
    }

    private void startSettings() {
        Intent intentOpenBluetoothSettings = new Intent();
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intentOpenBluetoothSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        Application.getSharedContext().startActivity(intentOpenBluetoothSettings);
    }

    /**
     * Prevents error dialogs from stacking; either button clears it.
     */
    private boolean visible = false;
    
    /**
     * Error dialog with two buttons: Close ends the step, and Try again rescans.
     */
    private void showMessage(int message) {
        final Context ctx = getContext();
        if (ctx != null && !visible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setCancelable(false);
            builder.setTitle(R.string.error);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.close, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    visible = false;
                    dismiss();
                }
            });
            builder.setPositiveButton(R.string.try_again, new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    visible = false;
                    // Try again closes the step if the adapter is off; otherwise it rescans
                    // without resetting mTry, so after the retries are used up an empty window
                    // errors at once.
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        dismiss();
                    } else {
                        startScan();
                    }
                }
            });
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                dialog.getWindow().setDimAmount(0.3f);
            }
            dialog.show();
            visible = true;
        }
    }

}
