/*
 * Runs a firmware update for one cached Bluetooth device as a chain of steps, each shown as a row
 * whose state moves from progress to OK or error. update() copies the device's settings and reads
 * its timers. updateStep3 asks the device to enter DFU mode and waits for the scanner to report
 * the DFU-mode device, then startDFU hands a bundled zip to DfuService. The progress listener's
 * completion leads to pairing (updateStep4) and then to restoring timers, time and the inverted
 * flag (updateStep5). Each step starts the next from an asynchronous callback, so the order is
 * fixed, and a failing step ends the chain with an error row and an unlocked button. Wi-Fi is off
 * during the run and is turned back on when the DFU service reports completion, abort or error, or
 * when the user goes back.
 */
package com.velravan;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velravan.model.ABLEScanner;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.BLETimer;
import com.velravan.model.IAuthListener;
import com.velravan.model.IGetTimersListener;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.services.DfuService;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.views.BlurView;
import com.velravan.views.InfoRow;
import com.velravan.views.UpdateStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuActivity extends CommonActivity {
    private static final String TAG = "SWM_" + DfuActivity.class.getSimpleName();
    private static final String EXTRA_URI       = "uri";
    private static final String EXTRA_DEV       = "device";
    private static final int    SELECT_FILE_REQ = 1;
    /**
     * What of the timeout message posted in updateStep3; if it is handled while still queued, the
     * firmware row is marked as an error.
     */
    private static final int    MESSAGE_CANT_FIND  = 1;

    private BLEDevice mDevice;
    private InfoRow mAddr;
    private InfoRow mName;
    private Button mUpload;
    private Uri mFileStreamUri;
    private ImageView mLogo;
    private Toast mMsg;
    private String mFilePath;

    /**
     * Set once the DFU service reports completion, so an onDfuAborted callback arriving afterwards
     * does not turn the firmware row into an error.
     */
    private boolean  allok  = false;
    /**
     * downgrade makes startDFU pick the older firmware package; only titleClick sets it.
     */
    private boolean  mStatusOk = false, isNew = false, downgrade = false;
    private LinearLayout stepsContainer;
    private BlurView buttonContainer;
    /**
     * Row last added by addStep; calls with the same name change this row instead of adding
     * another.
     */
    private UpdateStep curStep;
    /**
     * Saved device state is held in static fields, so it is shared by every instance of this
     * activity while the process lives; rTimers is filled in updateStep2 and emptied item by item
     * in setTimers.
     */
    private static BLEDevice rDevice = null;
    private static List<BLETimer> rTimers = null;
    /**
     * Copied from the device in update() and written back by updateStep5 or setTimers after the
     * new firmware is paired.
     */
    private static boolean inverted = false;
    /**
     * Controller returned when startDFU starts the service; it stays null until the DFU-mode
     * device has been found.
     */
    DfuServiceController ctrl;

    /**
     * Bound to the main looper so any step can post the timeout; returning true marks the message
     * handled, and any other what falls through to default handling.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null && msg.what == MESSAGE_CANT_FIND) {
                addStep("Updating Velravan FW", UpdateStep.STATE_ERROR);
                return true;
            }
            return false;
        }
    });

    /**
     * Only onDFUDevice acts: it fires when the scanner sees the device advertising in DFU mode
     * after updateStep3 registered this listener.
     */
    private final ScannerListener mListener = new ScannerListener() {

        @Override
        public void onDeviceUpdated(BLEDevice device) {

        }

        @Override
        public void onNewDeviceFound(BLEHolder deviceHolder) {

        }

        @Override
        public void onScanStarted() {

        }

        @Override
        public void onDevicesOutOfRange(BLEList toArrayList) {

        }

        @Override
        public void onDFUDevice(BluetoothDevice dfuDevice) {
            // Removed before starting so later sightings of the DFU device do not reach this
            // listener and start the service again.
            scannerService.removeListener(mListener);
            startDFU(dfuDevice);
        }
    };

    /**
     * Passes only the address, and onCreate looks the device up again in BLEDeviceCache. Returns
     * false without starting anything when the context, the device or its address is null.
     */
    public static boolean start(Context context, BLEDevice dev) {
        if (context == null || dev == null || dev.address == null) return false;
        final Intent activityIntent = new Intent(context, DfuActivity.class);
        activityIntent.putExtra(EXTRA_DEV, dev.address);
        context.startActivity(activityIntent);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);

        try {
            // If the lookup throws, mDevice stays null and updateFileInfo shows an empty name and
            // address.
            mDevice = BLEDeviceCache.getByAddress(getIntent().getStringExtra(EXTRA_DEV));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mAddr = findViewById(R.id.row_device_mac);
        mName = findViewById(R.id.row_device_name);
        mUpload = findViewById(R.id.update);
        mUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update();
            }
        });

        mLogo = findViewById(R.id.imageView);
        mLogo.setVisibility(View.GONE);

        stepsContainer = findViewById(R.id.stepsContainer);
        buttonContainer = findViewById(R.id.button_container);

        updateFileInfo();

        // Stays on until finish() or onBackPressed() turns it off.
        ABLEScanner.setStayAsInForeground(true);
    }

    private int titleClicks = 0;
    private long startTime = 0;
    private String stepName = "";
    /**
     * Posts to the steps container so that callbacks from Bluetooth or DFU threads change views on
     * the UI thread. A name equal to the last row's name changes that row's state, and any other
     * name appends a new row. Each step therefore adds its row as in progress and later marks the
     * same row OK or error. For example, updateStep2 sending the saving name with STATE_OK updates
     * the row that update() added in progress.
     */
    private void addStep(final String name, final int state) {
        stepsContainer.post(new Runnable() {
            @Override
            public void run() {
                if (name.equals(stepName)) {
                    curStep.setState(state);
                } else {
                    curStep = new UpdateStep(DfuActivity.this);
                    curStep.setName(name);
                    curStep.setState(state);
                    stepName = name;

                    stepsContainer.addView(curStep);
                }

                // An error ends the chain, so the button is unlocked and the blur removed to allow
                // another attempt.
                if (state == UpdateStep.STATE_ERROR) {
                    mUpload.setEnabled(true);
                    buttonContainer.setBlur(false);
                }

                // The restore row reaching OK ends a successful run: the update-check time is
                // reset, the cache is saved, and the screen closes after 1500 ms, leaving the
                // finished rows visible until then.
                if (name.equals("Restoring Velravan state") &&
                    state == UpdateStep.STATE_OK) {
                    mDevice.resetFWUpdateCheckTime();
                    BLEDeviceCache.synchronise();
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 1500);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ViewGroup actionBarView) {
        getLayoutInflater().inflate(R.layout.actionbar_dfu, actionBarView, true);

        ImageView img = actionBarView.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns Wi-Fi back on, as the back key does, because update() turned it off.
                setWIFI(true);
                finish();
            }
        });

        TextView title = actionBarView.findViewById(R.id.title);
        title.setText(getString(R.string.dfu_title).toUpperCase());
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));

        // Secret activation of downgrade button
        if ("production".toLowerCase().equals("dev")) {
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleClick();
                }
            });
        }
    }

    /**
     * The first click stores the start time and sets the count to 1, and clicks two to six raise
     * it to 6. The seventh click sees a count above 5 and sets downgrade only if it comes within
     * 5000 ms of the first. The count returns to 0 on that seventh click either way, so a slow
     * sequence starts over.
     */
    private void titleClick() {
        if (this.titleClicks > 5) {
            if (System.currentTimeMillis() - startTime < 5000) {
                this.downgrade = true;
                mUpload.setText("Downgrade");
            }

            this.titleClicks = 0;
        } else if (this.titleClicks == 0) {
            this.startTime = System.currentTimeMillis();
            this.titleClicks++;
        } else {
            this.titleClicks++;
        }
    }

    @Override
    public void onBackPressed() {
        ABLEScanner.setStayAsInForeground(false);
        setWIFI(true);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Turns off the flag set in onCreate, for the timed close after restoring as well as for
        // the back button.
        ABLEScanner.setStayAsInForeground(false);
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The progress listener is registered only between onStart and onStop, so DFU callbacks
        // sent while the screen is stopped are not seen here.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While the screen is paused, a DFU-mode device reported by the scanner does not reach
        // startDFU.
        scannerService.removeListener(mListener);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // A pending timeout means the screen stopped while waiting for the device. The message is
        // dropped and an alert is shown instead of an error row.
        if (mHandler.hasMessages(MESSAGE_CANT_FIND)) {
            mHandler.removeMessages(MESSAGE_CANT_FIND);
            Utils.showAlert(this, R.string.error, R.string.dfu_cant_find_device);
        }
    }

    private void updateFileInfo() {
        if (mName != null)
            mName.setValue(mDevice != null ? mDevice.name : "");
        if (mAddr != null)
            mAddr.setValue(mDevice != null ? mDevice.address : "");
    }

    /**
     * Compares each running service's class name with DfuService and returns false when none
     * matches, including when the list is empty.
     */
    private boolean isDfuServiceRunning() {
        final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DfuService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Clears earlier rows, locks the button and turns Wi-Fi off before anything is read from the
     * device. A busy device gives both back.
     */
    public void update() {
        stepsContainer.removeAllViews();
        mUpload.setEnabled(false);
        buttonContainer.setBlur(true);
        setWIFI(false);

        // The cached device for this address is looked up here, and a connected device counts as
        // busy.
        if (BLEDeviceCache.containsDeviceByAddress(mDevice.address).isConnected())  {
            mUpload.setEnabled(true);
            buttonContainer.setBlur(false);
            setWIFI(true);
            Utils.showAlert(this, R.string.error, "Device is busy");
        } else {
            addStep("Saving Velravan state", UpdateStep.STATE_PROGRESS);
            // Copies the device before the firmware changes it; inverted is kept separately for
            // updateStep5 and setTimers.
            rDevice = new BLEDevice(mDevice);
            inverted = mDevice.inverted;
            // true allows one more read of the timers if this one fails.
            updateStep2(true);
        }
    }

    /**
     * Reads the timers from the device into rTimers so they can be restored after the update. With
     * retry true, a null list or a count mismatch schedules one more read after 1 s with retry
     * false, and a second failure marks the saving row as an error.
     */
    void updateStep2(final boolean retry) {
        final String address = mDevice.address;
        BLECoordinator.getTimers(mDevice, new IGetTimersListener() {
            boolean onFinishCalled = false;

            @Override
            public void onFinish(List<BLETimer> timers) {
                // If the listener calls onFinish more than once for one read, only the first
                // result is used.
                if (onFinishCalled) return;
                onFinishCalled = true;

                // Takes the device from the cache again, and its timersCount is then compared with
                // the deduplicated list.
                mDevice = BLEDeviceCache.containsDeviceByAddress(address);
                HashMap<Integer, Integer> timersId = new HashMap<>();

                rTimers = new ArrayList<>();
                Log.i(TAG, "Timers in: " + timers);
                if (timers != null && timers.size() > 0) {
                    for (int i = 0; i < timers.size(); i++) {
                        BLETimer t = timers.get(i);
                        // Timers with id 0 are skipped, and only the first timer for each id is
                        // kept. For example, ids 3, 0, 3, 5 leave rTimers with ids 3 and 5.
                        if (t.id != 0 &&
                            timersId.get((int)t.id) == null) {
                            rTimers.add(t);
                            timersId.put((int)t.id, (int)t.id);
                        }
                    }

                }
                Log.i(TAG, "Timers out: " + rTimers);

                if (rTimers.size() != mDevice.timersCount) {
                    Log.e(TAG, "rTimers.size() != mDevice.timersCount");
                } else {
                    Log.e(TAG, "rTimers.size() == mDevice.timersCount");
                }

                // A null list fails even when timersCount is 0, while an empty list matches a
                // count of 0 and passes.
                if (timers == null ||
                    rTimers.size() != mDevice.timersCount) {
                    if (retry) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateStep2(false);
                            }
                        }, 1000);
                    } else {
                        addStep("Saving Velravan state", UpdateStep.STATE_ERROR);
                    }
                } else {
                    // Names are copied from the cached device's timersNames, indexed by timer id,
                    // so the restored timers carry them.
                    BLEDevice tdev = BLEDeviceCache.containsDeviceByAddress(address);
                    if (tdev != null)
                        for (BLETimer t : rTimers) {
                            t.name = tdev.timersNames[t.id];
                        }

                    addStep("Saving Velravan state", UpdateStep.STATE_OK);
                    updateStep3();
                }
            }

            @Override
            public void onAuthFailed() {
                addStep("Saving Velravan state", UpdateStep.STATE_ERROR);
            }
        });
    }

    /**
     * Clears any earlier timeout message and arms a new one for 25 s, so at most one timeout from
     * this step is queued. It then asks the device to reboot into DFU mode and waits for
     * mListener.onDFUDevice. If the device accepts the request, the timeout is restarted, so the
     * full 25 s counts from that moment.
     */
    void updateStep3() {
        addStep("Updating Velravan FW", UpdateStep.STATE_PROGRESS);
        mHandler.removeMessages(MESSAGE_CANT_FIND);
        mHandler.sendEmptyMessageDelayed(MESSAGE_CANT_FIND, 25000);
        scannerService.addListener(mListener);

        BLEDevice device = BLEDeviceCache.containsDeviceByAddress(mDevice.address);
        // If the device is no longer cached, no DFU request is sent, and the step ends through the
        // scanner callback or the timeout.
        if (device != null) {
            BLECoordinator.startDFU(device, new IValueListener() {
                @Override
                public void onFinish(boolean isSuccessful) {
                    if (isSuccessful) {
                        mHandler.removeMessages(MESSAGE_CANT_FIND);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_CANT_FIND, 25000);
                    }
                }

                @Override
                public void onAuthFailed() {

                }
            });
        }
    }

    /**
     * Pairs with the freshly flashed device. onWriteComplete shows the logo while pairing waits,
     * and onComplete hides it, stores the returned key on the device and in the cache, clears the
     * cached version string, saves the cache and moves on to restoring.
     */
    void updateStep4() {
        addStep("Pairing", UpdateStep.STATE_PROGRESS);
        BLECoordinator.authDevice(mDevice, new IAuthListener() {
            @Override
            public void onComplete(byte[] key) {
                mLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogo.setVisibility(View.GONE);
                    }
                });

                mDevice.setAuthKey(key);

                BLEDeviceCache.putKeyForAddress(key, mDevice.address);
                mDevice.vHolder.add(true);
                mDevice.version = "";

                BLEDeviceCache.synchronise();

                addStep("Pairing", UpdateStep.STATE_OK);
                updateStep5();
            }

            @Override
            public void onWriteComplete() {
                mLogo.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogo.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onFail() {
                addStep("Pairing", UpdateStep.STATE_ERROR);
            }
        });
    }

    /**
     * With no saved timers, only the clock is set, followed by the inverted flag when it was set
     * before the update. Otherwise setTimers writes the timers first and then the flag. Each path
     * ends with addStep on the restore row, and its OK state closes the screen.
     */
    void updateStep5() {
        addStep("Restoring Velravan state", UpdateStep.STATE_PROGRESS);

        if (rTimers == null || rTimers.isEmpty()) {
            BLECoordinator.setTime(mDevice, new IValueListener() {
                @Override
                public void onFinish(boolean isSuccessful) {
                    if (!isSuccessful) addStep("Restoring Velravan state", UpdateStep.STATE_ERROR);
                    else if (inverted) {
                        BLECoordinator.setInverted(mDevice, inverted, new IValueListener() {
                            @Override
                            public void onFinish(boolean isSuccessful) {
                                addStep("Restoring Velravan state", isSuccessful ? UpdateStep.STATE_OK : UpdateStep.STATE_ERROR);
                            }

                            @Override
                            public void onAuthFailed() {
                                addStep("Restoring Velravan state", UpdateStep.STATE_ERROR);
                            }
                        });
                    } else addStep("Restoring Velravan state", UpdateStep.STATE_OK);
                }

                @Override
                public void onAuthFailed() {
                    addStep("Restoring Velravan state", UpdateStep.STATE_ERROR);
                }
            });
        }
        else
            setTimers(mDevice.address, rTimers, true);
    }

    /**
     * Writes the timers one at a time from the front of the list, removing each one after success
     * and waiting 1 s before the next call. The list is rTimers itself, so it empties as timers
     * are written. retry is true only on the first call from updateStep5 and every recursive call
     * passes false, so a failed write is repeated once only when no timer has been written yet.
     * For example, with three timers that all succeed, the list shrinks 3, 2, 1, 0, and the call
     * with the empty list finishes the step.
     */
    private void setTimers(final String mAddress, final List<BLETimer> timers, final boolean retry) {
        if (timers.isEmpty()) {
            if (inverted)
                BLECoordinator.setInverted(mDevice, inverted, new IValueListener() {
                    @Override
                    public void onFinish(boolean isSuccessful) {
                        // On success the cached copy of the device also records the restored flag.
                        if (isSuccessful) BLEDeviceCache.setInvertedForDevice(mDevice.address, inverted);
                        addStep("Restoring Velravan state", isSuccessful ? UpdateStep.STATE_OK : UpdateStep.STATE_ERROR);
                    }

                    @Override
                    public void onAuthFailed() {
                        addStep("Restoring Velravan state", UpdateStep.STATE_ERROR);
                    }
                });
            else addStep("Restoring Velravan state", UpdateStep.STATE_OK);
        } else {
            final BLETimer timer = timers.get(0);
            // The device is read from the cache by address on each call; this local hides the
            // mDevice field.
            BLEDevice mDevice = BLEDeviceCache.getByAddress(mAddress);

            BLECoordinator.setTimer(mDevice, timer, new IValueListener() {
                @Override
                public void onFinish(boolean isSuccessful) {
                    if (isSuccessful) {
                        timers.remove(0);
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setTimers(mAddress, timers, false);
                            }
                        }, 1000);
                    } else if (retry) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setTimers(mAddress, timers, false);
                            }
                        }, 1000);
                    } else addStep("Restoring Velravan state", UpdateStep.STATE_ERROR);
                }

                @Override
                public void onAuthFailed() {
                    addStep("Restoring Velravan state", UpdateStep.STATE_ERROR);
                }
            });
        }
    }

    /**
     * Receives progress broadcasts from the DFU service while the activity is started.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            // Connecting or starting shows that the DFU device was found, so the timeout no longer
            // applies.
            mHandler.removeMessages(MESSAGE_CANT_FIND);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            mHandler.removeMessages(MESSAGE_CANT_FIND);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            addStep("Updating Velravan FW", UpdateStep.STATE_OK);
            // After 200 ms the DFU service notification is cancelled and Wi-Fi is turned back on;
            // the same block runs on abort and on error.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);

                    setWIFI(true);
                }
            }, 200);

            // If this abort leads to onDfuAborted, allok being true keeps the firmware row OK.
            ctrl.abort();
            allok = true;
            // Pairing starts 1.5 s after completion, on the main-thread handler.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStep4();
                }
            }, 1500);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            if (!allok)
                addStep("Updating Velravan FW", UpdateStep.STATE_ERROR);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);

                    setWIFI(true);
                }
            }, 200);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Any DFU error fails the firmware row, and addStep then unlocks the button.
            addStep("Updating Velravan FW", UpdateStep.STATE_ERROR);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(DfuService.NOTIFICATION_ID);

                    setWIFI(true);
                }
            }, 200);
        }
    };

    /**
     * Chooses the downgrade or the regular bundled zip by the downgrade flag and starts DfuService
     * for the address the scanner reported, without keeping the bond and with the library
     * notification disabled. The returned controller is kept in ctrl for onDfuCompleted.
     */
    private void startDFU(final BluetoothDevice dfuDevice) {
        Log.i("DFU", "startDFU = " + dfuDevice);

        int fileres;
        if (downgrade) {
            fileres = R.raw.velravan_ota_v221;
        } else {
            fileres = R.raw.velravan_ota_v2323;
        }
        ctrl = new DfuServiceInitiator(dfuDevice.getAddress())
                .setDeviceName(dfuDevice.getName())
                .setKeepBond(false)
                .setZip(fileres)
                .setDisableNotification(true)
                .start(this, DfuService.class);
    }

    /**
     * Calls setWifiEnabled only when the current state differs from the wanted one. For example,
     * enable false with WIFI_STATE_ENABLED compares true != false and turns Wi-Fi off, while a
     * disabling state already counts as not enabled and is left alone. It is static and uses the
     * application context, so no activity instance is needed.
     */
    public static void setWIFI(boolean enable) {
        WifiManager wifiManager = (WifiManager) Application.getContext().getApplicationContext().getSystemService(WIFI_SERVICE);

        if ((wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) != enable) {
            wifiManager.setWifiEnabled(enable);
        }
    }
}
