package com.velravan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velravan.model.BLEDeviceCache;
import com.velravan.services.ScannerService;

/**
 * The 15-minute alarm set by ScannerService: starts the scanner again when it is not running
 * and refreshes the sun times of the welcome-home switches.
 */
public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ScannerService.isRunning(context))
            ScannerService.startService(context);
        BLEDeviceCache.updateSunriseSunset();
    }
}
