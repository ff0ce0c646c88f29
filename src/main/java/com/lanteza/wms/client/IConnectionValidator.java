package com.lanteza.wms.client;

/**
 * IConnectionValidator: decides whether a ConnectionCounter may take one more connection.
 */
public interface IConnectionValidator
{
	/**
	 * Returning false refuses the connection.
	 */
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] key);
}
