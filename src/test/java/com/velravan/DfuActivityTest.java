/*
 * Walks a firmware update from the offer on the main screen through flashing, pairing again and
 * restoring the switch's timers and inverted setting, and checks how the update screens fail and
 * give back control. startUpdate prepares a paired switch on older firmware with two timers and
 * inverted on, accepts the offer, opens DfuActivity and presses Update. Tests then wait on
 * SimSwitch.run and inspect the steps list, the Update button, Wi-Fi and the switch. Wi-Fi is
 * expected off while an update runs and on again when the screen is left or refuses to start.
 * forget() drops the placed switches after each test.
 */
package com.velravan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.sim.SimSwitch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DfuActivityTest {
    /**
     * Bytes for slot 1, cloned into the switch so the constant stays intact as the expected value
     * after the restore.
     */
    private static final byte[] WEEKDAY_MORNING = {7, 30, 0x1F, 1, 8, 0, 0x1F, 1};
    /**
     * Bytes for slot 2, used the same way as the slot 1 constant.
     */
    private static final byte[] WEEKEND_EVENING = {20, 0, 0x60, 1, 23, 15, 0x60, 1};
    private SimSwitch sw;
    private BLEDevice dev;

    /**
     * A paired switch on older firmware holding two timers and the inverted setting: MainActivity
     * offers the update, Ok opens DfuActivity, and Update is pressed there.
     */
    private DfuActivity startUpdate(String address) {
        SimSwitch.install();
        sw = SimSwitch.place(address);
        // Older firmware is what makes MainActivity offer the update.
        sw.version = "SMv2.2.1";
        sw.inverted = true;
        sw.timers[1] = WEEKDAY_MORNING.clone();
        sw.timers[2] = WEEKEND_EVENING.clone();
        dev = sw.pairWithApp("Porch");
        assertNotNull(dev);
        // The cached device needs the version that the main screen compares.
        dev.version = sw.version; // as the device's info screen reads it from INFO
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 60 s for the offer dialog to appear before its positive button is clicked.
        assertTrue(SimSwitch.run(60000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so the screen start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Other screens may be started first, so intents are skipped until the one for
        // DfuActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent != null && !new ComponentName(main, DfuActivity.class).equals(intent.getComponent()))
            intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("DfuActivity not started", intent);
        DfuActivity act = Robolectric.buildActivity(DfuActivity.class, intent).setup().get();
        // The scanner sets the new switch's clock first; Update on a busy switch only says so.
        assertTrue(SimSwitch.run(60000, () -> !sw.timeSync && !dev.isConnected()));
        act.findViewById(R.id.update).performClick();
        return act;
    }

    /**
     * Reads the Wi-Fi state through the application context's WifiManager.
     */
    private static boolean wifiOn() {
        return ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    @After
    public void forget() {
        SimSwitch.forgetDevices();
    }

    @Test
    public void updateFlashesThePackagePairsAgainAndRestoresTimersAndInverted() {
        final DfuActivity act = startUpdate("C0:FF:EE:00:09:01");
        // After the flash the app pairs again: the logo asks for the button press.
        final View logo = act.findViewById(R.id.imageView);
        // Up to 3 minutes for the flash; afterwards the switch runs the new version and has no
        // key, so it must be paired again by its button.
        assertTrue(SimSwitch.run(180000, () -> logo.getVisibility() == View.VISIBLE));
        assertEquals("SMv2.32.3", sw.version);
        assertFalse(sw.isKeySet());
        sw.press();
        // After the press the restore runs and the screen closes by itself.
        assertTrue(SimSwitch.run(120000, act::isFinishing));
        assertArrayEquals(WEEKDAY_MORNING, sw.timers[1]);
        assertArrayEquals(WEEKEND_EVENING, sw.timers[2]);
        assertTrue(sw.inverted);
    }

    @Test
    public void aSwitchThatNeverAdvertisesAsDfuTargFailsTheFirmwareStep() {
        DfuActivity act = startUpdate("C0:FF:EE:00:09:02");
        // The switch enters its bootloader but stays hidden, so the app never finds it to flash.
        sw.hideBootloader = true;
        assertTrue(SimSwitch.run(60000, () -> sw.bootloader));
        // The app's 25 s watchdog counts from the DFU start's answer: move its clock on until it fires.
        final View update = act.findViewById(R.id.update);
        assertTrue(SimSwitch.run(60000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return update.isEnabled();
        }));
        // The last step in the list is the one that failed.
        ViewGroup steps = act.findViewById(R.id.stepsContainer);
        TextView last = steps.getChildAt(steps.getChildCount() - 1).findViewById(R.id.tvName2);
        assertEquals("Updating Velravan FW", last.getText().toString());
    }

    @Test
    public void updateOnABusySwitchGivesBackTheButtonAndWifi() {
        SimSwitch.install();
        sw = SimSwitch.place("C0:FF:EE:00:09:03");
        dev = sw.pairWithApp("Porch");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Two update screens are opened for the same switch; both are tried while it is connected.
        DfuActivity.start(host, dev);
        DfuActivity act = Robolectric.buildActivity(DfuActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        DfuInteractiveActivity.start(host, dev);
        DfuInteractiveActivity interactive = Robolectric.buildActivity(DfuInteractiveActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(SimSwitch.run(60000, dev::isConnected)); // the scanner sets the new switch's clock
        // Update on a connected switch does not start: the button stays enabled and Wi-Fi stays
        // on, and the interactive screen must behave the same.
        act.findViewById(R.id.update).performClick();
        assertTrue(act.findViewById(R.id.update).isEnabled());
        assertTrue(wifiOn());
        interactive.findViewById(R.id.update).performClick();
        assertTrue(wifiOn());
    }

    @Test
    public void leavingByTheHeaderBackButtonAfterStartingTheUpdateTurnsWifiBackOn() {
        DfuActivity act = startUpdate("C0:FF:EE:00:09:04");
        // Starting the update turned Wi-Fi off.
        assertFalse(wifiOn());
        // The header's back button ends the screen and turns Wi-Fi on again; the interactive
        // screen is then checked the same way once the switch has disconnected.
        act.findViewById(R.id.back_button).performClick();
        assertTrue(act.isFinishing());
        assertTrue(wifiOn());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DfuInteractiveActivity.start(host, dev);
        DfuInteractiveActivity interactive = Robolectric.buildActivity(DfuInteractiveActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertTrue(SimSwitch.run(60000, () -> !dev.isConnected()));
        interactive.findViewById(R.id.update).performClick();
        assertFalse(wifiOn());
        interactive.findViewById(R.id.back_button).performClick();
        assertTrue(wifiOn());
    }

    /**
     * Updates and pairs again, then takes the switch away once the restore has written timer slot
     * and closed that link: the next write fails, and so does the restore step, which gives back
     * the button and keeps the screen open.
     */
    private void restoreFailsWhenTheSwitchLeavesAfterSlot(String address, final int slot, final byte[] timer) {
        final DfuActivity act = startUpdate(address);
        final View logo = act.findViewById(R.id.imageView);
        assertTrue(SimSwitch.run(180000, () -> logo.getVisibility() == View.VISIBLE));
        sw.press();
        // Both must hold at once: the slot holds the expected bytes and no link is open, so the
        // next restore write needs a new connection.
        assertTrue(SimSwitch.run(120000, () -> Arrays.equals(timer, sw.timers[slot]) && !BLEDeviceCache.getByAddress(sw.address).isConnected()));
        // Out of range, the switch cannot be reached for that next write.
        sw.setNear(false);
        final View update = act.findViewById(R.id.update);
        assertTrue(SimSwitch.run(60000, update::isEnabled));
        ViewGroup steps = act.findViewById(R.id.stepsContainer);
        TextView last = steps.getChildAt(steps.getChildCount() - 1).findViewById(R.id.tvName2);
        assertEquals("Restoring Velravan state", last.getText().toString());
        // A further 2 s shows the screen stays open after the failure.
        SimSwitch.run(2000);
        assertFalse(act.isFinishing());
    }

    @Test
    public void aTimerWriteThatFailsDuringTheRestoreFailsTheRestoreStep() {
        // After slot 1 the restore's next write is the slot 2 timer.
        restoreFailsWhenTheSwitchLeavesAfterSlot("C0:FF:EE:00:09:05", 1, WEEKDAY_MORNING);
    }

    @Test
    public void anInvertedWriteThatFailsDuringTheRestoreFailsTheRestoreStep() {
        // After slot 2 the restore's next write is the inverted setting.
        restoreFailsWhenTheSwitchLeavesAfterSlot("C0:FF:EE:00:09:06", 2, WEEKEND_EVENING);
    }
}
