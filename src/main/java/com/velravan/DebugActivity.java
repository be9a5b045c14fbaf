/*
 * Shows a debug screen of scanner state: the last restart time, the last known location, and for
 * each cached BLE device its debug text, description, connection state and, when asked, the timers
 * read back from the device. update rebuilds the whole list each time, while timer rows arrive
 * later through a callback and are appended to that device's own container. A reset button turns
 * Bluetooth off and on again, and the action bar offers back and a refresh that re-reads timers.
 * The screen closes itself on resume when no scanner service is bound.
 */
package com.velravan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velravan.model.ABLEScanner;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEList;
import com.velravan.model.BLETimer;
import com.velravan.model.IGetTimersListener;
import com.velravan.model.Utils;
import com.velravan.services.ScannerService;
import com.velravan.utils.SharedInstance;

import java.util.Date;
import java.util.List;

public class DebugActivity extends CommonActivity {

    /**
     * Cleared and rebuilt from scratch by each update call.
     */
    LinearLayout devices;

    public static void startDebugActivity(Context ctx){
        Intent intent = new Intent(ctx, DebugActivity.class);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        devices = findViewById(R.id.debug_container);
        findViewById(R.id.ble_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order: disable, wait 2 s, enable, wait 1 s, then redraw without timers so the
                // reset sends no timer reads to the devices.
                setLoading(true);
                setBluetooth(false);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setBluetooth(true);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setLoading(false);
                update(false);
            }
        });
        update(true);

    }

    /**
     * Returns the adapter's answer to the enable or disable request, which reports that the change
     * was started, not finished; when the adapter is already in the wanted state it returns true
     * without any call.
     */
    public static boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    private void update(boolean withTimers) {
        BLEList dList = BLEDeviceCache.devices();
        devices.removeAllViews();
        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        // LAST_RESTART_TIME is passed to Date as epoch milliseconds.
        tv.setText("ScannerService last restart at: " + new Date(ScannerService.LAST_RESTART_TIME).toString());
        devices.addView(tv);

        // The location row appears only once a location has been recorded.
        Location gps = SharedInstance.getInstance().getCurrentDeviceLocation();
        if(gps != null) {
            tv = new TextView(this);
            tv.setTextColor(Color.WHITE);
            tv.setText("LocationService location: " + gps);
            devices.addView(tv);
        }

        for(final BLEDevice device: dList){
            View view = getLayoutInflater().inflate(R.layout.debug_separator, devices, false);
            devices.addView(view);
            TextView debug = new TextView(this);
            debug.setTextColor(Color.WHITE);
            debug.setText(device.get_debug_info());
            devices.addView(debug);
            tv = new TextView(this);
            tv.setTextColor(Color.WHITE);
            tv.setText(device.toString());
            devices.addView(tv);

            // The connection row is shown only when the scanner holds a BluetoothDevice for this
            // address.
            BluetoothDevice bDevice = ABLEScanner.getDevice(device.address);
            if (bDevice != null) {
                tv = new TextView(this);
                tv.setTextColor(Color.WHITE);
                tv.setText("IsDeviceConnected: " + BLECoordinator.isDeviceConnected(bDevice));
                devices.addView(tv);
            }

            // Each device gets its own container, added now and filled later by the getTimers
            // callback, so timer rows land under the right device whatever order replies come in.
            if (withTimers) {
                final LinearLayout tCon = (LinearLayout) getLayoutInflater().inflate(R.layout.debug_timers, devices, false);
                devices.addView(tCon);
                getTimers(device, tCon);
            }
        }

        View view = getLayoutInflater().inflate(R.layout.debug_separator, devices, false);
        devices.addView(view);
        tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setText("Connected devices: \n" + Utils.getConnectedDevices());
        devices.addView(tv);
    }


    private void getTimers(final BLEDevice device, final LinearLayout container) {

        // When either check fails no request is sent and that device's container stays empty.
        if (!Utils.checkBLE(this) || !Utils.checkDevice(this, device))
            return;
        BLECoordinator.getTimers(device, new IGetTimersListener() {
            @Override
            public void onFinish(final List<BLETimer> timers) {
                // A null list adds nothing; rows are added through runOnUiThread so views change
                // only on the UI thread.
                if (timers != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Names come from the cached copy of the device, indexed by timer id;
                            // if the device has left the cache the timers keep the names they
                            // arrived with.
                            BLEDevice d = BLEDeviceCache.containsDeviceByAddress(device.address);
                            if(d != null){
                                for(BLETimer t: timers){

                                    t.name = d.timersNames[t.id];
                                }
                            }

                            for (final BLETimer timer : timers) {
                                TextView tv = new TextView(DebugActivity.this);
                                tv.setTextColor(Color.WHITE);
                                tv.setText(timer.toString());
                                container.addView(tv);
                            }
                        }
                    });
                }
            }

            // Auth failures add nothing, leaving the container empty.
            @Override
            public void onAuthFailed() {

            }
        });
    }


    @Override
    public void onCreateActionBar(ViewGroup view) {
        // Called from CommonActivity.onCreate, before this class's setContentView, and attaches
        // the device action bar layout straight to the root.
        getLayoutInflater().inflate(R.layout.actionbar_device, view, true);

        ImageView img = view.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugActivity.this.finish();
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText("DEBUG PAGE");
        title.setTypeface(Typeface.createFromAsset(this.getAssets(), "roboto_regular"));

        // The layout's save button is reused as Refresh; it rebuilds with timers, sending fresh
        // timer reads for each device that passes the checks.
        Button refresh = view.findViewById(R.id.saveBtn);
        refresh.setText("Refresh");
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(true);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume registers this activity as a service listener, which sets scannerService
        // at once if the service is bound, so null here means no binding yet.
        if(scannerService == null){
            Toast.makeText(this, "ScannerService is null", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
