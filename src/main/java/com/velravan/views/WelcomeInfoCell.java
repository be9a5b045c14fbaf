/*
 * Builds a collapsible settings card for one device's welcome feature, with an enable toggle, an
 * on/off time window and a switch-off timer chosen from a fixed list. setAddress has to come
 * first, because it loads the stored values from BLEDeviceCache into the fields and the rows'
 * labels. The click listeners then change only those fields and labels. saveWelcomeSettings writes
 * the fields back to the cache and, depending on the toggle, adds the device to geofencing or
 * removes it, first copying in a last known location when the device's coordinates are not valid.
 */
package com.velravan.views;

import android.content.Context;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.Utils;
import com.velravan.popover.DoubleTimeSetDialog;
import com.velravan.services.GeofenceService;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;

import java.util.Calendar;

public class WelcomeInfoCell extends RelativeLayout {

    /**
     * These are the switch-off labels indexed by offValue, and each index lines up with the same
     * row of offHoursMinutes, so both arrays must keep the same length and order.
     */
    public static String[] offValues = {
            "15 mins", "30 mins", "1 hour", "2 hours", "3 hours", "4 hours", "5 hours", "6 hours", "7 hours", "8 hours", "9 hours", "10 hours", "11 hours", "12 hours", "Dawn", "Dusk"};

    private RelativeLayout groupToggle;
    private ImageView toggleIndicator;
    private Context context;

    private View mSep = null;
    private String mAddress = null;

    private InfoRow mToggleButton = null;
    private InfoRow mSwitchOFFTimer = null;
    private LinearLayout container;
    /**
     * They hold the current on and off times as {hour, minute} and stay null until setAddress
     * loads them; getDuskDawnLabels is the only place that assigns them.
     */
    private int[] mONVal = null;
    private int[] mOFFVal = null;
    private InfoRow mOnOffField = null;

    /**
     * mapValues stores this hour and minute of the switch-off timer; setAddress fills them from
     * the cache and the picker from offHoursMinutes.
     */
    private int mSwitchOffHours = 0;
    private int mSwitchOffMinutes = 15;
    private ImageView ivInfo;

    /**
     * Each row gives the hour and minute for the offValues label at the same index, so index 2 ("1
     * hour") gives {1, 0}; the last two rows go with the Dawn and Dusk labels and are stored as
     * they stand.
     */
    private int[][] offHoursMinutes = {
            {0, 15},
            {0, 30},
            {1, 0},
            {2, 0},
            {3, 0},
            {4, 0},
            {5, 0},
            {6, 0},
            {7, 0},
            {8, 0},
            {9, 0},
            {10, 0},
            {11, 0},
            {12, 0},
            {2, 2},
            {1, 1}
    };

    /**
     * This index into offValues and offHoursMinutes is used directly by updateSwitchOffTime, so it
     * has to stay within 0 to 15.
     */
    private int offValue = 0;

    public WelcomeInfoCell(Context context) {
        super(context);
        init(context);
    }

