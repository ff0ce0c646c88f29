package com.lanteza.io;

/**
 * @class HTTPByteReaderResult
 * The answer to an HTTP byte range request: the whole response in buffer, the payload
 * starting at headerLength and contentLength bytes long.
 */
public class HTTPByteReaderResult
{
	/**
	 * Stays null until a response is stored, so check it before indexing.
	 */
	public byte[] buffer = null;
	public long headerLength = 0;
	public long contentLength = 0;

	public HTTPByteReaderResult()
	{
	}
}
