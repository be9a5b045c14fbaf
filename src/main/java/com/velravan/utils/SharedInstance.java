/*
 * Process-wide store of mutable app state: a map of Bluetooth devices, a cached BLETimer list, the
 * device location, a timestamp for measuring device response latency, and a canCheck flag.
 * getInstance creates the one instance on first use. The location is loaded once from the
 * "location" preferences file as Gson JSON, or set to a fixed default, and then kept in memory,
 * while setCurrentDeviceLocation updates both memory and the file. The latency log needs
 * startSendingSignalToDevice to be called before the calculate method.
 */
package com.velravan.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.velravan.Application;
import com.velravan.model.BLETimer;

import java.util.HashMap;
import java.util.List;

public class SharedInstance {
    private static final String TAG = "SWM_" + SharedInstance.class.getSimpleName();

    private static SharedInstance singleton = null;
    /**
     * Start timestamp in epoch milliseconds; it stays 0 until startSendingSignalToDevice runs.
     */
    private long switchTime = 0;

    private HashMap<String, BluetoothDevice> mCache = new HashMap<String, BluetoothDevice>();
    private List<BLETimer> cachedTimers = null;

    private Location currentDeviceLocation = null;

    private boolean canCheck = true;

    private SharedInstance() {
    }

    public static SharedInstance getInstance() {

        if (singleton == null) {
            singleton = new SharedInstance();
        }
        return singleton;
    }

    //for checking how much time it takes to get response from VelraVan device
    public void startSendingSignalToDevice() {
        switchTime = System.currentTimeMillis();
        Log.i(TAG, "SharedInstance:timeStart " + String.valueOf(switchTime) + " ms");
    }

    public void caculateTimeDifferenceBetweenSendingSignalToDeviceAndReceiveCallback() {
        long timeEnd = System.currentTimeMillis();
        // Elapsed milliseconds since the last start call; a later call measures again from that
        // same start.
        long diff = timeEnd - switchTime;
        Log.i(TAG, "SharedInstance :device response latency " + String.valueOf(diff) + " ms");

    }

    public synchronized HashMap<String, BluetoothDevice> getmCache() {
        return mCache;
    }

    public synchronized void setmCache(HashMap<String, BluetoothDevice> mCache) {
        this.mCache = mCache;
    }

    public Location getCurrentDeviceLocation() {
        Location loc = null;
        // Preferences are read only while no location is held in memory; after the first call, the
        // stored value is returned directly.
        if (currentDeviceLocation == null) {
            String current = Application.getContext().getSharedPreferences("location", Context.MODE_PRIVATE).getString("location", null);
            if (current != null) {
                loc = new Gson().fromJson(current, Location.class);
            }

            if (loc == null) {
                // Used when nothing is stored or the JSON parses to null.
                currentDeviceLocation = new Location("dummyprovider");
                //fall back to a fixed default location
                currentDeviceLocation.setLatitude(37.3255639);
                currentDeviceLocation.setLongitude(-121.9712313);
            } else {
                currentDeviceLocation = loc;
            }
        }

        return currentDeviceLocation;
    }

    public void setCurrentDeviceLocation(Location currentDeviceLocation) {
        // A null argument is ignored, leaving both the memory and the stored location unchanged.
        if (currentDeviceLocation != null) {
            this.currentDeviceLocation = currentDeviceLocation;
            SharedPreferences prefs = Application.getContext().getSharedPreferences("location", Context.MODE_PRIVATE);
            String result = this.currentDeviceLocation == null ? null : new Gson().toJson(this.currentDeviceLocation);
            // apply() writes to disk asynchronously, while the in-memory value is already updated
            // for readers.
            prefs.edit().putString("location", result).apply();
        }
    }

    public void setCachedTimers(List<BLETimer> cachedTimers) {
        this.cachedTimers = cachedTimers;
    }

    public void clearCachedTimers() {
        cachedTimers = null;
    }

    public List<BLETimer> getCachedTimers() {
        return cachedTimers;
    }

    public void setCanCheck(boolean can) {
        canCheck = can;
    }

    public boolean canCheck() {
        return canCheck;
    }
}
