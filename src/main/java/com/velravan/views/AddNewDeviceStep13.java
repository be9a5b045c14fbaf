/*
 * Lets the user pick a room for the new device from a fixed list of string resources, one tappable
 * row each. A tap highlights that row and writes a location name and welcome-home off-timer
 * defaults straight onto the shared BLEDevice. After a 250 ms pause the wizard moves to step 14,
 * passing the row's text as the proposed name and the same device object. The click handlers and
 * the delayed Runnable both run on the main thread and share mSelectedView.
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
import com.velravan.model.Utils;
import com.velravan.utils.SMConstants;

public class AddNewDeviceStep13 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep13.class.getSimpleName();

    /**
     * Bound to the main looper, so mMoveNext runs on the same thread as the click listeners and
     * sees their latest write to mSelectedView.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reads mSelectedView when it fires, not when it is posted, so the name handed to step 14
     * comes from the last row tapped.
     */
    private final Runnable mMoveNext = new Runnable() {
        @Override
        public void run() {
            if (mSelectedView != null)
                moveToStep(new AddNewDeviceStep14(mSelectedView.getText(), mDevice));
        }
    };

    /**
     * Only one row is active at a time, because each tap switches the previous selection off
     * before it stores the new one.
     */
    private DeviceTypeView mSelectedView = null;
    private BLEDevice mDevice = null;

    /**
     * Each row is {hours, minutes}. For the timed presets, a row's index equals the
     * welcomeOffValue set with the same hours and minutes in initializeWelcomeSetting. For
     * example, {0,15} is index 0, {1,0} is index 2 and {4,0} is index 5.
     */
    private int[][] offHoursMinutes ={{0,15},{0,30},{1,0},{2,0},{3,0},{4,0},{5,0},{6,0},{7,0},{8,0},{9,0},{10,0},{11,0},{12,0},{2,2},{1,1}};



    /**
     * The type goes to the base step. The device is changed in place by the taps and then handed
     * on to step 14.
     */
    public AddNewDeviceStep13(Utils.Type type, BLEDevice device) {
        super(type);
        mDevice = device;
    }

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        View view = inflater.inflate(R.layout.add_device_step_13, group, false);
        try {
            // getDimension returns pixels as a float, and the cast truncates it. The result is the
            // fixed height of every row added below.
            final int viewHeight = (int) cxt.getResources().getDimension(R.dimen.device_type_height);

            final TextView textView = view.findViewById(R.id.text);
            textView.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));

            final LinearLayout list = view.findViewById(R.id.list_of_types);

            // The array order is the on-screen order, which is why device_type_8 comes last. Each
            // ID is both the row's label and the switch key used by the two private setters.
            int[] types = {
                    R.string.device_type_1, R.string.device_type_11,
                    R.string.device_type_2, R.string.device_type_3,
                    R.string.device_type_4, R.string.device_type_5,
                    R.string.device_type_6, R.string.device_type_7,
                    R.string.device_type_9,
                    R.string.device_type_10,R.string.device_type_8
            };


            for (int id : types) {
                // The loop variable is copied into a final local so the anonymous listener can
                // capture it.
                final int ID = id;
                final DeviceTypeView type = new DeviceTypeView(cxt);
                type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedView != null) {
                            mSelectedView.setActive(false);
                        }

                        mSelectedView = type;
                        mSelectedView.setActive(true);

                        // Both writes happen on every tap. Tapping a second room before the move
                        // overwrites the location and timer values from the first one.
                        saveSwtichMateLocation(ID);
                        initializeWelcomeSetting(ID);

                        // Removing the pending callback before posting restarts the delay. For
                        // example, taps at 0 ms and 100 ms produce a single move at 350 ms with
                        // the second row.
                        mHandler.removeCallbacks(mMoveNext);
                        mHandler.postDelayed(mMoveNext, 250);
                    }
                });

                type.setText(id);
                // Each row fills the list's width and uses the fixed height read above.
                list.addView(type, LinearLayout.LayoutParams.MATCH_PARENT, viewHeight);
            }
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
        // This places the wizard's progress indicator at 0.82.
        return 8.2f / 10;
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public int screenBackground() {
        return Utils.MODE_LIGHT;
    }


    /**
     * Maps the chosen row's string ID to an out-of-box location name and stores its toString() on
     * the device.
     */
    private void saveSwtichMateLocation(int ID){
        switch (ID){
            case R.string.device_type_1:
                mDevice.setSwitchLocation (SMConstants.SwitchLocationOutOfBox.LivingRoom.toString());
                break;
            case R.string.device_type_2:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Porch.toString());
                break;
            case R.string.device_type_3:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.BackYard.toString());
                break;
            case R.string.device_type_4:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Bedroom.toString());
                break;
            case R.string.device_type_5:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Kitchen.toString());
                break;
            case R.string.device_type_6:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.DiningRoom.toString());
                break;
            case R.string.device_type_7:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Garage.toString());
                break;

            case R.string.device_type_8:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Other.toString());
                break;
            case R.string.device_type_9:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Hallway.toString());
                break;
            case R.string.device_type_10:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.Bathroom.toString());
                break;
            case R.string.device_type_11:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.FamilyRoom.toString());
                break;

            // An ID that matches no case gets LivingRoom, the same as device_type_1.
            default:
                mDevice.setSwitchLocation(SMConstants.SwitchLocationOutOfBox.LivingRoom.toString());


        }
    }

    /**
     * Sets the welcome-home off timer as hours, minutes and welcomeOffValue. For the timed
     * presets, welcomeOffValue is the index of the matching {hours, minutes} row in
     * offHoursMinutes. For example, 2 h 0 m is stored with value 3.
     */
    private void initializeWelcomeSetting(int ID){
        switch (ID){
            case R.string.device_type_1:
                mDevice.welcomeHomeTimerOffHH = 4;
                mDevice.welcomeHomeTimerOffMM = 0;
                mDevice.welcomeOffValue = 5;
                break;
            case R.string.device_type_2:
                // The till-dawn choice puts the WH_TILL_DAWN constant into both the hour and
                // minute fields and uses value 14.
                mDevice.welcomeHomeTimerOffHH = BLEDevice.WH_TILL_DAWN;
                mDevice.welcomeHomeTimerOffMM = BLEDevice.WH_TILL_DAWN;
                mDevice.welcomeOffValue = 14;
                break;
            case R.string.device_type_3:
                mDevice.welcomeHomeTimerOffHH = 0;
                mDevice.welcomeHomeTimerOffMM = 15;
                mDevice.welcomeOffValue = 0;
                break;
            case R.string.device_type_4:
                mDevice.welcomeHomeTimerOffHH = 1;
                mDevice.welcomeHomeTimerOffMM = 0;
                mDevice.welcomeOffValue = 2;
                break;
            case R.string.device_type_5:
                mDevice.welcomeHomeTimerOffHH = 2;
                mDevice.welcomeHomeTimerOffMM = 0;
                mDevice.welcomeOffValue = 3;
                break;
            case R.string.device_type_6:
                mDevice.welcomeHomeTimerOffHH = 2;
                mDevice.welcomeHomeTimerOffMM = 0;
                mDevice.welcomeOffValue = 3;
                break;
            case R.string.device_type_7:
                mDevice.welcomeHomeTimerOffHH = 0;
                mDevice.welcomeHomeTimerOffMM = 15;
                mDevice.welcomeOffValue = 0;
                break;
            case R.string.device_type_8:
                mDevice.welcomeHomeTimerOffHH = 0;
                mDevice.welcomeHomeTimerOffMM = 15;
                mDevice.welcomeOffValue = 0;
                break;
            case R.string.device_type_9:
                mDevice.welcomeHomeTimerOffHH = 0;
                mDevice.welcomeHomeTimerOffMM = 15;
                mDevice.welcomeOffValue = 0;
                break;
            case R.string.device_type_10:
                mDevice.welcomeHomeTimerOffHH = 0;
                mDevice.welcomeHomeTimerOffMM = 30;
                mDevice.welcomeOffValue = 1;
                break;
            case R.string.device_type_11:
                mDevice.welcomeHomeTimerOffHH = 4;
                mDevice.welcomeHomeTimerOffMM = 0;
                mDevice.welcomeOffValue = 5;
                break;
            // An unmatched ID gets the shortest preset, 15 minutes (index 0), like the back yard,
            // garage, hallway and device_type_8.
            default:
                mDevice.welcomeHomeTimerOffHH = 0;
                mDevice.welcomeHomeTimerOffMM = 15;
                mDevice.welcomeOffValue = 0;
        }
    }
}
