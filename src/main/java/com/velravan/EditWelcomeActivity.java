/*
 * Edits a device's welcome schedule: an on time, an off time, an enable switch and an auto
 * switch-off interval picked from a fixed list. onCreate reads the address, loads the stored
 * values through setupDefaultWelcomeSettings (seeding them from dusk and dawn on first use) and
 * wires the rows. The pickers and the toggle change only this activity's fields. Nothing reaches
 * the cache until the action bar's save button runs saveWelcomeSettings, which refuses equal on
 * and off times and then adds the device to geofencing or removes it. Each resume checks location
 * services and shows an alert when they are off.
 */
package com.velravan;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.Utils;
import com.velravan.services.GeofenceService;
import com.velravan.utils.SMConstants;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;
import com.velravan.views.InfoRow;

/**
 * Enable the welcome settings here
 */
public class EditWelcomeActivity extends CommonActivity {

    private static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String TAG = "SWM_" + EditWelcomeActivity.class.getSimpleName();
    private String mAddress = null;
    /**
     * {hour, minute} of the on time; while it is null, the row's picker is opened with -1 for both
     * values.
     */
    private int mONVal[] = null;
    private InfoRow mONField = null;
    /**
     * {hour, minute} of the off time, handled the same way as the on time.
     */
    private int mOFFVal[] = null;
    private InfoRow mOFFField = null;
    private InfoRow mToggleButton = null;
    private InfoRow mSwitchOFFTime = null;

