/*
 * Stand-in for the platform's proximity alerts, which Robolectric's ShadowLocationManager lacks.
 * Keeps each alert and, on every simulated location, starts the alert's service with
 * KEY_PROXIMITY_ENTERING the way the platform does: entering on first being inside, leaving on
 * going from inside to outside. Registered in robolectric.properties.
 */
package com.velravan.platform;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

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

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        alerts.put(intent, new double[]{latitude, longitude, radius, 0});
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        alerts.remove(intent);
    }

    @Override
    public void simulateLocation(Location location) {
        super.simulateLocation(location);
        for (Map.Entry<PendingIntent, double[]> alert : alerts.entrySet()) {
            double[] a = alert.getValue();
            float[] distance = new float[1];
            Location.distanceBetween(a[0], a[1], location.getLatitude(), location.getLongitude(), distance);
            double state = distance[0] <= a[2] ? 1 : 2;
            if (state != a[3] && (state == 1 || a[3] == 1)) {
                fire(alert.getKey(), state == 1);
            }
            a[3] = state;
        }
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
