/*
 * Decides from the text alone whether an address is multicast. Text with a colon is handed to
 * InetAddress as an IPv6 literal, and dotted IPv4 text is checked by hand. Empty text, null and
 * anything unparsable give false.
 */
package com.lanteza.util;

import java.net.InetAddress;

/**
 * @class NetworkUtils
 */
public class NetworkUtils
{
	/**
	 * True when the text is an IPv4 (224.0.0.0/4) or IPv6 (ff00::/8) multicast address.
	 * Host names are not resolved.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null)
			return false;
		address = address.trim();
		// Drops the brackets of a bracketed IPv6 literal, so "[ff02::1]" is read as "ff02::1".
		if (address.startsWith("[") && address.endsWith("]"))
			address = address.substring(1, address.length() - 1);
		if (address.length() == 0)
			return false;

		if (address.indexOf(':') >= 0)
		{
			try
			{
				return InetAddress.getByName(address).isMulticastAddress();
			}
			catch (Exception e)
			{
				return false;
			}
		}

		String[] parts = address.split("\\.");
		if (parts.length != 4)
			return false;
		try
		{
			for (int i = 0; i < 4; i++)
			{
				int v = Integer.parseInt(parts[i]);
				if (v < 0 || v > 255)
					return false;
			}
			int first = Integer.parseInt(parts[0]);
			return first >= 224 && first <= 239;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
