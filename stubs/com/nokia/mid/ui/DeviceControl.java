package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: the phone's backlight is a device, so this only
 * keeps the level it was last given and lights nothing.
 */
public class DeviceControl {
    static int lightLevel;

    public static void setLights(int num, int level) {
        // num is ignored.
        lightLevel = level;
    }
}
