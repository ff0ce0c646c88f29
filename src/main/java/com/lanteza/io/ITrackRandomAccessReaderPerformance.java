package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * @class ITrackRandomAccessReaderPerformance
 * A reader that counts the bytes it reads into the stream's and the client's I/O counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * Separate setters, so one read can be counted toward both the stream and the client.
	 */
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
