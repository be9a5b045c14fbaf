// Stand-in for Google Play services' ConnectionResult, which no registry serves: the result code
// of GoogleApiAvailability's check.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
