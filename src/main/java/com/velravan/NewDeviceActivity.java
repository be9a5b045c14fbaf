/*
 * Shows one stored Bluetooth device's settings and edits its name, icon, reversed state, welcome
 * settings and two timers, writing changes to the device through BLECoordinator and to
 * BLEDeviceCache. The device arrives parceled in the launch intent built by showDevice. Later code
 * then works on the cached instance found by its address, and most callbacks look it up again
 * before use. Values chosen in child screens come back through onActivityResult and are held in
 * fields until Save runs saveAll. The inRequest flag lets only one info read, timer read or
 * reverse write run at a time, and failed reads retry once after a delay.
 */
package com.velravan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.BLETimer;
import com.velravan.model.IGetTimersListener;
import com.velravan.model.IGetValueListener;
import com.velravan.model.IValueListener;
import com.velravan.model.IconFactory;
import com.velravan.model.Utils;
import com.velravan.services.GeofenceService;
import com.velravan.services.ScannerService;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;
import com.velravan.utils.TimerUtils;
import com.velravan.views.BlurView;
import com.velravan.views.InfoRow;
import com.velravan.views.TimerInfoCell;
import com.velravan.views.WelcomeInfoCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * While the screen is resumed, the activity is registered as a ScannerListener so that range
 * changes for this device run checkInRange again.
 */
@TargetApi(Build.VERSION_CODES.M)
public class NewDeviceActivity extends CommonActivity implements ScannerListener {


    private static final String TAG = "SWM_" + NewDeviceActivity.class.getSimpleName();
    /**
     * Key of the intent extra that holds a Bundle, and the key inside that Bundle that holds the
     * parceled device. showDevice writes both keys and onCreate reads both.
     */
    private static final String DEVICE = "DEVICE";
    private static final String BUNDLE_DEVICE = "BUNDLE_DEVICE";

    private WelcomeInfoCell mWelcome;
    private InfoRow mName;
    private InfoRow mIcon;
    private InfoRow reverse;
    /**
     * Cells bound to timer ids 1 and 2. These are the BLETimer.id values that timersTapped places
     * into them and that saveTimer uses to reset their change flags.
     */
    private TimerInfoCell timer1;
    private TimerInfoCell timer2;
    /**
     * mBlur covers the settings that are blocked once the device is marked reset after an auth
     * failure. mBlurIfOutOfRange covers the controls that need the device in range with Bluetooth
     * on.
     */
    private BlurView mBlur;
    private BlurView mBlurIfOutOfRange;
    /**
     * Assigned in onCreateActionBar rather than in onCreate. disableSettings and checkInRange both
     * change its visibility.
     */
    private Button save;
    private InfoRow mTimers = null;


    /**
     * Reassigned from the cache by address in many places and can become null after such a lookup.
     * Callbacks capture the address first so that they don't depend on this field.
     */
    private BLEDevice mDevice = null;
    /**
     * Copied from the cached device at the end of onCreate. saveTimer uses this address and not
     * mDevice, and rejects a save when it is null or empty.
     */
    private String mAddress;

    /**
     * Pending name and icon, first loaded from the cache. onActivityResult replaces them, and
     * saveAll writes each one back only when it differs from the cached value. An iconID of -1
     * means no icon, so onResume skips the icon label.
     */
    private String devName;
    private int iconID;
    /**
     * Time of the last time sync started by checkInRange. A new sync is allowed only when more
     * than 10 seconds have passed. It starts at 0, so the first in-range check always syncs.
     */
    private long resyncTime = 0;