    /**
     * Enable state kept locally: loaded from the cache at start, flipped by the switch row and
     * written only on save.
     */
    private Boolean toggleOn = true;
    private int mSwitchOffHours = 0; //values for auto switch off timer (to set timer when phone is at home)
    private int mSwitchOffMinutes = 15;
    /**
     * Each row is the {hours, minutes} pair for the same index in offValues, e.g. index 2 "1 hour"
     * is {1, 0}; the two arrays must keep the same length and order.
     */
    private int[][] offHoursMinutes = {{0, 15}, {0, 30}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9,0}, {10,0}, {11,0},{12,0}, {2,2},{1,1}};
    public static String[] offValues = {"15 mins", "30 mins", "1 hour", "2 hours", "3 hours", "4 hours", "5 hours", "6 hours", "7 hours", "8 hours", "9 hours", "10 hours", "11 hours","12 hours", "Dawn", "Dusk"};
    /**
     * Index into offValues and offHoursMinutes; it is read from and saved back to the device's
     * welcomeOffValue.
     */
    private int offValue = 0;


    /**
     * Starts the welcome editor without expecting a result. Returns false when ctx or address is
     * null, and also when launching throws.
     */
    public static boolean startEditWelcome(Context ctx, String address) {
        boolean result = false;

        if (address != null && ctx != null) {
            try {
                Intent intent = new Intent(ctx, EditWelcomeActivity.class);
                intent.putExtra(DEVICE_ADDRESS, address);
                ctx.startActivity(intent);
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_welcome);
        Log.i(TAG, "onCreate()");

        try {
            mAddress = getIntent().getStringExtra(DEVICE_ADDRESS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mONField = findViewById(R.id.row_on);
        mOFFField = findViewById(R.id.row_off);
        mToggleButton = findViewById(R.id.welcome_switch);
        InfoRow mResetBtn = findViewById(R.id.reset);
        mSwitchOFFTime = findViewById(R.id.switch_off_time);
        // Runs after the rows are found, because the update methods it calls write labels into
        // those rows.
        setupDefaultWelcomeSettings();

        mONField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hh = (mONVal == null) ? -1 : mONVal[0];
                int minutes = (mONVal == null) ? -1 : mONVal[1];
                Utils.showTimePicker(EditWelcomeActivity.this, hh, minutes, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        int[] dayVal = new int[]{hourOfDay, minute};
                        updateOnValue(dayVal);
                    }
                });
            }
        });

        mOFFField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hh = (mOFFVal == null) ? -1 : mOFFVal[0];
                int minutes = (mOFFVal == null) ? -1 : mOFFVal[1];

                Utils.showTimePicker(EditWelcomeActivity.this, hh, minutes, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        int[] nightVal = new int[]{hourOfDay, minute};
                        updateOffValue(nightVal);
                    }
                });
            }
        });

        mToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOn = !toggleOn;
                mToggleButton.setChecked(toggleOn);
            }
        });

        mResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetWelcomeOnOffTimeToDefault();
            }
        });

        mSwitchOFFTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current offValue is handed to the picker; the picked index replaces it and
                // its hours and minutes, which saving stores, before the label is refreshed.
                SMUtil.showTimeRangePicker(EditWelcomeActivity.this, offValue, new SMUtil.TimeRangeListener() {
                    @Override
                    public void onSet(int value) {
                        offValue = value;
                        mSwitchOffHours = offHoursMinutes[value][0];
                        mSwitchOffMinutes = offHoursMinutes[value][1];
                        updateSwitchOffTime();
                    }
                });
            }
        });


    }

    private void updateSwitchOffTime() {
        // offValue must be a valid index into offValues (0 to 15), otherwise this lookup throws.
        mSwitchOFFTime.setValue(offValues[offValue]);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops repeated resumes from stacking alerts; it is cleared when either button is pressed or
     * showing fails.
     */
    private boolean inSettingsAlert = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the location settings screen checks again and
        // prompts again if location is still off.
        if (!GeofenceService.isLocationEnabled()) {
            showSettingsAlert();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop()");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    private void updateOffValue(int[] off) {
        // setDefaultSunriseVal has already stored off in mOFFVal and shown the "dawn" label when
        // off matches today's official dawn. Only otherwise is the time formatted here: with dawn
        // at 06:12, {6,12} shows "dawn" while {6,13} shows the formatted time.
        if (!setDefaultSunriseVal(off)) {
            mOFFVal = off;
            if (mOFFField != null) {
                mOFFField.setValue((mOFFVal != null) ? Utils.formatTime(this, (byte) mOFFVal[0],
                        (byte) mOFFVal[1]) : null);
            }
        }
    }

    private void updateOnValue(int[] on) {
        // Same flow as updateOffValue: a match with today's official dusk time shows the "dusk"
        // label instead of a formatted time.
        if (!setDefaultSunsetVal(on)) {
            mONVal = on;
            if (mONField != null) {
                mONField.setValue((mONVal != null) ? Utils.formatTime(this, (byte) mONVal[0], (byte) mONVal[1]) : null);
            }
        }
    }

    private void updateWelcomeEnableStatus(boolean on) {
        toggleOn = on;
        if (mToggleButton != null) {
            mToggleButton.setChecked(toggleOn);
        }
    }

    @Override
    public void onCreateActionBar(ViewGroup view) {
        getLayoutInflater().inflate(R.layout.actionbar_device, view, true);

        ImageView img = view.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.edit_welcome);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));

        Button saveBtn = view.findViewById(R.id.saveBtn);
        saveBtn.setVisibility(View.VISIBLE);
        saveBtn.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveWelcomeSettings()) {
                    finish();
                }
            }
        });
    }

    /**
     * Returns true without writing anything when the on time, the off time or the address is null.
     * Otherwise it saves only if the two times differ: on {18,30} with off {18,30} returns false
     * and the caller shows the validation alert, while {18,30} with {6,0} stores both times, the
     * switch-off hours and minutes, and offValue.
     */
    private boolean mapValues() {
        boolean ret = true;
        if (mOFFVal != null && mONVal != null && mAddress != null) {
            if ((mONVal[0] != mOFFVal[0]) || (mONVal[1] != mOFFVal[1])) {
                BLEDeviceCache.setWelcomeForDevice(mAddress, mONVal[0], mONVal[1], mOFFVal[0], mOFFVal[1], mSwitchOffHours, mSwitchOffMinutes);
                BLEDeviceCache.getByAddress(mAddress).welcomeOffValue = offValue;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    private void setupDefaultWelcomeSettings() {
        // offValue is read before seeding, so the seeding step writes the same index back to the
        // device.
        offValue = BLEDeviceCache.getByAddress(mAddress).welcomeOffValue;
        // With no stored on time, the cache is seeded with dusk and dawn (or the constant
        // fallbacks) and -1 for the switch-off hours and minutes. Everything below then reads back
        // from the cache, so first and later opens take the same path.
        if (BLEDeviceCache.getWelcomeOnForDevice(mAddress) == null) {
            int[] onVal = getWelcomeOnVal();
            int[] offVal = getWelcomeOffVal();
            BLEDeviceCache.setWelcomeForDevice(mAddress, onVal[0], onVal[1], offVal[0], offVal[1], -1, -1);
            BLEDeviceCache.getByAddress(mAddress).welcomeOffValue = offValue;
        }
        updateOnValue(BLEDeviceCache.getWelcomeOnForDevice(mAddress));
        updateOffValue(BLEDeviceCache.getWelcomeOffForDevice(mAddress));
        // The switch-off hours and minutes come from the device, but the label shown is chosen by
        // offValue.
        mSwitchOffHours = BLEDeviceCache.getByAddress(mAddress).welcomeHomeTimerOffHH;
        mSwitchOffMinutes = BLEDeviceCache.getByAddress(mAddress).welcomeHomeTimerOffMM;
        updateSwitchOffTime();
        boolean value = BLEDeviceCache.getWelcomeEnableStatusForDevice(mAddress);
        updateWelcomeEnableStatus(value);
    }


    /**
     * Today's official dusk time, or the constant start time when SMUtil returns none;
     * getWelcomeOffVal does the same with dawn.
     */
    private int[] getWelcomeOnVal() {
        int[] onVal = null;
        onVal = SMUtil.getOfficialDuskTime();
        if (onVal == null) {
            onVal = SMConstants.WELCOME_START_TIME;
        }
        return onVal;
    }

    private int[] getWelcomeOffVal() {
        int[] offVal = null;
        offVal = SMUtil.getOfficialDawnTime();
        if (offVal == null) {
            offVal = SMConstants.WELCOME_STOP_TIME;
        }
        return offVal;
    }


    private boolean saveWelcomeSettings() {
        boolean ret = false;
        // These two writes happen before the times are checked, so they are kept even when the
        // equal-times alert leaves the screen open.
        BLEDeviceCache.setWelcomeEnableStatusForDevice(mAddress, toggleOn);
        BLEDeviceCache.setOutofBoxDefaultSettingForSwitchLocation(mAddress, false);
        if (mapValues()) {
            SMUtil.showToast(EditWelcomeActivity.this, R.string.welcome_setting_save);
            BLEDevice device = BLEDeviceCache.getByAddress(mAddress);
            if (toggleOn) {
                // A device without valid coordinates takes the phone's last known location. When
                // none exists, a current location is requested, but this save goes on without
                // coordinates and the device is still added to geofencing below.
                if (!SMUtil.isValidLocation(device.latitude, device.longitude)) {
                    Location loc = GeofenceService.getLastLocation();
                    if (loc == null) {
                        SharedInstance.getInstance().getCurrentDeviceLocation();
                    }
                    if (loc != null) {
                        device.latitude = loc.getLatitude();
                        device.longitude = loc.getLongitude();
                        device.setInGeofence();
                        // The coordinates and geofence state are set on the device before the
                        // cache is synchronised.
                        BLEDeviceCache.synchronise();
                    }
                }
                GeofenceService.addDeviceForGeofence(device);
            } else
                GeofenceService.removeDeviceFromGeofence(device);
            ret = true;
        } else {
            // ret stays false, so the save button keeps the screen open.
            SMUtil.showAlertDialog(EditWelcomeActivity.this, "Alert", R.string.welcome_validation);
        }
        return ret;
    }

    private Boolean setDefaultSunsetVal(int[] on) {
        Boolean ret = false;
        // Stores the value even when returning false, so updateOnValue's own assignment repeats
        // it. Returns false when the row, the value or today's dusk time is null, and true only
        // after the "dusk" label has been shown.
        mONVal = on;
        int[] defaultSunsetHHMM = SMUtil.getOfficialDuskTime();
        if (mONField != null && mONVal != null && defaultSunsetHHMM != null) {
            if (mONVal[0] == defaultSunsetHHMM[0] && mONVal[1] == defaultSunsetHHMM[1]) {
                mONField.setValue(getString(R.string.dusk));
                ret = true;
            }
        }
        return ret;
    }

    private Boolean setDefaultSunriseVal(int[] off) {
        Boolean ret = false;
        // Mirrors setDefaultSunsetVal, using today's official dawn time and the "dawn" label.
        mOFFVal = off;
        int[] defaultSunriseHHMM = SMUtil.getOfficialDawnTime();
        if (mOFFField != null && mOFFVal != null && defaultSunriseHHMM != null) {
            if (mOFFVal[0] == defaultSunriseHHMM[0] && mOFFVal[1] == defaultSunriseHHMM[1]) {
                mOFFField.setValue(getString(R.string.dawn));
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Reverts the on and off times on screen only; offValue and the switch-off values are left as
     * they are, and only the label is refreshed. Nothing is stored until the user saves.
     */
    private void resetWelcomeOnOffTimeToDefault() {
        int[] onVal = getWelcomeOnVal();
        int[] offVal = getWelcomeOffVal();
        updateOnValue(onVal);
        updateOffValue(offVal);
        updateSwitchOffTime();
    }

    public void showSettingsAlert() {
        if (!inSettingsAlert) {
            inSettingsAlert = true;
            // The dialog cannot be dismissed by back or an outside tap: Settings opens the system
            // location settings, and Cancel closes this screen.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.gps_alert_title);
            alertDialog.setCancelable(false);
            alertDialog.setMessage(R.string.gps_alert);
            alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    inSettingsAlert = false;
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();

                }
            });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    inSettingsAlert = false;
                    finish();
                    dialog.cancel();
                }
            });

            try {
                // If showing throws, the guard is cleared so the next resume can try again.
                alertDialog.show();
            } catch (Exception e) {
                inSettingsAlert = false;
                Log.i(TAG, "something really bad happened");
            }
        }
    }

}
