/*
 * Builds an RTCP sender report by copying a template and writing the SSRC, NTP time, RTP
 * timestamp, packet count and octet count at fixed offsets, and converts millisecond Unix time to
 * 64-bit NTP time.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * The two bases differ by 2^32 seconds (4294967296000 ms), so together they cover two wraps of
	 * a 32-bit seconds field.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	
	public static final byte[] SR_PACKET = 
		{
	
		};
	
	/**
	 * Byte layout written: 4–7 SSRC, 8–15 NTP time, 16–19 RTP timestamp, 20–23 packet count, 24–27
	 * octet count. If a write throws, the array allocated so far is returned as is.
	 */
	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTimestamp, long psent, long osent)
	{
		byte[] ret = null;
		try
		{
			ret = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, ret, 0, ret.length);
			BufferUtils.longToByteArray(track.getSSRC(), ret, 4, 4);
			BufferUtils.longToByteArray(ntpTime, ret, 8, 8);
			BufferUtils.longToByteArray(rtpTimestamp, ret, 16, 4);
			BufferUtils.longToByteArray(psent, ret, 20, 4);
			BufferUtils.longToByteArray(osent, ret, 24, 4);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.subSequence("", 112 + 45)+e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Worked example: timestampMS 1500 is below msb0baseTime, so base1 is used and baseTimestamp
	 * is 2208988801500. That gives seconds 2208988801 (0x83AA7E81, top bit already set) and
	 * fraction 500*2^32/1000 = 0x80000000, so the result is 0x83AA7E81_80000000.
	 */
	public static long toNtpTime(long timestampMS)
	{
		boolean useBase1 = timestampMS < msb0baseTime;
		long baseTimestamp = useBase1 ? timestampMS - msb1baseTime : timestampMS - msb0baseTime;
		long seconds = baseTimestamp / 1000;
		// Multiplying before dividing keeps sub-millisecond precision; the largest product,
		// 999*2^32, fits easily in a long.
		long fraction = ((baseTimestamp % 1000) * 0x100000000L) / 1000;
		long msb = useBase1 ? 0x80000000L : 0x00;
		long uint = msb | seconds;
		return (uint << 32) | fraction;
	}
}