    /**
     * Keeps the shown timer count in step with broadcasts about this device. The address is
     * compared ignoring case. A missing count extra reads as -1 and is ignored. The cast keeps
     * only the low 8 bits, so a count of 3 is stored as the byte 3.
     */
    private final BroadcastReceiver mCountChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int count = intent.getIntExtra("com.velravan.TIMERS_COUNT", -1);
                String addr = intent.getStringExtra("com.velravan.DEVICE_ADDR");
                if (addr!=null && mDevice!=null && addr.equalsIgnoreCase(mDevice.address)) {
                    if (count >=0) {
                        mDevice.timersCount = (byte)count;
                        refreshTimersCount();
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };



    /**
     * Bound to the main looper, so retries and closes posted from Bluetooth callbacks run on the
     * UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set true on entry to showInfo, timersTapped and reverseTapped, and any of them returns at
     * once while it is set. Each result callback clears it, and the retry paths clear it before
     * posting the retry so that the retry can pass the guard.
     */
    private boolean inRequest = false;
    /**
     * Returns false without starting anything when the context or the device is null. Otherwise it
     * wraps the device in a Bundle under BUNDLE_DEVICE and puts that Bundle in the intent under
     * DEVICE.
     */
    static public boolean showDevice(Context context, BLEDevice device) {
        boolean res = false;
        if (device!=null && context!=null) {
            Intent intent = new Intent(context, NewDeviceActivity.class);
            Bundle b = new Bundle();
            b.putParcelable(BUNDLE_DEVICE, device);
            intent.putExtra(DEVICE, b);
            context.startActivity(intent);
            res = true;
        }
        return res;
    }
    /**
     * Set before the name and icon editors are opened, and through setRepeatFlag. The next
     * onResume then skips timersTapped, which would replace the timer cells' contents with values
     * read from the device, and clears the flag.
     */
    private boolean repeatflag = false;
    /**
     * Each call with true schedules a hide after 30 seconds, so the indicator can't stay up when a
     * callback never arrives. The runnable calls the parent method directly, which avoids
     * scheduling another hide. A later call with false doesn't cancel the pending runnable.
     */
    @Override
    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);
        if (isLoading) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NewDeviceActivity.super.setLoading(false);
                }
            }, 30 * 1000);
        }
    }



    /**
     * The receiver is registered first and the device is read from the intent. Views are wired to
     * that parceled copy, and only at the end does the code switch to the cached instance and load
     * the pending name and icon. An exception while reading the bundle is logged and leaves
     * mDevice null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_device);

        // Unregistered in onDestroy.
        registerReceiver(mCountChanged, new IntentFilter("com.velravan.TIMERS_COUNT_CHANGED"));

        try {
            Log.i(TAG, "Reading Device from bundle");
            Bundle b = getIntent().getBundleExtra(DEVICE);
            mDevice = b.getParcelable(BUNDLE_DEVICE);
            Log.i(TAG, "All ok");
        }
        catch (Exception ex) {
            Log.i(TAG, "Exception while reading Device from bundle");
            ex.printStackTrace();
        }





        mWelcome = findViewById(R.id.welcome_cell);
        mName = findViewById(R.id.row_name);
        mName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatflag = true;
                EditNameActivity.startNameSelection(NewDeviceActivity.this, mDevice != null ? mDevice.address : "", mName.getValue());
            }
        });

        mIcon = findViewById(R.id.row_icon);
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                repeatflag = true;
                SelectIconActivity.startIconSelection(NewDeviceActivity.this, mDevice != null ? mDevice.address : "");
            }
        });

        reverse = findViewById(R.id.row_reverse);
        // A click only flips the checkbox. The device is written later, when saveAll sees that the
        // checkbox differs from mDevice.inverted.
        if (mDevice!=null && reverse!=null) {
            reverse.setChecked(mDevice.inverted);
            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reverse.setChecked(!reverse.getChecked());
                }
            });
        }



        InfoRow battery = findViewById(R.id.row_battery);
        if (mDevice!=null) {
            // Filled from the parceled device once. Nothing in this class updates it afterwards.
            battery.setValue(getString(mDevice.getBatteryLevelStringID()));
            battery.setColor(mDevice.getBatteryLevelColor());
        }


        InfoRow info = findViewById(R.id.row_info);
        if (info!=null) {
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing true allows one delayed retry if the first read returns no data.
                    showInfo(true);
                }
            });
        }


        Button delete = findViewById(R.id.delete);
        delete.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showAlertQuestion(NewDeviceActivity.this, R.string.question_delete_device,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen is removed from the geofence and from the cache, then
                                // closed after a 500 ms delay.
                                if (mDevice != null) {
                                    GeofenceService.removeDeviceFromGeofence(mDevice);
                                    BLEDeviceCache.deleteDevice(mDevice.address);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);
                                }
                            }
                        });
            }
        });


        InfoRow help = findViewById(R.id.row_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.device-support.example/"));
                    startActivity(intent);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });




        // The first timer cell starts expanded and the second collapsed. Both get this activity
        // and the device address so that they can report back.
        timer1 = findViewById(R.id.timer_1_cell);
        timer2 = findViewById(R.id.timer_2_cell);
        timer1.setActivity(this);
        timer2.setActivity(this);
        timer1.setDeviceAddress(mDevice.address);
        timer2.setDeviceAddress(mDevice.address);
        timer1.setTimerId(1);
        timer2.setTimerId(2);
        timer1.expand();
        timer2.collapse();


        mBlur = findViewById(R.id.bvblur);
        mBlurIfOutOfRange = findViewById(R.id.ifnotinrange);
        // Checked on the parceled copy before the switch to the cached instance below.
        if (mDevice.isReseted)
            disableSettings();

        // From here on the screen works with the cached device found by address, and its name and
        // icon come from the cache.
        mDevice = BLEDeviceCache.containsDeviceByAddress(mDevice.address);
        mAddress = mDevice.address;
        Log.i(TAG, "Settings for device: " + mDevice);
        devName = BLEDeviceCache.getNameForDevice(mDevice.address);
        iconID = BLEDeviceCache.getIconNumberForDevice(mDevice.address);
    }

    /**
     * Reads device info and opens DeviceInfoActivity with the returned string. The onReadCalled
     * flag ignores repeated callbacks. When the read returns null on the first attempt, the code
     * keeps the indicator on and calls itself with false after 1 second. A second null result
     * shows an error. When the device isn't in the cache, or Bluetooth isn't ready, inRequest is
     * cleared and nothing is read.
     */
    private void showInfo(final boolean firstTime) {
        if (!inRequest) {
            inRequest = true;
            if (checkBleAndShowAlert()) {
                mDevice = BLEDeviceCache.containsDeviceByAddress(mDevice.address);
                if (mDevice != null) {
                    Log.i(TAG,"showInfo");
                    setLoading(true);
                    BLECoordinator.readInfo(mDevice, new IGetValueListener() {
                        boolean onReadCalled = false;

                        @Override
                        public void onRead(byte[] version) {
                            Log.i(TAG,"readInfo->onRead");
                            if (!onReadCalled) {
                                onReadCalled = true;
                                setLoading(false);
                                inRequest = false;
                                boolean res = false;
                                if (version != null) {
                                    mDevice.version = new String(version);
                                    // Uses String.compareTo, which compares character by
                                    // character. For example, "SMv2.4" is greater than the fixed
                                    // string because '4' is greater than '3' at index 5, so it is
                                    // not flagged for an update. "SMv2.100" is less than the fixed
                                    // string, so it is flagged.
                                    mDevice.fwNeedToUpdate = mDevice.version.compareTo("SMv2.32.3")<0;
                                    res = DeviceInfoActivity.show(NewDeviceActivity.this, mDevice.address, new String(version));
                                    if (!res) {
                                        Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.cant_show_device_info);
                                    }
                                }
                                else {
                                    if (firstTime) {
                                        setLoading(true);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showInfo(false);
                                            }
                                        }, 1000);
                                    }
                                    else
                                        Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.cant_show_device_info);
                                }
                            }
                        }
                    });

                } else {
                    inRequest = false;
                    Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.cant_show_device_info);
                }
            } else {
                inRequest = false;
            }
        }
    }

    /**
     * Both Bluetooth state changes lead to the same check, because checkInRange reads
     * Application.isBluetoothOn itself.
     */
    @Override
    protected void onBluetoothOn() {
        checkInRange();
    }

    @Override
    protected void onBluetoothOff() {
        checkInRange();
    }

    /**
     * Blurs the settings area, disables its whole view tree and hides Save. It needs save to be
     * set, so it relies on onCreateActionBar having run.
     */
    private void disableSettings() {
        mBlur.setBlur(true);
        save.setVisibility(View.INVISIBLE);
        enableDisableView(mBlur, false);
    }
    /**
     * Does nothing for a reset device, whose settings stay disabled. The device is in range only
     * when the cached entry exists, reports inRange, and Bluetooth is on. In that case the
     * out-of-range overlay is removed and Save is shown, and a device needing time sync gets one,
     * at most once every 10 seconds. In every other case the section is blurred and disabled and
     * Save is hidden.
     */
    private void checkInRange() {
        if (mDevice != null && !mDevice.isReseted) {
            BLEDevice d = BLEDeviceCache.containsDeviceByAddress(mDevice.address);
            if (d != null && d.inRange() && Application.isBluetoothOn()) {
                mBlurIfOutOfRange.setBlur(false);
                enableDisableView(mBlurIfOutOfRange, true);
                visible = true;
                save.setVisibility(View.VISIBLE);

                if (d.timeSync && System.currentTimeMillis() - resyncTime > 10 * 1000) {
                    checkDevice(false);
                    resyncTime = System.currentTimeMillis();
                }
            } else {
                mBlurIfOutOfRange.setBlur(true);
                enableDisableView(mBlurIfOutOfRange, false);
                save.setVisibility(View.INVISIBLE);
                visible = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private boolean visible = false;

    /**
     * Walks the tree depth-first and sets the same enabled state on the view and on every
     * descendant.
     */
    private void enableDisableView(View view, boolean enabled) {

        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;

            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }






    /**
     * Sends the current time to the device. Once the send finishes, checkInRange runs again 250 ms
     * later. That check can call this method again, but the 10-second resyncTime gate stops a
     * tight loop. With indicate set to true, the loading indicator covers the request.
     */
    private void checkDevice(final boolean indicate) {
        if (mDevice != null) {
            mDevice = BLEDeviceCache.getByAddress(mDevice.address);
            Log.i(TAG, "checkDevice:mDevice = " + (mDevice == null ? "null" : mDevice));
            if (mDevice != null) {
                if (indicate) {
                    setLoading(true);
                }
                // Captured because mDevice may be reassigned or become null before the callback
                // runs.
                final String address = mDevice.address;
                BLECoordinator.setTime(mDevice, new IValueListener() {
                    @Override
                    public void onFinish(boolean aresult) {
                        if (indicate) {
                            setLoading(false);
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkInRange();
                            }
                        }, 250);
                    }

                    @Override
                    public void onAuthFailed() {
                        // The callback may arrive off the UI thread, so the view changes are
                        // posted to it. Marking the cached device reset and syncing the cache can
                        // run where the callback arrived.
                        NewDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disableSettings();
                                if (indicate) {
                                    setLoading(false);
                                }
                            }
                        });
                        Log.i(TAG, "checkDevice:onAuthFailed:mDevice = " + (mDevice == null ? "null" : mDevice));
                        BLEDevice d = BLEDeviceCache.containsDeviceByAddress(address);
                        if (d != null) {
                            d.setReseted(true);
                            BLEDeviceCache.synchronise();
                        }
                    }
                });
            }
        }
    }

    /**
     * Cached timers belong to this screen's device, so they are cleared on every way out: back
     * press and finish.
     */
    @Override
    public void onBackPressed() {

        SharedInstance.getInstance().clearCachedTimers();

        super.onBackPressed();
    }

    @Override
    public void finish() {

        SharedInstance.getInstance().clearCachedTimers();

        super.finish();
    }

    /**
     * The receiver was registered in onCreate. Any exception from unregistering is logged, so it
     * doesn't break destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mCountChanged);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops range callbacks while the screen is paused. onScannerServiceChange adds the listener
     * again.
     */
    @Override
    protected void onPause() {
        if (scannerService != null)
            scannerService.removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Close the screen when the device is no longer known (e.g. it was deleted)
        if (mDevice == null || BLEDeviceCache.getByAddress(mDevice.address)==null) {
            finish();
        }
        else {
            try {
                // Applies the pending name and icon, which may have just come back from the
                // editors. The welcome cell is then bound to the device.
                if (mName!=null && mDevice!=null)
                    mName.setValue(devName);
                if (mDevice!=null && mIcon != null && iconID >=0)
                    mIcon.setValue(getString(IconFactory.getIconNameStringID(iconID)));
                updateWelcomeFeature();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The range check runs first, so the overlays are correct even when Bluetooth isn't
            // ready. Otherwise the time is synced and the timers are read with one retry, unless
            // an editor set repeatflag.
            checkInRange();

            if (checkBleAndShowAlert()) {
                checkDevice(false);
                if (!repeatflag) {
                    timersTapped(true);
                }
                repeatflag = false;
            }
        }
    }

    @Override
    public void onScannerServiceChange(ScannerService service, boolean bounded) {
        super.onScannerServiceChange(service, bounded);
        // Adds this activity as a listener each time the service binding is reported.
        scannerService.addListener(this);
    }

    /**
     * Builds the action bar with back, title and Save. Save is made visible here only when the
     * device is in range and not reset, and otherwise keeps its layout default. The method reads
     * mDevice, so it relies on onCreate having set it.
     */
    @Override
    public void onCreateActionBar(ViewGroup actionBar) {
        getLayoutInflater().inflate(R.layout.actionbar_device, actionBar, true);


        ImageView backBtn = actionBar.findViewById(R.id.back_button);
        backBtn.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDeviceActivity.this.onBackPressed();
            }
        });

        TextView title = actionBar.findViewById(R.id.title);
        title.setText(R.string.device_info);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));

        save = actionBar.findViewById(R.id.saveBtn);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is forced off after 3 seconds whatever the outcome, while
                // saveAll's requests also turn it on and off.
                setLoading(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                }, 3000);


                saveAll();


            }
        });

        if (mDevice.inRange() && !mDevice.isReseted())save.setVisibility(View.VISIBLE);

    }

    /**
     * A count of 0 or less shows the "no timers" text, exactly 1 uses the singular format, and
     * anything else uses the plural format with the number. The count is then copied into the
     * cached device entry and the cache is synced.
     */
    private void refreshTimersCount() {
        if (mTimers!=null && mDevice!=null) {
            if (mDevice.timersCount <= 0)
                mTimers.setValue(getString(R.string.no_timers_small));
            else if (mDevice.timersCount == 1)
                mTimers.setValue(String.format(getString(R.string.timer_number), 1));
            else
                mTimers.setValue(String.format(getString(R.string.timers_number), mDevice.timersCount));
        }
        Log.i(TAG, "Synchronising timers");
        Log.i(TAG, "Timers count mDevice: "+mDevice.timersCount);
        BLEDevice d = BLEDeviceCache.containsDeviceByAddress(mDevice.address);
        if (d!=null) {
            Log.i(TAG, "Timers count d: "+d.timersCount);
            d.timersCount = mDevice.timersCount;
            BLEDeviceCache.synchronise();
        }
    }
    /**
     * Reads both cells into timers. When both are valid and overlap, the code only alerts and
     * saves nothing. Otherwise changed timers are queued for saveTimer. The name and icon are
     * written only when they differ from the cache, and the welcome settings are saved. The
     * reverse state is written last, only when the checkbox differs from the device.
     */
    private void saveAll() {
        List<BLETimer> timers = new ArrayList<>();

        /**
         * TIMERS
         */
        BLETimer t1 = TimerUtils.setupTimer(timer1.getTimer(), timer1.isOn());
        BLETimer t2 = TimerUtils.setupTimer(timer2.getTimer(), timer2.isOn());
        if (t1.isValid() && t2.isValid() && SMUtil.isTimersOverLaping(t1, t2)) {
            Utils.showAlert(this, R.string.error, "Heads up! You are trying to set up two overlapping timers.");
        }
        else {
			if (timer1.isChanged()) {
				timers.add(t1);
			}
			if (timer2.isChanged()) {
				timers.add(t2);
			}

			// Starts a chain that handles the queue head first and posts later steps, so the name,
			// icon and reverse writes below begin before the timers finish.
			saveTimer(timers, true);

			/**
			 * NAME
			 */
			if(!devName.equals(BLEDeviceCache.getNameForDevice(mDevice.address))) {
				BLEDeviceCache.setNameForDevice(mDevice.address, devName);
			}

			/**
			 * ICON
			 */
			if(iconID != BLEDeviceCache.getIconNumberForDevice(mDevice.address)) {
				BLEDeviceCache.setIconNumberForDevice(mDevice.address, iconID);
			}

			mWelcome.saveWelcomeSettings();

			/**
			 * REVERSE
			 */
			if (reverse.getChecked() != mDevice.inverted) {
				reverseTapped(reverse);
			}
		}
    }

    /**
     * Reads the timers from the device, which must not be marked reset. On an auth failure the
     * device is marked reset and the settings are disabled. On completion the timers are
     * deduplicated and accepted only when their number equals mDevice.timersCount. If they don't
     * match, the first attempt retries after 2 seconds and the second shows an error.
     */
    private void timersTapped(final boolean firstTime) {
        if (!inRequest) {
            inRequest = true;
            if (checkBleAndShowAlert()) {
                if (Utils.checkBLE(this) && Utils.checkDevice(this, mDevice) && !mDevice.isReseted()) {
                    setLoading(true);

                    final String address = mDevice.address;
                    mDevice = BLEDeviceCache.containsDeviceByAddress(address);
                    BLECoordinator.getTimers(mDevice, new IGetTimersListener() {
                        boolean onFinishCalled = false;

                        @Override
                        public void onAuthFailed() {
                            inRequest = false;
                            disableSettings();
                            setLoading(false);
                            BLEDevice d = BLEDeviceCache.containsDeviceByAddress(address);
                            if (d != null) {
                                d.setReseted(true);
                                BLEDeviceCache.synchronise();
                            }
                        }


                        @Override
                        public void onFinish(List<BLETimer> timers) {
                            if (!onFinishCalled) {
                                onFinishCalled = true;
                                mDevice = BLEDeviceCache.containsDeviceByAddress(address);
                                if (mDevice == null) {
                                    setLoading(false);
                                    inRequest = false;
                                    return;
                                }

                                /**
                                 * Remove duplicates of timer.
                                 */
                                HashMap<Integer, Integer> idMap = new HashMap<>();
                                List<BLETimer> uniqueTimers = new ArrayList<>();

                                Log.i(TAG, "Timers in: " + timers);

                                //Handles if timers.size is 0
                                if(timers != null && timers.size() > 0) {
                                    for (int i = 0; i < timers.size(); i++) {
                                        BLETimer timer = timers.get(i);
                                        if(timer.id != (byte)0 && idMap.get((int) timer.id) == null) {
                                            uniqueTimers.add(timer);
                                            idMap.put((int)timer.id, (int)timer.id);
                                        }
                                    }
                                }

                                Log.i(TAG, "Timers out: " + uniqueTimers);

								if(uniqueTimers.size() != mDevice.timersCount)
									Log.e(TAG, "mTimers.size() != mDevice.timersCount");
								else
									Log.i(TAG, "mTimers.size() == mDevice.timersCount");

                                setLoading(false);
                                inRequest = false;
                                // A null list with a count of 0 gives matching sizes but fails the
                                // null test. That case reaches the else branch and, on the second
                                // attempt, shows the busy message instead of the read error.
                                if (timers != null && uniqueTimers.size() == mDevice.timersCount) {
                                    BLEDevice d = BLEDeviceCache.containsDeviceByAddress(address);
                                    if (d != null) {
                                        BLETimer t1 = null;
                                        BLETimer t2 = null;
                                        for (BLETimer t : uniqueTimers) {
                                            // Names come from the cached device's timersNames
                                            // array, indexed by timer id. Timers with ids other
                                            // than 1 or 2 get names and go into the cache but are
                                            // not placed in a cell. A missing id leaves its cell
                                            // set to null.
                                            t.name = d.timersNames[t.id];
                                            if (t.id == 1) {
                                                t1 = t;
                                            } else if (t.id == 2) {
                                                t2 = t;
                                            }
                                        }
                                        timer1.setTimer(t1);
                                        timer2.setTimer(t2);
                                    }
                                    SharedInstance.getInstance().setCachedTimers(uniqueTimers);
                                }
                                else {
                                    if (firstTime) {
                                        setLoading(true);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                timersTapped(false);
                                            }
                                        }, 2000);
                                    }
                                    else {
										if(uniqueTimers.size() != mDevice.timersCount)
											Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.cant_get_timers);
										else
											Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.velravan_is_busy);
                                    }
                                }
                            }
                        }
                    });
                }
                else {
                    inRequest = false;
                }
            } else {
                inRequest = false;
            }
        }
    }




    /**
     * Sets startDT to the repeat days. endDT becomes the shifted byte when Utils.shouldShift
     * reports it for the end and start times, and otherwise equals startDT. Low bit 1 of startST
     * decides which side gets doff with bit 1 set. For example, with doff 4 and that bit set,
     * startST becomes 5 and endST becomes 4.
     */
    private void fillBits(BLETimer t, byte repdays, byte doff) {
        t.startDT = repdays;
        if (Utils.shouldShift(t.endHH, t.endMM, t.startHH, t.startMM)) {
            t.endDT = Utils.shiftByte(t.startDT);
        } else
            t.endDT = t.startDT;
        if ((t.startST & 1) == 1) {
            t.startST = (byte) (doff | 1);
            t.endST = doff;
        } else {
            t.startST = doff;
            t.endST = (byte) (doff | 1);
        }
    }

    /**
     * Processes the queue from its head. A timer whose start and end each have an hour or minute
     * of -1 is deleted on the device. The head is removed only when the delete succeeds, and the
     * method runs again 1 second later either way, so a failed delete is tried again. Any other
     * timer is checked and written. Each step calls the method again with what remains of the
     * list.
     */
    private synchronized void saveTimer(final List<BLETimer> timers, final boolean firstTime) {
        if (!checkBleAndShowAlert()) return;
        if (timers.size() != 0) {
            final BLETimer timer = timers.get(0);
            if (timer.startHH == -1 || timer.startMM == -1) //Neither start nor end is set: delete this timer
                if (timer.endHH == -1 || timer.endMM == -1) {
                    BLEDevice d = BLEDeviceCache.getByAddress(mAddress);
                    setLoading(true);
                    BLECoordinator.deleteTimer(d, timer, new IValueListener() {
                        @Override
                        public void onAuthFailed() {
                            setLoading(false);
                            try {
                                timers.remove(0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish(boolean result) {
                            setLoading(false);
                            if (result) {
                                timers.remove(0);
                            }
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    saveTimer(timers, true);
                                }
                            }, 1000);

                        }
                    });
                    return;
                }
            if (Utils.checkBLE(null) && timer == null || mAddress == null || mAddress.length() == 0) {
                Utils.showAlert(NewDeviceActivity.this, R.string.error,
                        R.string.cant_save_timer);
                return;
            }

            // The same start and end time are rejected. Within the same hour, an end 0 to 2
            // minutes after the start is also rejected. For example, 10:05–10:07 fails (2 minutes)
            // and 10:05–10:08 passes. An end before the start, such as 10:07–10:05, gives -2 and
            // passes this check.
            if (timer.startHH == timer.endHH && timer.startMM == timer.endMM) {
                Utils.showAlert(NewDeviceActivity.this, R.string.error,
                        R.string.timer_setting_start_stop_same);
                return;
            } else if (timer.startHH == timer.endHH && timer.endMM - timer.startMM <= 2 && timer.endMM - timer.startMM >= 0) {
                Utils.showAlert(NewDeviceActivity.this, R.string.error,
                        R.string.timer_setting_start_stop_2minutes);
                return;
            }

            // The message is built now, using the cached device name, so that it is ready when the
            // callback runs.
            final BLETimer t = new BLETimer(timer);
            final String authErr = String.format(getString(R.string.auth_error), BLEDeviceCache.getNameForDevice(mAddress));
            setLoading(true);
            BLEDevice d = BLEDeviceCache.getByAddress(mAddress);
            BLECoordinator.setTimer(d, t, new IValueListener() {
                @Override
                public void onAuthFailed() {
                    setLoading(false);
                    try {
                        timers.remove(0);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Utils.showAlert(NewDeviceActivity.this, R.string.error, authErr);
                }

                @Override
                public void onFinish(boolean result) {
                    setLoading(false);
                    if (result) {
                        // On success the cached timer list is updated and the matching cell's
                        // change flag is reset. The head is then removed and the next timer starts
                        // at once with firstTime true, so each timer gets its own retry.
                        updateTimerInCache(t);
						if (t.id == 1)
                            timer1.resetChanges();
                        else if (t.id == 2) {
                            timer2.resetChanges();
                        }
						timers.remove(0);
                        saveTimer(timers, true);
                    }
                    else if (firstTime) {
                        // The first failure retries the same head after 2 seconds with firstTime
                        // false. A second failure shows an error and the rest of the queue stays
                        // unsent.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                saveTimer(timers, false);
                            }
                        }, 2000);
                    } else {
                        Utils.showAlert(NewDeviceActivity.this, R.string.error,
                                R.string.cant_save_timer);
                    }
                }
            });
        }
    }

    /**
     * Replaces the cached timer that has the same id by copying into it. When there is none, it
     * appends a new BLETimer built from the argument. A null cache starts as an empty list. Either
     * way the list is stored back.
     */
    private void updateTimerInCache(BLETimer timer) {
        List<BLETimer> timers = SharedInstance.getInstance().getCachedTimers();
        if (timers==null) {
            timers = new ArrayList<>();
        }
        for (BLETimer t : timers) {
            if (t.id == timer.id) {
                t.copy(timer);
                SharedInstance.getInstance().setCachedTimers(timers);
                return;
            }
        }
        timers.add(new BLETimer(timer));
        SharedInstance.getInstance().setCachedTimers(timers);
    }


    /**
     * Lets another component stop the next onResume from reloading the timers.
     */
    public void setRepeatFlag(){
        this.repeatflag = true;
    }

    /**
     * Writes the opposite of the device's current inverted value, which saveAll calls only when
     * the checkbox differs from it. On success the checkbox, the device field and the cache all
     * take the new value. On failure the checkbox is restored and the alert says busy when the
     * device is in range, or out of range when it isn't. On an auth failure the device is marked
     * reset, the settings are disabled and an alert is shown.
     */
    private void reverseTapped(final InfoRow b) {
        if (!inRequest) {
            inRequest = true;
            if (checkBleAndShowAlert()) {
                if (Utils.checkBLE(this) && Utils.checkDevice(this, mDevice)) {
                    final String authErr = String.format(getString(R.string.auth_error), mDevice.name);
                    final boolean aInverted = !mDevice.inverted;
                    setLoading(true);
                    mDevice = BLEDeviceCache.containsDeviceByAddress(mDevice.address);
                    BLECoordinator.setInverted(mDevice, aInverted, new IValueListener() {
                        @Override
                        public void onAuthFailed() {
                            inRequest = false;
                            setLoading(false);
                            BLEDevice d = BLEDeviceCache.getByAddress(mDevice.address);
                            if (d != null) {
                                d.setReseted(true);
                                BLEDeviceCache.synchronise();
                            }
                            disableSettings();
                            Utils.showAlert(NewDeviceActivity.this, R.string.error, authErr);
                        }

                        @Override
                        public void onFinish(boolean result) {
                            setLoading(false);
                            inRequest = false;
                            if (result) {
                                if (b != null) {
                                    // The checkbox update is posted to the view because the
                                    // callback may arrive on another thread.
                                    b.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            b.setChecked(aInverted);
                                        }
                                    });
                                }
                                if (mDevice != null) {
                                    mDevice.inverted = aInverted;
                                    BLEDeviceCache.setInvertedForDevice(mDevice.address, aInverted);
                                }
                            }
                            else {
                                if (b != null) {
                                    b.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            b.setChecked(!aInverted);
                                        }
                                    });
                                }
                                BLEDevice d = BLEDeviceCache.getByAddress(mDevice.address);
                                if (d != null && d.inRange())
                                    Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.velravan_is_busy);
                                else if (d != null)
                                    Utils.showAlert(NewDeviceActivity.this, R.string.error, R.string.out_of_range);
                            }
                        }
                    });
                }
                else {
                    inRequest = false;
                }
            } else {
                inRequest = false;
            }
        }
    }

    /**
     * Binds the welcome cell to this device so it can load and save that device's settings.
     */
    private void updateWelcomeFeature() {
        mWelcome.setAddress(mDevice.address);
    }

    /**
     * Addresses are compared ignoring case. checkInRange runs once for each entry in the list that
     * matches this device.
     */
    @Override
    public void onDevicesOutOfRange(BLEList list) {
        for (BLEDevice dev : list) {
            if (dev.address.equalsIgnoreCase(mDevice.address)) {
                checkInRange();
            }
        }

    }

    @Override
    public void onNewDeviceFound(BLEHolder device) {

    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onDFUDevice(BluetoothDevice btd) {

    }

    /**
     * Only updates for this device, compared ignoring case, trigger a range check.
     */
    @Override
    public void onDeviceUpdated(BLEDevice device) {
        if (device.address.equalsIgnoreCase(mDevice.address)) {
            checkInRange();
        }
    }

    /**
     * A successful reset closes the screen and returns before anything else. Other successful
     * results store the chosen repeat, name or icon, which stay pending until saveAll. Both timer
     * cells are refreshed after every other result, including cancelled ones.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == RESULT_OK && requestCode == Utils.REQUEST_RESET_CODE) {
            finish();
            return;
        }
        else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Utils.REQUEST_REPEAT_CODE: { // timer repeat selection

                    // A missing repeat extra reads as 0. A missing timer id reads as 0, which
                    // matches neither cell, so nothing changes.
                    int repeat = data.getByteExtra("REPEAT", (byte) 0);
                    int timerid = data.getIntExtra("TIMERID", 0);
                    if (timerid == 1)
                        timer1.setRepeat(repeat);
                    if (timerid == 2)
                        timer2.setRepeat(repeat);

                } break;

                case 1841: { // device name edited
                    // Stored only in the field. onResume shows it, and saveAll writes it when it
                    // differs from the cache.
                    devName = data.getStringExtra("NAME");
                    break;
                }

                case 1843: { // device icon selected
                    // A missing extra gives -1, which onResume treats as no icon and so skips the
                    // icon label.
                    iconID = data.getIntExtra("ICON", -1);
                    break;
                }
            }

        }
        timer1.refresh();
        timer2.refresh();
    }
}
