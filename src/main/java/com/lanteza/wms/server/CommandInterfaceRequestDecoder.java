/*
 * Decodes text requests for a MINA demultiplexing codec: it finds the blank line that ends the
 * headers and reads a body length from one header. decodable reports OK only once the buffer holds
 * the headers plus that many body bytes. decode then copies the body, parses the request line and
 * headers into a CommandInterfaceRequestMessage, and moves the buffer past both. The shared
 * parseHeaderLengths restores the buffer position in its finally block.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter {

	/**
	 * 0x200000 is 2,097,152 bytes.
	 */
	public static final int CONTENTLENTH_MAX	= 0x200000;
	public static final int HEADERLENGTH_MAX	= 0x200000;

	public CommandInterfaceRequestDecoder()
	{
		
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
        
		// A buffer over 4,194,304 bytes is refused as NOT_OK without being scanned.
		if (in.limit() > HEADERLENGTH_MAX*2)
		{
			result = MessageDecoderResult.NOT_OK;
		}
		else
		{
			if (isComplete(session, in))
	        {
	            result = MessageDecoderResult.OK;
	        }
		}
		
		return result;
	}
	
	/**
	 * Returns {header length, body length}, or null when no CR LF CR LF terminator is found. The
	 * header length counts through the terminator, so a terminator starting at index 120 gives
	 * 124. A negative or non-numeric length is logged after the header length is set, so the body
	 * length stays 0.
	 */
	private final int[] parseHeaderLengths(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int bodyLength = 0;
		
		byte[] headerBuffer = null;
		
		int limit = in.limit();
		int startPos = in.position();
		
		try
		{
			for (int i = 0; i < limit; i++)
			{
				if (in.get(i) == 0xD) 
				{
					if(i+3 < limit)
					{
						if (in.get(i) == 0xD && in.get(i+1) == 0xA && in.get(i+2) == 0xD &&
								in.get(i+3) == 0xA)
						{
							headerLength = i+4;
							headerBuffer = new byte[headerLength];
							in.get(headerBuffer);
							
							String headers = new String(headerBuffer);

							// Strips leading CR and LF characters, so "\r\nGET ..." becomes "GET
							// ...".
							while (true)
							{
								if (headers.length() <= 0)
									break;
								
								String headers1 = headers.substring(0,1);
								if (!headers1.equals("\n") && !headers1.equals("\r"))
									break;
								
								headers = headers.substring(1);
								if (headers.length() == 0)
									break;
								
							}
							
							headers = headers.replace(Base64.subSequence("", 1 - -14), "\n");
							// After the first replacement, each remaining CR becomes LF, so lines
							// are split on LF alone. Empty lines from consecutive breaks are
							// skipped below.
							headers = headers.replace("\r", "\n");
							String lines[] = headers.split("\n");

							for (int j = 0; j < lines.length; j++)
							{
								if (lines[j].length() == 0)
									continue;
								
								if (j == 0)
								{
									lines[j].split(" ");
								}
								else
								{
									String parts[] = lines[j].split(FileChunk.substring(53 - -34, ""));
									// A line counts only if the separator splits it into exactly
									// two parts, so a value that contains the separator again is
									// ignored.
									if (parts.length == 2)
									{
										if (parts[0].equalsIgnoreCase(Base64.subSequence("", 93 / 31)))
										{
											int parsedLength = Integer.parseInt(parts[1]);
											if (parsedLength < 0)
												throw new NumberFormatException(parts[1]);
											bodyLength = parsedLength;
										}
									}
								}
							}

							break;
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.subSequence("", 931 / 244)+e.toString());
		}
		finally
		{
			// Restoring the position undoes the header read above, so decodable can call this
			// without consuming bytes.
			in.position(startPos);
		}
		
		int[] ai = null;
		
		if (headerLength > 0)
		{
			ai = new int[2];
			ai[0] = headerLength;
			ai[1] = bodyLength;
		}
		
		return ai;
	}

	private final boolean isComplete(IoSession session, ByteBuffer in)
	{
		boolean complete = false;
		
		int[] ai = parseHeaderLengths(session,in);
		
		if (ai != null)
		{
			int headerLength = ai[0];
			int bodyLength = ai[1];

			int limit = in.limit();
			// The sum is computed as a long so a large declared length cannot overflow int. With a
			// header of 124 and a body of 500, the limit must reach 624.
			complete = headerLength > 0 && bodyLength >= 0 && (long)limit >= ((long)headerLength+(long)bodyLength);
		}
		
		return complete;
	}
	
	/**
	 * Returns NEED_DATA when no header terminator is present, so MINA waits for more bytes.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage();

		if (decodeRequest(session,in,request))
			out.write(request);
		else
			result = MessageDecoderResult.NEED_DATA;
		
		return result;
	}
	
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage request)
	{
		boolean decoded = false;
		
		int[] ai = parseHeaderLengths(session,in);

		if (ai != null)
		{
			int headerLength = ai[0];
			int bodyLength = ai[1];

			if(headerLength > 0)
			{
				// The length is recorded even when an oversized body is dropped; validateRequest
				// then sees a positive length with no body and rejects the request.
				request.setContentLength(bodyLength);
				
				try
				{
					if (bodyLength > 0)
					{
						if (bodyLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.subSequence("", 126 - 32)+bodyLength+Base64.subSequence("", 892 / 164)+CONTENTLENTH_MAX);
						}
						else
						{
							byte[] bodyBuffer = new byte[bodyLength];
							// the body follows the header; read it without moving the buffer position (it is skipped after the header)
							int bodyStart = in.position()+headerLength;
							for (int k = 0; k < bodyLength; k++)
								bodyBuffer[k] = in.get(bodyStart+k);
							request.setBody(bodyBuffer);
						}
					}
					

					int headerSize = headerLength;
					byte[] headerBuffer = new byte[headerSize];
					in.get(headerBuffer);
					// Reading the header and skipping the body consumes exactly one request; any
					// further bytes stay in the buffer for the next decode.
					in.skip(bodyLength);
					String headers = new String(headerBuffer);

					while (true)
					{
						if (headers.length() <= 0)
							break;
						
						String headers1 = headers.substring(0,1);
						if (!headers1.equals("\n") && !headers1.equals("\r"))
							break;
						
						headers = headers.substring(1);
						if (headers.length() == 0)
							break;
						
					}
					
					headers = headers.replace(FileChunk.substring(1376 / 253, ""), "\n");
					headers = headers.replace("\r", "\n");
					
					String lines[] = headers.split("\n");

					String method = "";
					String path = "";
					// This default is kept when the request line has fewer than three
					// space-separated tokens.
					String protocol = FileChunk.substring(1059 / 207, "");
					
					for (int j = 0; j < lines.length; j++)
					{
						if (lines[j].length() == 0)
							continue;
						
						if (j == 0)
						{
							String[] parts = lines[j].split(" ");
							
							if (parts.length > 0)
								method = parts[0].trim();
							
							if (parts.length > 1)
								path = parts[1].trim();
							
							if (parts.length > 2)
								protocol = parts[2].trim();

							request.setMethod(method);
							request.setPath(path);
							request.setProtocolStr(protocol);
						}
						else
						{
							String[] parts = lines[j].split(FileChunk.substring(19 * 39, ""));
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.subSequence("", 5 * 57)))
								{
									// a malformed length ends header parsing here
									Integer.parseInt(parts[1]);
								}
								
								// Names and values are trimmed before they are stored, so spaces
								// around the separator do not matter.
								request.setHeader(parts[0].trim(), parts[1].trim());
							}
						}
					}
				}
				catch(Exception e)
				{
					// The request still counts as decoded, with only the fields set before the
					// failure.
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.substring(50 - 63, "")+e.toString());
				}

				request.decodeMessage();
				
				decoded = true;
			}
		}
		
		return decoded;
	}
}
