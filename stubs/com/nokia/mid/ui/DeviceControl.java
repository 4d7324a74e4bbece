package com.nokia.mid.ui;

/**
 * Plain stand-in for the Nokia UI API's control of the phone's vibrator and backlight. The
 * emulated phone has neither, so both calls do nothing.
 */
public class DeviceControl {
   public static void startVibra(int duration, int intensity) {
   }

   public static void setLights(int light, int level) {
   }
}
