/*
 * Last wizard step, which lets the user pick an icon for the device from rows that IconFactory
 * builds into the step 13 layout. A tap highlights the row and records its icon ID. After 250 ms
 * the ID is stored on the device and the device is handed to deliverDevice. Going back rebuilds
 * step 14 from the device's current name.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.IconFactory;

class AddNewDeviceStep15 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep15.class.getSimpleName();

    private BLEDevice mDevice = null;
    /**
     * A value of -1 means no icon has been chosen yet, and mMoveNext does nothing until a tap
     * stores a non-negative ID.
     */
    private int mIconID = -1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The device is delivered only when a row is selected and an icon ID is recorded. The ID is
     * copied onto the device first, so deliverDevice sees it.
     */
    private final Runnable mMoveNext = new Runnable() {
        @Override
        public void run() {
            if (mSelectedView != null && mIconID >= 0) {
                mDevice.iconNumber = mIconID;
                deliverDevice(mDevice);
            }
        }
    };

    private DeviceTypeView mSelectedView = null;

    AddNewDeviceStep15(BLEDevice device) {
        mDevice = device;
    }

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        // Reuses the step 13 layout and only replaces its heading text with the icon prompt.
        final View view = inflater.inflate(R.layout.add_device_step_13, group, false);
        try {
            final TextView text = view.findViewById(R.id.text);
            text.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
            text.setText(R.string.select_icon);

            final LinearLayout list = view.findViewById(R.id.list_of_types);

            IconFactory.fillList(cxt, list, new IconFactory.Listener() {
                @Override
                public void onClick(DeviceTypeView type, int iconID) {
                    if (mSelectedView != null) {
                        mSelectedView.setActive(false);
                    }

                    mIconID = iconID;

                    mSelectedView = type;
                    mSelectedView.setActive(true);

                    // As in step 13, repeated taps within 250 ms restart the delay, so only the
                    // last icon tapped is delivered.
                    mHandler.removeCallbacks(mMoveNext);
                    mHandler.postDelayed(mMoveNext, 250);
                }

                @Override
                public void prepareRow(DeviceTypeView row, int iconID) {
                    // Every icon row uses the same active background.
                    row.setActiveBackgroundID(R.drawable.bg_icon);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "Created...");

        return view;
    }

    @Override
    public ButtonsBlock onCreateButtons(Context cxt) {
        return null;
    }

    @Override
    public float progress() {
        // A value of 1 marks this step as the end of the wizard's progress.
        return 1;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public OnBackClickListener getOnBackClickListener() {
        return new OnBackClickListener() {
            @Override
            public boolean onClick() {
                // The step 14 constructor checks this name against the cached devices again and
                // may offer a numbered variant.
                return moveToStep(new AddNewDeviceStep14(mDevice.name, mDevice));
            }
        };
    }
}
