/*
 * Shows one BLE timer as an expandable cell and lets the user edit its ON time, OFF time, repeat
 * days, label and enable switch. setTimer turns a timer from its stored status encoding into the
 * form the cell edits and keeps a copy as mSavedInitial, and isChanged compares the live copy
 * against it. Row clicks open TimeSetDialog, RepeatActivity or EditTimerNameActivity through the
 * Activity given to setActivity. refresh redraws the rows and header from mTimer. A byte of 0xff
 * in an hour, minute or status field means that time is unset, and its row reads "Disabled".
 */
package com.velravan.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravan.EditTimerNameActivity;
import com.velravan.NewDeviceActivity;
import com.velravan.R;
import com.velravan.RepeatActivity;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLETimer;
import com.velravan.model.Utils;
import com.velravan.popover.TimeSetDialog;
import com.velravan.utils.SMConstants;
import com.velravan.utils.SMUtil;

/**
 * TimerInfoCell displays a timer's ON time, OFF time, Repeat, Label
 * and enable switch in an expandable cell.
 */

public class TimerInfoCell extends RelativeLayout {

    private static final String TAG = "SWM_" + TimerInfoCell.class.getSimpleName();

    private LinearLayout container;

    private View mSep = null;
    private RelativeLayout toggle;
    private String mAddress;
    /**
     * Starts as an empty timer with id 0, so refresh, setTimerId and resetChanges have an object
     * to read before setTimer is called.
     */
    private BLETimer mTimer = new BLETimer((byte) 0);
    /**
     * Snapshot that isChanged compares against. refresh and setTimerId also write the name and id
     * into it, so those changes alone never count as edits.
     */
    private BLETimer mSavedInitial = null;
    private InfoRow mStart;
    private InfoRow mStop;
    private InfoRow mRepeat;
    private InfoRow mLabel;
    private InfoRow mSwitch = null;

    private TextView tvTimerHeaderName;
    private TextView tvTimerHeaderRange;

    private ImageView ivTimerHeaderIndicator;

    private Context context;
    private Activity activity;

    private static final String START_TIMER = "START_TIMER";
    private static final String STOP_TIMER  = "STOP_TIMER";
    /**
     * refresh recomputes this from the status bytes through timerCheck, and both time dialogs set
     * it to true.
     */
    private boolean mTimerStartWithOn = true;


    public TimerInfoCell(Context context) {
        super(context);
        init(context);
    }

