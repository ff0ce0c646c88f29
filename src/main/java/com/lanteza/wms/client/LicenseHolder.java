package com.lanteza.wms.client;

/**
 * LicenseHolder: the place of one licensed feature use (stream, packetizer, transcoder, DVR
 * recorder) in a LicenseCounter (and the base of ConnectionHolder). It is valid while it was
 * accepted and not released.
 */
public class LicenseHolder
{
	private boolean counted = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Counts the licence (or connection) once.
	 * @param accepted true when it is granted, false when refused
	 * @return true if it was not counted yet (the caller counts it), false if it was
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A holder is counted only once, so a second grab cannot count it twice.
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the licence (or connection).
	 * @return [0]: it was counted and is released now, [1]: it was granted (current count goes down)
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Both flags are read before they are cleared, so a second release returns {false, false}
		// and the count drops only once.
		boolean[] ret = new boolean[] {counted, counted && accepted};
		counted = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		// A refused holder is counted but never valid.
		return counted && accepted;
	}
}
