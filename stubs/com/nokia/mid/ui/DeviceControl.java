/*
 * Stand-in for Nokia's com.nokia.mid.ui.DeviceControl, which no registry serves.
 * The backlight and the vibration motor are the phone's devices: here they do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}
}
