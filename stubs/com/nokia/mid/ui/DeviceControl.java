package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's backlight API, which is not served outside the phone.
 * It keeps the game's call in place and does nothing: MicroEmulator's screen has no backlight.
 */
public final class DeviceControl
{
	/**
	 * Ignores both arguments; Nokia's sets the backlight.
	 */
	public static void setLights(int light, int level)
	{
	}
}
