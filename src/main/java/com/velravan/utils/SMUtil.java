/*
 * Static helpers for the app. They show alert dialogs, toasts and a full-screen duration picker,
 * and they compute today's sunrise, sunset, dawn and dusk for the location held by SharedInstance.
 * They store and read String or Boolean values in private SharedPreferences files, parse
 * colon-separated auto-on time strings, and test whether two BLETimer ranges overlap by minutes of
 * the day and weekday bits. The welcome on/off and sunrise/sunset-state checks build on the
 * sun-time methods, so each call recalculates from the current date and the stored location.
 */
package com.velravan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.velravan.Application;
import com.velravan.EditWelcomeActivity;
import com.velravan.R;
import com.velravan.model.BLETimer;

import java.util.Calendar;
import java.util.TimeZone;

public class SMUtil {

    /**
     * Log tag used when synchronise or readFromCache meets a type they cannot handle.
     */
    public static final String TAG = "SWM_" + SMUtil.class.getSimpleName();

    /**
     * setCancelable(false) means the back key and outside taps do not close the dialog, so only
     * the OK button dismisses it; the title is literal text while the message is a string resource
     * id.
     */
    public static void showAlertDialog(final Context _context, String title, int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(title)
                .setMessage(id)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Same modal OK-only dialog as above, but both title and message are string resource ids.
     */
    public static void showAlertDialog(final Activity _activity, int title, int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(title)
                .setMessage(id)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Same modal OK-only dialog, with a resource id title and literal message text.
     */
    public static void showAlertDialog(final Activity _activity, int title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


    public interface TimeRangeListener {
        void onSet(int time);
    }

    /**
     * Shows a translucent full-screen dialog whose wheel runs over indices 0 to 15, labelled by
     * EditWelcomeActivity.offValues, and passes the chosen index, not its label, to listener when
     * Set is pressed; the back button closes the dialog without calling listener.
     */
    public static void showTimeRangePicker(final Context _context, int value, final TimeRangeListener listener) {
        View v = LayoutInflater.from(_context).inflate(R.layout.time_range_picker, null);

        // One-element array so the anonymous listeners can update the selection; it starts at
        // value, so pressing Set without scrolling hands value back unchanged.
        final int[] selected = {value};

        NumberPicker valuesPicker = v.findViewById(R.id.values);
        valuesPicker.setMinValue(0);
        valuesPicker.setMaxValue(15);
        // NumberPicker requires at least max - min + 1 labels, so offValues needs 16 or more
        // entries for the range set just above.
        valuesPicker.setDisplayedValues(EditWelcomeActivity.offValues);
        valuesPicker.setWrapSelectorWheel(true);
        valuesPicker.setValue(value);
        valuesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selected[0] = newVal;
            }
        });

        final Dialog alert = new Dialog(_context, android.R.style.Theme_Translucent_NoTitleBar);

        v.findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is optional; with null, Set only closes the dialog.
                if (listener != null)
                    listener.onSet(selected[0]);
                alert.dismiss();
            }
        });
        ((TextView) v.findViewById(R.id.title)).setText("Duration");

        ImageView img = v.findViewById(R.id.back_button);
        img.setImageDrawable(ResourcesCompat.getDrawable(_context.getResources(), R.drawable.back_white, null));

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });


        // Android requires window features to be requested before content is added, so this must
        // stay ahead of setContentView below.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        // MATCH_PARENT both ways, so the dialog fills the screen.
        alert.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        alert.setContentView(v);
        alert.show();

    }

    /**
     * Has no buttons, so only the back key or a tap outside closes it.
     */
    public static void showCancelableAlertDialog(final Activity _activity, int title, int msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * A cancelable dialog that also closes itself 3000 ms after being shown, whether or not the
     * user closed it first.
     */
    public static void showToastedAlertDialog(final Activity _activity, int title, int msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true);
        final AlertDialog alert = builder.create();
        alert.show();

        // Posting to the main looper makes the delayed dismiss run on the UI thread.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alert.dismiss();
            }
        }, 3000);

    }

    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // obtain official sunset time for a particular location
    public static int[] getOfficialSunsetTime() {

        // The library Location takes coordinates as strings, and the device's default time zone id
        // makes the result local clock time for today's date.
        String latitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLatitude());
        String longitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLongitude());
        TimeZone timeZone = TimeZone.getDefault();
        String currentTimeZoneName = timeZone.getID();

        Location currentLocation = new Location(latitude, longitude);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(currentLocation, currentTimeZoneName);

        Calendar officialSunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());

        // Returns {hour 0..23, minute 0..59}; a sunset at 19:42 gives {19, 42}.
        return new int[]{officialSunset.get(Calendar.HOUR_OF_DAY), officialSunset.get(Calendar.MINUTE)};
    }

    // obtain official sunrise time for a particular location
    public static int[] getOfficialSunriseTime() {


        String latitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLatitude());
        String longitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLongitude());
        TimeZone timeZone = TimeZone.getDefault();
        String currentTimeZoneName = timeZone.getID();

        Location currentLocation = new Location(latitude, longitude);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(currentLocation, currentTimeZoneName);

        // Same steps as the sunset method, using the sunrise calendar.
        Calendar officialSunrise = calculator.getOfficialSunriseCalendarForDate(Calendar.getInstance());

        return new int[]{officialSunrise.get(Calendar.HOUR_OF_DAY), officialSunrise.get(Calendar.MINUTE)};
    }

    // obtain dusk time for a particular location
    // Dusk is taken as 30 minutes before official sunset time
    public static int[] getOfficialDuskTime() {
        String latitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLatitude());
        String longitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLongitude());
        TimeZone timeZone = TimeZone.getDefault();
        String currentTimeZoneName = timeZone.getID();

        Location currentLocation = new Location(latitude, longitude);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(currentLocation, currentTimeZoneName);

        Calendar officialSunset = calculator.getOfficialSunsetCalendarForDate(Calendar.getInstance());

        // Calendar.add carries across the hour, so a sunset at 18:10 yields {17, 40}.
        officialSunset.add(Calendar.MINUTE, -30);
        return new int[]{officialSunset.get(Calendar.HOUR_OF_DAY), officialSunset.get(Calendar.MINUTE)};
    }

    // obtain dawn time for a particular location
    // Dawn is taken as 30 minutes after official sunrise time
    public static int[] getOfficialDawnTime() {
        String latitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLatitude());
        String longitude = String.valueOf(SharedInstance.getInstance().getCurrentDeviceLocation().getLongitude());
        TimeZone timeZone = TimeZone.getDefault();
        String currentTimeZoneName = timeZone.getID();

        Location currentLocation = new Location(latitude, longitude);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(currentLocation, currentTimeZoneName);

        Calendar officialSunrise = calculator.getOfficialSunriseCalendarForDate(Calendar.getInstance());
        // A sunrise at 06:45 becomes 07:15, returned as {7, 15}.
        officialSunrise.add(Calendar.MINUTE, 30);
        return new int[]{officialSunrise.get(Calendar.HOUR_OF_DAY), officialSunrise.get(Calendar.MINUTE)};
    }


    public static Calendar getCurrentTime() {
        // A new Calendar each call, set to now in the default zone, so callers may change it
        // freely.
        return Calendar.getInstance();
    }

    /**
     * Stores only String or Boolean values under syncKey in the private file syncFileName; any
     * other type is logged and returns false. commit() writes synchronously before true is
     * returned. Locking on value serializes writers that share the same object; a null value
     * throws at synchronized, which the catch turns into false.
     */
    public static <E> boolean synchronise(E value, String syncFileName, String syncKey) {
        boolean status = false;

        try {
            synchronized (value) {

                E val = value;
                SharedPreferences prefs = Application.getSharedContext().getSharedPreferences(syncFileName, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (val instanceof String) {
                    editor.putString(syncKey, (String) val);
                } else if (val instanceof Boolean) {
                    editor.putBoolean(syncKey, (Boolean) val);
                } else {
                    Log.i(TAG, "can not save this type to sharedPref file : " + syncFileName);
                    return status;
                }
                editor.commit();

                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Reads syncKey as a String (null when absent) or a Boolean (false when absent); other types
     * are logged and give null. If the key holds a different stored type, SharedPreferences throws
     * ClassCastException, which is caught, so the result is null.
     */
    public static <E> E readFromCache(Class<E> valType, String syncFileName, String syncKey) {
        E value = null;
        Context ctx = Application.getSharedContext();

        try {
            SharedPreferences prefs;
            if (ctx != null) {
                prefs = ctx.getSharedPreferences(syncFileName, Activity.MODE_PRIVATE);
            } else {
                prefs = null;
            }

            if (valType == String.class) {
                value = valType.cast(prefs.getString(syncKey, null));
            } else if (valType == Boolean.class) {
                value = valType.cast(prefs.getBoolean(syncKey, false));
            } else {
                Log.i(TAG, "can not read this type from sharedPref file : " + syncFileName);
            }

        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Builds "day:month:year" with Calendar's zero-based month, so 4 May 2016 gives "4:4:2016".
     */
    public static String getCurrentDay() {
        String date_month_year;

        Calendar curTime = getCurrentTime();
        date_month_year = curTime.get(Calendar.DAY_OF_MONTH) + ":" + curTime.get(Calendar.MONTH) + ":" + curTime.get(Calendar.YEAR);
        return date_month_year;
    }

    //Calendar class manipulation functions
    public static Calendar calendarAddMinutes(Calendar cal, int mins) {
        // Changes cal in place and returns that same object; negative mins move it back.
        cal.add(Calendar.MINUTE, mins);
        return cal;
    }

    public static Calendar calendarAddDay(Calendar cal, int day) {
        // Also mutates and returns the passed calendar; day carries into the month and year.
        cal.add(Calendar.DAY_OF_MONTH, day);
        return cal;
    }

    /**
     * Drops the first two colon-separated fields, so "600:30:5:2021:7" gives "5:2021:7". A string
     * with exactly two colons, null or empty gives "".
     */
    public static String getDateForAutoOnTime(String val) {
        //1440:15:2:2016:4:4,0
        //1440 :2016:4:4

        if (isAutoOnTimeV1(val))
            return "";

        String separator = ":";
        String res;

        if (val != null) {
            if (val.equals("")) {
                res = "";
            } else {
                StringBuilder buffer = new StringBuilder(val);
                buffer.delete(0, buffer.indexOf(separator) + 1);
                buffer.delete(0, buffer.indexOf(separator) + 1);

                return buffer.toString();
            }
        } else {
            res = "";
        }

        return res;
    }

    /**
     * Splits five colon-separated integers, so "600:30:5:2021:7" gives {600, 30, 5, 2021, 7}. A
     * string with exactly two colons, null or empty gives the one-element {-1}, so callers must
     * check the length. With fewer than four colons, indexOf returns -1 and substring throws; a
     * non-numeric field throws NumberFormatException.
     */
    public static int[] getCompositionOfAutoOnTime(String val) {

        if (isAutoOnTimeV1(val)) {
            return new int[]{-1};
        }

        String separator = ":";
        int[] res;
        res = new int[5];

        if (val != null) {
            if (val.equals("")) {
                res = new int[]{-1};
            } else {
                StringBuilder buffer = new StringBuilder(val);
                for (int m = 0; m < 4; ++m) {
                    int index = buffer.indexOf(separator);
                    int composition = Integer.valueOf(buffer.substring(0, index));
                    res[m] = composition;
                    // Searches again for the same separator just read, removing the parsed field
                    // and its colon.
                    buffer.delete(0, buffer.indexOf(separator) + 1);
                }
                res[4] = Integer.valueOf(buffer.toString());

            }
        } else {
            res = new int[]{-1};
        }

        return res;
    }

    public static int getMinForAutoOnTime(String val) {
        // Returns the field before the first colon, so "600:30:5" gives 600, or -1 when there is
        // no colon; a null val throws NullPointerException.
        return !val.contains(":") ? -1 : Integer.valueOf(val.substring(0, val.indexOf(":")));
    }

    public static Calendar getCalendarForSpecificTime(int year, int month, int day, int hour, int min) {
        // month is Calendar's zero-based month; seconds are set to 0, but milliseconds keep
        // whatever getInstance held.
        Calendar currentCal = Calendar.getInstance();
        currentCal.set(year, month, day, hour, min, 0);
        return currentCal;
    }

    public static int[] getWelcomeOnVal() {
        // The welcome on time is today's official sunset as {hour, minute}, with
        // SMConstants.WELCOME_START_TIME used if that result is null.
        int[] onVal = SMUtil.getOfficialSunsetTime();
        if (onVal == null) {
            onVal = SMConstants.WELCOME_START_TIME;
        }
        return onVal;
    }

    public static int[] getWelcomeOffVal() {
        // Mirrors getWelcomeOnVal, using today's sunrise and WELCOME_STOP_TIME.
        int[] offVal = SMUtil.getOfficialSunriseTime();
        if (offVal == null) {
            offVal = SMConstants.WELCOME_STOP_TIME;
        }
        return offVal;
    }

    public static boolean isEqualToSunset(int hour, int minute) {
        int[] check = getWelcomeOnVal();
        // Matches only the exact minute: with sunset {19, 42}, (19, 42) is true and (19, 43) is
        // false.
        return (hour == check[0] && minute == check[1]);
    }

    public static boolean isEqualToSunrise(int hour, int minute) {
        int[] check = getWelcomeOffVal();
        return (hour == check[0] && minute == check[1]);
    }

    // 2 - sunrise, 1 - sunset, 0 - neither
    public static short getSunriseSunsetState(int hour, int minute) {

        // Sunrise is tested first, so a time equal to both returns 2.
        return isEqualToSunrise(hour, minute) ? (short) 2 : (isEqualToSunset(hour, minute) ? (short) 1 : (short) 0);

    }

    private static boolean isAutoOnTimeV1(String val) {
        //Old-format auto on time strings contain exactly two separators

        return autoOnTimeStringCheck(val);
    }

    private static boolean autoOnTimeStringCheck(String val) {
        // Removes every character except ':' and counts what is left, so "600:30:5" leaves "::"
        // and gives true; null gives false.
        return val != null && val.replaceAll("[^:]", "").length() == 2 ? true : false;
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isValidLocation(double latitude, double longitude) {

        // Bounds are inclusive; NaN fails every comparison and so gives false.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /**
     * A negative value on either side counts as a match. Otherwise only the low seven bits are
     * kept, 0 is replaced by today's bit, and true means the masks share a day. For example,
     * Monday and Wednesday (0x05) against Wednesday (0x04) share 0x04, so the result is true.
     */
    private static boolean isDaysTheSame(int t1DT, int t2DT) {
        //Day bitmask: 0x40 is Sunday, 0x01..0x20 Monday..Saturday; 0x00 means today

        int daybits[] = {0x40, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20};

        if (t1DT < 0 || t2DT < 0)
            return true;

        int lt1DT = t1DT & 0x7F;
        int lt2DT = t2DT & 0x7F;

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes daybits from 0 to
        // 6.
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int convertedDay = daybits[day];

        if (lt1DT == 0) lt1DT = convertedDay;
        if (lt2DT == 0) lt2DT = convertedDay;

        int mask = 1;
        // mask walks 0x01 to 0x40, covering the seven day bits once each.
        for (int i = 0; i < 7; i++, mask <<= 1) {
            if (((lt1DT & mask) > 0) && ((lt2DT & mask) > 0)) return true;
        }

        return false;
    }

    private static boolean inRange(int what, int rmin, int rmax) {
        // Both ends are inclusive, so ranges that only touch at one minute count as overlapping.
        return (what >= rmin && what <= rmax);
    }

    /**
     * Puts both timers on a minutes-of-day scale, where an end before the start is moved to the
     * next day and an endDT of -1 means 23:59. If t1's start has passed or t1 runs every day, both
     * ranges are pushed one day ahead. The timers overlap when an endpoint of either falls inside
     * the other, or the other's start lies one day later, and their start days or end days share a
     * weekday bit.
     */
    public static boolean isTimersOverLaping(BLETimer t1, BLETimer t2) {
        //Check for time overlaping
        //1. Check if days overlaped
        //2. Check if period overlaped

        // Get current time, and convert it to minutes for easier comparison.
        Calendar calendar = Calendar.getInstance();
        int curHH = calendar.get(Calendar.HOUR_OF_DAY);
        int curMM = calendar.get(Calendar.MINUTE);

        // 0x7F sets all seven day bits, so t1 runs every day.
        boolean everyDay = (t1.startDT == 0x7F);


        //normilize current date

        int curTime = curHH * 60 + curMM;

        int t1StartPeriod = t1.startHH * 60 + t1.startMM;
        // For t1 from 22:00 to 02:00, the start is 1320 and the end is 120; because 120 < 1320,
        // the next line raises the end to 1560.
        int t1EndPeriod = (t1.endDT == -1) ? 23 * 60 + 59 : t1.endHH * 60 + t1.endMM;

        //If endtime if earlier than start time, then endtime is "tomorow"
        t1EndPeriod += (t1EndPeriod < t1StartPeriod) ? 24 * 60 : 0;

        //let's manipulate with current day. If startime is already in past, move range to the next day
        if ((curTime > t1StartPeriod) || everyDay) {
            // With the current time at 23:00 (1380), which is after 1320, the range moves to 2760
            // to 3000.
            t1StartPeriod += 24 * 60;
            t1EndPeriod += 24 * 60;
        }

        int t2StartPeriod = t2.startHH * 60 + t2.startMM;
        // t2 is converted the same way but is not compared with the current time; it moves only
        // together with t1.
        int t2EndPeriod = (t2.endDT == -1) ? 23 * 60 + 59 : t2.endHH * 60 + t2.endMM;

        //If endtime if earlier than start time, then endtime is "tomorow"
        t2EndPeriod += (t2EndPeriod < t2StartPeriod) ? 24 * 60 : 0;

        // t2 moves to the next day together with t1, so both ranges are compared on the same day
        if (t1StartPeriod >= 24 * 60) {
            t2StartPeriod += 24 * 60;
            t2EndPeriod += 24 * 60;
        }


        //Now that's just some basic math
        return inRange(t1StartPeriod, t2StartPeriod, t2EndPeriod) &&
                (isDaysTheSame(t1.startDT, t2.startDT) || isDaysTheSame(t1.endDT, t2.endDT)) ||
                inRange(t1EndPeriod, t2StartPeriod, t2EndPeriod) &&
                        (isDaysTheSame(t1.startDT, t2.startDT) || isDaysTheSame(t1.endDT, t2.endDT)) ||
                inRange(t2StartPeriod, t1StartPeriod, t1EndPeriod) &&
                        (isDaysTheSame(t1.startDT, t2.startDT) || isDaysTheSame(t1.endDT, t2.endDT)) ||
                inRange(t2EndPeriod, t1StartPeriod, t1EndPeriod) &&
                        (isDaysTheSame(t1.startDT, t2.startDT) || isDaysTheSame(t1.endDT, t2.endDT)) ||
                // a range that runs past midnight also meets the other's start on the next day
                inRange(t2StartPeriod + 24 * 60, t1StartPeriod, t1EndPeriod) &&
                        (isDaysTheSame(t1.startDT, t2.startDT) || isDaysTheSame(t1.endDT, t2.endDT)) ||
                inRange(t1StartPeriod + 24 * 60, t2StartPeriod, t2EndPeriod) &&
                        (isDaysTheSame(t1.startDT, t2.startDT) || isDaysTheSame(t1.endDT, t2.endDT));
    }

    public static boolean isDevBuild() {
        // The build name is the literal "production", which matches neither "dev" nor
        // "experimental", so this returns false.
        return "production".toLowerCase().equals("dev") || "production".toLowerCase().equals("experimental");
    }

    public static boolean isBluetoothEnabled(Context context){
        boolean res = false;

        try {
            // An exception here, such as a missing Bluetooth service or a null adapter on hardware
            // without Bluetooth, is caught and leaves res false.
            BluetoothManager lManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            res = lManager.getAdapter().isEnabled();
        }catch (Exception e){

        }
        return res;
    }
}
