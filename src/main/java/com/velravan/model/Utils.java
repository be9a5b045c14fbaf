/*
 * Static helpers for a Bluetooth switch app. They build command byte arrays for a device, format
 * repeat-day masks and times for display, show dialogs, and query Bluetooth, network and package
 * state. Each signed command starts with a key-sized prefix, followed by an opcode and its
 * arguments. sign then overwrites that prefix with a 4-byte hash of the payload followed by the
 * key, unless the key is all zeros. Day masks use bit 0 for Monday up to bit 6 for Sunday, and
 * mapRepeatInField, getCurrentDayByte and shiftByte all share that layout. The inTimePicker flag
 * is the only mutable shared state, and it blocks a second time picker until the first one closes.
 */
package com.velravan.model;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;

import com.velravan.Application;
import com.velravan.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.List;

public class Utils {

    private static final String TAG = "SWM_" + Utils.class.getSimpleName();

    /**
     * Set when showTimePicker shows a dialog and cleared by that dialog's cancel or dismiss
     * listener, so calls made while one is open return without showing another.
     */
    private static boolean inTimePicker = false;

    public static final int REQUEST_REPEAT_CODE = 1;
    public static final int REQUEST_RESET_CODE = 2;
    public static final int REQUEST_CREATE_TIMER_CODE = 3;
    public static final int REQUEST_EDIT_TIMER_CODE = 4;
    public static final int REQUEST_START_CODE = 5;
    public static final int REQUEST_STOP_CODE = 6;

    // Custom timer request
    public static final int REQUEST_SET_START_TIMER = 11;
    public static final int REQUEST_SET_STOP_TIMER = 12;

    public static final int AUTH_REPEAT_TIME = 2;

    public static final long CONNECTION_TIMEOUT = 10000; // 10 seconds

    // Background colors
    public static final int MODE_DARK = 1;
    public static final int MODE_MEDIUM = 2;
    public static final int MODE_LIGHT = 3;

    /**
     * Holds the same two bytes that startDFU() builds.
     */
    public static final byte[] START_DFU = { 1, 4 };

    public enum Type {
        NONE,
        TOGGLE,
        ROCKER
    }

    /**
     * Turns a 7-bit day mask into a comma-separated list of short day names, with bit 0 for Monday
     * up to bit 6 for Sunday; bit 7 is never tested. For example, 0x05 gives the Monday and
     * Wednesday names. 0 gives the never string, and any value with bits 0 to 6 all set, such as
     * 0x7F, gives the everyday string.
     */
    public static String mapRepeatInField(byte field, Context context) {

        if (field == 0) {
            return context.getString(R.string.never);
        }

        String day[] = new String[]{context.getString(R.string.every_monday_short),
                context.getString(R.string.every_tuesday_short),
                context.getString(R.string.every_wednesday_short),
                context.getString(R.string.every_thursday_short),
                context.getString(R.string.every_friday_short),
                context.getString(R.string.every_saturday_short),
                context.getString(R.string.every_sunday_short)};

        String ret = "";
        int checked = 0;
        for (int i = 0; i < day.length; i++) {
            int checker = 1 << i;
            if ((field & checker) == checker) {
                ret += (ret.length() > 0 ? ", " : "") + day[i];
                checked++;
            }
        }
        if (checked == 7) {
            return context.getString(R.string.everyday);
        }
        return ret;
    }

