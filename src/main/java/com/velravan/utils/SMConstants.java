package com.velravan.utils;

public class SMConstants {

    /**
     * Locations offered when a device is set up; the constant's name is what BLEDevice stores.
     */
    public enum SwitchLocationOutOfBox {
        LivingRoom,
        Porch,
        BackYard,
        Bedroom,
        Kitchen,
        DiningRoom,
        Garage,
        Other,
        Hallway,
        Bathroom,
        FamilyRoom
    }

    /**
     * {hour, minute} used for sunset (welcome start) when no official sunset time is available.
     */
    public static final int[] WELCOME_START_TIME = {19, 0};

    /**
     * {hour, minute} used for sunrise (welcome stop) when no official sunrise time is available.
     */
    public static final int[] WELCOME_STOP_TIME = {7, 0};
}
