package com.velravan;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.velravan.adapters.BLEDeviceAdapter;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.views.DeviceCell;

import java.util.List;

// Skeleton (signatures only): issue 4 writes the bodies.
public class EventManager implements BLEDeviceAdapter.Listener, ScannerListener {

    public interface EventListener {
        void updateUI();

        void updateDevice(BLEDevice device);

        void deviceAdded(BLEDevice device);

        void showAlert(int title, int message);

        void showAlert(int title, String message);

        void showUpdateAlert(List<BLEDevice> devices, boolean one);
    }

    public EventManager(Activity activity, EventListener listener) {
    }

    public EventManager(EventListener listener) {
    }

    public void addNewDevice() {
    }

    public void switchAll(BLEList list, boolean value, boolean force) {
    }

    public void cancelUpdate(BLEDevice device) {
    }

    public void shutdown() {
    }

    @Override
    public void onSwitchLight(BLEDeviceAdapter adapter, DeviceCell cell, BLEDevice device, boolean on) {
    }

    @Override
    public void onShowDevice(BLEDevice device) {
    }

    @Override
    public void onDFUDevice(BLEDevice device) {
    }

    @Override
    public void onDevicesOutOfRange(BLEList list) {
    }

    @Override
    public void onDeviceUpdated(BLEDevice device) {
    }

    @Override
    public void onDFUDevice(BluetoothDevice device) {
    }

    @Override
    public void onNewDeviceFound(BLEHolder holder) {
    }

    @Override
    public void onScanStarted() {
    }
}
