/*
 * Tests the welcome-home feature, which switches a device on when the phone comes home. Locations
 * are fed through the shadow LocationManager. Turning welcome on saves the current location as
 * home, and the trigger is armed only after the phone leaves and comes back inside the geofence.
 * Leaving again disarms it, and turning welcome off takes the device out of the geofence. Other
 * tests check that a picked switch-off duration is saved as hours and minutes. They also check
 * that coming home with a SimSwitch in range switches it on and writes an off timer into its first
 * timer slot, hours later or at the computed dawn.
 */
package com.velravan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velravan.EditWelcomeActivity;
import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.sim.SimSwitch;
import com.velravan.utils.SMUtil;
import com.velravan.utils.SharedInstance;
import com.velravan.views.WelcomeInfoCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WelcomeHomeTest {
    /**
     * Deleted in setUp, so each test starts with no cached device at this address.
     */
    private static final String ADDRESS = "C0:FF:EE:00:07:01";
    /**
     * AWAY_LAT lies 0.08 degrees north of home, about 8.9 km. The offset HOME_LON + 0.001 used
     * below is about 68 m east at this latitude, and the tests expect that to count as home.
     */
    private static final double HOME_LAT = 52.52, HOME_LON = 13.40, AWAY_LAT = 52.60;

    @Before
    public void setUp() {
        BLEDeviceCache.deleteDevice(ADDRESS);
        // Connects the geofence service before the first location, so it can receive the fix that
        // puts the phone at home.
        GeofenceService.connectGoogleAPI();
        moveTo(HOME_LAT, HOME_LON);
    }

    @After
    public void restoreWindows() {
        SimSwitch.restoreWindows();
    }

    private static void moveTo(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        // Stamps the fix with the current elapsed time, so it carries the time it was simulated
        // at.
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        // Idles the main looper so every location listener has handled the fix before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Flips the welcome switch of the device's WelcomeInfoCell and saves it, as NewDeviceActivity does. */
    private static void toggleWelcomeAndSave() {
        // Hosts the cell in a plain activity that has been set up, because the cell needs a live
        // context for its views.
        WelcomeInfoCell cell = new WelcomeInfoCell(Robolectric.buildActivity(Activity.class).setup().get());
        cell.setAddress(ADDRESS);
        cell.findViewById(R.id.welcome_switch).performClick();
        assertTrue(cell.saveWelcomeSettings());
    }

    private static BLEDevice addDevice() {
        BLEDevice device = new BLEDevice();
        device.address = ADDRESS;
        BLEDeviceCache.addDevice(device);
        return device;
    }

    @Test
    public void welcomeTurnedOnAtHomeArmsTheTriggerOnlyOnComingBack() {
        BLEDevice device = addDevice();
        toggleWelcomeAndSave();
        // Saving with welcome on stores the phone's current location as the device's home.
        assertEquals(HOME_LAT, device.latitude, 1e-9);
        moveTo(HOME_LAT, HOME_LON + 0.001);
        assertTrue(device.isInGeofence());
        // The trigger is not armed because welcome was turned on while the phone was already at
        // home.
        assertFalse(device.canWHTrigger());

        moveTo(AWAY_LAT, HOME_LON);
        assertFalse(device.isInGeofence());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // location updates come once a minute
        moveTo(HOME_LAT, HOME_LON + 0.001);
        assertTrue(device.isInGeofence());
        // Armed only now, after leaving and coming back. The shared instance also holds the latest
        // fix.
        assertTrue(device.canWHTrigger());
        assertEquals(HOME_LON + 0.001, SharedInstance.getInstance().getCurrentDeviceLocation().getLongitude(), 1e-9);

        moveTo(AWAY_LAT, HOME_LON);
        // Leaving again disarms the trigger.
        assertFalse(device.canWHTrigger());
    }

    @Test
    public void welcomeTurnedOffRemovesTheSwitchFromTheGeofence() {
        BLEDevice device = addDevice();
        toggleWelcomeAndSave();
        // The second toggle turns welcome off again.
        toggleWelcomeAndSave();
        assertFalse(device.isWelcomeFeatureEnabled());
        moveTo(AWAY_LAT, HOME_LON);
        moveTo(HOME_LAT, HOME_LON);
        // Even after leaving and coming back, a device with welcome off is not tracked in the
        // geofence.
        assertFalse(device.isInGeofence());
        assertFalse(device.canWHTrigger());
    }

    /** Turns the open duration picker's wheel to index (as scrolling it does), then taps Set. */
    private static void pickDuration(int index) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Sets the wheel's value through its internal setter with true as the second argument,
        // matching what the comment above says a scroll does.
        ReflectionHelpers.callInstanceMethod(d.findViewById(R.id.values), "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
        d.findViewById(R.id.set).performClick();
    }

    @Test
    public void pickedSwitchOffDurationIsSavedAsItsHoursAndMinutes() {
        BLEDevice device = addDevice();
        WelcomeInfoCell cell = new WelcomeInfoCell(Robolectric.buildActivity(Activity.class).setup().get());
        cell.setAddress(ADDRESS);
        cell.findViewById(R.id.switch_off_timer).performClick();
        pickDuration(3); // 2 hours
        assertTrue(cell.saveWelcomeSettings());
        // Stores the picker index, here 3, while the hours and minutes fields hold the duration it
        // stands for: 2 h 0 min.
        assertEquals(3, device.welcomeOffValue);
        assertEquals(2, device.welcomeHomeTimerOffHH);
        assertEquals(0, device.welcomeHomeTimerOffMM);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // startEditWelcome launches the activity from the host, and the test builds
        // EditWelcomeActivity from the intent that was recorded.
        EditWelcomeActivity.startEditWelcome(host, ADDRESS);
        Activity edit = Robolectric.buildActivity(EditWelcomeActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.switch_off_time).performClick();
        pickDuration(1); // 30 mins
        edit.findViewById(R.id.saveBtn).performClick();
        // The Save button finishes the activity after it writes the new index 1 as 0 h 30 min.
        assertTrue(edit.isFinishing());
        assertEquals(1, device.welcomeOffValue);
        assertEquals(0, device.welcomeHomeTimerOffHH);
        assertEquals(30, device.welcomeHomeTimerOffMM);
    }

    /**
     * Pairs a stand-in switch, turns welcome mode on for it at home with a window around now, then
     * the phone leaves with the switch out of range and comes back. Returns once timer slot 0 is set.
     */
    private static SimSwitch comeHome(int offValue) {
        SimSwitch.installInForeground();
        final SimSwitch sw = SimSwitch.place(ADDRESS);
        final BLEDevice dev = sw.pairWithApp("Porch");
        // The window runs from one hour before the current hour to 59 minutes past the next one.
        // At h = 0 it is 23:00 to 1:59, and at h = 23 it is 22:00 to 0:59, so now always falls
        // inside it.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        BLEDeviceCache.setWelcomeEnableStatusForDevice(ADDRESS, true);
        BLEDeviceCache.setWelcomeForDevice(ADDRESS, (h + 23) % 24, 0, (h + 1) % 24, 59, -1, -1);
        // Set straight on the device after the window has been saved. The caller's value picks the
        // off time: 3 means 2 hours, and 14 is used for dawn.
        dev.welcomeOffValue = offValue;
        dev.latitude = HOME_LAT;
        dev.longitude = HOME_LON;
        GeofenceService.addDeviceForGeofence(dev);

        // Leaves home and takes the switch out of range, then waits until the app marks it as out
        // of range. Coming back therefore counts as a return.
        moveTo(AWAY_LAT, HOME_LON);
        sw.setNear(false);
        assertTrue(SimSwitch.run(60000, () -> !dev.inRange()));
        moveTo(HOME_LAT, HOME_LON);
        sw.setNear(true);
        // Waits until slot 0's fourth field becomes 1, which the test takes as the moment the off
        // timer is written. The switch must be on by then.
        assertTrue(SimSwitch.run(60000, () -> sw.timers[0][3] == 1));
        assertTrue(sw.on);
        return sw;
    }

    @Test
    public void comingHomeSwitchesTheSwitchOnWithAnOffTimerHoursLater() {
        SimSwitch sw = comeHome(3); // 2 hours
        Calendar now = Calendar.getInstance();
        // If the minute has turned since the timer was written, one minute is taken back. For
        // example, at 10:00 with a timer minute of 59, the check uses 9:59.
        if (sw.timers[0][1] != now.get(Calendar.MINUTE)) now.add(Calendar.MINUTE, -1); // the app read the clock a moment ago
        assertEquals(now.get(Calendar.MINUTE), sw.timers[0][1]);
        // For example, at 23:15 the expected hour is (23 + 2) % 24 = 1.
        assertEquals((now.get(Calendar.HOUR_OF_DAY) + 2) % 24, sw.timers[0][0]); // past midnight the hour wraps
    }

    @Test
    public void dawnOffTimeSetsTheTimerToTheComputedDawn() {
        // Value 14 selects dawn, so slot 0 must hold the hour and minute from
        // SMUtil.getOfficialDawnTime.
        SimSwitch sw = comeHome(14);
        int[] dawn = SMUtil.getOfficialDawnTime();
        assertEquals(dawn[0], sw.timers[0][0]);
        assertEquals(dawn[1], sw.timers[0][1]);
    }
}
