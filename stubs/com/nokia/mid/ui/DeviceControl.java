package com.nokia.mid.ui;

/**
 * Stand-in for the handset's backlight control (a device): it only records the last request.
 */
public class DeviceControl {
	public static int lastLevel = -1;

	/**
	 * Ignores num and only records level, whereas the Nokia class actually sets the lights.
	 */
	public static void setLights(int num, int level) {
		lastLevel = level;
	}
}
