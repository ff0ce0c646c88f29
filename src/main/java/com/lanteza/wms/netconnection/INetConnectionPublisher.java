package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Writes the media of a stream published over an outgoing net connection; returns the bytes written
 */
public interface INetConnectionPublisher
{
	/**
	 * A return of 0 means nothing was written to out.
	 */
	public int play(INetConnection connection, OutputStream out, long[] values);
}
