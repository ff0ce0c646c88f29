package com.lanteza.wms.dvr;

/**
 * Maps packet timecodes of the incoming stream onto the continuous DVR time line:
 * a packet at packetTime lies at dvrTime + (packetTime - mapped packet time).
 */
public class DvrTimeMapper
{
	/**
	 * dvrTime starts at the value passed to the constructor. packetTime starts at 0, so a packet's
	 * timecode is used as its offset until setMapping is called.
	 */
	private long dvrTime = 0;
	private long packetTime = 0;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	/**
	 * Map the given packet time to the given dvr time; later packets follow from there.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Set the dvr time the next mapping starts from (after a reset of the stream).
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		// Leaves packetTime unchanged, so getDvrTime keeps offsetting from the previous packet
		// time until setMapping is called.
		this.dvrTime = nextDvrTime;
	}

	/**
	 * DVR time of the packet time, or -1 if the packet lies before the mapped start.
	 */
	public synchronized long getDvrTime(long packetTimecode)
	{
		// Example: dvrTime 5000 and packetTime 1000 put packet 1200 at 5200. With dvrTime 100,
		// packet 800 gives -100, which is returned as -1.
		long time = dvrTime + (packetTimecode - packetTime);
		return time < 0 ? -1 : time;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}
}
