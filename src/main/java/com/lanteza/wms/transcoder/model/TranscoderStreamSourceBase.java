package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder source share: the stream they belong to and the stop logging flag.
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream stream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Locked so that a flag set on one thread is seen by a reader on another.
	 */
	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
