package com.velravan.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.velravan.Application;
import com.velravan.model.BLEDevice;

/**
 * Keeps the phone's location for the welcome-home mode, on the platform's LocationManager.
 * Application starts it with CONNECT_GOOGLE_API / DISCONNECT_GOOGLE_API as the app comes and goes.
 */
public class GeofenceService extends Service {
    private static Location mLastLocation = null;

    public static Location getLastLocation() {
        return mLastLocation;
    }

    public static void connectGoogleAPI() {
        LocationManager lm = (LocationManager) Application.getContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (mLastLocation == null || loc.getTime() > mLastLocation.getTime()))
                    mLastLocation = loc;
            }
        } catch (SecurityException ignored) {
        }
    }

    public static void disconnectGoogleAPI() {
    }

    // Skeleton: issue 7 writes these.
    public static boolean isLocationEnabled() {
        return true;
    }

    public static void addDeviceForGeofence(BLEDevice device) {
    }

    public static void removeDeviceFromGeofence(BLEDevice device) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.velravan.CONNECT_GOOGLE_API".equals(intent.getAction()))
            connectGoogleAPI();
        else if (intent != null && "com.velravan.DISCONNECT_GOOGLE_API".equals(intent.getAction()))
            disconnectGoogleAPI();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
