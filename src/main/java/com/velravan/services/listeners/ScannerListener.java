package com.velravan.services.listeners;

import android.bluetooth.BluetoothDevice;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;

/**
 * Receives ScannerService events. Every call arrives on the main thread.
 */
public interface ScannerListener {
    void onDevicesOutOfRange(BLEList devices);

    void onDeviceUpdated(BLEDevice device);

    void onDFUDevice(BluetoothDevice device);

    void onNewDeviceFound(BLEHolder holder);

    void onScanStarted();
}
