/*
 * Stand-in for the platform's proximity alerts, which Robolectric's ShadowLocationManager lacks.
 * Keeps each alert and, on every simulated location (and on adding one, with the last location),
 * starts the alert's service with KEY_PROXIMITY_ENTERING as the platform does, a little later on
 * the main looper: entering on first being inside, leaving on going from inside to outside.
 * Registered in robolectric.properties.
 */
package com.velravan.platform;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(LocationManager.class)
public class ShadowProximityAlerts extends ShadowLocationManager {
    /** Per alert: latitude, longitude, radius, state (0 unknown, 1 inside, 2 outside). */
    private final Map<PendingIntent, double[]> alerts = new LinkedHashMap<>();
    private Location last;

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        alerts.put(intent, new double[]{latitude, longitude, radius, 0});
        if (last != null) check(intent, last);
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        alerts.remove(intent);
    }

    @Override
    public void simulateLocation(Location location) {
        super.simulateLocation(location);
        last = location;
        for (PendingIntent alert : alerts.keySet()) check(alert, location);
    }

    private void check(final PendingIntent alert, Location location) {
        double[] a = alerts.get(alert);
        float[] distance = new float[1];
        Location.distanceBetween(a[0], a[1], location.getLatitude(), location.getLongitude(), distance);
        final double state = distance[0] <= a[2] ? 1 : 2;
        if (state != a[3] && (state == 1 || a[3] == 1)) {
            new Handler(Looper.getMainLooper()).post(() -> fire(alert, state == 1));
        }
        a[3] = state;
    }

    @SuppressWarnings("unchecked")
    private static void fire(PendingIntent pendingIntent, boolean entering) {
        Intent intent = new Intent(shadowOf(pendingIntent).getSavedIntent());
        intent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering);
        try {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
