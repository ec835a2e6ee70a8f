/*
 * Reads the device screen size once, when the class is first initialised.
 */
package com.renrolia.arabic;

import port.platform.Device;

public final class ScreenSize
{
	public static int screenWidth;

	public static int screenHeight;
	
	static
	{
		screenWidth  = Device.screenWidth();
        screenHeight = Device.screenHeight();
	}
}
