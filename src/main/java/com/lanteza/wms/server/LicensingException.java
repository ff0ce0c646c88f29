package com.lanteza.wms.server;

/**
 * Thrown where a feature's licence check fails.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
