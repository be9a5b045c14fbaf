/*
 * Tests ScannerService in the foreground mode set up by SimSwitch.installInForeground. One test
 * checks that a listener registered with the service hears about a newly placed switch. The other
 * checks that stopping the service, starting it again at once and stopping it again leaves no scan
 * callback registered with the LE scanner. Cleanup restores the scan windows and forgets all
 * devices, since both tests change that shared state.
 */
package com.velravan.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velravan.Application;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.sim.SimSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {

    /**
     * Addresses reported through onNewDeviceFound. A fresh list for each test instance.
     */
    private final List<String> found = new ArrayList<>();

    @After
    public void restore() {
        SimSwitch.restoreWindows();
        SimSwitch.forgetDevices();
    }

    @Test
    public void listenersHearANewSwitch() {
        SimSwitch.installInForeground();
        Application.getScannerService().addListener(new ScannerListener() {
            public void onNewDeviceFound(BLEHolder holder) { found.add(holder.address); }
            public void onDeviceUpdated(BLEDevice device) { }
            public void onDevicesOutOfRange(BLEList devices) { }
            public void onDFUDevice(BluetoothDevice device) { }
            public void onScanStarted() { }
        });
        final SimSwitch sw = SimSwitch.place("C0:FF:EE:00:03:01");
        // Waits up to 60 s for the scanner to report the placed switch's address.
        assertTrue(SimSwitch.run(60000, () -> found.contains(sw.address)));
    }

    @Test
    public void scanningStartedAgainAtOnceLeavesNoScanRunningOnceStopped() {
        SimSwitch.installInForeground();
        ScannerService service = Application.getScannerService();
        SimSwitch.run(1000);
        // Stop and start run back to back, so the new scan starts while the old scanner thread may
        // still be inside its scan window.
        service.stop();
        service.start(); // before the old scanner thread has left its window
        // Shortens the idle time after start(), so the few seconds run below cover several scan
        // cycles.
        ScannerService.IDLE_TIME = 300; // start() set the foreground's idle time
        SimSwitch.run(3000);
        service.stop();
        SimSwitch.run(1500);
        // An empty callback list on the shadow LE scanner means every scan that was started was
        // also stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