    public TimerInfoCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimerInfoCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every row lookup must finish before the first refresh at the end, because refresh writes
     * into mLabel, mRepeat, mSwitch and the ON/OFF rows. resetChanges runs early so that
     * mSavedInitial is non-null when refresh copies the name into it.
     */
    private void init(Context ctx) {
        context = ctx;

        LayoutInflater.from(ctx).inflate(R.layout.timer_info_cell, this, true);

        toggle = findViewById(R.id.timer_header);
        tvTimerHeaderName = findViewById(R.id.timer_header_name);
        tvTimerHeaderRange = findViewById(R.id.timer_header_range);
        ivTimerHeaderIndicator = findViewById(R.id.imageView4);
        tvTimerHeaderName.setTextSize(17);
        tvTimerHeaderRange.setTextSize(17);



        container = findViewById(R.id.timer_settings_container);

        // reset the timer changes before initializing
        resetChanges();

        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expanding or collapsing also triggers a refresh through setToggleDrawable,
                // because the header range text is shown only while the settings are collapsed.
                if(container.getVisibility() == View.VISIBLE) {
                    container.setVisibility(View.GONE);
                } else {
                    container.setVisibility(View.VISIBLE);
                }
                setToggleDrawable();
            }
        });

        mStart = findViewById(R.id.start_time_at);
        mStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's disabled flag starts checked when the ON status byte is 0xff.
                TimeSetDialog.show(activity, mTimer.startHH, mTimer.startMM, mTimer.startST == (byte) 0xff, "Turn ON at",
                            new TimeSetDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(int hh, int mm, boolean onoff) {
                                    // Choosing disabled sets all three ON fields to 0xff and
                                    // leaves the repeat byte startDT as it is.
                                    if (onoff) {
                                        mTimer.startHH = (byte) 0xff;
                                        mTimer.startMM = (byte) 0xff;
                                        mTimer.startST = (byte) 0xff;
                                        refresh();
                                    } else {
                                        byte hh2 = (byte) hh;
                                        byte mm2 = (byte) mm;
                                        // Only hours 0..23 and minutes 0..59 are stored. Any other
                                        // result leaves both the timer and the row unchanged.
                                        if (hh != -1 && hh < 24 && hh >= 0 && mm2 != -1 && mm2 < 60 && mm2 >= 0) {
                                            mTimer.startHH = hh2;
                                            mTimer.startMM = mm2;
                                            // A set ON time gets status 1. The row is redrawn here
                                            // directly rather than through refresh.
                                            mTimer.startST = (byte) 1;
                                            mTimerStartWithOn = true;
                                            mapToField((int) mTimer.startHH, (int) mTimer.startMM, (int) mTimer.startST, mStart);
                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                    }
                });

        mStop = findViewById(R.id.stop_time_at);
        mStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row follows the same flow as the ON row, using the OFF fields and the "Turn
                // OFF at" title.
                TimeSetDialog.show(activity, mTimer.endHH, mTimer.endMM, mTimer.endST == (byte) 0xff, "Turn OFF at",
                        new TimeSetDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hh, int mm, boolean onoff) {
                        if (onoff) {
                            mTimer.endHH = (byte) 0xff;
                            mTimer.endMM = (byte) 0xff;
                            mTimer.endST = (byte) 0xff;
                            // Disabling the OFF time also clears its repeat byte endDT, which the
                            // ON row does not do.
                            mTimer.endDT = (byte) 0xff;

                            refresh();
                        } else {
                            byte hh2 = (byte) hh;
                            byte mm2 = (byte) mm;
                            if (hh != -1 && hh < 24 && hh >= 0 && mm2 != -1 && mm2 < 60 && mm2 >= 0) {
                                mTimer.endHH = hh2;
                                mTimer.endMM = mm2;
                                // A set OFF time gets status 0, while a set ON time gets status 1.
                                mTimer.endST = (byte) 0;
                                mTimerStartWithOn = true;
                                mapToField((int) mTimer.endHH, (int) mTimer.endMM, (int) mTimer.endST, mStop);

                                // This returns {-1, -1} when no ON time is set. That gives s_time
                                // -61, which never exceeds an OFF time of 0 or more, so the
                                // warning appears only when both times are set.
                                int[] onTime = getCurrentStartTimer();

                                // Times are compared as minutes after midnight. For example, ON
                                // 22:00 is 1320 and OFF 06:00 is 360, so 1320 > 360 shows the
                                // notification. The OFF time is kept either way.
                                int s_time = onTime[0] * 60 + onTime[1];
                                int e_time = hh * 60 + mm2;

                                // warn when the OFF time falls before the ON time
                                if (s_time > e_time) {
                                    SMUtil.showAlertDialog(activity, R.string.title_velravan_notification, R.string.timer_expires_notification);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        mRepeat = findViewById(R.id.repeat);
        mRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimer  != null) {
                    // Repeat days open only for a timer whose isValid is true. The activity must
                    // be a NewDeviceActivity passed to setActivity, because it is cast before
                    // RepeatActivity opens with the current repeat byte and timer id.
                    if (mTimer.isValid() == false) {
                        showAlertDialog("Error", "Please set up ON time, OFF time, or both");
                    } else {
                        ((NewDeviceActivity)activity).setRepeatFlag();
                        RepeatActivity.showRepeat(TimerInfoCell.this.activity, mTimer.startDT, mTimer.id);
                    }
                }
            }
        });

        mLabel = findViewById(R.id.label);
        mLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same cast applies here. EditTimerNameActivity opens for this device address
                // and timer id, and refresh later reads the name from BLEDeviceCache.
                if (mTimer != null) {
                    ((NewDeviceActivity)activity).setRepeatFlag();
                    EditTimerNameActivity.startEditTimerName(TimerInfoCell.this.activity, mAddress, mTimer.id);
                }
            }
        });

        mSwitch = findViewById(R.id.timer_switch);
        // Switching on is undone at once, with an alert, when isValid is false. Switching off is
        // never blocked here.
        mSwitch.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked == true) {
                    if (mTimer.isValid() == false) {
                        mSwitch.setChecked(false);
                        showAlertDialog("Error", "Please set up ON time, OFF time, or both");
                    }
                }
            }
        });

        // Sets the header arrow, and through setToggleDrawable performs the first refresh.
        setToggleDrawable();

        setTimerStartStatus();

        refresh();

    }

    /**
     * Chooses the arrow from the container's visibility and then refreshes, so each expand and
     * collapse path also updates the header range.
     */
    private void setToggleDrawable() {
        if(container.getVisibility() == View.VISIBLE) {
            ivTimerHeaderIndicator.setImageResource(R.drawable.ic_expand_less);
        } else {
            ivTimerHeaderIndicator.setImageResource(R.drawable.ic_expand_more);
        }

        refresh();
    }

    private void updateCellName() {
        tvTimerHeaderName.setText(mTimer.name);
    }

    /**
     * A null argument keeps the current timer and only refreshes. Otherwise edits go to a new
     * BLETimer built from the argument.
     */
    public void setTimer(BLETimer timer) {
        if (timer != null) {
            mTimer = new BLETimer(timer);
            // A timer with only one time set, no OFF time, and bit 0x02 of startST clear is moved
            // to the OFF slot. The start fields then become 0xff, except the repeat byte, which the
            // Repeat row shows. Values are copied from the original argument because the copy's
            // start fields are overwritten.
            if ((((mTimer.startHH != (byte)0xff) && ( mTimer.startMM != (byte)0xff)) || ((mTimer.endHH != (byte)0xff) && ( mTimer.endMM != (byte)0xff)))
                    && (((mTimer.endHH == (byte)0xff) || ( mTimer.endMM == (byte)0xff)))
                    && ((mTimer.startST & (byte)0x02) == (byte)0x00))
            {
                // Example: an ON time of 08:00 with status 0x05 and no OFF time has bit 0x02
                // clear. It becomes an OFF time of 08:00 with status 0x05, and the ON hour, minute
                // and status become 0xff.
                mTimer.endHH = timer.startHH;
                mTimer.endMM = timer.startMM;
                mTimer.endDT = timer.startDT;
                mTimer.endST = timer.startST;
                mTimer.startHH = (byte)0xff;
                mTimer.startMM = (byte)0xff;
                mTimer.startDT = timer.startDT;
                mTimer.startST = (byte)0xff;
            }

            // Bit 0 of either set status turns the switch on, but only for a valid timer. The 0xff
            // check stops an unset status, whose bit 0 is 1, from counting.
            boolean b1 = mTimer.startST != (byte)0xff && (mTimer.startST & (byte)0x01) > (byte)0;
            boolean b2 = mTimer.endST != (byte)0xff && (mTimer.endST & (byte)0x01) > (byte)0;
            mSwitch.setChecked((b1 | b2) & mTimer.isValid());
            // The shift drops that enable bit. It is arithmetic, so an unset 0xff (-1) stays 0xff.
            // Continuing the example, OFF status 0x05 becomes 0x02.
            mTimer.startST = (byte)((int) mTimer.startST >> 1);
            mTimer.endST = (byte)((int) mTimer.endST >> 1);

            // After the shift, bit 0x02 is the former bit 0x04. When it is clear in the status of
            // a set time, both repeat bytes become 0; an unset 0xff status leaves it to the other.
            if (((mTimer.startST & mTimer.endST) & (byte)0x02) != (byte)0x02)
            {
                // In the example, OFF status 0x02 ANDed with the unset 0xff keeps bit 0x02, so the
                // repeat bytes survive. A shifted status of 0x01 on a set time would zero them.
                mTimer.startDT = (byte)0;
                mTimer.endDT = (byte)0;
            }
            // The snapshot is taken once the timer is in the form the cell edits, so an untouched
            // timer reports no change.
            mSavedInitial = new BLETimer(mTimer);
        }

        refresh();
    }

    public BLETimer getTimer() {
        return mTimer;
    }

    public boolean isChanged() {
        // Any field difference from the snapshot counts as a change.
        boolean changed = mTimer.equals(mSavedInitial) == false;
        return changed;
    }

    /**
     * Makes the current timer the new baseline that later edits are compared against.
     */
    public void resetChanges() {
        mSavedInitial = new BLETimer(mTimer);
    }

    public boolean isOn() {
        return mSwitch.getChecked();
    }

    public void setTimerName(String name) {
        mTimer.name = name;
    }

    public void setSeparatorPadding(int padding) {
    }

    public void expand() {
        container.setVisibility(VISIBLE);
        setToggleDrawable();
    }

    public void collapse() {
        container.setVisibility(GONE);
        setToggleDrawable();
    }

    public void setDeviceAddress(String address) {
        mAddress = address;
        refresh();
    }

    /**
     * Updates both copies, so a new id alone is not reported by isChanged. refresh then loads the
     * name stored for that id.
     */
    public void setTimerId(int id) {
        mTimer.id = (byte)id;
        mSavedInitial.id = (byte)id;
        refresh();
    }

    public void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Also redraws the ON row as a side effect. It returns {hour, minute} only when both are in
     * range; an unset 0xff byte reads as -1 and fails the test.
     */
    private int[] getCurrentStartTimer() {
        int hh = -1;
        int mm = -1;

        if (mTimer != null) {
            mapToField(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart);

            if ((mTimer.startHH >= 0 && mTimer.startHH < 24) && (mTimer.startMM >= 0 && mTimer.startMM < 60)) {
                int times[] = {(int) mTimer.startHH, (int) mTimer.startMM};
                return times;
            }
        }

        int times[] = {hh, mm};
        return times;
    }

    /**
     * Order of work: the status flag, the name from the device cache, the label, the header name,
     * the repeat text, the switch check, and finally the ON/OFF rows and header range through
     * setDefaultTimer.
     */
    public void refresh() {
        setTimerStartStatus();

        if (mTimer != null) {
            if (BLEDeviceCache.getByAddress(mAddress) != null) {
                // The cached name array is indexed by timer id. Copying the name into the snapshot
                // keeps cache names from affecting isChanged.
                mTimer.name = BLEDeviceCache.getByAddress(mAddress).timersNames[mTimer.id];
                mSavedInitial.name = mTimer.name;
            }

            mLabel.setValue("");

            updateCellName();

            // A repeat byte of 0xff reads as "never". Any other value, including 0, is passed to
            // Utils.mapRepeatInField.
            if (mTimer.startDT == (byte) 0xff) {
                mRepeat.setValue(this.context.getString(R.string.never));
            } else {
                mRepeat.setValue(Utils.mapRepeatInField(mTimer.startDT, context));
            }

            // The switch is only ever forced off here. Turning it on happens in setTimer or by the
            // user.
            if (mTimer.isValid() == false) {
                mSwitch.setChecked(false);
            }

            setDefaultTimer();
        } else {
            tvTimerHeaderRange.setText("");
        }
    }

    public void showTimeSetDialog() {
    }

    public void showAlertDialog(String title, String id) {
        new AlertDialog.Builder(this.context)
                .setTitle(title)
                .setMessage(id)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Draws the ON row from mTimer's start fields when timerType is START_TIMER, and the OFF row
     * from the end fields otherwise.
     */
    private void setDefaultTime(byte hh, byte mm, byte st, InfoRow field, String timerType) {
        if (timerType.equals(START_TIMER)) {
            if (mTimer != null) {
                mapToField((int)mTimer.startHH, (int)mTimer.startMM, (int)mTimer.startST, field);
            }
        } else {
            if (mTimer != null) {
                mapToField((int)mTimer.endHH, (int)mTimer.endMM, (int)mTimer.endST, field);
            }
        }
    }

    /**
     * If the low byte of the hour, minute or status is 0xff, the row reads "Disabled". Otherwise,
     * a time equal to the sunset or sunrise default shows that string followed by the time in
     * parentheses, and any other time is formatted by Utils.formatTime. A row other than mStart or
     * mStop is only logged.
     */
    private void  mapToField(int hh, int mm, int st, InfoRow field) {
        if (!((hh & 0xff) == 255) && !((mm & 0xff) == 255) && !((st & 0xff) == 255)) {
            if (field == mStart) {
                int[] time = {mTimer.startHH, mTimer.startMM};
                if(!setDefaultStartVal(time, mTimer.startST)) {
                    SpannableString value = Utils.formatTime(this.context, hh, mm);
                    field.setValue(value);
                }
                field.setName("Turn ON at");
            } else if (field == mStop) {
                int[] time = {mTimer.endHH, mTimer.endMM};
                if(!setDefaultStopVal(time, mTimer.endST)) {
                    SpannableString value = Utils.formatTime(this.context, hh, mm);
                    field.setValue(value);
                }
                field.setName("Turn OFF at");
            } else {
                Log.i(TAG, "Type error");
            }
        } else {
            if  (field == mStop) {
                field.setValue("Disabled");
                field.setName("Turn OFF at");
            } else if  (field == mStart){
                field.setValue("Disabled");
                field.setName("Turn ON at");
            }
        }
    }

    /**
     * Returns the sunset time from SMUtil, or SMConstants.WELCOME_START_TIME when that is null.
     */
    private int[] getStartTimeDefaultVal() {
        int[] onVal = SMUtil.getOfficialSunsetTime();
        if (onVal == null) {
            onVal = SMConstants.WELCOME_START_TIME;
        }
        return onVal;
    }

    /**
     * Does the same for sunrise, falling back to WELCOME_STOP_TIME.
     */
    private int[] getStopTimeDefaultVal() {
        int onVal[] = SMUtil.getOfficialSunriseTime();
        if (onVal == null) {
            onVal = SMConstants.WELCOME_STOP_TIME;
        }
        return onVal;
    }

    public void setRepeat(int repeat) {
        mTimer.startDT = (byte)repeat;
        // An OFF-only timer is saved from its end repeat byte.
        mTimer.endDT = (byte)repeat;
        refresh();
    }

    /**
     * Sunset is tested before sunrise, so if both defaults were equal the ON row would read as
     * sunset. The result reports whether the row was written.
     */
    private Boolean  setDefaultStartVal(int[] start, int st){
        int[] initStartTime = getStartTimeDefaultVal();
        Boolean isStart = false;
        String name;

        if ((start[0] == initStartTime[0]) && (start[1] == initStartTime[1])){
            name = this.context.getString(R.string.sunset) + " (" + Utils.formatTime(this.context, start[0], start[1]) + ")";
            mStart.setValue(name);
            isStart = true;
        }

        if(!isStart) {
            initStartTime = getStopTimeDefaultVal();
            if ((start[0] == initStartTime[0]) && (start[1] == initStartTime[1])) {
                name = this.context.getString(R.string.sunrise) + " (" + Utils.formatTime(this.context, start[0], start[1]) + ")";
                mStart.setValue(name);
                isStart = true;
            }
        }

        return isStart;
    }

    /**
     * Mirrors setDefaultStartVal for the OFF row, but tries sunrise first and then sunset.
     */
    private Boolean  setDefaultStopVal(int[] stop, int st) {
        int[] initStartTime = getStopTimeDefaultVal();
        Boolean isSet = false;
        String name;

        if ((stop[0] == initStartTime[0]) && (stop[1] == initStartTime[1])){
            name = this.context.getString(R.string.sunrise) + " (" + Utils.formatTime(this.context, stop[0], stop[1]) + ")";
            mStop.setValue(name);
            isSet = true;
        }

        if(!isSet)
        {
            initStartTime = getStartTimeDefaultVal();
            if ((stop[0] == initStartTime[0]) && (stop[1] == initStartTime[1])){
                name = this.context.getString(R.string.sunset) + " (" + Utils.formatTime(this.context, stop[0], stop[1]) + ")";
                mStop.setValue(name);
                isSet = true;
            }
        }

        return isSet;
    }

    private void setTimerStartStatus(){
        setTimerStartStatusVal();
        setSwitchStatus();
    }

    private void setTimerStartStatusVal() {
        mTimerStartWithOn = timerCheck(mTimer.startST, mTimer.endST);
    }

    /**
     * st is the ON status and op the OFF status. Examples: with OFF unset (-1), ON 1 or ON unset
     * gives true and ON 0 gives false; OFF 0 gives true; OFF 1 gives false.
     */
    private boolean timerCheck(byte st, byte op) {
        boolean rec = false;

        if(op == -1)
        {
            if(st == -1 || (st&1) == 1)
                rec = true;
        }
        else if((op&1) != 1){
            rec = true;
        }

        return rec;
    }


    private void setSwitchStatus() {
    }

    /**
     * The header range appears only while collapsed. Both times set gives "start - end", one set
     * gives just that time, and neither set passes a null t2 through the t1 == null branch.
     */
    private void setDefaultTimer() {
        if (mTimer != null) {
            setDefaultTime(mTimer.startHH, mTimer.startMM, mTimer.startST, mStart, START_TIMER);
            setDefaultTime(mTimer.endHH, mTimer.endMM, mTimer.endST, mStop, STOP_TIMER);
        }

        if (container.getVisibility() == View.VISIBLE) {
            tvTimerHeaderRange.setText("");
        } else {
            String t1 = null;
            String t2 = null;
            if (mTimer.startHH != (byte)0xff) {
                t1 = "" + Utils.formatTime(context, (int)mTimer.startHH, (int)mTimer.startMM);
            }
            if (mTimer.endHH != (byte)0xff) {
                t2 = "" + Utils.formatTime(context, (int)mTimer.endHH, (int)mTimer.endMM);
            }
            if (t1 != null && t2 != null) {
                tvTimerHeaderRange.setText(t1 + " - " + t2);
            } else if (t1 == null) {
                tvTimerHeaderRange.setText(t2);
            } else if (t2 == null) {
                tvTimerHeaderRange.setText(t1);
            }

        }
    }
}
