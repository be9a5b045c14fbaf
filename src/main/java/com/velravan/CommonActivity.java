/*
 * Base activity for the app's screens: it colors the status bar, installs a custom action bar and
 * hands its root to subclasses. While resumed it forwards Bluetooth on and off changes to
 * overridable hooks and listens for the scanner service. The receiver and the service listener are
 * added in onResume and removed in onPause, so hooks fire and the stored service changes only
 * while the activity is in front. It also offers a loading HUD with a 30 second limit, an alert
 * leading to Bluetooth settings when BLE is unavailable, and a dev-build key that logs device
 * state.
 */
package com.velravan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEList;
import com.velravan.model.Utils;
import com.velravan.popover.HUD;
import com.velravan.services.ScannerService;
import com.velravan.utils.SMUtil;

/**
 * Parent class for all common activity interactions and action bars.
 * */
public class CommonActivity extends AppCompatActivity implements Application.ServiceState {

    private static final String TAG = "SWM_"+CommonActivity.class.getSimpleName();
    private HUD mHUD;
    /**
     * Bound to the main looper so onBluetoothOn and onBluetoothOff run on the UI thread, where
     * subclasses can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    boolean disableHUD = false;
    /**
     * Empty hooks for subclasses, called only while the activity is resumed, since mReceiver is
     * registered just for that span.
     */
    protected void onBluetoothOn(){

    }

    protected void onBluetoothOff(){

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // When the service is already bound this invokes onScannerServiceChange right away, so
        // scannerService is set before onResume returns.
        Application.addServiceStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.removeServiceListener(this);

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after a failed registration in onResume; the catch absorbs it.
            unregisterReceiver(mReceiver);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Transitional states and the -1 default for a missing extra trigger neither hook.
                if (state == BluetoothAdapter.STATE_OFF) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBluetoothOff();
                        }
                    });
                } else if (state == BluetoothAdapter.STATE_ON) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onBluetoothOn();
                        }
                    });
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, hence the version check.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        }

        try {

            android.support.v7.app.ActionBar actionbar = getSupportActionBar();

            if(actionbar != null) {
                actionbar.setHomeButtonEnabled(false);
                actionbar.setDisplayHomeAsUpEnabled(false);
                actionbar.setCustomView(R.layout.actionbar_layout);
                actionbar.setDisplayShowCustomEnabled(true);


                View custom = actionbar.getCustomView();
                if (custom != null) {
                    // The custom view's parent is cast to the support Toolbar; zero absolute
                    // insets let the custom layout span the whole bar, and a parent of another
                    // type throws ClassCastException, which the catch prints.
                    Toolbar toolbar = (Toolbar) custom.getParent();
                    toolbar.setContentInsetsAbsolute(0, 0);
                    // Runs during super.onCreate, so a subclass fills its action bar before the
                    // rest of its own onCreate body, such as setContentView.
                    onCreateActionBar((ViewGroup) custom.findViewById(R.id.action_bar_root));
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void onCreateActionBar(ViewGroup view) {

    }

    /**
     * Repeated calls with true while a HUD is shown do nothing. Each new HUD starts a thread that
     * calls setLoading(false) on the UI thread 30000 ms later at the latest, if that HUD is still
     * the one shown.
     */
    public void setLoading(boolean isLoading){
        if(isLoading && mHUD == null){
            mHUD = HUD.show(this);
            // Example: HUD A shown at 0 s and hidden at 5 s, HUD B shown at 10 s; A's thread wakes
            // near 30 s, finds mHUD is B, and leaves B on screen.
            final HUD shown = mHUD;

            new Thread(new Runnable() {
                long timeToHide = System.currentTimeMillis()+ 30000;//hide the HUD after 30 seconds at the latest
                @Override
                public void run() {
                    // Polls in 500 ms steps, so the hide can land up to about half a second past
                    // the deadline; an interrupt is printed and the wait continues.
                    while(timeToHide>System.currentTimeMillis()){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mHUD == shown) setLoading(false);
                        }
                    });

                }
            }, "HUD_hider").start();
        }else if(!isLoading && mHUD!= null){
            // mHUD is cleared only after dismiss succeeds; if dismiss throws, mHUD stays set and
            // later setLoading(true) calls show nothing new.
            try {
                mHUD.dismiss();
                mHUD = null;
            }catch (Exception ex){
                Log.i(TAG, "", ex);
            }
        }
    }

    public boolean checkBleAndShowAlert(){
        boolean result = true;
        // Reads the service from Application rather than the scannerService field; no bound
        // service is treated the same as BLE being unavailable.
        if(Application.getScannerService() ==null || !Application.getScannerService().isBLEAvailable()){
            result = false;

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            // Not cancelable, so the dialog closes only through its buttons: Settings opens
            // Bluetooth settings, OK just closes it.
            builder.setCancelable(false);
            builder.setTitle(R.string.turn_ble_on_title);
            builder.setMessage(R.string.turn_ble_on_and_repeat_body);
            builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startSettings();
                }
            });

            builder.setPositiveButton(R.string.ok, null);
            android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.getWindow().setDimAmount(0.3f);
            // show can fail when the activity's window is no longer valid; the method still
            // returns false in that case.
            try {
                dialog.show();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    private void startSettings() {
        Intent intentOpenBluetoothSettings = new Intent();
        // NEW_TASK is required because the intent is started from an application-level context
        // rather than from this activity.
        intentOpenBluetoothSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        Application.getSharedContext().startActivity(intentOpenBluetoothSettings);
    }

    @Override
    public void onScannerServiceChange(ScannerService scannerService, boolean isBind) {
        // isBind is ignored; Application calls this only with true, so the field is set here but
        // never cleared.
        this.scannerService = scannerService;
    }

    ScannerService scannerService;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean usedEvent = false;
        // In dev builds volume-down is consumed to log the device cache and connected devices, so
        // it does not change the volume; every other key, and every key in other builds, gets
        // default handling.
        if (SMUtil.isDevBuild()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                BLEList devices = BLEDeviceCache.devices();
                Log.v(TAG, "Devices: "+ devices);
                Log.v(TAG, "Connected devices: "+Utils.getConnectedDevices());
                usedEvent = true;
            } else {
                usedEvent = super.onKeyDown(keyCode, event);
            }
        } else {
            usedEvent = super.onKeyDown(keyCode, event);
        }
        return usedEvent;
    }
}
