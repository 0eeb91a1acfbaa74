/*
 * Stand-in for the Nokia UI API's DeviceControl (a phone's backlight control), which no
 * package registry serves. Only the member the game calls; a desktop host has no lights,
 * so it remembers the last request and does nothing else.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel;

    /**
     * Ignores num and lights nothing, unlike Nokia's, which sets light num to level.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
