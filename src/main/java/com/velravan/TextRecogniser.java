package com.velravan;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEList;
import com.velravan.utils.TextRecognitionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Finds the devices named by a spoken phrase, such as "turn on kitchen" or "switch off light
 * two", and the state wanted for them. Phrases are tried in order and the first that names a
 * known device wins. A device is named by any spelling of its name (see
 * TextRecognitionUtil.getDeviceNames) or by its location ("living room" for LivingRoom), and
 * "all", "everything", "switches" or "lights" alone name every device.
 */
public class TextRecogniser
{
    private final List<String> phrases;
    private final BLEList devices;
    private final List<BLEDevice> devicesToSwitch = new ArrayList<>();

    public TextRecogniser(List<String> phrases, BLEList devices)
    {
        this.phrases = phrases;
        this.devices = devices;
    }

    /**
     * Returns true when a phrase with an on/off word names known devices; getDevicesToSwitch then
     * holds those of them that are not in the wanted state.
     */
    public boolean performSearchOfDevices()
    {
        devicesToSwitch.clear();
        for (String phrase : phrases)
        {
            String text = normalise(phrase);
            // The first on/off word of the phrase gives the wanted state.
            Boolean wanted = null;
            for (String word : text.split(" "))
            {
                if (wanted == null && (word.equals("on") || word.equals("off") || word.equals("of")))
                    wanted = word.equals("on");
            }
            List<BLEDevice> found = findDevices(text);
            if (wanted == null || found.isEmpty())
                continue;
            for (BLEDevice device : found)
            {
                if (device.enabled != wanted)
                    devicesToSwitch.add(device);
            }
            return true;
        }
        return false;
    }

    public List<BLEDevice> getDevicesToSwitch()
    {
        return devicesToSwitch;
    }

    public static String listOfDevicesToString(BLEList devices)
    {
        StringBuilder builder = new StringBuilder();
        for (BLEDevice device : devices)
            builder.append(device.name).append(" (").append(device.switchLocation).append(", ")
                    .append(device.enabled ? "on" : "off").append(")\n");
        return builder.toString();
    }

    private List<BLEDevice> findDevices(String text)
    {
        if (TextRecognitionUtil.excludeAllCommandsFromString(text).isEmpty()
                && !Collections.disjoint(Arrays.asList(text.split(" ")), TextRecognitionUtil.allSwitchesKeyWords))
            return devices;

        List<BLEDevice> found = new ArrayList<>();
        // Longest first, so a name that holds a command word ("porch lights") is tried before
        // the shorter names left when that word is dropped.
        for (String candidate : TextRecognitionUtil.excludeCommandsFromStringWithCombination(text))
        {
            if (candidate.isEmpty())
                continue;
            for (BLEDevice device : devices)
            {
                if (TextRecognitionUtil.getDeviceNames(device.name.toLowerCase()).contains(candidate))
                    found.add(device);
            }
            if (found.isEmpty())
            {
                for (BLEDevice device : devices)
                {
                    if (candidate.replace(" ", "").equalsIgnoreCase(device.switchLocation))
                        found.add(device);
                }
            }
            if (!found.isEmpty())
                break;
        }
        return found;
    }

    /**
     * Lower case, masked words dropped, and spelled the way the last of the device-name variants
     * is, so "Turn on Light-two" gives "turn on light 2".
     */
    private static String normalise(String phrase)
    {
        List<String> variants = TextRecognitionUtil.getDeviceNames(
                TextRecognitionUtil.excludeBadWordsFromString(phrase.toLowerCase()));
        return variants.get(variants.size() - 1);
    }
}
