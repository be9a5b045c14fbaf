/*
 * Runs the main screen: it lists the cached devices, switches all of them on or off, adds devices,
 * opens settings and switches devices by voice. Device data comes from BLEDeviceCache. An
 * EventManager is created in each onStart and serves as the adapter listener, the scanner listener
 * and the handler for button actions, and onStop shuts it down. Display refreshes go through
 * updateUI, which posts to the list view and then recomputes the background gradient and the All
 * Off / All On blur from how many in-range devices are on. Flags keep the location-settings,
 * firmware-update and welcome prompts to one open at a time, and a static reference to the started
 * instance lets static entry points reach it.
 */
package com.velravan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.velravan.adapters.BLEDeviceAdapter;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEList;
import com.velravan.model.Utils;
import com.velravan.services.GeofenceService;
import com.velravan.services.ScannerService;
import com.velravan.utils.HubIntegrationClient;
import com.velravan.utils.SMUtil;
import com.velravan.views.BlurView;
import com.velravan.views.DeviceCell;
import com.velravan.views.TransitionDrawable;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.M)
public class MainActivity extends CommonActivity implements EventManager.EventListener
{
    /**
     * Request code for the location and Bluetooth permission request made in requestPermissions;
     * onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 2;
    public static final String TAG = "SWM_" + MainActivity.class.getSimpleName();
    /**
     * Set in onStart and cleared in onStop only if it still points to this instance. moveBGtoDraw
     * and the static welcome popup entry check it, so they do nothing while no instance is
     * started.
     */
    private static MainActivity mLastActive = null;
    private BlurView allOffContainer, allOnContainer;
    private ListView mListView;
    private BLEDeviceAdapter mAdapter;
    private View mBotBlock;
    private TransitionDrawable mBG;
    private EventManager eManager;
    private boolean userIgnoringBattery = false;

    /**
     * Current background state, 1 to 3, as chosen by updateBG; onCreate resets it to 1 together
     * with a new drawable.
     */
    private int mCurrentDrawState = 1;

    /**
     * False until the fine-location permission is known to be held; onResume only offers to add a
     * device and checks location settings when this is true.
     */
    private boolean accessGranted = false;
    private ImageView ivSettings;

