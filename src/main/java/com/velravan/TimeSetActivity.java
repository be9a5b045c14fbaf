/*
 * Lets the user choose when a start or stop timer fires, and whether it turns the device on or
 * off, then hands the choice back to the launching activity. The static show method packs the
 * current hours, minutes, on/off flag, timer type and change flag into an intent and starts this
 * screen for a result. onCreate reads those extras into mHours, mMinutes, mSwitch and mChange. It
 * then checks the time and ties four rows to it: the time picker, the sunrise and sunset presets
 * and the disable row. Every path writes the shared mHours/mMinutes pair, with -1 marking "no
 * time". The action bar's save button calls setTapped, which returns the time, or a delete flag,
 * through setResult.
 */
package com.velravan;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velravan.model.Utils;
import com.velravan.utils.SMConstants;
import com.velravan.utils.SMUtil;
import com.velravan.views.InfoRow;
import com.velravan.views.TurnSwitch;

public class TimeSetActivity extends CommonActivity implements TimePickerDialog.OnTimeSetListener {
    public static final String HOURS = "TIME_SET_HOURS";
    public static final String MINS = "TIME_SET_MINS";
    public static final String TURN = "TIME_SET_TURN";
    public static final String DELETE = "TIME_SET_DELETE";

    private static final String TYPE_KEY = "TYPE_KEY";
    private static final String CHANGE = "TIME_SET_CHANGE";

    private int mType = -1;

    private InfoRow setSunrise;
    private InfoRow setSunset;
    private InfoRow disable;
    private InfoRow mTime = null;

    private int mHours = -1;
    private int mMinutes = -1;
    private TurnSwitch mSwitch = null;

    private boolean mChange;

