package com.lanteza.wms.transcoder.model;

/**
 * A transcoder session worker (decoder, scaler or encoder) that runs on a thread pool while work is waiting.
 */
public interface ITranscoderWorker
{
	/**
	 * True while the worker is on a pool thread doing waiting work.
	 */
	public boolean isRunning();

	/**
	 * Stops the worker taking new work.
	 *
	 * @return true if the worker is still running and the caller has to wait for it
	 */
	public boolean deactivate();
}
