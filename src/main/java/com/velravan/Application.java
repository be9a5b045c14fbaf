/*
 * Keeps a process-wide handle on the running application and tracks shared state: whether any
 * activity is in the foreground, the device maker, and whether Bluetooth is on. onCreate sets up
 * crash reporting, starts and binds the scanner service, and registers a Bluetooth state receiver.
 * It also registers lifecycle callbacks that broadcast foreground and background events and ask
 * the geofence service to connect or disconnect. Once binding completes, the bound service is
 * stored and handed to each registered listener, and listeners added later get it at once. The
 * static accessors that read through the stored instance need onCreate to have run first.
 */
package com.velravan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.velravan.services.GeofenceService;
import com.velravan.services.ScannerService;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Base application class for global settings and shared functions.
 * Responsible for starting scanner service on application launch.
 * */
public class Application extends android.app.Application {
    private static final String TAG = "SWM_"+Application.class.getSimpleName();
    /**
     * Assigned in onCreate; getCurrentActivity, getSharedContext, getContext, getScannerService
     * and the listener methods dereference it, so they throw a NullPointerException before that.
     */
    private static Application app;//single instance of application
    /**
     * With mPaused true and mForeground false at start, inBackground() is true and
     * getCurrentActivity() returns null until the first activity resumes.
     */
    private static boolean mPaused = true;
    private static boolean mForeground = false;
    private Activity current;
    private Context mSharedContext = null;
    /**
     * Lower-case maker name, filled on the first getManufacturer call, which onCreate makes.
     */
    private static String Manufacturer = null;
    /**
     * Only getManufacturer sets this, so isSamsung() reports false until that first call has
     * happened.
     */
    private static boolean isSamsung = false;
    /**
     * Seeded from the adapter at the end of onCreate, then kept current by mReceiver.
     */
    private static boolean bluetoothOn = false;

    public static String getManufacturer(){
        if(Manufacturer == null){
            Manufacturer = Build.MANUFACTURER.toLowerCase();
            if(Manufacturer.equals("samsung"))
                isSamsung = true;
        }
        return Manufacturer;
    }

    public static boolean isSamsung() {
        return isSamsung;
    }

    /**
     * Both flags are needed: for 500 ms after an activity pauses, mPaused is true but mForeground
     * is still true, so the app is not yet counted as background and the last resumed activity is
     * still returned.
     */
    public static boolean inBackground(){
        return mPaused && !mForeground;
    }

