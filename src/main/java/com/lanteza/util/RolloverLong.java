package com.lanteza.util;

/**
 * @class RolloverLong
 * Extends a counter of a fixed bit width (e.g. a 32 bit RTP timestamp or a 33 bit MPEG-2
 * PTS) that wraps around into a 64 bit value that keeps on counting across the wrap.
 */
public class RolloverLong
{
	private long mask = 0;
	private long range = 0;
	private long value = 0;
	private boolean isSet = false;

	/**
	 * bits must be 1 to 62 so range stays positive; 32 gives range 2^32 and mask 0xFFFFFFFF.
	 */
	public RolloverLong(int bits)
	{
		this.range = 1L << bits;
		this.mask = this.range - 1;
	}

	/**
	 * Takes the next wrapped value and places it next to the last one: when the distance
	 * is more than half of the range the counter has wrapped forward (or backward).
	 */
	public void set(long wrappedValue)
	{
		wrappedValue &= mask;
		if (!isSet)
		{
			value = wrappedValue;
			isSet = true;
			return;
		}

		// Example with 32 bits: value 0xFFFFFFF0, next 0x10 gives diff below -2^31, so 2^32 is
		// added, giving 0x100000010.
		long candidate = (value & ~mask) | wrappedValue;
		long diff = candidate - value;
		if (diff > (range >> 1))
			candidate -= range;
		else if (diff < -(range >> 1))
			candidate += range;
		value = candidate;
	}

	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
