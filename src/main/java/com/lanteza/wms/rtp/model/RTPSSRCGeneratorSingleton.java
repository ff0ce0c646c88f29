package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization source identifiers (RFC 3550), none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized because the shared HashSet and generator are used by every caller.
	 */
	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			// The mask makes the int unsigned, e.g. nextInt -1 becomes 4294967295.
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		}
		while (ssrc == 0 || !used.add(Long.valueOf(ssrc)));
		return ssrc;
	}
}