    /**
     * Keeps the timer count of one cached device in step with broadcasts on the
     * TIMERS_COUNT_CHANGED action. It is registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mCountChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A missing extra yields -1. The count >= 0 test below then skips the update, so
                // the stored count is left unchanged.
                int count = intent.getIntExtra("com.velravan.TIMERS_COUNT", -1);
                String addr = intent.getStringExtra("com.velravan.DEVICE_ADDR");
                if (addr == null || addr.length() == 0)  return;

                ArrayList<BLEDevice> devices = BLEDeviceCache.devices();
                if (devices == null || devices.size() <= 0)
                    return;

                for (BLEDevice device : devices)
                {
                    // Addresses are compared without regard to case, and the loop stops at the
                    // first match. The byte cast keeps only the low 8 bits, so a count of 300 is
                    // stored as 44.
                    if (device != null && addr.equalsIgnoreCase(device.address) && count >= 0)
                    {
                        device.timersCount = (byte) count;
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Animates the window background to a new state over 250 ms on the UI thread. It does nothing
     * if the state is unchanged or no instance is started.
     */
    public void moveBGtoDraw(final int draw)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (mLastActive != null && mBG != null && mCurrentDrawState != draw)
                    {
                        // States are 1-based but transition receives each value minus one; moving
                        // from state 1 to state 3 calls transition(250, 0, 2).
                        mBG.transition(250L, mCurrentDrawState - 1, draw - 1);
                        mCurrentDrawState = draw;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        registerReceiver(mCountChanged, new IntentFilter("com.velravan.TIMERS_COUNT_CHANGED"));
        Log.i(TAG, "onCreate()");

        mBotBlock = findViewById(R.id.bot_block);
        allOffContainer = findViewById(R.id.all_off_container);
        allOnContainer = findViewById(R.id.all_on_container);
        Button allOff = findViewById(R.id.all_off);
        allOff.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        allOff.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAndTurn(false);
            }
        });
        Button allOn = findViewById(R.id.all_on);
        allOn.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        allOn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                checkAndTurn(true);
            }
        });
        mCurrentDrawState = 1;
        // Three gradients are passed, one for each of the three background states used by updateBG
        // and moveBGtoDraw.
        mBG = new TransitionDrawable(Utils.getGradient(this, Utils.MODE_DARK), Utils.getGradient(this, Utils.MODE_MEDIUM), Utils.getGradient(this, Utils.MODE_LIGHT));
        getWindow().setBackgroundDrawable(mBG);

        // Loads the device cache before the list and adapter are built in onStart, so the first
        // adapter sees the stored devices.
        BLEDeviceCache.readFromCacheIfNeeded();

        mListView = findViewById(R.id.list_view);

        // The list shows the no_devices view whenever the adapter has no rows.
        mListView.setEmptyView(findViewById(R.id.no_devices));

        checkPlayServicesAvailable();

        checkHubTokens();
    }

    private int titleClicks = 0;
    private long startTime = 0;
    /**
     * Opens DebugActivity after a fast burst of logo taps. The first tap records startTime, and
     * taps two to seven raise the count to 7. The eighth tap opens the screen only if it comes
     * within 5000 ms of the first, then resets the count either way. A slow burst therefore only
     * resets, and the next tap starts a new burst.
     */
    private void titleClick()
    {
        if (titleClicks > 6)
        {
            if (System.currentTimeMillis() - startTime < 5000L)
            {
                Log.i(TAG, "debugMode on");
                DebugActivity.startDebugActivity(this);
            }

            titleClicks = 0;
        }
        else
        {
            if (titleClicks == 0)
            {
                startTime = System.currentTimeMillis();
                titleClicks++;
            }
            else
                titleClicks++;
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked. If it is missing, an explanation dialog appears first,
     * and the system request for all four permissions is made only when that dialog is dismissed.
     * Before Android M the permissions count as granted at install.
     */
    private void requestPermissions()
    {
        // Cleared first, so a missing grant stays false until onRequestPermissionsResult sees fine
        // location granted.
        accessGranted = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                accessGranted = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect Velravan devices.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
            else
                accessGranted = true;


        }
        else
            accessGranted = true;


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_COARSE_LOCATION:
            {
                // Empty arrays, which occur when the request is interrupted, fall to the same
                // "Functionality limited" dialog as a denial.
                if (permissions.length > 0 && grantResults.length > 0)
                {
                    boolean locationGranted = false;
                    int i = 0;
                    // i walks grantResults in step with permissions. Only the fine-location entry
                    // decides the outcome. For permissions [FINE, COARSE, BLUETOOTH,
                    // BLUETOOTH_ADMIN] with results [DENIED, GRANTED, GRANTED, GRANTED],
                    // locationGranted stays false.
                    for (String permission : permissions)
                    {
                        if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            locationGranted = true;
                            accessGranted = true;
                        }
                        i++;
                    }

                    if (!locationGranted)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Functionality limited");
                        builder.setMessage("Since location access has not been granted, this app will not be able to work with Velravan devices");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        // Once location is granted, this connects location services, schedules the
                        // location-settings check and, if no device is cached yet, starts the
                        // add-device flow. eManager exists here because onStart creates it before
                        // requesting permissions.
                        GeofenceService.connectGoogleAPI();
                        GPSCheck();
                        BLEList devices = BLEDeviceCache.devices();
                        if (devices.isEmpty())
                            eManager.addNewDevice();

                        Log.d(TAG, "coarse location permission granted");
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to work with Velravan devices");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    private ImageView startVoice;


    /**
     * Builds the home action bar inside the given container and wires its buttons. startVoice and
     * ivSettings are assigned here, and setVoiceVisibility dereferences both, so it relies on this
     * method having run first.
     */
    @Override
    public void onCreateActionBar(ViewGroup view)
    {
        getLayoutInflater().inflate(R.layout.actionbar_home, view, true);
        ImageView logo = view.findViewById(R.id.small_logo);
        try
        {
            // The hidden debug tap sequence on the logo is wired only for dev builds.
            if (SMUtil.isDevBuild())
            {
                logo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        titleClick();
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        if ("production".toLowerCase().equals("dev"))
        {
            TextView tvVersion = view.findViewById(R.id.version_name);
            int versionCode = 2650;
            String versionName = "2.6.5";
            tvVersion.setText("build " + versionCode + "\n" + versionName);
        }


        ImageView add = view.findViewById(R.id.add_device);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.i(TAG, "AddNewDevice clicked");
                eManager.addNewDevice();
            }
        });
        startVoice = view.findViewById(R.id.start_voice);
        startVoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startRecognition();
            }
        });

        ivSettings = view.findViewById(R.id.iv_settings);
        ivSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        startVoice.setVisibility(View.VISIBLE);

    }

    /**
     * Switches every cached device on or off at once through the current EventManager.
     */
    private void checkAndTurn(final boolean value)
    {
        BLEList list = BLEDeviceCache.devices();
        eManager.switchAll(list, value, true);
    }


    /**
     * Each start builds a fresh adapter over the cached devices and a fresh EventManager. The
     * manager becomes the adapter's listener and is removed and shut down again in onStop. The
     * permission check runs here, before onResume reads accessGranted.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        Log.i(TAG, "onStart()");
        synchronized (this)
        {
            mLastActive = this;
        }

        BLEList devices = BLEDeviceCache.devices();
        mAdapter = new BLEDeviceAdapter(this, devices);

        if (mListView != null)
            mListView.setAdapter(mAdapter);

        eManager = new EventManager(this, this);

        if (mAdapter != null)
            mAdapter.setListener(eManager);

        requestPermissions();
    }

    @Override
    protected void onBluetoothOff()
    {
        updateUI();
    }

    @Override
    protected void onBluetoothOn()
    {
        updateUI();
    }

    /**
     * scannerService is inherited state. The current EventManager is registered as its listener
     * only once the service is available, and onStop removes it.
     */
    @Override
    public void onScannerServiceChange(ScannerService service, boolean available)
    {
        super.onScannerServiceChange(service, available);

        if (available && service != null)
        {
            scannerService.addListener(eManager);
        }
    }

    /**
     * This rereads the cache and redraws every visible device row. When permission is held, it
     * also offers to add a device if none is cached and rechecks location settings.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");

        BLEDeviceCache.readFromCacheIfNeeded();
        BLEList devices = BLEDeviceCache.devices();
        updateUI();

        for (BLEDevice device : devices)
        {
            updateDevice(device);
        }

        // On the very first launch accessGranted is still false here, so the add-device prompt for
        // that case comes from onRequestPermissionsResult.
        if (devices.isEmpty() && accessGranted)
        {
            eManager.addNewDevice();
        }

        if (accessGranted == true)
            GPSCheck();

    }

    /**
     * The cache is synchronised each time the screen leaves the foreground, which pairs with
     * readFromCacheIfNeeded in onResume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        BLEDeviceCache.synchronise();
        Log.i(TAG, "onPause()");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.i(TAG, "onStop()");

        if (mAdapter != null)
            mAdapter.removeListener();

        if (scannerService != null)
            scannerService.removeListener(eManager);

        eManager.shutdown();
        synchronized (this)
        {
            // The instance is cleared only if it is still the recorded one. A newer instance that
            // has already started keeps its reference.
            if (this.equals(mLastActive))
                mLastActive = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // shutdown may run a second time here, because onStop already calls it on the same
        // manager.
        if (eManager != null)
            eManager.shutdown();
        Log.i(TAG, "onDestroy()");

        try
        {
            // Wrapped in try because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mCountChanged);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * The work is posted to the list view so it runs on the UI thread and callers on other threads
     * can use it. The bottom block with the All On / All Off bars is shown only while the adapter
     * has rows.
     */
    @Override
    public void updateUI()
    {
        mListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mBotBlock != null)
                    mBotBlock.setVisibility(mAdapter != null && mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);

                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();

                updateBG();
            }
        });
    }

    /**
     * Only a visible row is redrawn in place; rows off screen pick up the change when
     * notifyDataSetChanged in updateUI rebinds them.
     */
    @Override
    public void updateDevice(final BLEDevice device)
    {
        if (mAdapter == null || mListView == null)
            return;

        int pos = mAdapter.getPosition(device);

        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getLastVisiblePosition();
        // Before the list has laid out its children, the last visible position is negative, so
        // every adapter position is treated as visible.
        if (last < 0) last = mAdapter.getCount() - 1;

        if (pos >= first && pos <= last)
        {
            // Child views are indexed from the first visible row. With first = 4 and pos = 6, the
            // row is getChildAt(2).
            final View view = mListView.getChildAt(pos - first);
            if (view instanceof DeviceCell)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((DeviceCell) view).setDevice(device);
                    }
                });
            }
        }
        updateUI();
    }

    /**
     * A null device is ignored. The setup-complete dialog is shown even when there is no adapter
     * to add the device to.
     */
    @Override
    public void deviceAdded(BLEDevice device)
    {
        if (device != null)
        {
            if (mAdapter != null)
            {
                mAdapter.add(device);
                updateUI();
                Log.i(TAG, "new device saved: " + device.toString());
            }
            showNewDeviceWelcome();
        }

    }
    @Override
    public void showAlert(int title, int message)
    {
        Utils.showAlert(this, title, message);
    }

    @Override
    public void showAlert(int title, String message)
    {
        Utils.showAlert(this, title, message);
    }

    /**
     * Stops a second update dialog from stacking while one is open. Either button clears it.
     */
    private boolean inUpdateAlert = false;
    @Override
    public void showUpdateAlert(final List<BLEDevice> devices, final boolean one)
    {
        if (devices == null || devices.isEmpty())
            return;
        if (inUpdateAlert)
            return;

        inUpdateAlert = true;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String msg = "";
        if (one)
            alertDialog.setMessage("Your Velravan \"" + devices.get(0).name + "\" requires a 20 seconds Firmware update. Please be within 6 feet of the Velravan and tap \"Ok\" to start the update");
        else
        {
           // The names are joined with a trailing comma that substring then removes. Devices
           // "Hall" and "Porch" produce "You haven't updated firmware on the Hall, Porch" before
           // the closing sentence is added.
           msg = "You haven't updated firmware on the";
           for (BLEDevice d : devices)
           {
               msg += " "+ d.name + ",";
           }
           msg = msg.substring(0, msg.length() - 1);
           msg += " light switches.\nPlease stand close to each switch and tap that icon to start the update process that will only take 20 seconds";
           alertDialog.setMessage(msg);
        }
        // The dialog cannot be dismissed with back or an outside tap, so one of the buttons must
        // clear inUpdateAlert.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                inUpdateAlert = false;
                dialog.dismiss();
                if (one)
                    if (!DfuActivity.start(MainActivity.this, devices.get(0)))
                        Utils.showAlert(MainActivity.this, R.string.error, "Device is busy");
            }
        });
        if (one)
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    inUpdateAlert = false;
                    dialog.cancel();
                    // Cancelling records the check time on the device and synchronises the cache
                    // before telling the manager to drop the pending update.
                    devices.get(0).updateFWUpdateCheckTime();
                    BLEDeviceCache.synchronise();
                    eManager.cancelUpdate(devices.get(0));
                }
            });

        try
        {
            alertDialog.show();
        }
        catch (Exception e)
        {
            Log.i(TAG, "something really bad happened");
        }
    }



    /**
     * Only devices that are in range and not reset count. If all of them are on, the state is 3,
     * the All On bar is blurred and All Off is clear. If none are on, the state is 1 and All Off
     * is blurred. A mix gives state 2 with both bars clear. With three counted devices and two on,
     * cnt = 2 matches neither 0 nor 3, so the state is 2.
     */
    private void updateBG()
    {
        int cnt = 0;
        BLEList devices = new BLEList();

        for (BLEDevice d : BLEDeviceCache.devices())
        {
            if (!d.isReseted() && d.inRange())
                devices.add(d);
        }
        for (BLEDevice device : devices)
        {
            if (device.enabled)
                cnt++;
        }

        // With no counted devices, or with Bluetooth off, both bars are blurred, the background
        // goes to state 1 and the voice and settings icons are hidden.
        if (!devices.isEmpty() && Application.isBluetoothOn())
        {
            if (cnt == devices.size())
            {
                moveBGtoDraw(3);
                allOffContainer.setBlur(false);
                allOnContainer.setBlur(true);
                setVoiceVisibility(true);
            }
            else
            {
                if (cnt == 0)
                {
                    moveBGtoDraw(1);
                    allOffContainer.setBlur(true);
                    allOnContainer.setBlur(false);
                    setVoiceVisibility(true);
                }
                else
                {
                    moveBGtoDraw(2);
                    allOffContainer.setBlur(false);
                    allOnContainer.setBlur(false);
                    setVoiceVisibility(true);
                }
            }
        }
        else
        {
            moveBGtoDraw(1);
            allOffContainer.setBlur(true);
            allOnContainer.setBlur(true);
            setVoiceVisibility(false);
        }
    }

    private boolean inSettingsAlert = false;

    public void GPSCheck()
    {
        // Only one location-settings check is pending or shown at a time. The flag is cleared when
        // the check finds location on, by either settings-dialog button, or when show throws.
        if (inSettingsAlert)
            return;
        inSettingsAlert = true;
        // The check runs on the main looper after 1500 ms rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (!GeofenceService.isLocationEnabled())
                    showSettingsAlert(MainActivity.this);
                else
                    inSettingsAlert = false;
            }
        }, 1500);
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap. Settings opens the system
     * location settings through the passed context, and every exit clears inSettingsAlert so
     * GPSCheck can run again.
     */
    public void showSettingsAlert(final Context context)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.gps_alert_title);
        alertDialog.setMessage(R.string.gps_alert);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                inSettingsAlert = false;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                inSettingsAlert = false;
                dialog.cancel();
            }
        });
        try
        {
            alertDialog.show();
        }
        catch (Exception e)
        {
            inSettingsAlert = false;
            Log.i(TAG, "something really bad happened");
        }
    }

    /**
     * Static, so it is shared by every instance of this screen.
     */
    public static boolean isWelcomePopupShown = false;

    /**
     * Lets code without an activity reference show the welcome prompt on the started instance; it
     * does nothing when none is started.
     */
    public static void showDailyWelcomeFeaturePopup()
    {
        synchronized (MainActivity.class)
        {
            if (mLastActive != null)
                mLastActive.showWelcomeFeaureAlert();
        }
    }

    /**
     * The prompt is posted to the UI thread, so callers may be on any thread. Each time it is
     * shown, the current day is stored under "autoOnTime" in "SharedPref".
     */
    public void showWelcomeFeaureAlert()
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    // isWelcomePopupShown is static, so at most one welcome alert is open across
                    // instances. It is cleared by either button in showAlertDialog, or the back key.
                    if (mLastActive != null && isWelcomePopupShown == false)
                    {
                        isWelcomePopupShown = true;
                        showAlertDialog(MainActivity.this, "Alert", R.string.welcome_feature_enable_alert);
                        //gafencewelcome alert will prompt once in a day
                        SMUtil.synchronise(SMUtil.getCurrentDay(), "SharedPref", "autoOnTime");
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        });
    }
    /**
     * Shown after a device is added; the single button only closes it.
     */
    public void showNewDeviceWelcome() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.setup_complete_header)
                .setMessage(R.string.setup_complete_body)
                .setPositiveButton(R.string.got_it_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .show();
    }
    /**
     * Yes only closes the prompt. No also stores false under "isWelcomePopupEnable" in
     * "SharedPref".
     */
    public void showAlertDialog(Activity _activity,String title, int id)
    {
        new AlertDialog.Builder(_activity)
                .setTitle(title)
                .setMessage(id)
                .setPositiveButton(R.string.yes_option, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        isWelcomePopupShown = false;
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no_option,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                       SMUtil.synchronise(false, "SharedPref", "isWelcomePopupEnable");
                        isWelcomePopupShown = false;
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        isWelcomePopupShown = false;
                    }
                }).show();
    }

    private static Toast toast = null;

    /**
     * Toasts appear only on dev builds. The single static toast is reused, so a new message
     * replaces the text on screen instead of queuing another toast.
     */
    private static void showToast(String value)
    {
        if (SMUtil.isDevBuild())
        {
            if (toast == null)
                toast = Toast.makeText(Application.getContext(), value, Toast.LENGTH_LONG);
            else
                toast.setText(value);

            toast.show();
        }
    }

    /**
     * Errors the user can resolve open the Play Services resolution dialog. Other errors only
     * produce a dev-build toast. onActivityResult acts only on the voice request code, so request
     * code 123 just passes through to super.
     */
    private void checkPlayServicesAvailable()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS)
        {
            final int resolutionRequestCode = 123;
            if (apiAvailability.isUserResolvableError(result))
                apiAvailability.getErrorDialog(this, result, resolutionRequestCode).show();
            else
                showToast("Google Play Services error");
        }
    }


    /**
     * Speech recognition is launched through the first activity whose package holds RECORD_AUDIO.
     * intermidiateMessage records the outcome. It stays empty if no recognizer exists or no label
     * could be read. It is set to "no message" once recognition is launched. Otherwise it holds
     * the label of the last recognizer without the permission. With recognizers A and B both
     * lacking it, the dialog names B.
     */
    public void startRecognition()
    {
        Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        List<ResolveInfo> listIntent = getPackageManager().queryIntentActivities(recognizerIntent, PackageManager.GET_META_DATA);
        boolean hasPermission = false;
        String intermidiateMessage = "";
        for (ResolveInfo resolveInfo : listIntent)
        {
            if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, resolveInfo.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED)
            {
                startActivityForResult(recognizerIntent, VOICE_RECOGNITION_REQUEST_CODE);
                hasPermission = true;
                intermidiateMessage = "no message";
                break;
            }
            else
            {
                try
                {
                    String voiceAppName = resolveInfo.activityInfo.packageName;
                    ApplicationInfo app = getPackageManager().getApplicationInfo(voiceAppName, 0);
                    CharSequence title = getPackageManager().getApplicationLabel(app);
                    intermidiateMessage = String.valueOf(title);
                }
                catch (PackageManager.NameNotFoundException e)
                {

                }
            }
            // This runs only for packages without the permission, because a successful launch
            // breaks out of the loop before reaching it.
            Log.e(TAG, "startRecognition: " + intermidiateMessage + " app doesn't have " + Manifest.permission.RECORD_AUDIO);
        }
        if (hasPermission == false)
        {
            if (TextUtils.isEmpty(intermidiateMessage))
                showDialog("There is no application on your device that can recognize voice");
            else if (!intermidiateMessage.equals("no message"))
                showDialog("Please provide " + intermidiateMessage + " for record audio permission");
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must close it with the button. The background
     * behind it is dimmed by 0.3.
     */
    private void showDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.got_id, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setDimAmount(0.3f);
        alertDialog.show();
    }

    /**
     * Tokens are refreshed only when the client reports they need it and a network is available.
     */
    private void checkHubTokens()
    {
        if (HubIntegrationClient.getInstance().isShouldUpdateToken() &&
                Utils.isNetworkAvailable(MainActivity.this))
        {
            HubIntegrationClient.getInstance().updateTokens();
        }
    }

    /**
     * A dev-build dialog that lists what the recognizer heard.
     */
    private void showRecognizedTextDialog(List<String> matches)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Text matches");
        builder.setMessage(TextUtils.join("\n", matches));
        builder.setPositiveButton("OK", null);
        builder.setNeutralButton("Don't hide", null);
        final android.support.v7.app.AlertDialog dialog = builder.create();

        // The neutral button exists only once the dialog is shown, so its listener is set in
        // onShow. Replacing the default listener keeps the dialog open and only hides the button,
        // and the timer below reads that visibility.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button b = ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        });

        // Auto-dismiss after 5 seconds unless "Don't hide" was tapped
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE)
                {
                    dialog.dismiss();
                }

            }
        }, 5000);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
        {
            // Every recognized phrase is matched against the cached devices, and the matched
            // devices are switched through the current EventManager.
            ArrayList<String> matches = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (SMUtil.isDevBuild())
                showRecognizedTextDialog(matches);
            TextRecogniser textRecogniser = new TextRecogniser(matches, BLEDeviceCache.devices());
            Log.d(TAG, "performSearchDevices: matches = " + matches.toString() + ", devices =\n" + TextRecogniser.listOfDevicesToString(BLEDeviceCache.devices()));

            if (textRecogniser.performSearchOfDevices())
            {
                Log.d(TAG, "performSearchDevices: found devices =\n" + TextRecogniser.listOfDevicesToString(BLEDeviceCache.devices()));
                switchDevices(textRecogniser.getDevicesToSwitch());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void switchDevices(List<BLEDevice> devicesToSwitch)
    {
        // Null is passed for both view arguments, since the switch does not come from a list row.
        for (BLEDevice device : devicesToSwitch)
            eManager.onSwitchLight(null, null, device, true);
    }

    /**
     * The icons use INVISIBLE rather than GONE, so the action bar layout keeps their space. The
     * settings icon also needs Utils.isGoogleHomeEnabled to hold.
     */
    private void setVoiceVisibility(boolean visible)
    {
        startVoice.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        ivSettings.setVisibility((visible && Utils.isGoogleHomeEnabled(this)) ? View.VISIBLE : View.INVISIBLE);

    }
}
