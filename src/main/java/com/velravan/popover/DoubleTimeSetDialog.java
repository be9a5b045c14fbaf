/*
 * Shows a full-screen translucent dialog for choosing a from time and a to time with two time
 * pickers, of which only one is visible at a time. The From and To buttons switch pickers and mark
 * which one is selected, and the sunrise and sunset buttons fill whichever picker is visible.
 * Picker changes write straight into the two Time objects given to show, so the caller's objects
 * carry every edit, and Set hands those same objects to onTimeSet before closing. The back icon
 * reports onCancel and then closes. In dev builds the volume-down key logs the cached and
 * connected devices instead of its usual action.
 */
package com.velravan.popover;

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

public class DoubleTimeSetDialog extends Dialog {

    private TextView btnSet;
    private Button btnSunrise;
    private Button btnSunset;
    private DoubleTimeSetDialog.OnOffTimeSetListener listener;
    private TimePicker timePickerTo;
    private TimePicker timePickerFrom;
    /**
     * The caller's own Time objects; they are edited in place rather than copied.
     */
    private DoubleTimeSetDialog.Time from;
    private DoubleTimeSetDialog.Time to;
    private Button btnFrom;
    private Button btnTo;

    /**
     * Private, so instances come only from show, which sets the fields before onCreate reads them.
     */
    private DoubleTimeSetDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Returns null if building or showing throws, so callers must check the result before using
     * it.
     */
    public static DoubleTimeSetDialog show(Context context, DoubleTimeSetDialog.Time from, DoubleTimeSetDialog.Time to,
                                           DoubleTimeSetDialog.OnOffTimeSetListener listener) {
        DoubleTimeSetDialog dialog = null;
        try {
            dialog = new DoubleTimeSetDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.from = from;
            dialog.to = to;
            dialog.listener = listener;

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            // Matching the parent in both directions makes the translucent window cover the whole
            // screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            // The first show() runs onCreate and setupView, so from, to and the listener are
            // assigned above it.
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
        View dialogView = inflater.inflate(R.layout.dialog_set_double_time, null);
        timePickerFrom = dialogView.findViewById(R.id.timePickerFrom);
        // Both pickers follow the device's 12- or 24-hour setting.
        timePickerFrom.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePickerTo = dialogView.findViewById(R.id.timePickerTo);
        timePickerTo.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        // 255 marks a time that has not been set; the picker then shows the current time, and the
        // Time takes it, so Set reports what is shown
        if (from.h != 255 && from.m != 255) {
            timePickerFrom.setCurrentHour(from.h);
            timePickerFrom.setCurrentMinute(from.m);
        } else {
            from.h = timePickerFrom.getCurrentHour();
            from.m = timePickerFrom.getCurrentMinute();
        }
        if (to.h != 255 && to.m != 255) {
            timePickerTo.setCurrentHour(to.h);
            timePickerTo.setCurrentMinute(to.m);
        } else {
            to.h = timePickerTo.getCurrentHour();
            to.m = timePickerTo.getCurrentMinute();
        }
        ImageView img = dialogView.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.back_white, null));
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyCancel();
                // onBackPressed cancels the dialog, so the listener hears onCancel first and the
                // dialog then closes.
                onBackPressed();
            }
        });
        TextView title = dialogView.findViewById(R.id.title);
        title.setText("From/To");
        title.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_regular"));
        btnSet = dialogView.findViewById(R.id.set);
        btnSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports the same two Time objects that were passed to show, holding the values
                // now on the pickers.
                notifyListener();
                dismiss();
            }
        });
        btnSunrise = dialogView.findViewById(R.id.btn_sunrise);
        btnSunrise.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dawn time comes as an hour at index 0 and a minute at index 1, and goes to
                // the from time only while the From button is selected, otherwise to the to time.
                int[] time = SMUtil.getOfficialDawnTime();
                if (btnFrom.isSelected()) {
                    timePickerFrom.setCurrentHour(time[0]);
                    timePickerFrom.setCurrentMinute(time[1]);
                    from.h = time[0];
                    from.m = time[1];
                } else {
                    timePickerTo.setCurrentHour(time[0]);
                    timePickerTo.setCurrentMinute(time[1]);
                    to.h = time[0];
                    to.m = time[1];
                }
            }
        });
        btnSunset = dialogView.findViewById(R.id.btn_sunset);
        btnSunset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same as the sunrise button but with the dusk time, again written to whichever
                // picker the From and To selection points at.
                int[] time = SMUtil.getOfficialDuskTime();
                if (btnFrom.isSelected()) {
                    timePickerFrom.setCurrentHour(time[0]);
                    timePickerFrom.setCurrentMinute(time[1]);
                    from.h = time[0];
                    from.m = time[1];
                } else {
                    timePickerTo.setCurrentHour(time[0]);
                    timePickerTo.setCurrentMinute(time[1]);
                    to.h = time[0];
                    to.m = time[1];
                }
            }
        });
        // Keeps each Time in step with manual picker edits, so Set always reports what is shown.
        timePickerFrom.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                from.h = hourOfDay;
                from.m = minute;
            }
        });
        timePickerTo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                to.h = hourOfDay;
                to.m = minute;
            }
        });

        btnFrom = dialogView.findViewById(R.id.btnFrom);
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This selection state is what the sunrise and sunset buttons read to pick their
                // target.
                btnFrom.setSelected(true);
                btnTo.setSelected(false);
                timePickerFrom.setVisibility(View.VISIBLE);
                timePickerTo.setVisibility(View.GONE);
            }
        });
        btnTo = dialogView.findViewById(R.id.btnTo);
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnTo.setSelected(true);
                btnFrom.setSelected(false);
                timePickerFrom.setVisibility(View.GONE);
                timePickerTo.setVisibility(View.VISIBLE);
            }
        });
        // The dialog opens on the From picker with From selected.
        btnFrom.setSelected(true);
        btnTo.setSelected(false);
        timePickerFrom.setVisibility(View.VISIBLE);
        timePickerTo.setVisibility(View.GONE);

        return dialogView;
    }

    private void notifyCancel() {
        try {
            // Errors thrown by the listener are printed and swallowed, so closing goes ahead
            // either way.
            listener.onCancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyListener() {
        try {
            // As with cancel, a failing listener does not stop the dismiss that follows.
            listener.onTimeSet(from, to);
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
                // Other keys, and every key outside dev builds, get the default dialog handling.
                handled = super.onKeyDown(keyCode, event);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public static interface OnOffTimeSetListener {
        /**
         * Receives the same two objects passed to show, now holding the chosen times.
         */
        void onTimeSet(DoubleTimeSetDialog.Time from, DoubleTimeSetDialog.Time to);

        void onCancel();
    }

    /**
     * A mutable hour and minute pair; the dialog writes into it, and 255 in either field marks it
     * unset.
     */
    public static class Time {

        public int h;
        public int m;

        public Time(int h, int m) {
            this.h = h;
            this.m = m;
        }
    }
}
