/*
 * Stand-in for the phone's Google Play services app, which the host doesn't have (the real check
 * looks for that app, signed by Google): GoogleApiAvailability finds it present and current.
 * Registered in robolectric.properties.
 */
package com.velravan.platform;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowPlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
