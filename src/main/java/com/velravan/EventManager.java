package com.velravan;

import android.app.Activity;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.velravan.adapters.BLEDeviceAdapter;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.IValueListener;
import com.velravan.popover.AddNewDevice;
import com.velravan.services.ScannerService;
import com.velravan.services.listeners.ScannerListener;
import com.velravan.views.DeviceCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Joins the device list, the scanner, the switch commands and the add-device wizard to an
 * EventListener. Built with an Activity for the main screen, or with the listener alone inside a
 * service, where only switching is used.
 */
public class EventManager implements BLEDeviceAdapter.Listener, ScannerListener, AddNewDevice.Listener
{
    private static final String ADD_DEVICE_TAG = "AddNewDevice";

    private final Activity mActivity;
    private final EventListener mListener;
    /**
     * Devices the user was told need a firmware update. A tap on one offers the update again,
     * until cancelUpdate takes it out.
     */
    private final BLEList mUpdates = new BLEList();
    /**
     * Set by shutdown; switch results that arrive later no longer reach the listener.
     */
    private boolean mStopped = false;

    public EventManager(Activity activity, EventListener listener)
    {
        mActivity = activity;
        mListener = listener;
    }

    public EventManager(EventListener listener)
    {
        this(null, listener);
    }

    /**
     * Shows the add-device wizard, or, when one is already shown, makes this manager its listener.
     * Needs an Activity.
     */
    public void addNewDevice()
    {
        if (mActivity == null)
            return;

        FragmentManager fm = mActivity.getFragmentManager();
        AddNewDevice dialog = (AddNewDevice) fm.findFragmentByTag(ADD_DEVICE_TAG);
        if (dialog != null)
        {
            dialog.setListener(this);
            return;
        }
        dialog = new AddNewDevice();
        dialog.setListener(this);
        dialog.show(fm, ADD_DEVICE_TAG);
        // Run now, so a second call in the same pass finds the dialog by its tag.
        fm.executePendingTransactions();
    }

    /**
     * Sends value to every device in the list; with showAlert, each failure gets an alert.
     */
    public void switchAll(BLEList devices, boolean value, boolean showAlert)
    {
        for (BLEDevice device : devices)
            switchDevice(device, value, showAlert);
    }

    public void cancelUpdate(BLEDevice device)
    {
        mUpdates.remove(device);
    }

    public void shutdown()
    {
        mStopped = true;
        mUpdates.clear();
    }

    /**
     * Every caller passes true for on: a tap toggles the device from its current state. A device
     * waiting for a firmware update, or needing one, offers the update instead.
     */
    @Override
    public void onSwitchLight(BLEDeviceAdapter adapter, DeviceCell cell, BLEDevice device, boolean on)
    {
        if (mUpdates.contains(device) || device.needToUpdate())
            mListener.showUpdateAlert(Collections.singletonList(device), true);
        else
            switchDevice(device, !device.enabled, true);
    }

    @Override
    public void onShowDevice(BLEDevice device)
    {
        NewDeviceActivity.showDevice(mActivity, device);
    }

    @Override
    public void onDFUDevice(BLEDevice device)
    {
        DfuInteractiveActivity.start(mActivity, device);
    }

    private void switchDevice(final BLEDevice device, final boolean value, final boolean showAlert)
    {
        BLECoordinator.setSwitchValue(device, value, new IValueListener()
        {
            private boolean authFailed = false;

            @Override
            public void onAuthFailed()
            {
                authFailed = true;
                device.setReseted(true);
                BLEDeviceCache.synchronise();
                if (!mStopped)
                {
                    Context ctx = (mActivity != null) ? mActivity : Application.getContext();
                    mListener.showAlert(R.string.error, String.format(ctx.getString(R.string.auth_error), device.name));
                }
            }

            @Override
            public void onFinish(boolean success)
            {
                if (success)
                {
                    device.enabled = value;
                    // Keeps the new state for 8 s against older advertisements.
                    device.updateSwitchTime();
                    BLEDeviceCache.synchronise();
                }
                if (mStopped)
                    return;
                if (!success && showAlert && !authFailed)
                    mListener.showAlert(R.string.error, device.inRange() ? R.string.velravan_is_busy : R.string.out_of_range);
                mListener.updateUI();
            }
        });
    }

    // ScannerListener

    @Override
    public void onDevicesOutOfRange(BLEList devices)
    {
        mListener.updateUI();
    }

    @Override
    public void onDeviceUpdated(BLEDevice device)
    {
        mListener.updateDevice(device);
        if (!mUpdates.contains(device) && device.needToUpdate())
        {
            mUpdates.add(device);
            mListener.showUpdateAlert(new ArrayList<>(mUpdates), mUpdates.size() == 1);
        }
    }

    @Override
    public void onDFUDevice(BluetoothDevice device)
    {
    }

    @Override
    public void onNewDeviceFound(BLEHolder holder)
    {
    }

    @Override
    public void onScanStarted()
    {
    }

    // AddNewDevice.Listener

    @Override
    public void deviceAdded(AddNewDevice dialog, BLEDevice device)
    {
        BLEDeviceCache.addDevice(device);
        mListener.deviceAdded(device);
    }

    /**
     * Called whenever the wizard closes, also by the back key, which does not restart the scanner
     * that the wizard paused.
     */
    @Override
    public void exit()
    {
        ScannerService scanner = Application.getScannerService();
        if (scanner != null)
            scanner.softStart();
        mListener.updateUI();
    }

    public interface EventListener
    {
        void updateUI();

        void updateDevice(BLEDevice device);

        void deviceAdded(BLEDevice device);

        void showAlert(int title, int message);

        void showAlert(int title, String message);

        void showUpdateAlert(List<BLEDevice> devices, boolean one);
    }
}
