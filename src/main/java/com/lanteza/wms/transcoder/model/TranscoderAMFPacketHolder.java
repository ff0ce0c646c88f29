package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting for a decoder, with the system time it arrived at (used to measure how far the transcoder lags).
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = 0;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// Wall-clock milliseconds taken when the holder is built, not when the packet is decoded.
		this.systime = System.currentTimeMillis();
	}
}
