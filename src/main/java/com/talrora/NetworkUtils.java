/*
 * Checks connectivity by scanning local network interfaces. One interface that is up and not
 * loopback is enough, so the result says nothing about reaching the internet.
 */
package com.talrora;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True while a network interface other than loopback is up.
	 */
	public static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null, which counts as not connected.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interfaces to look at
		}
		return false;
	}
}
