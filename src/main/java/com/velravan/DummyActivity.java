package com.velravan;

import android.app.Activity;
import android.os.Bundle;

import com.velravan.services.ScannerService;

/**
 * Started from ScannerService.onTaskRemoved: restarts the scanner and finishes, showing nothing.
 */
public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScannerService.startService(this);
        finish();
    }
}