    /**
     * Any type other than the start code is turned into the stop code, so 7 becomes the stop code.
     * The request code passed to startActivityForResult equals that type, so the caller's
     * onActivityResult can tell which timer returned.
     */
    public static void show(Activity ctx, int hours, int minutes, boolean onoff, int type, boolean change) {
        // type 5 is the start timer, 6 the stop timer
        if (type != Utils.REQUEST_START_CODE) {
            type = Utils.REQUEST_STOP_CODE;
        }
        Intent intent = new Intent(ctx, TimeSetActivity.class);
        intent.putExtra(TYPE_KEY, type);
        intent.putExtra(CHANGE, change);
        intent.putExtra(MINS, minutes);
        intent.putExtra(HOURS, hours);
        intent.putExtra(TURN, onoff);
        ctx.startActivityForResult(intent, type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // readType runs before super.onCreate, so mType is already set before any superclass code
        // runs.
        mType = readType();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_time);

        try {
           mHours = getIntent().getIntExtra(HOURS, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
           mMinutes = getIntent().getIntExtra(MINS, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        InfoRow turn = findViewById(R.id.turn_switch);
        turn.setCustomView(mSwitch = new TurnSwitch(this));
        turn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSwitch();
            }
        });

        try {
            mSwitch.setOn(getIntent().getBooleanExtra(TURN, false));
        } catch (Exception e) {
            mSwitch.setOn(false);
            e.printStackTrace();
        }

        try {
            // Defaults to true when the extra is absent, which leaves the on/off switch free to
            // toggle.
            mChange = getIntent().getBooleanExtra(CHANGE, true);
        } catch (Exception e) {
            e.printStackTrace();
            mChange = true;
        }

        mTime = findViewById(R.id.timer_at);
        mTime.setName(getString(mType == Utils.REQUEST_START_CODE ? R.string.start_timer_at : R.string.stop_timer_at));

        // Only a real clock time is shown. For example hours 25 or minutes 60 reset both fields to
        // -1, the row reads tap_to_set, and the check below marks disable.
        if(mHours >= 0 && mHours < 24 && mMinutes >= 0 && mMinutes < 60) {
            mTime.setValue(Utils.formatTime(this, (byte)mHours, (byte)mMinutes));
        } else {
            mHours = mMinutes = -1;
            mTime.setValue(getString(R.string.tap_to_set));
        }

        mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no time chosen yet, the picker opens at 0:00 instead of the -1 sentinel.
                if(mMinutes == -1 && mHours == -1) {
                    Utils.showTimePicker(TimeSetActivity.this, 0 , 0, TimeSetActivity.this);
                } else {
                    Utils.showTimePicker(TimeSetActivity.this, mHours , mMinutes, TimeSetActivity.this);
                }
            }
        });

        setSunrise = findViewById(R.id.set_sunrise);
        setSunrise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSunrise();
            }
        });

        setSunset = findViewById(R.id.set_sunset);
        setSunset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSunset();
            }
        });

        disable = findViewById(R.id.disable);
        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the rows and the label change here; mHours and mMinutes keep their values,
                // and setTapped reads the disable check to decide on deletion.
                disable.setChecked(true);
                setSunrise.setChecked(false);
                setSunset.setChecked(false);
                mTime.setValue(getString(R.string.tap_to_set));
            }
        });

        if(mHours == -1 && mMinutes == -1) {
            disable.setChecked(true);
        }

        if (mType == Utils.REQUEST_START_CODE) {
            // A start timer cannot be disabled, so setTapped's delete branch is reachable only for
            // the stop type.
            disable.setVisibility(View.GONE);
        }

        // If the incoming time equals a preset, that preset's row is shown as selected. A 1 (the
        // start/sunset default) checks the sunset row and a 2 (the stop/sunrise default) checks
        // the sunrise row.
        int state[]= {mHours, mMinutes};
        int val = getDefaultTimeVal(state);
        if(val == 1) {
            setSunset();
        } else if(val == 2) {
            setSunrise();
        }

        disable.setAlertTitle("Alert");
        disable.setAlertBody("By selecting this, your Velravan will not automatically turn " + (mSwitch.isOn() ? "On" : "Off"));
    }

    /**
     * Sunrise feeds the stop-time default and overwrites any time chosen earlier. The byte casts
     * leave the value unchanged for hours and minutes in clock range.
     */
    private void setSunrise() {
        setSunrise.setChecked(true);
        setSunset.setChecked(false);
        disable.setChecked(false);
        int time[] = getStopTimeDefaultVal();
        mHours = (byte) time[0];
        mMinutes = (byte) time[1];
        mTime.setValue(Utils.formatTime(this, (byte)mHours, (byte)mMinutes));
    }

    /**
     * Sunset feeds the start-time default; otherwise it mirrors setSunrise with the checks
     * reversed.
     */
    private void setSunset() {
        setSunrise.setChecked(false);
        setSunset.setChecked(true);
        disable.setChecked(false);
        int time[] = getStartTimeDefaultVal();
        mHours = (byte) time[0];
        mMinutes = (byte) time[1];
        mTime.setValue(Utils.formatTime(this, (byte)mHours, (byte)mMinutes));
    }

    private int readType() {
        int type = -1;
        try {
            // A missing extra falls back to the start code, and any value that is neither code is
            // forced to start below.
            type = getIntent().getIntExtra(TYPE_KEY, Utils.REQUEST_START_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (type != Utils.REQUEST_START_CODE && type != Utils.REQUEST_STOP_CODE) {
            type = Utils.REQUEST_START_CODE;
        }
        return type;
    }

    @Override
    public void onCreateActionBar(ViewGroup parent) {
        final LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.actionbar_set_time, parent, true);

        ImageView img = parent.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cancel_white, null));
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = parent.findViewById(R.id.title);
        title.setTypeface(Typeface.createFromAsset(getAssets(),"roboto_regular"));
        // Title and row label both follow mType, so the type must already be read when this runs.
        title.setText(mType == Utils.REQUEST_START_CODE ? R.string.start_time : R.string.stop_time);

        TextView save = parent.findViewById(R.id.set);
        save.setTypeface(Typeface.createFromAsset(getAssets(), "roboto_regular"));
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTapped();
            }
        });
    }

    /**
     * The delete branch is checked first, so a stop timer with disable selected finishes even when
     * no valid time is set. Otherwise an out-of-range time, such as the -1 sentinel, shows an
     * alert and keeps the screen open. Only a valid time returns HOURS, MINS and TURN with
     * RESULT_OK.
     */
    private void setTapped() {
        if(disable.getChecked() && mType == Utils.REQUEST_STOP_CODE) {
            Intent intent = new Intent();
            intent.putExtra(DELETE, true);
            setResult(RESULT_OK, intent);
            finish();
        } else if(mHours < 0 || mHours >= 24 || mMinutes < 0 || mMinutes >= 60) {
            Utils.showAlert(TimeSetActivity.this, R.string.error, R.string.need_specify_time);
        } else {
            Intent intent = new Intent();
            intent.putExtra(HOURS, mHours);
            intent.putExtra(MINS, mMinutes);
            intent.putExtra(TURN, mSwitch != null && mSwitch.isOn());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void toggleSwitch() {
        // When the caller passed change=false, the switch keeps its initial state and the user
        // only sees an info alert.
        if(mChange) {
            if (mSwitch != null) {
                mSwitch.setOn(!mSwitch.isOn());
                // The disable row's alert text is rebuilt so it names the switch's new state.
                disable.setAlertTitle("Alert");
                disable.setAlertBody("Your SWM won't be automatically turned " + (mSwitch.isOn() ? "On" : "Off"));
            }
        } else {
            Utils.showAlert(this, R.string.info, R.string.turn_selected);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        // A hand-picked time matches none of the presets, so all three preset rows are cleared
        // below.
        mHours = hours;
        mMinutes = minutes;
        mTime.setValue(Utils.formatTime(this, (byte)mHours, (byte)mMinutes));
        setSunrise.setChecked(false);
        setSunset.setChecked(false);
        disable.setChecked(false);
    }

    private int[] getStartTimeDefaultVal() {
        // When no official sunset time is available (null), the fixed welcome start time is used.
        int[] onVal = SMUtil.getOfficialSunsetTime();
        if(onVal == null) {
            onVal = SMConstants.WELCOME_START_TIME;
        }

        return onVal;
    }


    private int[] getStopTimeDefaultVal() {
        // Same fallback as the start default, using the official sunrise time and the welcome stop
        // time.
        int[] offVal = SMUtil.getOfficialSunriseTime();
        if(offVal == null) {
            offVal = SMConstants.WELCOME_STOP_TIME;
        }
        return offVal;
    }

    // return 1 if it is start time, 2 if it is stop time, 0 otherwise
    private int getDefaultTimeVal(int[] in) {
        // The start default is tested first, so if both defaults were the same time the result
        // would be 1. For example, in = {18, 30} against a start default of {18, 30} gives 1;
        // matching neither default gives 0.
        int[] onVal = getStartTimeDefaultVal();
        if (in[0] != onVal[0] || in[1] != onVal[1]) {
            onVal = getStopTimeDefaultVal();
            if (in[0] != onVal[0] || in[1] != onVal[1]) {
                return 0;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }
}
