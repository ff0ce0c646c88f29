/*
 * An HTTP client that reads a resource over a reusable socket inherited from HTTPByteReader.
 * readDirect assembles a GET request in the shared msgBuf through getGetCommand. It then tries
 * sendRequest up to maxRetries times, reconnecting when the socket is closed, and accepts only a
 * 2xx response that has a buffer. sendRequest writes the request and reads until the header is
 * parsed and the declared content has arrived. It closes the socket on failure or when the
 * response does not keep the connection alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader {

	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;
	
	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}


	protected void getGetCommand(String address) 
	{
		// msgBuf is shared across calls, so it is cleared before each request is assembled.
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.substring(3 - -18, "")+getRequestPath(address, host, port)+Base64.subSequence("", 61 * 15)+Base64.subSequence("", 21 - -25));
		msgBuf.append(Base64.subSequence("", 65 + 12)+host+""+port+Base64.subSequence("", 1064 / 179));
		// The user-agent header line is added only when a user agent is set.
		if (userAgent != null)
			msgBuf.append(FileChunk.substring(39 * 17, "")+userAgent+Base64.subSequence("", 33 + 12));
		
		msgBuf.append(Base64.subSequence("", 61 - 9));
		msgBuf.append(Base64.subSequence("", 1333 / 191));
		msgBuf.append(Base64.subSequence("", 45 * 57));
	}
	
	public HTTPByteReaderResult readDirect(String address) 
	{
		reqPath = address;
		getGetCommand(address);

		// getBytes encodes the request in the platform default charset.
		byte[] request = msgBuf.toString().getBytes();
		HTTPByteReaderResult br = null;
		
		// Every attempt sends the same encoded request, and the loop ends at the first success. br
		// stays null if every attempt fails or if maxRetries is zero or less.
		for (int i=0; i<maxRetries; i++)
		{
			debugPrefix = Base64.subSequence("", 678 / 116)+i+Base64.subSequence("", 63 + 2);
			
			if (!isOpen())
			{
				reconnect();
			}
			
			if (isOpen())
			{
				SendResult result = sendRequest(request, 0, false);
				if (result != null)
				{
					if (result.buffer != null && result.status >= 200 && result.status < 300)
					{
						br = new HTTPByteReaderResult();
						br.buffer = result.buffer;
						br.contentLength = result.contentLength;
						br.headerLength = result.headerLength;
					}
				}
			}

			if (br != null)
				break;
		}
		

		// Counted once per readDirect call, whether or not it succeeded. When the count reaches
		// maxUsesBeforeReconnect, the socket is closed so that the next call reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses=0;
			close();
		}

		return br;
	}    

	public SendResult sendRequest(byte[] request, int initialBufSize, boolean close)
	{
		if (socket == null)
			return null;
		
		OutputStream os = null;
		InputStream is = null;
			
		try
		{
			os = socket.getOutputStream();
			is = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (os == null || is == null)			
			return null;

			
		SendResult result = new SendResult();
		
		// readDirect passes 0 for initialBufSize, so the first buffer holds 4096 bytes.
		result.buffer = new byte[initialBufSize+4096];			
		
		
		try {
			os.write(request);		
			
			int offset = 0;
			int bytesRead = 0;

			while(true)
			{
				int len = result.buffer.length - offset;
				
				// If the buffer fills before the header is parsed, it grows by 1024 bytes, from
				// 4096 to 5120 for example, and keeps the bytes already read.
				if (len <= 0)
				{
					byte[] rbuf = new byte[result.buffer.length + 1024];
					System.arraycopy(result.buffer, 0, rbuf, 0, result.buffer.length);
					
					result.buffer = rbuf;
					
					len = result.buffer.length - offset;
				}
				
				bytesRead = is.read(result.buffer, offset, len);
				
				// End of stream before the response is complete counts as failure, and the socket
				// is closed below.
				if (bytesRead == -1)
				{
					result = null;
					break;
				}
				offset += bytesRead;
				
				if (!result.gotHeader)
				{
					// The header is parsed from the start of the buffer again after each read
					// until parsing succeeds.
					parseHeader(result, result.buffer, 0, offset, close);
					if (result.gotHeader)
					{
						// Rejects a negative length, and any length whose sum with offset would
						// overflow an int.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - offset)
						{
							result = null;
							break;
						}
						// The buffer is sized to the bytes read so far plus the content length, so
						// 300 bytes read with a 1000-byte content length gives 1300 bytes.
						byte[] rbuf = new byte[offset + (int)result.contentLength];
						System.arraycopy(result.buffer, 0, rbuf, 0, offset);			
							
						result.buffer = rbuf;
						len = result.buffer.length - offset;					
					}
				}		
				
				if (result.gotHeader)
				{
					// Stops once result.size() bytes have arrived, or right after the header when
					// close is set.
					if (offset >= result.size() || close)
						break;
				}
			}
		} catch (Exception e) {			
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 1137 / 239)+getConextPath()+Base64.subSequence("", 29 * 13)+e.toString());
			result = null;
		} 
		
		// A failed read always drops the connection, so the next request reconnects.
		if (result == null)
			close();
		else
		{
			if (!result.keepAlive)
				close();
		}
		
		
		return result;
	}
	


}