    public static Activity getCurrentActivity() {
        if(inBackground())
            return null;

        return app.current;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;

        // Initialize firebase
        FirebaseApp.initializeApp(this);
        // Initialize crashlytics
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        startScanner();
        mSharedContext = this;
        getManufacturer();
        registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Runs 500 ms after the latest pause and acts only if no activity resumed meanwhile
            // and the app was marked foreground, so the background broadcast and the disconnect
            // request go out once per transition.
            private final Runnable mCheck = new Runnable() {
                @Override
                public void run() {
                    if(mForeground && mPaused) {
                        mForeground = false;
                        sendBroadcast(new Intent(EVENT_BACKGROUND));
                        Intent gIntent= new Intent(app, GeofenceService.class);
                        gIntent.setAction("com.velravan.DISCONNECT_GOOGLE_API");
                        app.startService(gIntent);
                    }
                }
            };

            private final Handler mHandler = new Handler();
            private final long CHECK_DELAY = 500;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                mPaused = false;
                // The foreground broadcast and connect request are sent only on the change from
                // background to foreground, not on every resume.
                if(!mForeground){
                    mForeground = true;
                    sendBroadcast(new Intent(EVENT_FOREGROUND));
                    Intent gIntent= new Intent(app, GeofenceService.class);
                    gIntent.setAction("com.velravan.CONNECT_GOOGLE_API");
                    app.startService(gIntent);
                }
                // Example: activity A pauses at 0 ms and B resumes at 200 ms; removing mCheck here
                // cancels the check queued for 500 ms, so switching screens raises no background
                // event.
                mHandler.removeCallbacks(mCheck);
                current = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                mPaused = true;
                // Removing before posting keeps a single pending check, so repeated pauses push
                // the deadline to 500 ms after the latest one.
                mHandler.removeCallbacks(mCheck);
                mHandler.postDelayed(mCheck, CHECK_DELAY);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        // getSystemService or getAdapter can yield null on hardware without Bluetooth; the
        // resulting exception is logged and bluetoothOn keeps its previous value.
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothOn = bluetoothAdapter.isEnabled();
        }catch(Exception ex){
            Log.i(TAG, "",ex);
        }
    }

    public static final String EVENT_BACKGROUND = "com.velravan.background";
    public static final String EVENT_FOREGROUND = "com.velravan.foreground";

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only the settled OFF and ON states change the flag; the turning-on and
                // turning-off states and the -1 default for a missing extra leave it as it was.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    bluetoothOn = false;
                } else if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothOn = true;
                }

            }
        }
    };

    /**
     * While mSharedContext is still null, falls back to the bound scanner service's application
     * context; if neither is available the result is null.
     */
    public static synchronized Context getSharedContext() {
        if(app.mSharedContext == null && app.scannerService != null && app.scannerService.getSharedContext() != null){
            return app.scannerService.getSharedContext().getApplicationContext();
        }
        return app.mSharedContext;
    }

    public static Context getContext() {
        return app;
    }

    /**
     * ScannerService.startService supplies the intent; binding with BIND_AUTO_CREATE delivers the
     * service to myConnection later, so scannerService stays null until onServiceConnected runs.
     */
    private void startScanner() {
        //start background service
        Intent initializeScannerService = ScannerService.startService(getApplicationContext());

        //bind to service to receive scanner service object
        bindService(initializeScannerService, myConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(mReceiver);
    }

    public static boolean isBluetoothOn() {
        return bluetoothOn;
    }

    public static void startScannerService(){
        app.startScanner();
    }

    public interface ServiceState{
        void onScannerServiceChange(ScannerService scannerService, boolean isBind);
    }
    /**
     * Plain list, so adding the same listener twice notifies it twice and one remove drops only
     * one copy.
     */
    private List<ServiceState> serviceStateListeners = new ArrayList<>();

    private ScannerService scannerService = null;
    private boolean isBound = false;

    private MyServiceConnection myConnection = new MyServiceConnection();

    /**
     * Binds to the scanner service and makes the running service object available to the app
     * and its registered listeners.
     * */
    class MyServiceConnection implements ServiceConnection {

        /**
         * Receives the bound scanner service object and notifies the listeners.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The cast holds only for the local binder that ScannerService returns in this
            // process; any other binder type throws ClassCastException.
            ScannerService.MyLocalBinder binder = (ScannerService.MyLocalBinder) iBinder;
            scannerService = binder.getService();
            // Same field as the line above, since app refers to this instance once onCreate has
            // run.
            app.scannerService = scannerService;
            isBound = true;
            Log.i(TAG, "Scanner Service is on: " + isBound);
            // Each listener runs in its own try, so one that throws does not keep the rest from
            // receiving the service.
            for(ServiceState s: serviceStateListeners){
                try {
                    s.onScannerServiceChange(scannerService, true);
                } catch (Exception e) {
                    Log.i(TAG, "Unrecoverable exception in listener",e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Listeners get no callback here; they keep whatever service reference they were last
            // given.
            scannerService = null;
            app.scannerService = null;
            isBound = false;
            Log.i(TAG, "Scanner Service is on: " + isBound);
        }
    }


    public static ScannerService getScannerService() {
        return app.scannerService;
    }

    /**
     * When the service is already bound, the new listener is called at once and outside any try,
     * so its exception reaches the caller; otherwise it waits for onServiceConnected.
     */
    public static void addServiceStateListener(ServiceState listener){
        app.serviceStateListeners.add(listener);
        if(app.scannerService != null){
            listener.onScannerServiceChange(app.scannerService, true);
        }
    }

    public static void removeServiceListener(ServiceState listener){
        app.serviceStateListeners.remove(listener);
    }
}
