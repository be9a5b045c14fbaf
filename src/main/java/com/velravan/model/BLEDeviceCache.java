/*
 * Keeps one registry of BLEDevice objects for the whole process, held as a list plus a map keyed
 * by upper-cased address, with both guarded by the mDevs lock. It saves the list as a single JSON
 * string in private SharedPreferences. Most setters look up a device by address, change it and
 * then call synchronise to rewrite the whole list. Several lookups first call
 * readFromCacheIfNeeded, which loads that JSON when memory is empty. Auth keys for addresses are
 * kept apart in mKeys under their own lock. Scheduling checks combine the current minute of the
 * day with each device's welcome-home on and off times and its autoOnTime stamp to decide whether
 * a switch should be triggered or scanned for.
 */
package com.velravan.model;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velravan.Application;
import com.velravan.utils.SMUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BLEDeviceCache
{
    public static final String TAG = "SWM_" + BLEDeviceCache.class.getSimpleName();

    /**
     * Name of the private preferences file; DEVICES is the key under which the whole device list
     * is stored as one JSON string.
     */
    private static final String SETTINGS = "SETTINGS";
    private static final String DEVICES = "DEVICES";

//-----------------------------------------------------------------------------------------------

    private static final ArrayList<BLEDevice> mDevs = new ArrayList<>();
    /**
     * Indexes the same BLEDevice objects as mDevs by upper-cased address, so lookups ignore case.
     * It is changed only under the mDevs lock, in the same blocks that change mDevs.
     */
    private static final Map<String, BLEDevice> mHash = new HashMap<>();

    /**
     * Base64 auth keys by upper-cased address, guarded by their own lock and kept only in memory.
     * getAuthKey consults them only when no cached device matches the address.
     */
    private static final Map<String, String> mKeys = new HashMap<>();

    /**
     * Re-entry flag for isWelcomeTriggeredPerSetting. It is cleared while a check runs and set
     * again before each return, so a call that arrives during a check returns true without
     * evaluating anything.
     */
    private static boolean canCheckIsWelcomeTriggeredPerSetting = true;

    //-----------------------------------------------------------------------------------------------

    // Add

    public static boolean addDevice(BLEDevice dev)
    {
        // A device is added only if it has an address and no cached device has the same address in
        // any case. containsDeviceByAddress may load the saved list first, and its own
        // synchronized block re-enters this lock.
        synchronized (mDevs) {
            if (dev != null && dev.address != null && containsDeviceByAddress(dev.address) == null) {
                mHash.put(dev.address.toUpperCase(), dev);
                mDevs.add(dev);
            }
        }
        // Saves even when nothing was added, so the result tells only whether the save succeeded,
        // not whether dev was new.
        return synchronise();
    }

    //-----------------------------------------------------------------------------------------------

    // Delete

    public static void deleteDevice(String address)
    {
        boolean needSynch = false;
        if (address != null) {
            synchronized (mDevs) {
                String key = address.toUpperCase();
                BLEDevice dev = mHash.get(key);
                if (dev != null) {
                    // Pending requests on the device are cleared before it is taken out of both
                    // collections.
                    dev.clearRequests();
                    mHash.remove(key);
                    mDevs.remove(dev);
                    needSynch = true;
                }
            }
        }
        // Saves only when a device was actually removed; a null or unknown address leaves storage
        // untouched.
        if (needSynch) {
            synchronise();
        }
    }

    //-----------------------------------------------------------------------------------------------

    public static void readFromCacheIfNeeded()
    {
        Log.i(TAG, "readFromCacheIfNeeded");
        boolean needToRead = false;
        // Only an empty list triggers a load. Once any device is present, the saved JSON is not
        // read again in this process.
        synchronized (mDevs) { needToRead = (mDevs.isEmpty()); }
        if (needToRead)
        {
            Log.i(TAG, "mDevs is empty");
            readFromCache();
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Load from cache
    private static void readFromCache()
    {
        synchronized (mDevs)
        {
            Log.i(TAG, "Reading from cache");
            // Without an application context nothing is loaded and the list stays empty, so the
            // next call tries again.
            Context ctx = Application.getSharedContext();
            if (ctx != null)
            {
                SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
                // A missing key gives null, and nothing is loaded.
                String val = prefs.getString(DEVICES, null);
                if (val != null)
                {
                    try
                    {
                        Gson gson = new Gson();
                        // Gson builds the BLEDevice objects from the stored JSON. Malformed JSON
                        // throws before the list is cleared, and the exception is only printed.
                        ArrayList<BLEDevice> devices = gson.fromJson(val, new TypeToken<ArrayList<BLEDevice>>() {}.getType());
                        if (devices != null)
                        {
                            // The stored list replaces the in-memory list; map entries for the
                            // loaded addresses are added or overwritten.
                            mDevs.clear();
                            mDevs.addAll(devices);

                            for (BLEDevice device : devices)
                            {
                                // A device saved without an address is kept in the list but cannot
                                // be found by address.
                                if(device.address != null)
                                {
                                    mHash.put(device.address.toUpperCase(), device);
                                    Log.i(TAG, "Device: " + device.toString());
                                }
                                // Copies the device name into its vHolder after loading.
                                device.vHolder.setName(device.name);

                                // Check timers
                                long ts = device.vHolder.getTimestamp();

                                // A timestamp less than 90000 ms (90 seconds) old counts as recent
                                // and calls vHolder.add(true). For example, ts set 60 s ago gives
                                // ts + 90000 greater than now.
                                if (ts + 90000L > System.currentTimeMillis())
                                    device.vHolder.add(true);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    private static String getCurrentTime()
    {
        // Formats the date as date:month:year, with Calendar.MONTH zero-based and no padding, so
        // the third month is written as 2. isWelcomeTriggeredPerSetting compares this text with
        // the date part of autoOnTime.
        Calendar curTime = Calendar.getInstance();
        return curTime.get(Calendar.DATE) + ":" + curTime.get(Calendar.MONTH) + ":"+ curTime.get(Calendar.YEAR);
    }

    //-----------------------------------------------------------------------------------------------

    public static boolean needToSwitch(BluetoothDevice dev)
    {
        Calendar curTime = Calendar.getInstance();
        // Minutes since local midnight, for example 18:30 gives 18*60+30 = 1110; this value is
        // passed to isSuitableForSearch.
        int absTimeOfDay = curTime.get(Calendar.HOUR_OF_DAY)*60 + curTime.get(Calendar.MINUTE);

        try
        {
            synchronized (mDevs)
            {
                if (dev != null)
                {
                    // A device with no address or an address that is not cached gives false; any
                    // exception is printed and also gives false.
                    BLEDevice bDevice = mHash.get(dev.getAddress().toUpperCase());
                    if (bDevice != null)
                    {
                        // Switching is needed when the device's schedule suits the current minute
                        // and either its autoOnTime stamp is blank or no trigger counts for the
                        // current welcome window.
                        if ((isWelcomeResetPerSetting(bDevice) || !isWelcomeTriggeredPerSetting(bDevice)) &&
                                bDevice.isSuitableForSearch(absTimeOfDay))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------

    public static boolean needToSwitch(BLEDevice bleDevice)
    {
        Calendar curTime = Calendar.getInstance();
        int absTimeOfDay = curTime.get(Calendar.HOUR_OF_DAY)*60 + curTime.get(Calendar.MINUTE);

        try
        {
            // Applies the same test as the BluetoothDevice overload directly to the given object,
            // so the device need not be in the cache.
            synchronized (mDevs)
            {
                if (bleDevice != null)
                {
                    if ((isWelcomeResetPerSetting(bleDevice) || !isWelcomeTriggeredPerSetting(bleDevice)) &&
                                bleDevice.isSuitableForSearch(absTimeOfDay))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------

    public static boolean isAnyWithUntriggeredWH()
    {
        Calendar curTime = Calendar.getInstance();
        int absTimeOfDay = curTime.get(Calendar.HOUR_OF_DAY)*60 + curTime.get(Calendar.MINUTE);

        try
        {
            synchronized (mDevs)
            {
                for (BLEDevice dev : mDevs)
                {
                    // Returns true at the first cached device that suits the current minute and
                    // reports canWHTrigger; an empty list gives false.
                    if (dev.isSuitableForSearch(absTimeOfDay) && dev.canWHTrigger())
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------

    public static boolean getEnabled(String address)
    {
        boolean enabled = false;
        try {
            // A null address or an unknown device throws, is caught, and gives false.
            BLEDevice dev;
            synchronized (mDevs) { dev = mHash.get(address.toUpperCase()); }
            enabled = dev.enabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    //-----------------------------------------------------------------------------------------------

    // Update device auto on time for particular device

    public static boolean updateAutoOnTimeForDevice(String deviceAddress)
    {
        boolean needSynch = false;
        synchronized (mDevs)
        {
            if (deviceAddress != null)
            {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                if (dev != null) {
                    // Stamps the current time as minute:hour:date:month:year text, built by
                    // getCurrentCalendarTime.
                    dev.autoOnTime = getCurrentCalendarTime();
                    needSynch = true;
                }
            }
        }
        // True only when the device existed and the save succeeded; an unknown address skips the
        // save.
        return (needSynch && synchronise());
    }

    //-----------------------------------------------------------------------------------------------

    public static BLEDevice getByAddress(String address)
    {
        BLEDevice res = null;
        try
        {
            // Loads the saved list first if memory is empty. A null address throws inside the try,
            // and the method returns null.
            readFromCacheIfNeeded();
            synchronized (mDevs)
            {
                res = mHash.get(address.toUpperCase());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    //-----------------------------------------------------------------------------------------------

    public static boolean needToScan()
    {
        boolean need = false;
        try
        {
            readFromCacheIfNeeded();
            synchronized (mDevs)
            {
                for (BLEDevice dev : mDevs)
                {
                    // Uses the no-argument isSuitableForSearch, unlike needToSwitch, which passes
                    // the minute of the day.
                    if (dev.isSuitableForSearch())
                    {
                        need = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return need;
    }

    //-----------------------------------------------------------------------------------------------

    // Set icon for device

    public static void setIconNumberForDevice(String deviceAddress, int iconID)
    {
        BLEDevice dev = null;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                dev = mHash.get(deviceAddress.toUpperCase());
            }
        }
        if (dev != null)
        {
            // Only the lookup above holds the lock; synchronise takes it again to serialise the
            // list.
            dev.iconNumber = iconID;
            synchronise();
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Set name for device

    public static void setNameForDevice(String deviceAddress, String name)
    {
        try
        {
            BLEDevice dev = null;
            synchronized (mDevs) {
                if (deviceAddress != null) {
                    dev = mHash.get(deviceAddress.toUpperCase());
                }
            }
            if (dev != null)
            {
                // A null name is stored as empty text.
                dev.name = name == null ? "" : name;
                synchronise();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static String getNameForDevice(String deviceAddress)
    {
        BLEDevice dev = null;
        synchronized (mDevs) {
            if (deviceAddress != null) {
                dev = mHash.get(deviceAddress.toUpperCase());
            }
        }
        // A null or unknown address gives empty text rather than null.
        return dev != null ? dev.name : "";
    }

    //-----------------------------------------------------------------------------------------------

    public static int getIconNumberForDevice(String deviceAddress)
    {
        BLEDevice dev = null;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                dev = mHash.get(deviceAddress.toUpperCase());
            }
        }
        // -1 marks a null or unknown address.
        return (dev == null) ? -1 : dev.iconNumber;
    }

    //-----------------------------------------------------------------------------------------------

    // Set inversion for device

    public static void setInvertedForDevice(String deviceAddress, boolean inverted)
    {
        BLEDevice dev = null;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                dev = mHash.get(deviceAddress.toUpperCase());
            }
        }

        if (dev != null)
        {
            // Saved at once; an unknown address changes nothing.
            dev.inverted = inverted;
            synchronise();
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Get welcome home on time for particular device

    public static int[] getWelcomeOnForDevice(final String deviceAddress)
    {
        int[] values = null;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                // A negative hour or minute means no on time is set, and null is returned;
                // otherwise the result is {hour, minute}, for example {19, 30}.
                if (dev != null && dev.welcomeOnHH >= 0 && dev.welcomeOnMM >= 0) {
                    values = new int[] {dev.welcomeOnHH, dev.welcomeOnMM};
                }
            }
        }
        return values;
    }

    //-----------------------------------------------------------------------------------------------

    // Update device map time

    static void updateMapTime(final String address)
    {
        // Changed in memory only; it reaches storage when some later call runs synchronise.
        synchronized (mDevs)
        {
            if (address != null) {
                BLEDevice dev = mHash.get(address.toUpperCase());
                if(dev != null)
                    dev.updateMapTime();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    static void updateDirectConnect(final String address, boolean value)
    {
        // Sets the connection state in memory only; nothing is saved here.
        synchronized (mDevs)
        {
            if (address != null)
            {
                BLEDevice dev = mHash.get(address.toUpperCase());
                if(dev != null)
                    dev.setConnected(value);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Get device auth key
    
    public static byte[] getAuthKey(String address) throws Exception
    {
        synchronized (mDevs)
        {
            // A null address throws NullPointerException out of this method, which declares throws
            // Exception.
            BLEDevice dev = mHash.get(address.toUpperCase());
            // A key stored through putKeyForAddress is used only when no cached device has this
            // address; otherwise the device's own key is returned. With neither, the result is
            // null.
            if (dev == null) {
                return getKeyForAddress(address);
            }

            return dev.getAuthKey();
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Get welcome home off time for particular device

    public static int[] getWelcomeOffForDevice(String deviceAddress)
    {
        int[] values = null;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                // A negative hour or minute means no off time is set, and null is returned;
                // otherwise the result is {hour, minute}.
                if (dev != null && dev.welcomeOffHH >= 0 && dev.welcomeOffMM >= 0) {
                    values = new int[] {dev.welcomeOffHH, dev.welcomeOffMM};
                }
            }
        }
        return values;
    }

    //-----------------------------------------------------------------------------------------------

    // Update device welcome home timer for particular device

    public static void setWelcomeForDevice(String deviceAddress, int hh1, int mm1, int hh2, int mm2, int offHH, int offMM)
    {
        BLEDevice dev = null;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                dev = mHash.get(deviceAddress.toUpperCase());
            }
        }
        if (dev != null)
        {
            // Written under the lock, so a save or a locked reader sees the whole schedule.
            synchronized (mDevs)
            {
                // With the feature on, clearing autoOnTime makes isWelcomeResetPerSetting true, so
                // needToSwitch can fire again under the new schedule.
                if (dev.isWelcomeFeatureEnabled()) {
                    dev.autoOnTime = null;
                }
                dev.whEnabledTime = 0;
                dev.welcomeOnHH = hh1;  // on time
                dev.welcomeOnMM = mm1;
                dev.welcomeOffHH = hh2; // off time
                dev.welcomeOffMM = mm2;

                // A negative off-timer value keeps the stored off timer, so passing -1 leaves it
                // unchanged.
                if(offHH >= 0 && offMM >= 0) {
                    dev.welcomeHomeTimerOffHH = offHH;  // off timer
                    dev.welcomeHomeTimerOffMM = offMM;
                }
                // Each time is classified by SMUtil, so updateSunriseSunset can later move it to
                // the day's dusk or dawn value when it matches WH_DUSK or WH_DAWN.
                dev.welcomeHomeOnState = SMUtil.getSunriseSunsetState(hh1, mm1);
                dev.welcomeHomeOffState = SMUtil.getSunriseSunsetState(hh2, mm2);
                dev.updateWHUpdateTime();
            }
            synchronise();
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Contains device

    public static BLEDevice containsDeviceByAddress(String deviceAddress)
    {
        BLEDevice dev = null;
        synchronized (mDevs)
        {
            // Called while this thread holds the lock; readFromCacheIfNeeded takes the same lock
            // again, which Java monitors allow.
            readFromCacheIfNeeded();
            if (deviceAddress != null) {
                dev = mHash.get(deviceAddress.toUpperCase());
            }
            return dev;
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Fetch list of all devices

    public static BLEList devices()
    {
        // Returns a new BLEList holding the same device objects. Callers can iterate it without
        // the lock, but changes to a device are seen by both.
        BLEList list = new BLEList();
        synchronized (mDevs)
        {
            list.addAll(mDevs);
            return list;
        }
    }

    //-----------------------------------------------------------------------------------------------

    public static void putKeyForAddress(byte[] key, String address)
    {
        synchronized (mKeys)
        {
            if (address != null)
            {
                // A null or zero-length key removes any stored key for the address; a null address
                // does nothing.
                if (key != null && key.length != 0)
                {
                    // Stored as base64 text; getKeyForAddress decodes it with the same flag to
                    // give back the bytes.
                    String base64 = Base64.encodeToString(key, Base64.DEFAULT);
                    mKeys.put(address.toUpperCase(), base64);
                }
                else {
                    mKeys.remove(address.toUpperCase());
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    private static byte[] getKeyForAddress(String address)
    {
        byte[] key = null;
        synchronized (mKeys)
        {
            if (address != null)
            {
                String base64 = mKeys.get(address.toUpperCase());
                if (base64 != null)
                {
                    key = Base64.decode(base64, Base64.DEFAULT);
                }
            }
        }
        return key;
    }

    //-----------------------------------------------------------------------------------------------

    // Save to cache

    public static boolean synchronise()
    {
        boolean success = false;

        try {
            synchronized (mDevs)
            {
                Gson gson = new Gson();
                // The whole list is written as one JSON array on every save, so the cost grows
                // with the number of devices.
                String json = gson.toJson(mDevs);

                // A null context throws NullPointerException, which is caught and makes the result
                // false.
                Context ctx = Application.getSharedContext();
                SharedPreferences prefs = ctx.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString(DEVICES, json);
                // commit writes synchronously, but its boolean result is not checked, so true here
                // means only that no exception was thrown.
                editor.commit();
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    //-----------------------------------------------------------------------------------------------

    public static boolean getWelcomeEnableStatusForDevice(final String deviceAddress)
    {
        boolean value = false;
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                // A null or unknown address gives false.
                if (dev != null && dev.isWelcomeFeatureEnabled()) {
                    value = true;
                }
            }
        }
        return value;
    }

    //-----------------------------------------------------------------------------------------------

    public static void setWelcomeEnableStatusForDevice(String deviceAddress, boolean enable)
    {
        synchronized (mDevs)
        {
            if (deviceAddress != null) {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                if (dev != null) {
                    dev.setWelcomeFeatureEnabled(enable);
                    // Any pending automatic turn-off is cancelled both when enabling and when
                    // disabling.
                    dev.cancelPendingAutoTurnOff();
                    // Saved while the lock is still held; synchronise re-enters it.
                    synchronise();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Update wh triggered time for particular device

    public static boolean updateSwitchTriggerTimeForDevice(String deviceAddress, boolean reset)
    {
        boolean needSynch = false;
        synchronized (mDevs)
        {
            if (deviceAddress != null)
            {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                if(dev != null)
                {
                    if(reset)
                    {
						// -1 in both fields marks that no trigger time is recorded.
						dev.welcomeHHForTriggerTime = -1;
						dev.welcomeMMForTriggerTime = -1;
                    }
                    else
                    {
                        // Otherwise the current hour and minute from SMUtil are stored, for
                        // example 21:07 stores 21 and 7.
                        Calendar currentTime = SMUtil.getCurrentTime();
                        dev.welcomeHHForTriggerTime = currentTime.get(Calendar.HOUR_OF_DAY);
                        dev.welcomeMMForTriggerTime = currentTime.get(Calendar.MINUTE);
                    }
                    needSynch = true;
                }
            }
        }
        return (needSynch && synchronise());
    }

    //-----------------------------------------------------------------------------------------------

    public static void setOutofBoxDefaultSettingForSwitchLocation(final String deviceAddress, Boolean isOutOfBox)
    {
        synchronized (mDevs) {
            if (deviceAddress != null) {
                BLEDevice dev = mHash.get(deviceAddress.toUpperCase());
                if (dev != null) {
                    // Saved at once while the lock is still held.
                    dev.setIsOutOfBox(isOutOfBox);
                    synchronise();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------

    private static String getCurrentCalendarTime()
    {
        Calendar curTime = Calendar.getInstance();
        // Produces minute:hour:date:month:year with a zero-based month and no padding. For
        // example, 7 minutes past 21 on day 5 of the third month gives 7:21:5:2 followed by the
        // year. isWelcomeTriggeredPerSetting reads this form back through SMUtil.
        return curTime.get(Calendar.MINUTE) + ":" +
                curTime.get(Calendar.HOUR_OF_DAY) + ":" +
                curTime.get(Calendar.DATE) + ":" +
                curTime.get(Calendar.MONTH) + ":" +
                curTime.get(Calendar.YEAR);
    }

    //-----------------------------------------------------------------------------------------------

    private static boolean isWelcomeTriggeredPerSetting(BLEDevice bleDevice)
    {
        if(canCheckIsWelcomeTriggeredPerSetting)
        {
            canCheckIsWelcomeTriggeredPerSetting = false;

            // All four schedule values must be set (not -1) and an auto-on stamp must be present;
            // otherwise no trigger is counted and false is returned.
            if( (bleDevice.welcomeOnHH != -1) && (bleDevice.welcomeOnMM != -1) &&
                    (bleDevice.welcomeOffHH != -1) && (bleDevice.welcomeOffMM != -1) &&
                    bleDevice.autoOnTime != null && !bleDevice.autoOnTime.equals(""))
            {
                int onTimeInMins = (bleDevice.welcomeOnHH*60) + bleDevice.welcomeOnMM;
                int offTimeInMins = (bleDevice.welcomeOffHH*60) + bleDevice.welcomeOffMM;

                // An on time before the off time keeps the window within one day, for example on
                // 18:00 (1080) and off 23:00 (1380). In that case a trigger counts if the stamp's
                // date text equals today's.
                if(onTimeInMins < offTimeInMins)
                {
                    String dateStr = SMUtil.getDateForAutoOnTime(bleDevice.autoOnTime);
                    String currentStr = getCurrentTime();
                    if(currentStr.equals(dateStr))
                    {
                        canCheckIsWelcomeTriggeredPerSetting = true;
                        return true;
                    }
                    canCheckIsWelcomeTriggeredPerSetting = true;
                    return false;
                }
                else
                {
                    // An on time at or after the off time spans midnight, for example on 22:00
                    // (1320) and off 06:00 (360). The stamp is split into its parts to rebuild the
                    // trigger moment.
                    int[] timeArray = SMUtil.getCompositionOfAutoOnTime(bleDevice.autoOnTime);
                    // A first part of -1 gives false without any window check.
                    if(timeArray[0] == -1)
                    {
                        canCheckIsWelcomeTriggeredPerSetting = true;
                        return false;
                    }
                    Calendar triggerTimeCal = SMUtil.getCalendarForSpecificTime(timeArray[4], timeArray[3], timeArray[2], timeArray[1], timeArray[0]);
                    Calendar currentTimeCal = Calendar.getInstance();

                    // True when now falls within the same overnight window as the recorded
                    // trigger.
                    if(isWithInCurrentWelcomeTimeWindow(bleDevice, triggerTimeCal, currentTimeCal))
                    {
                        canCheckIsWelcomeTriggeredPerSetting = true;
                        return true;
                    }
                    canCheckIsWelcomeTriggeredPerSetting = true;
                    return false;
                }
            }
            canCheckIsWelcomeTriggeredPerSetting = true;
            return false;
        }
        return true;
    }

    //-----------------------------------------------------------------------------------------------

    private static boolean isWelcomeResetPerSetting(BLEDevice bleDevice)
    {
        // A null or empty stamp counts as reset, as happens when setWelcomeForDevice clears
        // autoOnTime.
        if(bleDevice.autoOnTime == null)
        {
            Log.i(TAG, "isWelcomeResetPerSetting reset : autoOnTime == null");
            return true;
        }
        if(bleDevice.autoOnTime.equals(""))
        {
            Log.i(TAG, "isWelcomeResetPerSetting reset : autoOnTime == \"\"");
            return true;
        }
        return false;
    }

    //-----------------------------------------------------------------------------------------------

    private static boolean isWithInCurrentWelcomeTimeWindow(BLEDevice bleDevice, Calendar triggerTime,  Calendar curTime)
    {
        boolean res = false;

        if( (bleDevice.welcomeOnHH != -1) && (bleDevice.welcomeOnMM != -1) &&
                (bleDevice.welcomeOffHH != -1) && (bleDevice.welcomeOffMM) != -1)
        {
            int onTimeInMins = (bleDevice.welcomeOnHH*60) + bleDevice.welcomeOnMM;
            int offTimeInMins = (bleDevice.welcomeOffHH*60) + bleDevice.welcomeOffMM;
            int triggerHH = triggerTime.get(Calendar.HOUR_OF_DAY);
            int triggerMM = triggerTime.get(Calendar.MINUTE);

            // on and off start as copies of the trigger date, set to the schedule's hour and
            // minute, so both begin on the trigger's day.
            Calendar on = (Calendar)triggerTime.clone();
            Calendar off = (Calendar) triggerTime.clone();

            on.set(Calendar.HOUR_OF_DAY, bleDevice.welcomeOnHH);
            on.set(Calendar.MINUTE, bleDevice.welcomeOnMM);
            off.set(Calendar.HOUR_OF_DAY, bleDevice.welcomeOffHH);
            off.set(Calendar.MINUTE, bleDevice.welcomeOffMM);
            // Off is extended by 2 minutes, so the window closes just after the set off time.
            off = SMUtil.calendarAddMinutes(off, 2);

            int absTriggerTime = (triggerHH*60) + triggerMM;

            // A trigger at or after the on time belongs to the window that ends the next day, so
            // off moves forward one day. For example, on 22:00, off 06:00 and trigger 23:15 (1395)
            // give a window from 22:00 that day to 06:02 the next.
            if (absTriggerTime >= onTimeInMins && absTriggerTime <= 1439) {
                off = SMUtil.calendarAddDay(off, 1);
            } else if (absTriggerTime >= 0 && absTriggerTime <= offTimeInMins) {
                on = SMUtil.calendarAddDay(on, -1);
            }
            // A trigger between the off and on times leaves both on its own day, with off before
            // on, so no current time matches and the result is false.
            res = curTime.compareTo(on) >= 0 && curTime.compareTo(off) <= 0;
        }
        return res;
    }

    //-----------------------------------------------------------------------------------------------

    // Static check for at least one device in range

    public static boolean isAnyInRange(String address)
    {
        synchronized (mDevs)
        {
            for (BLEDevice dev : mDevs)
            {
                // Looks for some other device that is not reset and is in range; the given address
                // is compared ignoring case.
                if (!dev.address.equalsIgnoreCase(address) && !dev.isReseted() && dev.inRange())
                {
                    return true;
                }
            }
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Static check for at least one device in geofence

    public static boolean isAnyInGeofence()
    {
        synchronized (mDevs)
        {
            for (BLEDevice dev : mDevs)
            {
                // Reset devices are ignored; an empty list gives false.
                if (dev.isInGeofence() && !dev.isReseted())
                {
                    return true;
                }
            }
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------

    // Check if some device has WH timers

    public static boolean isAnyWithWH()
    {
        synchronized (mDevs)
        {
            for (BLEDevice dev : mDevs)
            {
                // True at the first device that can trigger welcome home and is not reset.
                if (dev.canWHTrigger() && !dev.isReseted())
                {
                    return true;
                }
            }
            return false;
        }
    }

    //-----------------------------------------------------------------------------------------------

    // State 1 follows sunset, state 2 follows sunrise
    public static void updateSunriseSunset()
    {
        readFromCacheIfNeeded();
        boolean needToSync = false;
        synchronized (mDevs)
        {
            for(BLEDevice device: mDevs)
            {
                // Each device's welcome-home update time is refreshed, whether or not its times
                // change.
                device.updateWHUpdateTime();
                if(device.welcomeHomeOnState == BLEDevice.WH_DUSK)
                {
                    Log.i(TAG,"Setting new WHON to sunset for device: " + device.name);
                    // Dusk takes its value from getWelcomeOnVal and dawn from getWelcomeOffVal,
                    // for the on time and the off time alike.
                    int[] sunsetVal = SMUtil.getWelcomeOnVal();
                    device.welcomeOnHH = sunsetVal[0];
                    device.welcomeOnMM = sunsetVal[1];
                    needToSync = true;
                }
                else if(device.welcomeHomeOnState == BLEDevice.WH_DAWN)
                {
                    Log.i(TAG,"Setting new WHON to sunrise for device: " + device.name);
                    int[] sunriseVal = SMUtil.getWelcomeOffVal();
                    device.welcomeOnHH = sunriseVal[0];
                    device.welcomeOnMM = sunriseVal[1];
                    needToSync = true;
                }
                // On and off are checked separately, so one device can follow dusk for one and
                // dawn or a fixed time for the other.
                if(device.welcomeHomeOffState == BLEDevice.WH_DUSK)
                {
                    Log.i(TAG,"Setting new WHOFF to sunset for device: " + device.name);
                    int[] sunsetVal = SMUtil.getWelcomeOnVal();
                    device.welcomeOffHH = sunsetVal[0];
                    device.welcomeOffMM = sunsetVal[1];
                    needToSync = true;
                }
                else if(device.welcomeHomeOffState == BLEDevice.WH_DAWN)
                {
                    Log.i(TAG,"Setting new WHOFF to sunrise for device: " + device.name);
                    int[] sunriseVal = SMUtil.getWelcomeOffVal();
                    device.welcomeOffHH = sunriseVal[0];
                    device.welcomeOffMM = sunriseVal[1];
                    needToSync = true;
                }
            }
        }

        // Saved once after the loop and outside the lock, and only when some device follows dusk
        // or dawn.
        if (needToSync) {
            synchronise();
        }
    }

}