    /**
     * In 24-hour format the hour is printed as given, with a two-digit minute. Otherwise the time
     * is converted to a 12-hour clock with an AM or PM suffix. For example, 0:05 becomes 12:05AM,
     * 12:30 becomes 12:30PM and 13:07 becomes 1:07PM.
     */
    public static SpannableString formatTime(Context context, int hour, int minute) {

        if (DateFormat.is24HourFormat(context)) {
            return new SpannableString(String.format("%d:%02d", hour, minute));
        }

        String amPm = "AM";
        if (hour == 0) {
            hour = 12; // Midnight
        }
        else if (hour >= 12) {
            // Non-standart hours
            if (hour > 12) {
                hour -= 12;
            }
            amPm = "PM";
        }
        // Clamps any hour still 24 or more after the subtraction to 12, and any minute of 60 or
        // more to 0. An input hour of 37 becomes 25 above, then 12 here, and is shown as PM.
        hour = hour >= 24 ? 12 : hour;
        minute = minute >= 60 ? 0 : minute;

        SpannableString ret = new SpannableString(String.format("%d:%02d%s", hour, minute, amPm));
        // The span covers only the trailing AM or PM characters, drawing them at half size.
        ret.setSpan(new RelativeSizeSpan(0.5f),ret.length() - amPm.length(), ret.length(), 0);
        return ret;
    }

