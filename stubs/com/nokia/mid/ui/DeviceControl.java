// Stand-in for the Nokia UI API's DeviceControl, written for this game (the API is not served).
// The phone's lights are a device part: this only keeps the last values set.
package com.nokia.mid.ui;

public class DeviceControl {

    public static int lastLight = -1;
    public static int lastLevel = -1;

    public static void setLights(int num, int level) {
        lastLight = num;
        lastLevel = level;
    }
}
