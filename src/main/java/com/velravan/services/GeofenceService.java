package com.velravan.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velravan.Application;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;

/**
 * Location for the welcome-home feature, on the platform's LocationManager. While connected
 * (app in front) location updates keep the phone's stored location fresh. Each switch with
 * welcome mode on gets a proximity alert around its home; the platform keeps it across
 * disconnects and sends its entering/leaving intent back here.
 */
public class GeofenceService extends Service {
	private static final String TAG = "SWM_" + GeofenceService.class.getSimpleName();
	private static final String ACTION_GEOFENCE = "com.velravan.GEOFENCE";
	private static final String ADDRESS = "ADDRESS";
	/** Radius in metres of the home area around a switch. */
	private static final float RADIUS = 200;

	private static final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			SharedInstance.getInstance().setCurrentDeviceLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private static LocationManager manager() {
		return (LocationManager) Application.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known location of the enabled providers, also stored as the phone's
	 * location; null without one or without permission.
	 */
	public static Location getLastLocation() {
		Location best = null;
		try {
			for (String provider : manager().getProviders(true)) {
				Location loc = manager().getLastKnownLocation(provider);
				if (loc != null && (best == null || loc.getTime() > best.getTime()))
					best = loc;
			}
		} catch (SecurityException ex) {
			Log.i(TAG, "No permission for location", ex);
		}
		SharedInstance.getInstance().setCurrentDeviceLocation(best);
		return best;
	}

	public static void connectGoogleAPI() {
		try {
			for (String provider : manager().getProviders(true)) {
				manager().requestLocationUpdates(provider, 60 * 1000, 0, mListener, Looper.getMainLooper());
			}
		} catch (SecurityException ex) {
			Log.i(TAG, "No permission for location", ex);
		}
		getLastLocation();
	}

	public static void disconnectGoogleAPI() {
		manager().removeUpdates(mListener);
	}

	public static boolean isLocationEnabled() {
		return manager().isProviderEnabled(LocationManager.GPS_PROVIDER) || manager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * A device without valid home coordinates gets no alert. Adding again replaces the alert.
	 */
	public static void addDeviceForGeofence(BLEDevice device) {
		if (!SMUtil.isValidLocation(device.latitude, device.longitude))
			return;
		try {
			manager().addProximityAlert(device.latitude, device.longitude, RADIUS, -1, geofenceIntent(device.address));
		} catch (SecurityException ex) {
			Log.i(TAG, "No permission for location", ex);
		}
	}

	public static void removeDeviceFromGeofence(BLEDevice device) {
		manager().removeProximityAlert(geofenceIntent(device.address));
		device.resetInGeofence();
		device.resetWHtrigger();
		BLEDeviceCache.synchronise();
	}

	private static PendingIntent geofenceIntent(String address) {
		Intent intent = new Intent(Application.getContext(), GeofenceService.class);
		intent.setAction(ACTION_GEOFENCE);
		intent.putExtra(ADDRESS, address);
		return PendingIntent.getService(Application.getContext(), address.toUpperCase().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Coming home arms the welcome trigger that ScannerService.checkAndSwitch needs; entering while
	 * already inside (as the platform reports right after the alert is added at home) does not.
	 * Leaving disarms it.
	 */
	private static void onGeofence(String address, boolean entering) {
		BLEDevice device = BLEDeviceCache.getByAddress(address);
		if (device == null)
			return;
		Log.i(TAG, (entering ? "Entering" : "Leaving") + " home of " + device.name);
		if (!entering) {
			device.resetInGeofence();
			device.resetWHtrigger();
			device.outOfGeofenceSetTime = System.currentTimeMillis();
			BLEDeviceCache.synchronise();
		} else if (!device.isInGeofence()) {
			device.setInGeofence();
			device.setWHTrigger();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? "" : intent.getAction();
		if ("com.velravan.CONNECT_GOOGLE_API".equals(action)) {
			connectGoogleAPI();
		} else if ("com.velravan.DISCONNECT_GOOGLE_API".equals(action)) {
			disconnectGoogleAPI();
		} else if (ACTION_GEOFENCE.equals(action)) {
			onGeofence(intent.getStringExtra(ADDRESS), intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
