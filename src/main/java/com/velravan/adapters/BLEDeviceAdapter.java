/*
 * Backs a list of BLE devices with recycled DeviceCell rows and turns a cell's light tap, arrow
 * tap and long press into calls on one optional Listener, always passing the device the tapped
 * cell currently shows.
 */
package com.velravan.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.velravan.model.BLEDevice;
import com.velravan.utils.SMUtil;
import com.velravan.views.DeviceCell;

import java.util.ArrayList;

public class BLEDeviceAdapter extends ArrayAdapter<BLEDevice> implements DeviceCell.Listener {

    private Listener mListener = null;

    public BLEDeviceAdapter(Context ctx, ArrayList<BLEDevice> list) {
        // A null list is replaced by an empty one, so the adapter always starts with a list it can
        // hold.
        super(ctx, 0, list == null ? new ArrayList<>() : list);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void removeListener() {
        mListener = null;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // A recycled row already has this adapter as its listener, so only a newly built cell
        // needs setListener.
        DeviceCell cell = (DeviceCell) convertView;

        if (cell == null) {
            cell = new DeviceCell(getContext());
            cell.setListener(this);
        }

        // Fill in ui with data.
        cell.setDevice(getItem(position));

        return cell;
    }

    public interface Listener {
        void onSwitchLight(BLEDeviceAdapter adapter, DeviceCell cell, BLEDevice device, boolean on);

        void onShowDevice(BLEDevice device);

        void onDFUDevice(BLEDevice device);
    }

    @Override
    public void onLighTapped(DeviceCell cell) {
        BLEDevice device = cell.getDevice();
        if (device != null && mListener != null)
            mListener.onSwitchLight(this, cell, device, true);
    }

    @Override
    public void onArrowTapped(DeviceCell cell) {
        BLEDevice device = cell.getDevice();
        if (device != null && mListener != null)
            mListener.onShowDevice(device);
    }

    @Override
    public void onLongTapped(DeviceCell cell) {
        // Long presses are ignored outside dev builds, so DFU can only be requested there.
        if (SMUtil.isDevBuild()) {
            BLEDevice device = cell.getDevice();
            if (device != null && mListener != null) {
                mListener.onDFUDevice(device);
            }
        }
    }
}
