/*
 * Tests how TextRecogniser turns spoken phrases into the devices to switch, using three devices in
 * one shared list. Each device has a name, a location and an on/off state. The search must
 * succeed, and only devices that are not already in the wanted state are returned. Names may be
 * heard with number words or digits, and a location or "all" may stand in for names.
 */
package com.velravan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEList;
import com.velravan.utils.SMConstants.SwitchLocationOutOfBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TextRecogniserTest {
    /**
     * Filled by device() as the field initialisers run, so the list order is lamp, porch, phone,
     * and the "all" result keeps that order.
     */
    private final BLEList devices = new BLEList();
    private final BLEDevice lamp = device("Light_two", SwitchLocationOutOfBox.LivingRoom, true);
    private final BLEDevice porch = device("Porch lights", SwitchLocationOutOfBox.Kitchen, false);
    private final BLEDevice phone = device("Phone 1", SwitchLocationOutOfBox.Porch, false);

    /**
     * Adds each new device to the shared list as a side effect, which is the only way the devices
     * get into the list.
     */
    private BLEDevice device(String name, SwitchLocationOutOfBox location, boolean on) {
        BLEDevice device = new BLEDevice();
        device.name = name;
        device.setSwitchLocation(location.toString());
        device.enabled = on;
        devices.add(device);
        return device;
    }

    /**
     * Asserts that the search succeeded before it returns the devices, so a phrase that finds
     * nothing fails here instead.
     */
    private List<BLEDevice> switched(String... phrases) {
        TextRecogniser recogniser = new TextRecogniser(Arrays.asList(phrases), devices);
        assertTrue(recogniser.performSearchOfDevices());
        return recogniser.getDevicesToSwitch();
    }

    @Test
    public void namesWithNumberWordsAndCommandWords() {
        // "light 2" must match "Light_two": the digit and the number word, and the underscore and
        // the space, are treated as equal. The lamp is on, so "off" selects it.
        assertEquals(Arrays.asList(lamp), switched("Switch off light 2"));
        // The longest name wins: "porch" alone would be phone's location.
        assertEquals(Arrays.asList(porch), switched("turn on porch lights"));
        // The extra word between the command and the name must not stop the match, and "one" must
        // match the "1" in "Phone 1".
        assertEquals(Arrays.asList(phone), switched("turn sh** on phone one"));
    }

    @Test
    public void locationsAllAndWantedState() {
        // Two words for LivingRoom, and "of" heard for "off".
        assertEquals(Arrays.asList(lamp), switched("turn of living room"));
        // The lamp is already on, so "all" yields only the two devices that are off, in list
        // order.
        assertEquals(Arrays.asList(porch, phone), switched("turn on all"));
        // Found, but already on: nothing to switch.
        assertTrue(switched("garbled", "turn on light two").isEmpty());
    }

    @Test
    public void phrasesThatNameNothing() {
        // The first phrase has a command but names no known device or location. The second names a
        // location but has no command. Both must report false and switch nothing.
        for (String phrase : Arrays.asList("turn on garage", "living room")) {
            TextRecogniser recogniser = new TextRecogniser(Arrays.asList(phrase), devices);
            assertFalse(phrase, recogniser.performSearchOfDevices());
            assertTrue(recogniser.getDevicesToSwitch().isEmpty());
        }
    }
}
