/*
 * Shows a full-screen translucent dialog with one time picker that reports an hour, a minute and a
 * disabled flag to a listener. Manual picker edits and the sunrise and sunset buttons update the
 * held time and clear the flag. Set reports the held values with the flag as it stands, and
 * Disable sets the flag before reporting the same held time. The back icon reports onCancel and
 * closes, and the title defaults to "Time" when none is passed in.
 */
package com.velravan.popover;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velravan.R;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.BLEList;
import com.velravan.model.Utils;
import com.velravan.utils.SMUtil;

import java.util.Calendar;

public class TimeSetDialog extends Dialog {

    private TextView btnSet;
    private Button btnSunrise;
    private Button btnSunset;
    private TimeSetDialog.OnTimeSetListener listener;
    private TimePicker timePicker;
    private int hours;
    private int minutes;
    private Button btnDisable;
    private String stitle;
    /**
     * Starts as the caller passed it and is cleared by any time the user picks.
     */
    private boolean disabled;

    private TimeSetDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Passing -1 for h or m makes the picker open on the current time; the method returns null if
     * setup or show throws.
     */
    public static TimeSetDialog show(Activity context, int h, int m, boolean disabled, String title, TimeSetDialog.OnTimeSetListener listener) {
        TimeSetDialog dialog = null;
        try {
            dialog = new TimeSetDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.minutes = m;
            dialog.hours = h;
            dialog.listener = listener;
            dialog.stitle = title;
            dialog.disabled = disabled;

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            // The first show() runs onCreate and setupView, which read the fields assigned above.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setupView());
    }

    private View setupView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_set_time, null);
        timePicker = dialogView.findViewById(R.id.timePicker);
        // The picker follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        // -1 means no time given; fall back to the current time
        if (hours != -1 && minutes != -1) {
            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minutes);
        } else {
            final Calendar c = Calendar.getInstance();
            // The fallback also writes the fields, so pressing Set without touching the picker
            // reports the time on screen, with disabled as passed in. For example, 14:05 is
            // reported as 14, 5.
            hours = c.get(Calendar.HOUR_OF_DAY);
            minutes = c.get(Calendar.MINUTE);

            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minutes);
        }
        ImageView img = dialogView.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyCancel();
                // onBackPressed cancels the dialog after the listener has heard onCancel.
                onBackPressed();
            }
        });
        TextView title = dialogView.findViewById(R.id.title);
        if (stitle != null) {
            title.setText(stitle);
        } else {
            title.setText("Time");
        }
        title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_regular"));
        btnSet = dialogView.findViewById(R.id.set);
        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyListener();
                dismiss();
            }
        });
        btnSunrise = dialogView.findViewById(R.id.btn_sunrise);
        btnSunrise.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The sunrise time comes as an hour at index 0 and a minute at index 1, and
                // picking it clears the disabled flag.
                int[] time = SMUtil.getOfficialSunriseTime();
                timePicker.setCurrentHour(time[0]);
                timePicker.setCurrentMinute(time[1]);
                hours = time[0];
                minutes = time[1];
                disabled = false;
            }
        });
        btnSunset = dialogView.findViewById(R.id.btn_sunset);
        btnSunset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like sunrise, this fills the picker and the held time and clears the disabled
                // flag.
                int[] time = SMUtil.getOfficialSunsetTime();
                timePicker.setCurrentHour(time[0]);
                timePicker.setCurrentMinute(time[1]);
                hours = time[0];
                minutes = time[1];
                disabled = false;
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Any manual change also clears the disabled flag, so Set after an edit always
                // reports an enabled time.
                hours = hourOfDay;
                minutes = minute;
                disabled = false;
            }
        });
        btnDisable = dialogView.findViewById(R.id.btnDisable);
        btnDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener still receives the held hour and minute with disabled true, so a
                // caller can keep the last time shown.
                disabled = true;
                notifyListener();
                dismiss();
            }
        });
        return dialogView;
    }

    private void notifyCancel() {
        try {
            listener.onCancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyListener() {
        try {
            // Errors from the listener are printed and swallowed, so the dismiss after it still
            // runs.
            listener.onTimeSet(hours, minutes, disabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // In dev builds, volume-down logs the cached and connected devices
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final boolean handled;
        if (SMUtil.isDevBuild()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                BLEList devices = BLEDeviceCache.devices();
                Log.v("SWM_HUD", "Devices: " + devices);
                Log.v("SWM_HUD", "Connected devices: " + Utils.getConnectedDevices());
                handled = true;
            } else {
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            // Outside dev builds every key gets the default dialog handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public static interface OnTimeSetListener {
        /**
         * disabled is true after the Disable button, false after any pick, and otherwise the value
         * given to show.
         */
        void onTimeSet(int hours, int minutes, boolean disabled);

        void onCancel();
    }
}
