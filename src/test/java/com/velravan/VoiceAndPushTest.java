/*
 * Drives the app from outside, as a user or a server would. A spoken result goes through
 * MainActivity's voice button, and a push message goes through the Firebase broadcast processor.
 * The test then checks which of two paired SimSwitch devices turns on. Before each test, setup
 * clears any remembered switches, installs the SimSwitch environment and pairs a bedroom lamp and
 * a living-room fan. SimSwitch.run then advances until a condition holds, and the asserts treat
 * its result as whether the condition was met in time. Further pushes check the notifications for
 * Bluetooth being off and for outdated firmware.
 */
package com.velravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.velravan.host.Launcher;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEDeviceCache;
import com.velravan.sim.SimSwitch;
import com.velravan.utils.SMConstants.SwitchLocationOutOfBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndPushTest {
    private SimSwitch lamp, fan;

    /**
     * Places a SimSwitch, pairs it under the given name, gives it a location and synchronises the
     * device cache so that lookups by location can find it.
     */
    private static SimSwitch paired(String address, String name, SwitchLocationOutOfBox location) {
        SimSwitch sw = SimSwitch.place(address);
        BLEDevice device = sw.pairWithApp(name);
        device.setSwitchLocation(location.toString());
        BLEDeviceCache.synchronise();
        return sw;
    }

    @After
    public void forgetSwitches() {
        SimSwitch.forgetDevices();
    }

    @Before
    public void twoSwitches() {
        // Clears switches remembered from an earlier test first, because the @After cleanup alone
        // is not relied on here.
        forgetSwitches();
        SimSwitch.install();
        // Two distinct addresses, so each switch is its own cached device.
        lamp = paired("C0:FF:EE:00:05:01", "Desk lamp", SwitchLocationOutOfBox.Bedroom);
        fan = paired("C0:FF:EE:00:05:02", "Fan 2", SwitchLocationOutOfBox.LivingRoom);
    }

    @Test
    public void spokenNameTurnsThatSwitchOn() {
        // The recognizer must be installed before the activity is set up, or the voice button's
        // request would have nothing to resolve.
        Launcher.Session.installRecognizer(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.start_voice).performClick();
        // The voice button starts an activity for a result, and the test answers that request with
        // one recognised phrase.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("turn on desk lamp"))));
        // Waits up to 60 s of simulated time for the lamp to turn on.
        assertTrue(SimSwitch.run(60000, () -> lamp.on));
        // Gives any stray command to the fan a second to arrive before the test checks that the
        // fan stayed off.
        SimSwitch.run(1000);
        assertFalse(fan.on);
    }

    /** A push to turn on LOCATION, through the messaging library as the phone delivers it. */
    private static void pushTurnOn(String location) {
        // Sends the intent through the messaging library's processor so the app's push service
        // gets it just as a delivered message. The action and location travel as extras.
        new FcmBroadcastProcessor(RuntimeEnvironment.getApplication()).process(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("action", "TurnOnRequest").putExtra("location", location));
    }

    /** The notification the push service posts (all under one id), once it is there. */
    private static Notification notification() {
        // Polls for notification id 0, because the push service posts every notification under
        // that one id.
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertTrue(SimSwitch.run(60000, () -> nm.getNotification(0) != null));
        return nm.getNotification(0);
    }

    @Test
    public void pushTurnsOnTheSwitchAtItsLocationAndWithBluetoothOffNotifies() {
        // "living room" matches only the fan's LivingRoom location.
        pushTurnOn("living room");
        assertTrue(SimSwitch.run(60000, () -> fan.on));
        assertFalse(lamp.on);

        // With the adapter disabled, a push must produce the no-Bluetooth notification and leave
        // the lamp off.
        BluetoothAdapter.getDefaultAdapter().disable();
        pushTurnOn("bedroom");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bluetooth_notification_title),
                shadowOf(notification()).getContentTitle());
        // Runs one more second so a late command to the lamp would have landed before the check.
        SimSwitch.run(1000);
        assertFalse(lamp.on);
    }

    @Test
    public void pushForASwitchOnOldFirmwareOffersTheUpdateInstead() {
        // Sets an old version on the cached device. The push must then name the device in an
        // update prompt rather than switch it.
        BLEDeviceCache.getByAddress(fan.address).version = "SMv2.2.1"; // as the device's info screen reads it
        pushTurnOn("living room");
        assertEquals("Please update Fan 2 device", shadowOf(notification()).getContentText());
        SimSwitch.run(1000);
        assertFalse(fan.on);
    }
}