    /**
     * Shows a TimePickerDialog in the device's 12- or 24-hour style and passes the chosen time to
     * callback. It does nothing for a null context or while another picker opened here is still
     * showing.
     */
    public static void showTimePicker(Context context, int hour, int minute, TimePickerDialog.OnTimeSetListener callback) {
        if (context == null || inTimePicker) {
            return;
        }
        inTimePicker = true;

        // Use current time when no values given
        if (hour < 0 || minute < 0) {
            Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        TimePickerDialog mTimePicker = new TimePickerDialog(context,
                callback,
                hour,
                minute,
                DateFormat.is24HourFormat(context));

        // Both cancel and dismiss clear the flag, so it cannot stay set after the dialog closes
        // either way.
        mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                inTimePicker = false;
            }
        });

        mTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                inTimePicker = false;
            }
        });

        mTimePicker.setTitle(R.string.select_time);
        mTimePicker.show();
    }

    /***
     * Makes reset
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] resetDevice(byte[] key) throws Exception {
        // The layout is the key bytes, then opcode 0x02, for key.length + 1 bytes in all; sign
        // then replaces the key prefix.
        ByteBuffer buff = ByteBuffer.allocate(key.length + 1);
        buff.put(key);
        buff.put((byte) 0x02);
        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes generate new key request
     * @return Command buffer
     */
    public static byte[] requestGenKey() {
        // Four zero bytes fill the key-sized prefix, followed by opcode 0x01. This command is
        // never passed to sign, so the prefix stays zero.
        ByteBuffer buff = ByteBuffer.allocate(5);
        buff.put(new byte[] {0, 0, 0, 0});
        buff.put((byte) 0x01);
        return buff.array();
    }

    /***
     * Makes start DFU command for secure bootloader
     * @return Command buffer
     */
    public static byte[] startDFUSecure(byte[] key) {
        // Writes the key bytes, then 0x01 0x04, the same tail as startDFU(). This command is not
        // passed to sign, so the key itself stays in the prefix.
        ByteBuffer buff = ByteBuffer.allocate(key.length + 2);
        buff.put(key);
        buff.put((byte) 0x01);
        buff.put((byte) 0x04);
        return buff.array();
    }

    /***
     * Makes start DFU command
     * @return Command buffer
     */
    public static byte[] startDFU() {
        // A two-byte command with no key prefix, identical in content to START_DFU.
        ByteBuffer buff = ByteBuffer.allocate(2);
        buff.put((byte) 0x01);
        buff.put((byte) 0x04);
        return buff.array();
    }

    /***
     * Makes switch state requesest
     * @param state new state
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] requestSetState(boolean state, byte[] key) throws Exception {
        // Writes the key, opcode 0x01, then 1 or 0 for the new state. With a 4-byte key the buffer
        // is 6 bytes long, and sign hashes bytes 4 and 5 followed by bytes 0 to 3.
        ByteBuffer buff = ByteBuffer.allocate(key.length +1+ 1);
        buff.put(key);
        buff.put((byte) 0x01);
        buff.put((byte) (state ? 0x01 : 0x00));
        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes invert state requesest
     * @param state new state
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] requestSetInv(boolean state, byte[] key) throws Exception {
        // Same layout as requestSetState, but with opcode 0x03.
        ByteBuffer buff = ByteBuffer.allocate(key.length + 1+ 1);
        buff.put(key);
        buff.put((byte) 0x03);
        buff.put((byte) (state ? 0x01 : 0x00));
        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes get timer request
     * @param timer Timer id
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] requestGetTimer(byte timer, byte[] key) throws Exception {
        // Writes the key, opcode 0x05 and the timer id.
        ByteBuffer buff = ByteBuffer.allocate(key.length + 1+ 1);
        buff.put(key);
        buff.put((byte) 0x05);
        buff.put(timer);
        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes set timer request
     * @param timer Timer object
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] requestSetTimer(BLETimer timer, byte[] key) throws Exception {
        // Writes the key, opcode 0x03, then nine bytes: the id, start hour, minute, DT and ST,
        // then end hour, minute, DT and ST. Opcode 0x03 is also used by requestSetInv.
        ByteBuffer buff = ByteBuffer.allocate(key.length + 10);
        buff.put(key);
        buff.put((byte) 0x03);
        // With a null timer the nine bytes stay zero, because ByteBuffer.allocate zero-fills.
        // Position then stops after the opcode, so sign hashes only the opcode and the key.
        if (timer != null) {
            buff.put(timer.id);

            buff.put(timer.startHH);
            buff.put(timer.startMM);
            buff.put(timer.startDT);
            buff.put(timer.startST);

            buff.put(timer.endHH);
            buff.put(timer.endMM);
            buff.put(timer.endDT);
            buff.put(timer.endST);
        }

        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes clear timer request
     * @param timer Timer id
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] requestClearTimer(byte timer, byte[] key) throws Exception {
        // Writes the key, opcode 0x04 and the timer id.
        ByteBuffer buff = ByteBuffer.allocate(key.length+ 2);
        buff.put(key);
        buff.put((byte) 0x04);
        buff.put(timer);
        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes set time request for current local time
     * @param key Auth key
     * @return Command buffer
     */
    public static byte[] requestSetTime(byte[] key) throws Exception {
        // Writes the key, opcode 0x01, the current hour (0-23), the minute, and a day index from
        // Monday as 0 up to Sunday as 6. This day index is a plain number, not one of the bit
        // masks used elsewhere.
        ByteBuffer buff = ByteBuffer.allocate(key.length + 4);

        buff.put(key);
        buff.put((byte) 0x01);
        Calendar c = Calendar.getInstance();
        buff.put((byte) c.get(Calendar.HOUR_OF_DAY));
        buff.put((byte) c.get(Calendar.MINUTE));
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                buff.put((byte) 0x00); break;
            case Calendar.TUESDAY:
                buff.put((byte) 0x01); break;
            case Calendar.WEDNESDAY:
                buff.put((byte) 0x02); break;
            case Calendar.THURSDAY:
                buff.put((byte) 0x03); break;
            case Calendar.FRIDAY:
                buff.put((byte) 0x04); break;
            case Calendar.SATURDAY:
                buff.put((byte) 0x05); break;
            case Calendar.SUNDAY:
                buff.put((byte) 0x06); break;
        }
        sign(buff, key.length);
        return buff.array();
    }

    /***
     * Makes a signature of Auth key if it is has non null elements
     * @param buff Byte buffer
     * @param writePosition Position to read and start to write signed array
     * @throws Exception
     */
    private static void sign(ByteBuffer buff, int writePosition) throws Exception {
        // The buffer's position marks the end of the signed region, so callers must call sign
        // after their last put.
        int position = buff.position();
        byte arr[] = buff.array();
        // The hash input is the payload (bytes from writePosition up to position) followed by the
        // key. For a 4-byte key K and payload 01 01, that input is 01 01 K0 K1 K2 K3.
        ByteBuffer b = ByteBuffer.allocate(position);
        b.put(arr, writePosition, position - writePosition);
        b.put(arr, 0, writePosition);

        // Remember that 0 array not signed on switches
        boolean zeroArray = true;
        // An all-zero key leaves the prefix as zeros instead of writing a hash.
        for (int i = 0; i < writePosition; i++) {
            if (arr[i] != 0) {
                zeroArray = false;
                break;
            }
        }

        if (zeroArray) {
            // For new Devices and NEW auth key
            for (int i = 0; i < writePosition; i++) {
                buff.put(i, (byte) 0);
            }
        }
        else {
            // hash always yields 4 bytes, written over indexes 0 to 3, so a 4-byte key prefix is
            // replaced entirely.
            byte[] hash = hash(b.array());
            for (int i = 0; i < hash.length; i++) {
                buff.put(i, hash[i]);
            }
        }
    }

    /**
     * Returns today's bit in the Monday-first day mask, for example 0x04 on a Wednesday. It
     * returns 0 only if DAY_OF_WEEK matches no case.
     */
    public static byte getCurrentDayByte() {
        Calendar c = Calendar.getInstance();
        byte DT = 0;
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                DT = 1 << 0; break;
            case Calendar.TUESDAY:
                DT = 1 << 1; break;
            case Calendar.WEDNESDAY:
                DT = 1 << 2; break;
            case Calendar.THURSDAY:
                DT = 1 << 3; break;
            case Calendar.FRIDAY:
                DT = 1 << 4; break;
            case Calendar.SATURDAY:
                DT = 1 << 5; break;
            case Calendar.SUNDAY:
                DT = 1 << 6; break;
        }
        return DT;
    }

    /**
     * Compares the given start time against the current local time.
     */
    public static boolean shouldShift(byte startHH, byte startMM) {
        Calendar c = Calendar.getInstance();
        return shouldShift(
                startHH,
                startMM,
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE));
    }

    /**
     * Returns true when shiftFrom is at or after start, comparing both as minutes since midnight.
     * A start of 08:30 (510) against 09:00 (540) gives true, and equal times also give true.
     */
    public static boolean shouldShift(byte startHH, byte startMM, byte shiftFromHH, byte shiftFromMM) {
        if (shiftFromHH * 60 + shiftFromMM >= startHH * 60 + startMM)
            return true;
        return false;
    }

    /**
     * Rotates a 7-bit day mask left by one day, so Monday moves to Tuesday and Sunday (bit 6)
     * wraps to Monday (bit 0); bit 7 is dropped. For example, 0x41 (Sunday and Monday) becomes
     * 0x03 (Monday and Tuesday).
     */
    public static byte shiftByte(byte b) {
        byte MSB = (byte) ((b & (1 << 6)) == (1 << 6) ? 1 : 0);
        if (MSB == 0) {
            return (byte) ((b << 1) & 0x7f);
        }
        return (byte) (((b << 1) | 1) & 0x7f);
    }

    /**
     * Returns false for a null device or one out of range. The out-of-range alert shows only when
     * both context and device are non-null, so a null device fails silently. A device in range
     * passes only if its name is set.
     */
    public static boolean checkDevice(Context context, BLEDevice device) {
        if (device == null || !device.inRange()){
            if (context != null && device != null) {
                showAlert(context, R.string.error, R.string.out_of_range);
            }
            return false;
        }
        return device.name != null;
    }

    /**
     * Asks the application's scanner service whether Bluetooth LE is available; if it is not,
     * shows an alert asking the user to enable it.
     */
    public static boolean checkBLE(Context context) {
        if (Application.getScannerService().isBLEAvailable()) {
            return true;
        }
        if (context != null) {
            showAlert(context, R.string.error,R.string.need_enable_bl);
        }
        return false;
    }

    /**
     * Resource ids of 0 or less skip the title or message. Nothing is shown for a null context or
     * while the app is in the background, and any failure while building or showing the dialog is
     * only logged.
     */
    public static void showAlert(Context context, int title, int text) {
        if (context == null) {
            return;
        }
        if (Application.inBackground()) {
            return;
        }
        try {
            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(context);
            if (title > 0) {
                alertDialog.setTitle(title);
            }
            if (text > 0) {
                alertDialog.setMessage(text);
            }
            alertDialog.setPositiveButton(R.string.ok, null);

            alertDialog.show();
        }
        catch (Exception e) {
            Log.i(TAG, "Alert problem!");
        }
    }

    /**
     * Unlike the int overload, this builds the dialog on Application.getCurrentActivity() rather
     * than on the passed context, and sets the message text as given.
     */
    public static void showAlert(Context context, int title, String text) {
        if (Application.inBackground()) {
            return;
        }
        try {
            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(Application.getCurrentActivity());
            if (title > 0) {
                alertDialog.setTitle(title);
            }
            alertDialog.setMessage(text);
            alertDialog.setPositiveButton(R.string.ok, null);

            alertDialog.show();
        }
        catch (Exception e) {
            Log.i(TAG, "Alert problem!");
        }
    }

    /**
     * Runs listener only when OK is pressed; Cancel just closes the dialog. There is no try/catch
     * here, so a failure to show the dialog reaches the caller.
     */
    public static void showAlertQuestion(Context context, int text, DialogInterface.OnClickListener listener) {
        if (context == null) {
            return;
        }
        if (Application.inBackground()) {
            return;
        }
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(text);
        alertDialog.setPositiveButton(R.string.ok, listener);
        alertDialog.setNegativeButton(R.string.cancel, null);

        alertDialog.show();
    }

    /**Hash a byte array into a 4 byte little endian signature
     *
     * @param data
     * @return Hashed array
     */
    private static byte[] hash(byte[] data) {
        // Seeds the hash with the first byte shifted left by 7. The byte is sign-extended, so a
        // negative first byte gives a negative seed, and an empty array throws here.
        int x = data[0] << 7;
        int m = 1000003;
        int z = data.length;

        // Operator precedence makes each step x = (m * x) ^ (unsigned byte) ^ length, with int
        // overflow wrapping around.
        for (byte aData : data) x = m * x ^ aData & 0xff ^ z;
        // Maps -1 to -2, so the signature bytes are never all 0xFF.
        if (x == -1) x = -2;

        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(x);

        return b.array();
    }

    /**
     * Builds a radial gradient from start and end colors chosen by mode. Any mode other than
     * MODE_DARK or MODE_LIGHT gets the medium colors.
     */
    public static Drawable getGradient(Context context, int mode) {
        int colors[] = new int[2];
        if (mode == MODE_DARK) {
            colors[0] = context.getResources().getColor(R.color.bg_color_dark_start);
            colors[1] = context.getResources().getColor(R.color.bg_color_dark_end);
        }
        else if (mode == MODE_LIGHT) {
            colors[0] = context.getResources().getColor(R.color.bg_color_light_start);
            colors[1] = context.getResources().getColor(R.color.bg_color_light_end);
        }
        else {
            // Default is medium
            colors[0] = context.getResources().getColor(R.color.bg_color_medium_start);
            colors[1] = context.getResources().getColor(R.color.bg_color_medium_end);
        }

        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The radius is 320 dp converted to pixels for the screen density, and the center sits at
        // the top middle of the bounds.
        g.setGradientRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, context.getResources().getDisplayMetrics()));
        g.setGradientCenter(0.5f, 0f);
        return g;
    }

    /**
     * Lists the devices the system reports as connected over GATT, looked up through the
     * application context.
     */
    public static List<BluetoothDevice> getConnectedDevices() {
        BluetoothManager btManager = (BluetoothManager)
                Application.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return btManager.getConnectedDevices(BluetoothGatt.GATT);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and also when the active one is not
        // connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reports whether a package with the fixed name is installed; a NameNotFoundException means it
     * is not.
     */
    public static boolean isGoogleHomeEnabled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.google.android.apps.chromecast.app", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
