/*
 * Holds the app-side state of one Bluetooth LE switch: identity, the on/off, battery and timer
 * flags decoded from its advertisements, the welcome-home schedule and trigger flag, geofence data
 * and the authentication key. mapFromRealDevice refreshes live state from a scan result, and the
 * schedule and geofence fields feed the trigger checks. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, and fields marked transient are not parcelled.
 * Requests for the device run one at a time on a lazily created single-thread executor whose queue
 * clearRequests can empty.
 */
package com.velravan.model;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.velravan.EditWelcomeActivity;
import com.velravan.R;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BLEDevice implements Parcelable {

    private static final transient String TAG = "SWM_" + BLEDevice.class.getSimpleName();

    public String name = "";
    public String address = "";
    public String version = "";
    public byte rssi = 0;
    public boolean enabled = false;
    public boolean timeSync = true;
    public boolean inverted = false;
    public String autoOnTime = "";
    public int battery = 0;
    public int iconNumber = 0;
    public byte timersCount = 0;
    public byte rawTimersCount = 0;
    public String publicKey = null;
    /**
     * -1 marks an unset hour or minute; isWHTimeSeted and isSuitableForSearch require all four
     * on/off values to be 0 or more.
     */
    public int welcomeOnHH = -1;
    public int welcomeOnMM = -1;
    /**
     * Holds one of the WH_* values; toString prints WH_USER as "user", WH_DUSK as "sunset" and any
     * other value as "sunrise".
     */
    public short welcomeHomeOnState = 0;
    public int welcomeOffHH = -1;
    public int welcomeOffMM = -1;
    public short welcomeHomeOffState = 0;
    public boolean isReseted = false;
    public boolean isWelcomeFeatureEnabled = false;
    public static final transient short WH_USER = 0;
    public static final transient short WH_DUSK = 1;
    public static final transient short WH_DAWN = 2;
    /**
     * Evaluates to 129 (high bit 128 plus WH_DUSK); WH_TILL_DAWN is the high bit alone, 128.
     */
    public static final transient short WH_TILL_DUSK = 128 + WH_DUSK;
    public static final transient short WH_TILL_DAWN = 128;

    public int welcomeHHForTriggerTime = -1;
    public int welcomeMMForTriggerTime = -1;

    /**
     * The default of 0 h 15 min makes isWHOffTimeSet true; it becomes false only when both parts
     * are zero.
     */
    public int welcomeHomeTimerOffHH = 0;
    public int welcomeHomeTimerOffMM = 15;
    private long welcomeHomeUpdateTime;
    
    public String switchLocation = "";
    public boolean isOutOfBox = true;

    /**
     * Index 0 is the welcome-home slot and 1 and 2 the user timers; the copy constructor copies
     * exactly these three entries, and the array is not parcelled.
     */
    public String[] timersNames = new String[]{"WH", "Timer #1", "Timer #2"};
    private boolean canWHtrigger = false;

    private long mapTime = 0;
    private long calculatedTimeOut = 0;
    private long lastTimeUpdate = 0;
    public boolean fwNeedToUpdate = false;
    private long fwNeedToUpdateLastCheckTime = 0;



    /**
     * Both defaults lie outside real coordinate ranges (latitude ±90, longitude ±180), so a device
     * with no stored position starts with values no real place has.
     */
    public double latitude = 120, longitude = 240;
    private boolean inGeofence = false;
    private long gpsDistance = 0;

    /**
     * Used as an index into EditWelcomeActivity.offValues by toString, so it must stay within that
     * array's bounds.
     */
    public int welcomeOffValue = 0;

    public long whSetTime = 0;
    public long whCanTriggerSetTime = 0;
    public long outOfGeofenceSetTime = 0;
    public long whEnabledTime = 0;

    /**
     * Decoded form of publicKey, filled lazily by getAuthKey and kept in step by setAuthKey.
     */
    private transient byte[] authKey = null;
    private transient long switchTime = 0;
    public transient BluetoothDevice mDevice;
    private transient int calibratedTxPower = 0;
    private transient double distance = 0;
    private transient int seenCount = 0;
    private transient int welcomeRetries =0;
    public transient int whTimerSetRetries = 0;
    private transient long lastActionTime = 0;
    private transient ExecutorService executor= null;
    /**
     * Kept in a field so that clearRequests can drop queued runnables without reaching the
     * executor itself.
     */
    private transient LinkedBlockingQueue<Runnable> queue = null;

    public void reset_debug_info()
    {
        debug_info = "";
    }

    /**
     * Each entry is placed on a new line; the null check is needed because debug_info has no
     * initializer and stays null until a reset or first add.
     */
    public void add_debug_info (String info)
    {
        if (debug_info == null) {
            debug_info = "";
        }
        debug_info +="\n"+info;

    }
    public String get_debug_info()
    {
        return debug_info;
    }
    private  String debug_info;

    /**
     * Builds a pool with exactly one thread and an unbounded queue, so runnables run strictly in
     * submission order; the same queue object is reused if this is called again.
     */
    public ExecutorService newSingleThreadExecutor() {
        if (queue == null) {
            queue = new LinkedBlockingQueue<Runnable>();
        }
        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                queue);
    }

    /**
     * The executor is created on the first request only, and later requests share its single
     * thread.
     */
    public void addRequest(Runnable runnable) {
        if (executor == null) {
            executor = newSingleThreadExecutor();
        }
        executor.execute(runnable);
    }

    /**
     * Removes only runnables still waiting in the queue; a runnable already running is left to
     * finish.
     */
    public synchronized void clearRequests() {
        if (queue != null) {
            queue.clear();
        }
    }
    public void setInGeofence() {
        inGeofence = true;
    }

    public void resetInGeofence() {
        inGeofence = false;
    }

    public boolean isInGeofence() {
        return inGeofence;
    }

    public void updateFWUpdateCheckTime() {
        fwNeedToUpdateLastCheckTime = System.currentTimeMillis();
    }

    public void resetFWUpdateCheckTime() {
        fwNeedToUpdateLastCheckTime = 0;
    }

    /**
     * Compares version strings lexicographically against "SMv2.32.3", so for example "SMv2.31.0"
     * sets fwNeedToUpdate. The method returns true only if 43,200,000 ms (12 hours) have passed
     * since updateFWUpdateCheckTime; after resetFWUpdateCheckTime the stored time is 0, so the
     * next call returns true at once.
     */
    public boolean needToUpdate() {
        fwNeedToUpdate = version != null && !version.isEmpty() && (version.compareTo("SMv2.32.3") < 0);
        // re-check at most every 12 hours
        return (fwNeedToUpdate && (fwNeedToUpdateLastCheckTime <
                (System.currentTimeMillis() - 43200000L)));
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    public void updateWHUpdateTime() {
        welcomeHomeUpdateTime = System.currentTimeMillis();
    }

    public long getWHUpdateTime() {
        return welcomeHomeUpdateTime;
    }

    public boolean isWHOffTimeSet() {
        return welcomeHomeTimerOffHH != 0 || welcomeHomeTimerOffMM != 0;
    }

    /**
     * timerID 1 gives "Timer #1"; passing 0 replaces the "WH" entry, and any index above 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setDefaultTimerName(int timerID) {
        timersNames[timerID] = "Timer #" + timerID;
    }



    public long getLastTimeUpdate() {
        return lastTimeUpdate;
    }

    public void updateLastTimeUpdate() {
        lastTimeUpdate = System.currentTimeMillis();
    }

    /**
     * With no whEnabledTime only the flag is returned. Otherwise the flag counts only once the
     * current time is past the welcome-on time on the day whEnabledTime falls on, plus 24 hours.
     * Example: enabled on day D at 10:00 with welcomeOn 18:30 gives a threshold of day D+1 at
     * 18:30.
     */
    public boolean canWHTrigger() {

        if (whEnabledTime == 0)
            return canWHtrigger;

        Date wDate = new Date(whEnabledTime);
        Date nDate = new Date();
        Calendar now = Calendar.getInstance();
        now.setTime(nDate);
        Calendar lastEngaged = Calendar.getInstance();
        lastEngaged.setTime(wDate);

        lastEngaged.set(Calendar.HOUR_OF_DAY, welcomeOnHH);
        lastEngaged.set(Calendar.MINUTE, welcomeOnMM);
        lastEngaged.set(Calendar.SECOND, 0);
        lastEngaged.set(Calendar.MILLISECOND, 0);
        // Adding to HOUR_OF_DAY rolls the date forward a full day, month and year changes
        // included.
        lastEngaged.add(Calendar.HOUR_OF_DAY,24);
        boolean ret = now.after(lastEngaged);
        Log.i(TAG,"Now: " + now);
        Log.i(TAG,"lastCanTrigger: " + lastEngaged);
        Log.i(TAG,"now.after = " + ret);

        return (ret && canWHtrigger);
    }

    public void resetWHtrigger()
    {
        canWHtrigger = false;
    }

    /**
     * Stamps whCanTriggerSetTime alongside the flag before the cache synchronise call, so the
     * stored time matches the new state.
     */
    public void setWHTrigger() {
        canWHtrigger = true;
        whCanTriggerSetTime = System.currentTimeMillis();
        BLEDeviceCache.synchronise();
    }

    @Override
    public String toString() {
        // Multi-line dump meant for logs. It reads EditWelcomeActivity.offValues with
        // welcomeOffValue as the index, and it prints a placeholder instead of the connection
        // state when mDevice is null.
        return "BLEDevice{" +
                " name='" + name + '\'' +
                "\n address='" + address + '\'' +
                "\n version='" + version + '\'' +
                "\n enabled=" + enabled +
                "\n battery=" + battery +
                "\n timeSync=" + timeSync +
                "\n inverted=" + inverted +
                "\n userTimersCount=" + timersCount +
                "\n welcomeOnHH=" + welcomeOnHH +
                "\n welcomeOnMM=" + welcomeOnMM +
                "\n welcomeHomeOnState=" + ((welcomeHomeOnState == WH_USER) ? "user" :
                ((welcomeHomeOnState == WH_DUSK) ? "sunset" : "sunrise")) +
                "\n welcomeOffHH=" + welcomeOffHH +
                "\n welcomeOffMM=" + welcomeOffMM +
                "\n welomeOffValue=" + EditWelcomeActivity.offValues[welcomeOffValue] +
                "\n welcomeHomeOffState=" + ((welcomeHomeOffState == WH_USER) ? "user" :
                ((welcomeHomeOffState == WH_DUSK) ? "sunset" : "sunrise")) +
                "\n WHSSUpdateTime=" + new Date(welcomeHomeUpdateTime).toString() +
                "\n isWelcomeFeatureEnabled=" + isWelcomeFeatureEnabled +
                "\n welcomeHomeTimerOffHH=" + welcomeHomeTimerOffHH +
                "\n welcomeHomeTimerOffMM=" + welcomeHomeTimerOffMM +
                "\n canWHtrigger=" + canWHtrigger +
                "\n canWHTriggerSetTime=" + new Date(whCanTriggerSetTime).toString() +
                "\n WHSetTime=" + new Date(whSetTime).toString() +
                "\n OutOfGeofenceSetTime=" + new Date(outOfGeofenceSetTime).toString() +
                "\n switchLocation='" + switchLocation + '\'' +
                "\n isOutOfBox=" + isOutOfBox +
                "\n inRange=" + vHolder.isInRange() +
                "\n seenCount=" + seenCount +
                "\n mapTime=" + mapTime +
                "\n switchTime=" + switchTime +
                "\n connected=" + connected +
                "\n calibratedTxPower=" + calibratedTxPower +
                "\n rssiTxPower=" + rssi +
                "\n lastCalculatedDistance=" + distance +
                "\n lastCalculatedTimeOut=" + calculatedTimeOut +
                "\n whEnabledTime=" + whEnabledTime +
                "\n latitude=" + latitude +
                "\n longitude=" + longitude +
                "\n inGeofence=" + inGeofence +
                "\n gpsDistance=" + gpsDistance +
                "\n IsDeviceConnected=" + ((mDevice == null)?"wtf":BLECoordinator.isDeviceConnected(mDevice)) +
                "\n " + vHolder +
               '}' + '\n';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null name, address, version and publicKey are written as empty strings, so after a round
     * trip they come back as "" rather than null. Some booleans are written as a byte and others
     * as an int, and BLEDevice(Parcel) must read each with the same width. welcomeHomeOnState,
     * welcomeHomeOffState, rawTimersCount, timersNames and every timestamp except mapTime and
     * whEnabledTime are not written, so they return to their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString((name == null) ? "" : name);
        out.writeString((address == null) ? "" : address);
        out.writeString((version == null) ? "" : version);
        out.writeByte(rssi);
        out.writeByte((byte) (enabled ? 1 : 0));
        out.writeInt(battery);
        out.writeInt(iconNumber);
        out.writeByte((byte) (timeSync ? 1 : 0));
        out.writeByte((byte) (inverted ? 1 : 0));
        out.writeString(autoOnTime);
        out.writeInt(welcomeOnHH);
        out.writeInt(welcomeOnMM);
        out.writeInt(welcomeOffHH);
        out.writeInt(welcomeOffMM);
        out.writeInt(welcomeHomeTimerOffHH);
        out.writeInt(welcomeHomeTimerOffMM);
        out.writeByte(timersCount);
        out.writeString((publicKey == null) ? "" : publicKey);

        // Writes isWelcomeFeatureEnabled through a helper that returns a Boolean, which is unboxed
        // before the 1/0 test.
        out.writeByte((byte) (welcomeFeatureDefaultStatusCheck() ? 1 : 0));
        out.writeInt(welcomeHHForTriggerTime);
        out.writeInt(welcomeMMForTriggerTime);
        out.writeString(switchLocation);
        out.writeByte((byte) (isOutOfBox ? 1 : 0));
        out.writeByte((byte) (isReseted ? 1 : 0));
        out.writeLong(mapTime);
        out.writeInt(canWHtrigger ? 1 : 0);
        out.writeLong(whEnabledTime);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt((inGeofence) ? 1 : 0);
        out.writeLong(gpsDistance);
        out.writeInt(welcomeOffValue);
    }

    public static final Creator<BLEDevice> CREATOR = new Creator<BLEDevice>() {
        @Override
        public BLEDevice createFromParcel(Parcel in) {
            return new BLEDevice(in);
        }

        @Override
        public BLEDevice[] newArray(int size) {
            return new BLEDevice[size];
        }
    };

    public boolean isReseted() {
        return isReseted;
    }

    public void setReseted(boolean reseted) {
        isReseted = reseted;
    }

    public BLEDevice() {
    }

    /**
     * Copies configuration only. rssi, battery, timeSync, autoOnTime, mapTime, whEnabledTime,
     * gpsDistance, isOutOfBox, vHolder and all transient state keep their defaults, so the copy's
     * canWHTrigger returns the plain flag because its whEnabledTime is 0. Timer names are copied
     * element by element, so the two objects do not share one array.
     */
    public BLEDevice(BLEDevice d) {
        name = d.name;
        address = d.address;
        version = d.version;
        enabled = d.enabled;
        inverted = d.inverted;
        iconNumber = d.iconNumber;
        timersCount = d.timersCount;
        rawTimersCount = d.rawTimersCount;
        publicKey = d.publicKey;
        welcomeOnHH = d.welcomeOnHH;
        welcomeOnMM = d.welcomeOnMM;
        welcomeHomeOnState = d.welcomeHomeOnState;
        welcomeOffHH = d.welcomeOffHH;
        welcomeOffMM = d.welcomeOffMM;
        welcomeHomeOffState = d.welcomeHomeOffState;
        isReseted = d.isReseted;
        isWelcomeFeatureEnabled = d.isWelcomeFeatureEnabled;
        welcomeHHForTriggerTime = d.welcomeHHForTriggerTime;
        welcomeMMForTriggerTime = d.welcomeMMForTriggerTime;
        welcomeHomeTimerOffHH = d.welcomeHomeTimerOffHH;
        welcomeHomeTimerOffMM = d.welcomeHomeTimerOffMM;
        switchLocation = d.switchLocation;
        welcomeHomeUpdateTime = d.welcomeHomeUpdateTime;
        timersNames[0] = d.timersNames[0];
        timersNames[1] = d.timersNames[1];
        timersNames[2] = d.timersNames[2];
        inGeofence = d.inGeofence;
        latitude = d.latitude;
        longitude = d.longitude;
        canWHtrigger = d.canWHtrigger;
        welcomeOffValue = d.welcomeOffValue;

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every value after the change.
     */
    public BLEDevice(Parcel in) {
        name = in.readString();
        address = in.readString();
        version = in.readString();
        rssi = in.readByte();
        enabled = in.readByte() == 1;
        battery = in.readInt();
        iconNumber = in.readInt();
        timeSync = in.readByte() == 1;
        inverted = in.readByte() == 1;
        autoOnTime = in.readString();
        welcomeOnHH = in.readInt();
        welcomeOnMM = in.readInt();
        welcomeOffHH = in.readInt();
        welcomeOffMM = in.readInt();
        welcomeHomeTimerOffHH = in.readInt();
        welcomeHomeTimerOffMM = in.readInt();
        timersCount = in.readByte();
        publicKey = in.readString();
        isWelcomeFeatureEnabled = in.readByte() == 1;
        welcomeHHForTriggerTime = in.readInt();
        welcomeMMForTriggerTime = in.readInt();
        switchLocation = in.readString();
        isOutOfBox = in.readByte() == 1;
        isReseted = in.readByte() == 1;
        mapTime = in.readLong();
        canWHtrigger = in.readInt() == 1;
        whEnabledTime = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        inGeofence = in.readInt() == 1;
        gpsDistance = in.readLong();
        welcomeOffValue = in.readInt();

    }

    /**
     * Ignores holders without an address. rssi, device and map time are then updated even when the
     * scan record is too short to decode, and flag decoding needs at least 58 bytes.
     */
    public void mapFromRealDevice(BLEHolder bleHolder) {
        if (bleHolder.address == null || bleHolder.address.length() <= 0) return;
        address = bleHolder.address;
        rssi = bleHolder.rssi;
        mDevice = bleHolder.mDevice;
        updateMapTime();
        if (bleHolder.scanRecord == null || bleHolder.scanRecord.length < 58) return;
        // byte 56: state, battery and flags; byte 57: timer bits
        byte stateByte = bleHolder.scanRecord[56];

        // An advertisement arriving within 8000 ms of updateSwitchTime does not overwrite enabled,
        // so a just-sent switch command is not undone by an older advertisement.
        if (System.currentTimeMillis() - switchTime > 8000L) {
            enabled = (stateByte & 1) == 1;
         }

        // Bits 1–3 give battery 0–7, bit 4 timeSync and bit 5 inverted. Example: a state byte of
        // 0x1B gives enabled true, battery 5, timeSync true and inverted false.
        battery = (stateByte >> 1) & 0x07;
        timeSync = ((stateByte >> 4) & 0x01) == 1;
        inverted = ((stateByte >> 5) & 0x01) == 1;

        // Bit 0 of byte 57 is skipped here and bits 1 and 2 are counted by the two loop passes.
        // rawTimersCount then adds bit 0, so 0x07 gives timersCount 2 and rawTimersCount 3.
        timersCount = 0;
        byte allTimers = bleHolder.scanRecord[57];
        allTimers >>= 1;
        for (int i = 1; i < 3; i += 1) {
            if ((allTimers & 1) == 1) timersCount++;
            allTimers >>= 1;
        }

        rawTimersCount = timersCount;
        if ((bleHolder.scanRecord[57] & 1) == 1) rawTimersCount += 1;
    }

    /**
     * Without a phone location the previously stored distance is returned unchanged. An invalid
     * stored device position gives 0; otherwise the result is the distance in metres, truncated to
     * a long.
     */
    public long calcGPSDistance() {
        Location gps = SharedInstance.getInstance().getCurrentDeviceLocation();
        if (gps != null) {
            double phoneLat = gps.getLatitude();
            double phoneLon = gps.getLongitude();
            if (!SMUtil.isValidLocation(latitude, longitude)) {
                Log.i(TAG, "Invalid gps coordinates");
                gpsDistance = 0;
            } else {
                float[] dist = new float[1];
                Location.distanceBetween(latitude, longitude, phoneLat, phoneLon, dist);
                Log.i(TAG, "GPS Distance = " + dist[0]);
                Log.i(TAG, "device.lat = " + latitude + "\ndevice.lon = " + longitude + "\nphone.lat = " + phoneLat + "\nphone.lon = " + phoneLon);
                gpsDistance = (long) (dist[0]);
            }
        }
        return gpsDistance;
    }


    public VisibilityHolder vHolder = new VisibilityHolder();

    public long getCalculatedTimeOut() {
        return calculatedTimeOut;
    }

    /**
     * Identity is the address compared case-insensitively, and a null address on either side never
     * matches, even for the same object.
     */
    @Override
    public boolean equals(Object o) {
        if (o != null)
            if (o instanceof BLEDevice) {
                String addr1 = address;
                String addr2 = ((BLEDevice) o).address;
                if ((addr1 != null) && (addr2 != null) && addr1.equalsIgnoreCase(addr2)) return true;
            }
        return false;
    }

    @Override
    public int hashCode() {
        // Upper-cases the address so that addresses that differ only in case, and so compare
        // equal, also hash alike.
        return address == null ? 0 : address.toUpperCase().hashCode();
    }

    /**
     * Maps battery levels 1–7 to their own strings; 0 and any value outside 0–7 fall to the
     * level-0 string.
     */
    public int getBatteryLevelStringID() {
        int retStrID = R.string.battery_level_0;
        switch (battery) {
            case 1:
                retStrID = R.string.battery_level_1;
                break;
            case 2:
                retStrID = R.string.battery_level_2;
                break;
            case 3:
                retStrID = R.string.battery_level_3;
                break;
            case 4:
                retStrID = R.string.battery_level_4;
                break;
            case 5:
                retStrID = R.string.battery_level_5;
                break;
            case 6:
                retStrID = R.string.battery_level_6;
                break;
            case 7:
                retStrID = R.string.battery_level_7;
                break;
            default:
            case 0:
                retStrID = R.string.battery_level_0;
                break;
        }
        return retStrID;
    }

    /**
     * Levels 0–3 get the first colour and 4–7 the second.
     */
    public int getBatteryLevelColor() {
        if (battery <= 3) return Color.parseColor("#FF9900");
        return Color.parseColor("#46DAB8");
    }

    public synchronized boolean inRange() {
        boolean visible = vHolder.isInRange();
        return visible;
    }

    public synchronized long getMapTime() {
        return mapTime;
    }

    public synchronized void setMapTime(long time) {
        this.mapTime = time;
    }

    public synchronized long getSwitchTime() {
        return switchTime;
    }

    public synchronized void updateSwitchTime() {
        this.switchTime = System.currentTimeMillis();
    }

    public void updateMapTime() {
        setMapTime(System.currentTimeMillis());
    }

    //check is it enough info to perform search action
    public boolean isSuitableForSearch() {



        // Uses a non-short-circuit & between booleans; the result is the same as with &&.
        boolean isSuitableTime = (welcomeOnHH >= 0) && (welcomeOnMM >= 0);

        return (isSuitableTime & isWelcomeFeatureEnabled)
                && (welcomeOffHH >= 0) && (welcomeOffMM >= 0);
    }

    /**
     * Times are minutes since midnight and both ends are inclusive. Equal start and end count the
     * whole day. When start is after end the window wraps midnight: on 22:00 (1320) and off 06:30
     * (390) accept 23:00 (1380) but reject 12:00 (720).
     */
    public boolean WHTimeInRange(int checkTimeMins) {
        int startTime = welcomeOnHH * 60 + welcomeOnMM;
        int endTime = welcomeOffHH * 60 + welcomeOffMM;

        if (startTime == endTime) {
            return true;
        } else if (startTime < endTime) {
            return (checkTimeMins >= startTime) && (checkTimeMins <= endTime);
        } else {
            return ((checkTimeMins >= 0) && (checkTimeMins <= endTime))
                    || ((checkTimeMins >= startTime) && (checkTimeMins <= 23 * 60 + 59));
        }
    }

    /**
     * currentTime must be minutes since midnight, the same unit WHTimeInRange uses.
     */
    public boolean isSuitableForSearch(int currentTime) {
        return (isSuitableForSearch() && WHTimeInRange(currentTime));
    }

    /**
     * Decodes publicKey once and caches the bytes; synchronized with setAuthKey so the cached
     * bytes and the Base64 text stay in step.
     */
    synchronized public byte[] getAuthKey() {
        if ((authKey == null) && (publicKey != null)) authKey = Base64.decode(publicKey, Base64.DEFAULT);
        return authKey;
    }

    /**
     * A null key clears both forms; otherwise publicKey becomes the Base64 text of the new bytes.
     */
    synchronized public void setAuthKey(byte[] key) {
        authKey = key;
        publicKey = (key == null)?null:Base64.encodeToString(authKey, Base64.DEFAULT);
    }

    public boolean isWelcomeFeatureEnabled() {
        return isWelcomeFeatureEnabled;
    }

    public boolean isWHTimeSeted() {
        return (welcomeOnHH >= 0) && (welcomeOnMM >= 0) && (welcomeOffHH >= 0) && (welcomeOffMM >= 0);
    }

    /**
     * whSetTime is stamped only when the feature is turned on; turning it off leaves the last
     * stamp.
     */
    public void setWelcomeFeatureEnabled(boolean open) {
        this.isWelcomeFeatureEnabled = open;
        if (isWelcomeFeatureEnabled == true) whSetTime = System.currentTimeMillis();
    }

    /**
     * Resets the trigger time to the -1 "unset" value that the welcome hour fields also use.
     */
    public void cancelPendingAutoTurnOff() {
        this.welcomeHHForTriggerTime = -1;
        this.welcomeMMForTriggerTime = -1;
    }

    public String getSwitchLocation() {
        return switchLocation;
    }

    public void setSwitchLocation(String switchLocation) {
        this.switchLocation = switchLocation;
    }

    public boolean isOutOfBox() {
        return isOutOfBox;
    }

    public void setIsOutOfBox(boolean isOutOfBox) {
        this.isOutOfBox = isOutOfBox;
    }

    private Boolean welcomeFeatureDefaultStatusCheck() {
        return this.isWelcomeFeatureEnabled;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * lastActionTime is refreshed only on connect, so it records the most recent connection, not
     * the last disconnect.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) lastActionTime = System.currentTimeMillis();
    }

    private transient boolean connected;

    public int getWelcomeRetries() {
        return welcomeRetries;
    }

    public void setWelcomeRetries(int welcomeRetries) {
        this.welcomeRetries = welcomeRetries;
    }
}
