package com.lanteza.wms.stream;

/**
 * FastPlaySettings: fast forward/rewind play of a VOD stream (speed multiplier, key frames
 * sent per second, direction 1 forward / -1 backward, and where the fast play starts).
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private double fps = 10.0;
	private int direction = 1;
	/**
	 * Both set after construction; 0 until then.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;

	public FastPlaySettings(double multiplier, double fps, int direction)
	{
		this.multiplier = multiplier;
		this.fps = fps;
		// A negative direction becomes -1; zero or positive becomes 1.
		this.direction = direction < 0 ? -1 : 1;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public double getFps()
	{
		return fps;
	}

	public int getDirection()
	{
		return direction;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
