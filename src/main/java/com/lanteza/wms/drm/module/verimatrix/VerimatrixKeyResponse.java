package com.lanteza.wms.drm.module.verimatrix;

/**
 * The answer of the key server to a ping, key file create, request or delete: the HTTP status code and, for a key
 * request, the key bytes and the key location (and its base) that players fetch the key from.
 */
public class VerimatrixKeyResponse
{
	/**
	 * Stays 0 if no status was read, and isGoodKey treats that as failure.
	 */
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * @return true if the server answered with success and a key of the length the cupertino encryption needs
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH && location != null;
	}
}
