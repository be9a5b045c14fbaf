package com.velravan;

import com.velravan.model.BLEDevice;
import com.velravan.model.BLEList;

import java.util.ArrayList;
import java.util.List;

// Skeleton (signatures only): issue 5 writes the bodies.
public class TextRecogniser {

    public TextRecogniser(List<String> phrases, BLEList devices) {
    }

    public boolean performSearchOfDevices() {
        return false;
    }

    public List<BLEDevice> getDevicesToSwitch() {
        return new ArrayList<>();
    }

    public static String listOfDevicesToString(BLEList devices) {
        return String.valueOf(devices);
    }
}
