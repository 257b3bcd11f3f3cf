/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight is the
 * phone's own: this keeps the level it was last given and lights nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static int lightLevel;

	/**
	 * num is ignored here; in the Nokia API it selects which light is set.
	 */
	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
