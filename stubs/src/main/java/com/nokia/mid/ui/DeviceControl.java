// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): the PC has no backlight or
// vibrator, so these calls are accepted and do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