    public WelcomeInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WelcomeInfoCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context c) {
        this.context = c;

        LayoutInflater.from(context).inflate(R.layout.welcome_info_cell, this, true);

        groupToggle = findViewById(R.id.wh_header);
        container = findViewById(R.id.welcome_container);
        toggleIndicator = findViewById(R.id.imageView4);
        groupToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header flips the container between shown and gone, then redraws the arrow to
                // match.
                if (container.getVisibility() == VISIBLE) {
                    container.setVisibility(GONE);
                } else {
                    container.setVisibility(VISIBLE);
                }

                setToggleDrawable();
            }
        });

        // This sets the arrow from the container's visibility in the layout before any click.
        setToggleDrawable();

        mToggleButton = findViewById(R.id.welcome_switch);
        mSwitchOFFTimer = findViewById(R.id.switch_off_timer);
        mOnOffField = findViewById(R.id.active_from_to);
        mOnOffField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null on or off values make getTime fall back to the current time; a confirmed
                // pick goes through updateOnOffValue, which sets both the fields and the label,
                // and cancel changes nothing.
                DoubleTimeSetDialog.show(context, getTime(mONVal), getTime(mOFFVal), new DoubleTimeSetDialog.OnOffTimeSetListener() {
                    @Override
                    public void onTimeSet(DoubleTimeSetDialog.Time from, DoubleTimeSetDialog.Time to) {
                        updateOnOffValue(new int[]{from.h, from.m}, new int[]{to.h, to.m});
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        mToggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only flips the row's checked flag, and nothing reaches the cache until
                // saveWelcomeSettings runs.
                mToggleButton.setChecked(!mToggleButton.getChecked());
            }
        });

        mSwitchOFFTimer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker gets the current index and hands back a new index, not hours or
                // minutes; offHoursMinutes gives those, which saveWelcomeSettings stores.
                SMUtil.showTimeRangePicker(context, offValue, new SMUtil.TimeRangeListener() {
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

        findViewById(R.id.wh_header_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHint();
            }
        });
    }

    /**
     * The welcome explanation appears in a dialog that the back button cannot dismiss, closing
     * only through its positive button; any exception while building or showing it is printed and
     * swallowed.
     */
    private void showHint() {
        try {
            Context context = getContext();
            if (context != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setTitle(R.string.welcome_title);
                builder.setMessage(R.string.welcome_body);
                builder.setPositiveButton(R.string.got_id, null);
                AlertDialog dialog = builder.create();
                dialog.getWindow().setDimAmount(0.3f);
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setToggleDrawable() {
        boolean isOpen = (container.getVisibility() == VISIBLE);

        if (isOpen) {
            toggleIndicator.setImageResource(R.drawable.ic_expand_less);
        } else {
            toggleIndicator.setImageResource(R.drawable.ic_expand_more);
        }
    }

    /**
     * Every cache call in this class keys on this address, so it must be set before the pickers or
     * saveWelcomeSettings are used.
     */
    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
        setupDefaultWelcomeSettings();
    }

    /**
     * The toggle state is stored and the out-of-box location flag cleared before mapValues writes
     * the window and timer; the geofence step then works on the device found by the same address.
     */
    public boolean saveWelcomeSettings() {
        BLEDeviceCache.setWelcomeEnableStatusForDevice(mAddress, mToggleButton.getChecked());
        BLEDeviceCache.setOutofBoxDefaultSettingForSwitchLocation(mAddress, false);
        if (mapValues()) {

            BLEDevice device = BLEDeviceCache.getByAddress(mAddress);
            if (mToggleButton.getChecked()) {
                //Device coordinate
                if (!SMUtil.isValidLocation(device.latitude, device.longitude)) {
                    Location loc = GeofenceService.getLastLocation();
                    if (loc == null) {
                        SharedInstance.getInstance().getCurrentDeviceLocation();
                    }
                    // If a last location is known, assign it to the device
                    if (loc != null) {
                        device.latitude = loc.getLatitude();
                        device.longitude = loc.getLongitude();
                        device.setInGeofence();
                        BLEDeviceCache.synchronise();
                    }
                }
                GeofenceService.addDeviceForGeofence(device);
            } else {
                GeofenceService.removeDeviceFromGeofence(device);
            }

            return true;
        } else {
            SMUtil.showAlertDialog(context, "Alert", R.string.welcome_validation);
        }

        return false;
    }

    public void expand() {
        container.setVisibility(VISIBLE);
        setToggleDrawable();
    }

    public void collapse() {
        container.setVisibility(GONE);
        setToggleDrawable();
    }


    /**
     * The window, timer and offValue index are written only when both times and the address are
     * set; otherwise the cache is left untouched.
     */
    private boolean mapValues() {

        if (mOFFVal != null && mONVal != null && mAddress != null) {
            BLEDeviceCache.setWelcomeForDevice(mAddress, mONVal[0], mONVal[1], mOFFVal[0], mOFFVal[1], mSwitchOffHours, mSwitchOffMinutes);
            BLEDeviceCache.getByAddress(mAddress).welcomeOffValue = offValue;
        }
        return true;
    }


    private void setupDefaultWelcomeSettings() {

        // offValue is read before the defaults are written, so the write below keeps the same index
        // rather than resetting it.
        offValue = BLEDeviceCache.getByAddress(mAddress).welcomeOffValue;

        // Only a device with no stored on time receives the SMUtil default window, with -1 for the
        // timer hour and minute.
        if (null == BLEDeviceCache.getWelcomeOnForDevice(mAddress)) {
            int[] onVal = SMUtil.getWelcomeOnVal();
            int[] offVal = SMUtil.getWelcomeOffVal();
            BLEDeviceCache.setWelcomeForDevice(mAddress, onVal[0], onVal[1], offVal[0], offVal[1], -1, -1);
            BLEDeviceCache.getByAddress(mAddress).welcomeOffValue = offValue;
        }

        // Going through updateOnOffValue sets mONVal and mOFFVal from the cache as well as the
        // label.
        updateOnOffValue(BLEDeviceCache.getWelcomeOnForDevice(mAddress), BLEDeviceCache.getWelcomeOffForDevice(mAddress));

        // mapValues writes these back on save unless the picker replaces them first.
        mSwitchOffHours = BLEDeviceCache.getByAddress(mAddress).welcomeHomeTimerOffHH;
        mSwitchOffMinutes = BLEDeviceCache.getByAddress(mAddress).welcomeHomeTimerOffMM;

        updateSwitchOffTime();

        updateWelcomeEnableStatus(BLEDeviceCache.getWelcomeEnableStatusForDevice(mAddress));

    }

    /**
     * getDuskDawnLabels must run first, because it assigns mONVal and mOFFVal, which the
     * formatting below reads. Each side shows its dusk or dawn label when matched, else the
     * formatted time, else nothing when the array is null. Two equal non-empty sides give "All
     * day"; a dusk label with a formatted 06:30 gives the label, a slash and that time; an empty
     * side drops the slash.
     */
    private void updateOnOffValue(int[] on, int[] off) {

        Pair<String, String> onOffPair = getDuskDawnLabels(on, off);
        if (mOnOffField != null) {
            CharSequence from = "";
            CharSequence to = "";

            // Prefer the dusk/dawn label over the formatted time
            if (mONVal != null) {
                from = onOffPair.first.isEmpty() ? Utils.formatTime(context, (byte) mONVal[0],
                        (byte) mONVal[1]) : onOffPair.first;
            }

            if (mOFFVal != null) {
                to = onOffPair.second.isEmpty() ? Utils.formatTime(context, (byte) mOFFVal[0],
                        (byte) mOFFVal[1]) : onOffPair.second;
            }

            String s = (from.length() != 0 && from.toString().equals(to.toString()) ? "All day"
                    : from + (from.length() == 0 || to.length() == 0 ? "" : "/") + to);

            mOnOffField.setValue(s);
        }

    }

    /**
     * Each time is checked against SMUtil's dusk time first, then its dawn time, and the side gets
     * the matching string resource or an empty string when nothing matches or the array is null.
     * For example, an on time equal to dusk with an off time matching neither returns the dusk
     * label paired with an empty string.
     */
    private Pair<String, String> getDuskDawnLabels(int[] on, int[] off) {
        mONVal = on;
        mOFFVal = off;

        int[] defaultDuskHHMM = SMUtil.getOfficialDuskTime();
        int[] defaultDawnHHMM = SMUtil.getOfficialDawnTime();
        String strTurnOnValue, strTurnOffValue;

        if (mONVal != null && mONVal[0] == defaultDuskHHMM[0] && mONVal[1] == defaultDuskHHMM[1]) {
            strTurnOnValue = context.getString(R.string.dusk);
        } else if (mONVal != null && mONVal[0] == defaultDawnHHMM[0] && mONVal[1] == defaultDawnHHMM[1]) {
            strTurnOnValue = context.getString(R.string.dawn);
        } else {
            strTurnOnValue = "";
        }

        if (mOFFVal != null && mOFFVal[0] == defaultDuskHHMM[0] && mOFFVal[1] == defaultDuskHHMM[1]) {
            strTurnOffValue = context.getString(R.string.dusk);
        } else if (mOFFVal != null && mOFFVal[0] == defaultDawnHHMM[0] && mOFFVal[1] == defaultDawnHHMM[1]) {
            strTurnOffValue = context.getString(R.string.dawn);
        } else {
            strTurnOffValue = "";
        }
        return new Pair<>(strTurnOnValue, strTurnOffValue);
    }

    /**
     * The label comes only from the offValue index, not from the stored hour and minute.
     */
    private void updateSwitchOffTime() {
        mSwitchOFFTimer.setValue(offValues[offValue]);
    }

    /**
     * This puts the cached flag on the toggle row without saving anything.
     */
    private void updateWelcomeEnableStatus(boolean on) {
        if (mToggleButton != null) {
            mToggleButton.setChecked(on);
        }
    }

    /**
     * The dialog gets an {hour, minute} pair as a Time; a null array becomes -1 so it takes the
     * same current-time route as a negative part, and {-1, -1} at 14:05 yields 14:05.
     */
    private DoubleTimeSetDialog.Time getTime(int[] value) {
        int h = value == null ? -1 : value[0];
        int m = value == null ? -1 : value[1];

        // Fall back to the current time when no value is set
        if (h < 0 || m < 0) {
            Calendar curTime = Calendar.getInstance();
            h = curTime.get(Calendar.HOUR_OF_DAY);
            m = curTime.get(Calendar.MINUTE);
        }

        return new DoubleTimeSetDialog.Time(h, m);
    }
}
