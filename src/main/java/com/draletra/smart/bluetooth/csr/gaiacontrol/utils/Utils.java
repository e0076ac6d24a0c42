package com.draletra.smart.bluetooth.csr.gaiacontrol.utils;

public class Utils
{
	/** For logs: 0x0640 for 1600. */
	public static String getIntToHexadecimal(int value)
	{
		return String.format("0x%04X", value);
	}
}
