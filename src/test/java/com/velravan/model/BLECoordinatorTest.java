/*
 * Checks three failure paths of BLECoordinator against SimSwitch devices, each reported through
 * listener callbacks. A command sent with the wrong key must report both onAuthFailed and
 * onFinish(false), for setting a value and for reading timers alike. A pairing whose link drops
 * after the key request must call onFail. A clock update that the switch never answers must still
 * end with onFinish(false). Each test waits with SimSwitch.run until the result shows up, and two
 * tests delete their cached device afterwards.
 */
package com.velravan.model;

import android.bluetooth.BluetoothGatt;

import com.velravan.sim.SimSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLECoordinatorTest {

    /** Records what an operation reported. */
    static class Outcome extends IValueListener {
        /**
         * A Boolean, so null means onFinish has not been called yet, which is what the waits poll
         * for.
         */
        Boolean finished;
        /**
         * Stays false unless onAuthFailed is called, so the test can see it was called even when
         * onFinish also runs.
         */
        boolean authFailed;

        @Override
        public void onFinish(boolean success) {
            finished = success;
        }

        @Override
        public void onAuthFailed() {
            authFailed = true;
        }
    }

    @Test
    public void aWrongKeyIsRefused() {
        SimSwitch.install();
        SimSwitch sw = SimSwitch.place("C0:FF:EE:00:04:01");
        sw.timeSync = false; // its clock is set: no clock sync from the scanner keeps it busy
        BLEDevice dev = sw.pairWithApp("Porch"); // the key comes only from the button press
        assertNotNull(dev);

        // Replaces the key from pairing with a wrong four-byte one, so the switch should reject
        // every command.
        dev.setAuthKey(new byte[]{1, 2, 3, 4});
        final Outcome on = new Outcome();
        BLECoordinator.setSwitchValue(dev, true, on);
        // Waits up to 60 s for onFinish. The check of authFailed only means something after it.
        assertTrue(SimSwitch.run(60000, () -> on.finished != null));
        assertTrue(on.authFailed);
        assertFalse(on.finished);
        assertFalse(sw.on);

        final boolean[] timers = {false, false}; // auth failed, finished
        BLECoordinator.getTimers(dev, new IGetTimersListener() {
            public void onFinish(List<BLETimer> t) { timers[1] = true; }
            public void onAuthFailed() { timers[0] = true; }
        });
        assertTrue(SimSwitch.run(30000, () -> timers[1]));
        assertTrue(timers[0]);
        // Removes the paired device from the cache so it does not carry over into other tests.
        BLEDeviceCache.deleteDevice(dev.address);
    }

    @Test
    public void aLinkDroppedAfterTheKeyRequestFailsThePairing() {
        SimSwitch.install();
        final SimSwitch sw = SimSwitch.place("C0:FF:EE:00:04:02");
        BLEDevice dev = new BLEDevice();
        // Builds the device straight from the switch's advertisement, without pairing, so it has
        // no key yet.
        dev.mapFromRealDevice(new BLEHolder(sw.address, sw.rssi, null, sw.device));
        // A one-element array, because the anonymous listener can only change captured state
        // through an object. null means no result yet.
        final Boolean[] failed = {null};
        BLECoordinator.authDevice(dev, new IAuthListener() {
            public void onWriteComplete() { // no button press: the switch drops the link cleanly
                shadowOf(sw.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
            }
            public void onComplete(byte[] key) { failed[0] = false; }
            public void onFail() { failed[0] = true; }
        });
        // Either callback ends the wait. The assert then requires that it was onFail.
        assertTrue(SimSwitch.run(20000, () -> failed[0] != null));
        assertTrue(failed[0]);
    }

    @Test
    public void aClockUpdateThatIsNeverAnsweredEndsAsFailed() {
        SimSwitch.install();
        final SimSwitch sw = SimSwitch.place("C0:FF:EE:00:04:03");
        final BLEDevice dev = sw.pairWithApp("Porch");
        assertTrue(SimSwitch.run(30000, () -> !sw.timeSync && !dev.isConnected())); // the scanner's clock update
        // An interceptor that does nothing, so the switch never answers any later connection
        // attempt.
        shadowOf(sw.device).setGattConnectionInterceptor(gatt -> { }); // the switch no longer answers
        final Outcome clock = new Outcome();
        BLECoordinator.setTime(dev, clock);
        // setTime must give up by itself and report onFinish(false) within 30 s.
        assertTrue(SimSwitch.run(30000, () -> clock.finished != null));
        assertFalse(clock.finished);
        BLEDeviceCache.deleteDevice(dev.address);
    }
}
