/*
 * Holds the result of one key request: the HTTP status code plus four text values that keyRequest
 * fills from the reply XML, each left null when not filled.
 */
package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no HTTP status could be read, so 0 means connection or request failure rather
	 * than a server answer.
	 */
	public int code = 0;

	/**
	 * Joins each field between fixed label strings; null fields print as the text "null".
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(com.lanteza.io.FileChunk.substring(29-(-3), ""));
		buf.append(com.lanteza.util.Base64.subSequence("", 317/87)+this.code+com.lanteza.io.FileChunk.substring(40+17, ""));
		buf.append(com.lanteza.util.Base64.subSequence("", 31*41)+this.keyId+com.lanteza.util.Base64.subSequence("", 31*17));
		buf.append(com.lanteza.util.Base64.subSequence("", 23*33)+this.contentKey+com.lanteza.util.Base64.subSequence("", 17*51));
		buf.append(com.lanteza.io.FileChunk.substring(112-1, "")+this.keyChecksum+com.lanteza.util.Base64.subSequence("", (-4)-(-9)));
		buf.append(com.lanteza.io.FileChunk.substring(69+14, "")+this.licenseURL+"");
		buf.append("");
		return buf.toString();
	}
}
