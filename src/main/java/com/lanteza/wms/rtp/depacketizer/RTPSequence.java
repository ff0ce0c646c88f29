package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * Follows the 16 bit RTP sequence number of a track and extends it to a long that
 * keeps counting across wraps (65535 -> 0).
 */
public class RTPSequence
{
	private long value = -1;
	private int lastSequence = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// Packets shorter than 4 bytes have no sequence field, so they are ignored and the state
		// stays unchanged.
		if (length < 4)
			return;
		int sequence = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		// The first packet seeds the extended value with its own 16 bit number.
		if (lastSequence < 0)
		{
			value = sequence;
		}
		else
		{
			int delta = (short)(sequence - lastSequence); // signed distance mod 2^16
			// Example: last 65534, new 2 gives delta 4, so value passes 65535 and keeps counting;
			// an older reordered packet gives a negative delta.
			value += delta;
		}
		lastSequence = sequence;
	}

	public long longValue()
	{
		return value;
	}
}
