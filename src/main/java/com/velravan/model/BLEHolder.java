/*
 * Bundles one scan result: the address, the signal strength cast to a byte, the raw scan record
 * and the platform device object.
 */
package com.velravan.model;

import android.bluetooth.BluetoothDevice;

public class BLEHolder
{
    public String address;
    public byte rssi;
    public byte[] scanRecord;
    public BluetoothDevice mDevice = null;

    public BLEHolder(String address, int rssi, byte[] scanRecord, BluetoothDevice pDevice)
    {
        this.address    = address;
        this.rssi       = (byte)rssi;
        this.scanRecord = scanRecord;
        this.mDevice    = pDevice;
    }
}
