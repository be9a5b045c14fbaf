/*
 * Runnable that turns on notifications or indications for one GATT characteristic when it runs. It
 * first enables them locally, then writes the enable value to the characteristic's client
 * configuration descriptor. It picks notify when the characteristic supports it and indicate
 * otherwise.
 */
package com.velravan.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

class EnableNotification implements Runnable {
    private static final String TAG = "SWM_" + EnableNotification.class.getSimpleName();

    private BluetoothGatt mGATT;
    private BluetoothGattCharacteristic mCharItem;

    EnableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic charItem) {
        mCharItem = charItem;
        mGATT = gatt;
    }

    @Override
    public void run() {
        try {
            Log.i(TAG, "setCharactersiticNotification");
            mGATT.setCharacteristicNotification(mCharItem, true);

            // This is the standard Client Characteristic Configuration descriptor, and the remote
            // device sends updates only once it holds an enable value. Any exception, such as a
            // missing descriptor, is caught and printed, so run never throws.
            BluetoothGattDescriptor desc = mCharItem.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            desc.setValue(getWriteValue(mCharItem, true));
            boolean writed = mGATT.writeDescriptor(desc);

            if(writed){
                Log.i(TAG, "writeDescriptor is true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final int Type_NOTIFY = 0;
    private static final int Type_INDICATE = 1;

    private static byte[] getWriteValue(BluetoothGattCharacteristic characteristic, boolean notification) {
        int type = Type_NOTIFY;

        // Notify wins when both properties are set; when neither is set, type stays at notify.
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            type = Type_NOTIFY;
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            type = Type_INDICATE;
        }

        byte[] on;
        if (type == Type_NOTIFY) {
            on = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            on = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        byte[] off = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        return notification ? on : off;
    }
}
