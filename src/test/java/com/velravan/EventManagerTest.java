/*
 * Checks the main screen and its add-device wizard: pairing, naming and saving a switch, name
 * checks, taps on rows, all on and all off, list updates from the scanner, and the alerts for
 * range, firmware, battery, location and the welcome popup. Each test starts with devices
 * forgotten and fine location granted, and restoreWindows runs after it. Helpers either place
 * SimSwitch instances and pair them, or add devices straight to BLEDeviceCache so rows exist with
 * no switch near. Dialogs are found by message text, since several may be shown at once.
 */
package com.velravan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.model.Utils;
import com.velravan.popover.AddNewDevice;
import com.velravan.sim.SimSwitch;
import com.velravan.views.AddNewDeviceStep;
import com.velravan.views.AddNewDeviceStep14;
import com.velravan.views.AddNewDeviceStep5;
import com.velravan.views.AddNewDeviceStep51;
import com.velravan.views.BlurView;
import com.velravan.views.DeviceCell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    @Before
    public void clearCache() {
        SimSwitch.forgetDevices();
        // The permission is granted before any screen is built in a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle();
    }

    @After
    public void restoreWindows() {
        SimSwitch.restoreWindows();
    }

    /** Starts the main screen with the stand-in switches already paired. */
    static MainActivity startWith(SimSwitch... switches) {
        for (SimSwitch s : switches)
            assertNotNull(s.pairWithApp("Switch " + s.address.substring(15)));
        return start();
    }

    /**
     * Returns the first shown dialog that is still showing and whose message view contains text,
     * or null; dialogs without a message view are skipped.
     */
    static Dialog dialogSaying(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            if (d.isShowing() && t != null && t.getText().toString().contains(text))
                return d;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A cache-only device with no switch placed for it, so its row is out of range.
     */
    static BLEDevice known(String address, String name) {
        BLEDevice d = new BLEDevice();
        d.address = address;
        d.name = name;
        BLEDeviceCache.addDevice(d);
        return d;
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Null once the wizard is closed.
     */
    static AddNewDevice wizard(MainActivity a) {
        return (AddNewDevice) a.getFragmentManager().findFragmentByTag("AddNewDevice");
    }

    /**
     * Builds the cell for a position from the adapter with no view to reuse.
     */
    static DeviceCell row(MainActivity a, int position) {
        ListView list = a.findViewById(R.id.list_view);
        return (DeviceCell) list.getAdapter().getView(position, null, list);
    }

    /**
     * Text of the latest dialog's message view; fails if that dialog has none.
     */
    static String lastMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void wizardOpensWithNoSwitchAndFromAddButtonThenPairsNamesAndSavesTheSwitch() throws Exception {
        SimSwitch.installInForeground();
        final SimSwitch s = SimSwitch.place("C0:FF:EE:00:04:01");
        final MainActivity a = start();
        wizard(a).getView().findViewById(R.id.close).performClick(); // it opened by itself: no switch yet
        idle();
        // Closing removes the fragment, so the lookup finds nothing.
        assertNull(wizard(a));

        a.findViewById(R.id.add_device).performClick();
        idle();
        final View w = wizard(a).getView();
        final ViewGroup buttons = w.findViewById(R.id.bottom_block);
        w.findViewById(R.id.image).performClick(); // step 1: start
        w.findViewById(R.id.option_2).performClick(); // step 2: an installed switch; step 5.1 searches for 10 s, then pairs
        s.press();
        assertTrue(SimSwitch.run(60000, () -> buttons.getChildCount() > 0)); // step 6: paired, Continue shows
        w.findViewById(R.id.image).performClick(); // as Continue does
        ((ViewGroup) w.findViewById(R.id.list_of_types)).getChildAt(0).performClick(); // step 13: the room
        // The name step appears after the room pick, not at once.
        assertTrue(SimSwitch.run(5000, () -> w.findViewById(R.id.name) != null));
        EditText name = w.findViewById(R.id.name); // step 14
        name.setText("Hall lamp");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((ViewGroup) w.findViewById(R.id.list_of_types)).getChildAt(2).performClick(); // step 15: the fan icon
        // The wizard closes after the icon step, with the switch saved.
        assertTrue(SimSwitch.run(5000, () -> wizard(a) == null));

        BLEDevice d = BLEDeviceCache.getByAddress(s.address);
        assertEquals("Hall lamp", d.name);
        assertEquals(2, d.iconNumber);
        // The key agreed at pairing is stored for the address.
        assertArrayEquals(s.key, BLEDeviceCache.getAuthKey(s.address));
        assertEquals("Hall lamp", ((TextView) row(a, 0).findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void tapOnOutOfRangeSwitchAlerts() {
        known("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity a = start();
        row(a, 0).performClick();
        idle();
        assertEquals(a.getString(R.string.out_of_range), lastMessage());
    }

    @Test
    public void arrowOpensSettings() {
        known("AA:BB:CC:DD:EE:01", "Porch");
        MainActivity a = start();
        row(a, 0).findViewById(R.id.arrow_box).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(NewDeviceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wizardRefusesShortOrUsedName() {
        BLEDevice d = new BLEDevice();
        d.address = "AA:BB:CC:DD:EE:02";
        known("AA:BB:CC:DD:EE:01", "Kitchen");
        MainActivity a = start();
        a.findViewById(R.id.add_device).performClick();
        idle();
        AddNewDevice w = wizard(a);
        // The name step is shown directly with Kitchen as the suggestion; being in use, it is
        // offered as Kitchen 1.
        w.showStep(new AddNewDeviceStep14("Kitchen", d), true);
        EditText name = w.getView().findViewById(R.id.name);
        assertEquals("Kitchen 1", name.getText().toString());

        name.setText("ab");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(a.getString(R.string.device_name_too_short), lastMessage());

        // kitchen matches Kitchen ignoring case, so it is refused, the field gets the numbered
        // form, and the device's name stays empty.
        name.setText("kitchen");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(String.format(a.getString(R.string.velravan_name_exist), "kitchen"), lastMessage());
        assertEquals("kitchen 1", name.getText().toString());
        assertTrue(d.name.isEmpty());

        known("AA:BB:CC:DD:EE:03", "Front porch lights"); // 18 characters: the numbered name is cut to 19
        name.setText("front porch lights");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "front porch lights" is 18 characters; with " 1" it is 20, and cutting to 19 keeps only
        // the trailing space.
        assertEquals("front porch lights ", name.getText().toString());
    }

    @Test
    public void bluetoothBackOnWhileTheWizardSearchesKeepsTheWizardOpen() {
        MainActivity a = start(); // no switch yet: the wizard opens by itself
        // The search step and the step that follows it are each shown in turn, and Bluetooth going
        // off then on must leave each one visible.
        for (AddNewDeviceStep step : new AddNewDeviceStep[]{new AddNewDeviceStep5(Utils.Type.NONE), new AddNewDeviceStep51(Utils.Type.NONE)}) {
            wizard(a).showStep(step, true);
            for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, state)); // as the system tells of Bluetooth
                idle();
            }
            assertTrue(step.isVisible());
        }
    }

    @Test
    public void batteryBoxOfARowShownBeforeForAResetSwitchStillExplains() {
        known("AA:BB:CC:DD:EE:01", "Porch").setReseted(true);
        known("AA:BB:CC:DD:EE:02", "Hall");
        MainActivity a = start();
        ListView list = a.findViewById(R.id.list_view);
        // The adapter orders rows itself, so the reset device's position is looked up first.
        int reset = ((BLEDevice) list.getAdapter().getItem(0)).isReseted() ? 0 : 1;
        // The other row is built by reusing the reset row's view; its battery box must still show
        // the low-battery text.
        View cell = list.getAdapter().getView(1 - reset, list.getAdapter().getView(reset, null, list), list);
        cell.findViewById(R.id.battery_level_box).performClick();
        assertEquals(a.getString(R.string.battery_low_body), lastMessage());
    }

    @Test
    public void tapTogglesAndAllOnAllOffSwitchEverySwitch() {
        SimSwitch.installInForeground();
        final SimSwitch s1 = SimSwitch.place("C0:FF:EE:00:04:01"), s2 = SimSwitch.place("C0:FF:EE:00:04:02");
        MainActivity a = startWith(s1, s2);

        row(a, 0).performClick();
        // A tap on row 0 switches s1 on, at the switch and in the cache, and leaves s2 off.
        assertTrue(SimSwitch.run(60000, () -> s1.on && BLEDeviceCache.getByAddress(s1.address).enabled));
        assertFalse(s2.on);

        a.findViewById(R.id.all_on).performClick();
        assertTrue(SimSwitch.run(60000, () -> s2.on));
        a.findViewById(R.id.all_off).performClick();
        assertTrue(SimSwitch.run(60000, () -> !s1.on && !s2.on));
    }

    @Test
    public void scannerKeepsTheListCurrent() {
        SimSwitch.installInForeground();
        final SimSwitch s = SimSwitch.place("C0:FF:EE:00:04:01");
        MainActivity a = startWith(s);
        final BlurView allOn = a.findViewById(R.id.all_on_container), allOff = a.findViewById(R.id.all_off_container);
        // With the switch off, All on is not blurred.
        assertFalse(allOn.isBlur());

        s.on = true; // by hand, at the switch
        // Once the switch is on, All on blurs and All off does not; once it is out of range, All
        // off blurs too.
        assertTrue(SimSwitch.run(60000, () -> allOn.isBlur() && !allOff.isBlur()));
        s.setNear(false);
        assertTrue(SimSwitch.run(60000, () -> allOff.isBlur()));
    }

    @Test
    public void oldFirmwareAlertsUntilCancelled() {
        SimSwitch.installInForeground();
        final SimSwitch s = SimSwitch.place("C0:FF:EE:00:04:01");
        MainActivity a = startWith(s);
        BLEDeviceCache.getByAddress(s.address).version = "SMv2.21.0"; // as read by the settings' info row

        assertTrue(SimSwitch.run(60000, () -> dialogSaying("Firmware update") != null));
        android.app.AlertDialog alert = (android.app.AlertDialog) dialogSaying("Firmware update");
        // Cancel dismisses the offer, and it must not return after a later tap that switches the
        // switch on.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        row(a, 0).performClick();
        assertTrue(SimSwitch.run(60000, () -> s.on));
        assertNull(dialogSaying("Firmware update"));
    }

    @Test
    public void locationCheckThatFoundLocationOnStillWarnsOnceItIsTurnedOff() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the check finds location on
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Pausing and resuming runs the location check again with both providers off, so the GPS
        // warning must show.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(dialogSaying(c.get().getString(R.string.gps_alert)));
    }

    @Test
    public void welcomePopupCancelledByTheBackKeyShowsAgain() {
        MainActivity a = start();
        String text = a.getString(R.string.welcome_feature_enable_alert);
        MainActivity.showDailyWelcomeFeaturePopup();
        idle();
        // Back cancels the popup, and a later call must show it again.
        dialogSaying(text).onBackPressed();
        idle();
        assertNull(dialogSaying(text));
        MainActivity.showDailyWelcomeFeaturePopup();
        idle();
        Dialog again = dialogSaying(text);
        assertNotNull(again);
        again.onBackPressed();
    }
}
