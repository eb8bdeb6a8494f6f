/*
 * Reports whether the device looks online by scanning the JVM's network interfaces; it keeps no
 * state between calls.
 */
package com.garsatix.kshslwdjrmx;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils
{
	/**
	 * Without a Context there is no ConnectivityManager to ask, so this tells whether any network
	 * interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
		}
		// Reached when no interface is both up and non-loopback, or when listing the interfaces
		// threw.
		return false;
	}
}
